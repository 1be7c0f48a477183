/*
 * Map screen for a given set of places. It has no sliding menu, so it wires its own title bar: a
 * back button, no right button and the title from the extra. Ids that City doesn't know are
 * skipped. When a last known location exists, it becomes an extra "me" item with its own marker.
 * Coordinates are converted to microdegrees, e.g. 22.28 becomes 22280000. The overlay is added to
 * the map, and updateMap is called last, once all items are in.
 */
package pellarix.cityapp.activity;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import pellarix.cityapp.MyApplication;
import pellarix.cityapp.MyShakeActivity;
import pellarix.cityapp.hk.R;
import pellarix.cityapp.map.BaseMapActivity;
import pellarix.cityapp.model.City;

/** The places of a topic ("places_id": ids joined by ':') as pins, with the user's own location. */
public class PlacesMapActivity extends BaseMapActivity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_map);
		((TextView) findViewById(R.id.title_text)).setText(getIntent().getStringExtra("title_text"));
		ImageView left = (ImageView) findViewById(R.id.title_left_button);
		left.setImageResource(R.drawable.back_btn_bg);
		left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.title_right_button).setVisibility(View.GONE);

		Drawable me = centerLocationDrawable(getResources().getDrawable(R.drawable.map_me_location));
		itemizedOverlay = new PlaceItemizedOverlay(me);
		City city = ((MyApplication) getApplication()).city;
		for (String id : getIntent().getStringExtra("places_id").split(":")) {
			if (city.getPlace(id) != null)
				itemizedOverlay.addItem(city.getPlace(id));
		}
		Location l = MyShakeActivity.lastKnownLocation(this);
		if (l != null) {
			PlaceOverlayItem item = new PlaceOverlayItem(new GeoPoint((int) (l.getLatitude() * 1E6),
					(int) (l.getLongitude() * 1E6)), getString(R.string.map_me), "me");
			item.setMarker(me);
			itemizedOverlay.myLocationOverlayItem = item;
			itemizedOverlay.overlayItems.add(item);
		}
		mMapView.getOverlays().add(itemizedOverlay);
		itemizedOverlay.updateMap();
	}
}
