/*
 * Opens the offers screen from the cover's right title button; openFromCover stores the screen and
 * its list in fields for row. The tests check the order by weight, the new markers, the cover's
 * counter after resume and the booking link to a web page.
 */
package pellarix.cityapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import pellarix.cityapp.AppTestBase;
import pellarix.cityapp.hk.R;

public class SurpriseActivityTest extends AppTestBase {

    private SurpriseActivity surprise;
    private ListView list;

    private TopicsActivity openFromCover() throws Exception {
        TopicsActivity cover = launch();
        cover.findViewById(R.id.title_right_button).performClick();
        surprise = follow(cover, SurpriseActivity.class);
        list = (ListView) surprise.findViewById(R.id.surprise_list);
        return cover;
    }

    private View row(int position) {
        // Builds a fresh row view on every call, so visibility checks reflect the adapter's state
        // after a click instead of an old view.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void offersByWeightAndOpeningOneClearsItsMarkerAndTheCounter() throws Exception {
        TopicsActivity cover = openFromCover();
        TextView counter = (TextView) cover.findViewById(R.id.title_right_cityoffer);
        assertEquals("2", counter.getText().toString());
        assertEquals(2, list.getAdapter().getCount());
        // weight 5 before weight 2
        assertEquals("半岛酒店下午茶八折", text(row(0), R.id.surprise_content));
        assertEquals("HK$ 288", text(row(0), R.id.surprise_price));
        assertEquals("天星小轮船票买一送一", text(row(1), R.id.surprise_content));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.surprise_new).getVisibility());

        // Opening an offer clears only its own new marker.
        list.performItemClick(row(0), 0, 0);
        assertEquals(View.GONE, row(0).findViewById(R.id.surprise_new).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.surprise_new).getVisibility());

        // opened with "back_button": the left title button goes back to the cover
        surprise.findViewById(R.id.title_left_button).performClick();
        assertTrue(surprise.isFinishing());
        // The counter is refreshed only when the cover's onResume runs, which Robolectric does not
        // do on its own when the offers screen finishes.
        new Instrumentation().callActivityOnResume(cover);
        assertEquals("1", counter.getText().toString());
    }

    @Test
    public void bookableOfferOpensItsUrl() throws Exception {
        openFromCover();
        // The second offer has no booking, so its button is hidden.
        assertEquals(View.GONE, row(1).findViewById(R.id.surprise_booking).getVisibility());
        View booking = row(0).findViewById(R.id.surprise_booking);
        assertEquals(View.VISIBLE, booking.getVisibility());
        booking.performClick();
        WebActivity web = follow(surprise, WebActivity.class);
        assertEquals("半岛酒店下午茶八折", text(web, R.id.title_text));
        // The WebView's shadow records the URL that the web page loaded.
        assertEquals("http://cityguide.example/offer/1",
                shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
