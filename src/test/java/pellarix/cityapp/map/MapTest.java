/*
 * Tests both map screens: a topic's map opened from the topic page, and the city map opened from
 * the sliding menu. PINS gives the drawable expected for each category value, and assertPin checks
 * a pin's title and marker. Taps go through the overlay's onTap at a pin's point. The tests check
 * the popup, its arrow that opens the place, and the navigation intent from the user's location.
 */
package pellarix.cityapp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.Map;

import org.junit.Test;

import pellarix.cityapp.AppTestBase;
import pellarix.cityapp.MyApplication;
import pellarix.cityapp.activity.PlaceActivity;
import pellarix.cityapp.activity.PlacesMapActivity;
import pellarix.cityapp.activity.TopicActivity;
import pellarix.cityapp.activity.TopicsActivity;
import pellarix.cityapp.hk.R;
import pellarix.cityapp.model.City;

public class MapTest extends AppTestBase {
	/**
	 * The category values are single bits, each mapped to its own pin drawable.
	 */
	private static final Map<Integer, Integer> PINS = Map.of(1, R.drawable.map_spot_pin, 2, R.drawable.map_food_pin,
			4, R.drawable.map_shopping_pin, 8, R.drawable.map_entertainment_pin, 16, R.drawable.map_hotel_pin);

	private static void assertPin(Activity a, City.CityPlace place, OverlayItem item) {
		assertEquals(place.zh_name, item.getTitle());
		// Drawables are compared by constant state because getDrawable returns a new object on
		// each call; the place id is the failure message.
		assertSame(place.id, a.getResources().getDrawable(PINS.get(place.category)).getConstantState(),
				item.getMarker(0).getConstantState());
	}

	@Test
	public void topicMapButtonShowsPinsPopupAndNavigationFromMe() throws Exception {
		TopicsActivity cover = launch();
		City city = ((MyApplication) cover.getApplication()).city;
		((ListView) cover.findViewById(R.id.listview)).performItemClick(null, city.city_guru.isEmpty() ? 1 : 2, 0);
		TopicActivity page = follow(cover, TopicActivity.class);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// Set before the map opens, so the map adds a pin for the user's location.
		here.setLatitude(22.3);
		here.setLongitude(114.17);
		shadowOf((LocationManager) page.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		page.findViewById(R.id.title_right_button).performClick();
		PlacesMapActivity map = follow(page, PlacesMapActivity.class);

		BaseMapActivity.PlaceItemizedOverlay pins = map.itemizedOverlay;
		assertSame(pins, map.mMapView.getOverlays().get(0));
		City.CityTopic topic = city.city_topics.get(0);
		// One pin per place in list order, plus the location pin last.
		assertEquals(topic.places.size() + 1, pins.size());
		for (int i = 0; i < topic.places.size(); i++)
			assertPin(map, topic.places.get(i), pins.getItem(i));
		OverlayItem me = pins.myLocationOverlayItem;
		assertSame(me, pins.getItem(topic.places.size()));

		View pop = map.getPopView();
		// Tapping the location pin alone leaves the popup hidden.
		pins.onTap(me.getPoint(), map.mMapView);
		assertEquals(View.GONE, pop.getVisibility());
		OverlayItem first = pins.getItem(0);
		pins.onTap(first.getPoint(), map.mMapView);
		assertEquals(View.VISIBLE, pop.getVisibility());
		assertEquals(first.getTitle(), ((TextView) pop.findViewById(R.id.title_text)).getText().toString());
		pop.findViewById(R.id.popview_arrow).performClick();
		assertEquals(first.getSnippet(), follow(map, PlaceActivity.class).getIntent().getStringExtra("place_id"));

		// After the first place's popup was shown, tapping the location pin moves the focus but
		// keeps that place's title, so navigation runs from the user to that place.
		pins.onTap(me.getPoint(), map.mMapView);
		assertSame(me, pins.getFocus());
		assertEquals(first.getTitle(), ((TextView) pop.findViewById(R.id.title_text)).getText().toString());
		pop.findViewById(R.id.navi_button).performClick();
		// The split leaves the prefix at index 0 and four numbers after it: the start latitude and
		// longitude, then the destination's, each compared within 1e-5.
		String[] route = shadowOf(map).getNextStartedActivity().getDataString().split("saddr=|&daddr=| ");
		double[] expected = { 22.3, 114.17, topic.places.get(0).latitude, topic.places.get(0).longitude };
		for (int i = 0; i < 4; i++)
			assertEquals(expected[i], Double.parseDouble(route[i + 1]), 1e-5);

		// A tap far from every pin clears the focus and hides the popup.
		pins.onTap(new GeoPoint(0, 0), map.mMapView);
		assertNull(pins.getFocus());
		assertEquals(View.GONE, pop.getVisibility());
	}

	@Test
	public void menuMapItemOpensTheCityMapWithEveryPlaceAndItsMenu() throws Exception {
		TopicsActivity cover = launch();
		City city = ((MyApplication) cover.getApplication()).city;
		cover.findViewById(R.id.title_left_button).performClick();
		clickMenuItem(cover, "map");
		CityMapActivity map = follow(cover, CityMapActivity.class);

		ItemizedOverlay<?> pins = (ItemizedOverlay<?>) ((MapView) map.findViewById(R.id.mapview)).getOverlays().get(0);
		// The city map has one pin per place of all_place, in the same order, and no location pin.
		assertEquals(city.all_place.size(), pins.size());
		for (int i = 0; i < pins.size(); i++)
			assertPin(map, city.all_place.get(i), pins.getItem(i));
		OverlayItem last = pins.getItem(pins.size() - 1);
		// On the city map, tapping a pin opens the place at once, with no popup step.
		pins.onTap(last.getPoint(), (MapView) map.findViewById(R.id.mapview));
		assertEquals(last.getSnippet(), follow(map, PlaceActivity.class).getIntent().getStringExtra("place_id"));

		map.findViewById(R.id.title_left_button).performClick();
		assertTrue(map.getSlidingMenu().isMenuShowing());
		// The map item on the map screen only closes the menu and starts nothing.
		clickMenuItem(map, "map");
		assertFalse(map.getSlidingMenu().isMenuShowing());
		assertNull(shadowOf(map).getNextStartedActivity());
	}

	/** Clicks the sliding menu's item of the tag (the menu is the wrapper's second child). */
	private static void clickMenuItem(Activity a, String tag) {
		ViewGroup wrapper = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		ListView items = (ListView) wrapper.getChildAt(1).findViewById(R.id.listview);
		// Clicks every item whose text ends with ":tag"; when none matches, nothing is clicked.
		for (int i = 0; i < items.getCount(); i++)
			if (String.valueOf(items.getItemAtPosition(i)).endsWith(":" + tag))
				items.performItemClick(null, i, i);
	}
}
