/*
 * Map screen reached from the sliding menu. It centres and zooms the map from the "map_center"
 * ("lat,lng") and "map_zoom" entries of city_meta. It then adds one overlay whose items are built
 * on demand from city.all_place, each with a pin drawable chosen by its category.
 */
package pellarix.cityapp.map;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.Arrays;
import java.util.List;

import pellarix.cityapp.activity.PlaceActivity;
import pellarix.cityapp.hk.R;
import pellarix.cityapp.model.City;

/** The menu's map screen: every place of the city as its category pin; a tap on a pin opens the place. */
public class CityMapActivity extends MySlidingMenuMapActivity {
	// Category bits 1, 2, 4, 8, 16 in order, as BaseMapActivity.PlaceItemizedOverlay.addItem maps them.
	private static final List<Integer> CATEGORIES = Arrays.asList(1, 2, 4, 8, 16);
	/**
	 * These are drawable name parts, matched by index to CATEGORIES.
	 */
	private static final String[] PINS = { "spot", "food", "shopping", "entertainment", "hotel" };

	private class PlacesOverlay extends ItemizedOverlay<OverlayItem> {
		PlacesOverlay(Drawable defaultMarker) {
			super(defaultMarker);
			// populate must run in the constructor; it reads size() and calls createItem for each
			// index before the overlay can draw or take taps.
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			City.CityPlace place = city.all_place.get(i);
			// The place id is carried in the snippet so onTap can pass it on.
			OverlayItem item = new OverlayItem(new GeoPoint((int) (place.latitude * 1E6), (int) (place.longitude * 1E6)),
					place.zh_name, place.id);
			// Category 4 is at index 2 and gives "map_shopping_pin". A category not in the list
			// gets index 3, "map_entertainment_pin".
			int c = CATEGORIES.indexOf(place.category);
			String name = String.format("map_%1$s_pin", PINS[c < 0 ? 3 : c]);
			// boundCenterBottom anchors the bottom centre of the pin on the point.
			item.setMarker(boundCenterBottom(getResources().getDrawable(getResources().getIdentifier(name, "drawable",
					getPackageName()))));
			return item;
		}

		@Override
		public int size() {
			return city.all_place.size();
		}

		@Override
		protected boolean onTap(int index) {
			Intent intent = new Intent(getApplicationContext(), PlaceActivity.class);
			intent.putExtra("title_text", getItem(index).getTitle());
			intent.putExtra("place_id", getItem(index).getSnippet());
			startActivity(intent);
			return true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myTag = "map";
		setContentView(R.layout.activity_map);
		MapView mapView = (MapView) findViewById(R.id.mapview);
		String[] center = city.city_meta.get("map_center").split(",");
		mapView.getController().setCenter(new GeoPoint((int) (Double.parseDouble(center[0]) * 1E6),
				(int) (Double.parseDouble(center[1]) * 1E6)));
		mapView.getController().setZoom(Integer.parseInt(city.city_meta.get("map_zoom")));
		// No default marker is needed, since every item sets its own.
		mapView.getOverlays().add(new PlacesOverlay(null));
	}

	/**
	 * MapActivity requires this method; returning false means no route is shown.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
