/*
 * Covers the cover page list, topic pages in a ViewFlow, the sliding menu, the shake dialogs,
 * image downloads and the hour-based shake slots. Each test launches the app, clicks rows through
 * their adapters and follows the intent that the click recorded. The cover row positions assume
 * this layout: the cover row, then the locals' row when there are gurus, then the topics, then a
 * footer.
 */
package pellarix.cityapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import pellarix.cityapp.activity.PlaceActivity;
import pellarix.cityapp.activity.PlacesMapActivity;
import pellarix.cityapp.activity.SurpriseActivity;
import pellarix.cityapp.activity.TopicActivity;
import pellarix.cityapp.activity.TopicsActivity;
import pellarix.cityapp.activity.WebActivity;
import pellarix.cityapp.hk.R;
import pellarix.cityapp.model.City;

import org.taptwo.android.widget.ViewFlow;

/** The cover page, a topic's pages, the sliding menu and the shake. */
public class CoverTest extends AppTestBase {

    /**
     * Gets the row view from the adapter and passes the position as the id, so the click listener
     * runs without the list being laid out.
     */
    private void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The menu's list: the sliding menu holds the content first, then the menu. */
    private ListView menuList(MySlidingMenuShakeActivity screen) {
        // The first child of the content frame is the sliding wrapper; the views are looked up in
        // the tree, so no layout pass is needed.
        ViewGroup sliding = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        return (ListView) sliding.getChildAt(1).findViewById(R.id.listview);
    }

    @Test
    public void topicRowOpensItsPageAndClearsItsNewMarker() throws Exception {
        TopicsActivity cover = launch();
        View title = cover.findViewById(R.id.title_layout);
        // The title counter matches the two offers the sync downloaded.
        assertEquals("2", text(title, R.id.title_right_cityoffer));
        // cover, locals' row, then topics: row 4 is the new topic 3
        ListView list = (ListView) cover.findViewById(R.id.listview);
        click(list, 4);
        TopicActivity page = follow(cover, TopicActivity.class);
        assertEquals("市集漫游", text(page, R.id.title_text));
        assertEquals("维港风光", text(page, R.id.title0_text));
        // The last topic has no next page, so the right title is empty.
        assertEquals("", text(page, R.id.title2_text));
        // Opening the page marked topic 3 as read, which drops the cover's new count from 1 to 0.
        assertEquals("false", app().city.getTopic("3").isnew);
        assertEquals(0, app().city.getcountNew());
        // the footer under the last topic opens nothing
        click(list, 5);
        assertNull(shadowOf(cover).getNextStartedActivity());
    }

    @Test
    public void switchingTopicPagesMovesTheTitleAndWhatRowsAndMapOpen() throws Exception {
        TopicsActivity cover = launch();
        City.CityPlace peak = app().city.getPlace("101");
        // The last known GPS fix is set exactly at place 101, so the distances in the rows are
        // measured from there.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(peak.latitude);
        here.setLongitude(peak.longitude);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Position 2 is the first topic, after the cover row and the locals' row.
        click((ListView) cover.findViewById(R.id.listview), 2);
        TopicActivity page = follow(cover, TopicActivity.class);
        assertEquals("港式美食", text(page, R.id.title_text));
        ViewFlow flow = (ViewFlow) page.findViewById(R.id.viewflow);
        // Moving to page 1 shifts the three titles: the previous topic on the left, the current
        // one in the middle, the next on the right.
        flow.setSelection(1);
        assertEquals("港式美食", text(page, R.id.title0_text));
        assertEquals("维港风光", text(page, R.id.title_text));
        assertEquals("市集漫游", text(page, R.id.title2_text));
        ListView rows = (ListView) flow.getSelectedView();
        // row 1 is place 101, seen from where it stands
        assertEquals("0.0 m", text(rows.getAdapter().getView(1, null, rows), R.id.distance_text));
        // Places start at position 1, so position 2 is the topic's second place.
        click(rows, 2);
        assertEquals("103", follow(page, PlaceActivity.class).getIntent().getStringExtra("place_id"));
        page.findViewById(R.id.title_right_button).performClick();
        // The map gets the topic's place ids joined by colons in list order.
        assertEquals("101:103", follow(page, PlacesMapActivity.class).getIntent().getStringExtra("places_id"));
    }

    @Test
    public void menuShowsTheMapAndGuruItemsWithCounts() throws Exception {
        TopicsActivity cover = launch();
        ListView menu = menuList(cover);
        // Five items when the map API and gurus are present; the next test gets three without
        // them.
        assertEquals(5, cover.menuAdapter.getCount());
        View topics = menu.getAdapter().getView(1, null, menu);
        // The topics item shows three topics, one of them new; the offers item shows two offers,
        // both new.
        assertEquals("3", text(topics, R.id.item_count_text));
        assertEquals("1", text(topics, R.id.item_count_new));
        View offers = menu.getAdapter().getView(3, null, menu);
        assertEquals("惊喜优惠", text(offers, R.id.item_text));
        assertEquals("2", text(offers, R.id.item_count_text));
        assertEquals("2", text(offers, R.id.item_count_new));
    }

    @Test
    public void menuWithoutMapsOrGurusHasOnlyTopicsAndOffers() throws Exception {
        serverUp = false;
        // Set before launch so the menu is built without the map item; together with the missing
        // gurus, only the topics and offers items remain.
        app().containsGoogleMapApi = false;
        TopicsActivity cover = launch();
        assertEquals(3, cover.menuAdapter.getCount());
        // Menu items are "label:tag" strings; MapTest's clickMenuItem matches on the tag suffix.
        assertEquals("惊喜优惠:surprise", cover.menuAdapter.getItem(2));
        // no ad downloaded: no footer
        assertEquals(3, menuList(cover).getAdapter().getCount());
        // the cover's footer, under the two bundled topics, opens nothing
        click((ListView) cover.findViewById(R.id.listview), 3);
        assertNull(shadowOf(cover).getNextStartedActivity());
    }

    @Test
    public void menuItemOpensItsScreenAndTheFrontItemOnlyClosesTheMenu() throws Exception {
        TopicsActivity cover = launch();
        ListView menu = menuList(cover);
        // Menu visibility is checked on the list's parent, the container that opens and closes.
        cover.findViewById(R.id.title_left_button).performClick();
        assertEquals(View.VISIBLE, ((View) menu.getParent()).getVisibility());
        // Item 1 is the screen already shown, so it only closes the menu.
        click(menu, 1);
        assertNull(shadowOf(cover).getNextStartedActivity());
        assertEquals(View.GONE, ((View) menu.getParent()).getVisibility());
        click(menu, 3);
        assertEquals("惊喜优惠", follow(cover, SurpriseActivity.class).getIntent().getStringExtra("title_text"));
        // Opening another screen from the menu also finishes the cover.
        assertTrue(cover.isFinishing());
    }

    @Test
    public void menuAdOpensItsPageAndClosingItHidesItForGood() throws Exception {
        TopicsActivity cover = launch();
        ListView menu = menuList(cover);
        // When an ad was downloaded it is the adapter's last row.
        View ad = menu.getAdapter().getView(menu.getAdapter().getCount() - 1, null, menu);
        ad.findViewById(R.id.layout_menu_pic).performClick();
        assertEquals("http://cityguide.example/ads/1", follow(cover, WebActivity.class).getIntent().getStringExtra("url"));
        ad.findViewById(R.id.layout_menu_close).performClick();
        assertEquals(View.GONE, ad.findViewById(R.id.layout_menu_pic).getVisibility());
        // After closing, reading the ads again yields none, so the ad stays hidden.
        app().city.cityads.initAds();
        assertNull(app().city.cityads.cityads);
    }

    @Test
    public void shakesGreetAndWalkThroughPicks() throws Exception {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // Robolectric offers no accelerometer by default; adding one before launch lets the cover
        // register its listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        TopicsActivity cover = launch();
        // The dialog title is the time_array entry at the slot index from getTime.
        String hello = app().getResources().getStringArray(R.array.time_array)[app().city.getTime()];
        String[] picks = new String[2];
        for (int i = 0; i < 2; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                    sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {30f, 0f, 9.8f}).build());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(hello, shadowOf(dialog).getTitle().toString());
            picks[i] = shadowOf(dialog).getMessage().toString();
        }
        // Two shakes in a row pick different places.
        assertNotEquals(picks[0], picks[1]);
        // Pressing the positive button of the last dialog opens the latest pick once the looper
        // runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent place = shadowOf(cover).getNextStartedActivity();
        assertEquals(picks[1], place.getStringExtra("title_text"));
        assertEquals(picks[1], app().city.getPlace(place.getStringExtra("place_id")).zh_name);
        assertFalse(picks[1].isEmpty());
    }

    @Test
    public void failedPictureFallsBackToTheUrlAfterItsRowIsGone() throws Exception {
        TopicsActivity cover = launch();
        for (int i = 0; i < 5; i++) {
            // The test keeps no reference to these ImageViews, so the gc below can collect any
            // view the download does not hold.
            cover.imageDownload("nosuch.jpg", "http://content.example/media/place101.jpg", new ImageView(cover));
        }
        // Nothing is asserted; the test passes if the delayed callbacks and the fallback run
        // without throwing.
        Thread.sleep(500);
        System.gc();
        ShadowLooper.idleMainLooper();
    }

    /** Sets the default time zone so that the local hour is this one. */
    private static void localHour(int hour) {
        // Takes the current UTC hour from the epoch millis and finds the offset to the wanted hour
        // in 0..23. For example, with a wanted hour of 9 at 20 UTC, floorMod(-11, 24) gives 13.
        int offset = Math.floorMod(hour - (int) (System.currentTimeMillis() / 3600000 % 24), 24);
        // Offsets above 14 are moved to negative ones (for example 20 becomes -4), keeping the
        // zone within GMT-9..GMT+14; %+d yields "GMT+13", "GMT-4" or "GMT+0".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 14 ? offset - 24 : offset)));
    }

    @Test
    public void shakeSlotsFollowTheLocalHour() throws Exception {
        launch();
        City city = app().city;
        TimeZone zone = TimeZone.getDefault();
        try {
            // Hours 9 and 10 fall on either side of the boundary between slots 0 and 1.
            localHour(9);
            assertEquals(0, city.getTime());
            localHour(10);
            assertEquals(1, city.getTime());
            // One hour inside each of the four slots.
            int[] hours = {5, 11, 17, 22};
            for (int slot = 0; slot < 4; slot++) {
                localHour(hours[slot]);
                Set<Integer> fits = new HashSet<Integer>();
                List<City.CityPlace> left = new ArrayList<City.CityPlace>();
                // The loop ends when left is empty after a call, so it relies on getCityPlace
                // filling an empty list and taking one place per call; in that way it draws every
                // candidate of the slot.
                do {
                    fits.add(city.getCityPlace(left).fit_time);
                } while (!left.isEmpty());
                if (slot == 2) {
                    assertTrue(fits.contains(City.EVENING));
                }
                // A slot may offer only places fit for all day or for its own bit, 1 << slot (for
                // example 4 for slot 2).
                fits.removeAll(Arrays.asList(City.ALLDAY, 1 << slot));
                assertTrue(slot + " offers " + fits, fits.isEmpty());
            }
        } finally {
            // Restores the real zone so later tests see the real local hour.
            TimeZone.setDefault(zone);
        }
    }
}
