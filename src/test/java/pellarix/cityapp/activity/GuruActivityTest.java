/*
 * Opens the guru screen from the cover's locals' row at position 1. It checks the texts of the
 * single guru row, and that one of the row's place links opens that place's page.
 */
package pellarix.cityapp.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import pellarix.cityapp.AppTestBase;
import pellarix.cityapp.hk.R;

public class GuruActivityTest extends AppTestBase {

    @Test
    public void localsRowListsEachGuruWithItsPlaces() throws Exception {
        TopicsActivity cover = launch();
        ((ListView) cover.findViewById(R.id.listview)).performItemClick(null, 1, 1);
        GuruActivity guru = follow(cover, GuruActivity.class);
        ListView list = (ListView) guru.findViewById(R.id.guru_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("陈小姐", text(row, R.id.guru_name));
        assertEquals("美食作家", text(row, R.id.guru_title));
        assertEquals("土生土长的香港人", text(row, R.id.guru_intro));
        assertEquals("她带你去茶楼和庙宇", text(row, R.id.guru_present));

        LinearLayout places = (LinearLayout) row.findViewById(R.id.guru_places);
        assertEquals(2, places.getChildCount());
        // The order of the two place links is not fixed, so the test takes whichever child is not
        // the tea house.
        int i = ((TextView) places.getChildAt(0)).getText().toString().equals("莲香茶楼") ? 1 : 0;
        assertEquals("黄大仙祠", ((TextView) places.getChildAt(i)).getText().toString());
        // Each place link is clickable on its own and starts PlaceActivity for its place.
        places.getChildAt(i).performClick();
        PlaceActivity place = follow(guru, PlaceActivity.class);
        assertEquals("黄大仙祠", text(place, R.id.place_zh_name));
    }
}
