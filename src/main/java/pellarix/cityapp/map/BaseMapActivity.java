/*
 * Base map screen that turns places into category pins on a MapView, shows a popup bubble above
 * whichever pin gets focus, and from that bubble opens the place's detail screen or Google Maps
 * directions. setContentView wires the map and creates the hidden popup, which showPopView and
 * hidePopView need; onCreate must set application first because the pin-sizing methods read its
 * density. The focus listener stores the chosen item in mNewFocus, which both popup button
 * listeners read, and centerPinDrawable sets popviewYOffset, which showPopView uses to lift the
 * bubble above the pin.
 */
package pellarix.cityapp.map;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

import pellarix.cityapp.MyApplication;
import pellarix.cityapp.activity.PlaceActivity;
import pellarix.cityapp.hk.R;
import pellarix.cityapp.model.City;

public class BaseMapActivity extends MapActivity {

	public MapView mMapView;
	public MapController mMapController;

	public class PlaceOverlayItem extends OverlayItem {

		public PlaceOverlayItem(GeoPoint point, String title, String snippet) {
			super(point, title, snippet);
		}
	}

	public class PlaceItemizedOverlay extends ItemizedOverlay<PlaceOverlayItem> {
		public PlaceOverlayItem myLocationOverlayItem;

		private final OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {
			public void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus) {
				if (newFocus == null) {
					hidePopView();
				} else {
					// An item whose snippet is "me" gets no popup or recentering, and mNewFocus
					// keeps the previously focused place.
					if (!newFocus.getSnippet().equals("me")) {
						showPopView(newFocus.getPoint(), newFocus.getTitle(), newFocus.getSnippet());
						mMapView.getController().animateTo(newFocus.getPoint());
						mNewFocus = (PlaceOverlayItem) newFocus;
					}
				}
			}
		};

		public PlaceItemizedOverlay(Drawable defaultMarker) {
			super(defaultMarker);
			setOnFocusChangeListener(focusChangeListener);
		}

		public List<PlaceOverlayItem> overlayItems = new ArrayList<PlaceOverlayItem>();

		public void addItem(City.CityPlace place) {
			// Degrees become truncated integer microdegrees, e.g. 22.3 becomes 22300000; the
			// snippet carries the place ID that the arrow listener later sends as "place_id".
			GeoPoint point = new GeoPoint((int) (place.latitude * 1E6), (int) (place.longitude * 1E6));
			PlaceOverlayItem overlayItem = new PlaceOverlayItem(point, place.zh_name, place.id);
			int resId;
			// Category codes 1, 2, 4, 8 and 16 pick a pin name such as "map_food_pin"; any other
			// code falls back to the entertainment pin.
			String category = "entertainment";
			if (place.category == 1)
				category = "spot";
			else if (place.category == 2)
				category = "food";
			else if (place.category == 4)
				category = "shopping";
			else if (place.category == 8)
				category = "entertainment";
			else if (place.category == 16)
				category = "hotel";
			resId = getResources().getIdentifier(String.format("map_%1$s_pin", category), "drawable", getPackageName());
			overlayItem.setMarker(centerPinDrawable(getResources().getDrawable(resId)));
			// The item stays invisible until update or updateMap calls populate.
			overlayItems.add(overlayItem);
		}

		public void clear() {
			overlayItems.clear();
			update();
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// Passing false for every call means marker shadows are never drawn.
			super.draw(canvas, mapView, false);
		}

		@Override
		protected PlaceOverlayItem createItem(int i) {
			return overlayItems.get(i);
		}

		public int size() {
			return overlayItems.size();
		}

		public void update() {
			// Clearing the remembered focus index before populate keeps the overlay from referring
			// to an index that may no longer exist after items were added or removed.
			this.setLastFocusedIndex(-1);
			this.populate();
		}

		public void updateMap() {
			int maxLatitude = Integer.MIN_VALUE;
			int minLatitude = Integer.MAX_VALUE;
			int maxLongitude = Integer.MIN_VALUE;
			int minLongitude = Integer.MAX_VALUE;
			for (int j = 0; j < overlayItems.size(); j++) {
				PlaceOverlayItem item = overlayItems.get(j);
				if (item.getPoint().getLatitudeE6() > maxLatitude) {
					maxLatitude = item.getPoint().getLatitudeE6();
				}
				if (item.getPoint().getLatitudeE6() < minLatitude) {
					minLatitude = item.getPoint().getLatitudeE6();
				}
				if (item.getPoint().getLongitudeE6() > maxLongitude) {
					maxLongitude = item.getPoint().getLongitudeE6();
				}
				if (item.getPoint().getLongitudeE6() < minLongitude) {
					minLongitude = item.getPoint().getLongitudeE6();
				}
			}

			update();
			// Calculate span.
			maxLatitude += 30000;
			minLatitude -= 30000;
			maxLongitude += 30000;
			minLongitude -= 30000;
			int latitudeSpan = maxLatitude - minLatitude;
			int longitudeSpan = maxLongitude - minLongitude;
			GeoPoint center = new GeoPoint((minLatitude + maxLatitude) / 2, (minLongitude + maxLongitude) / 2);
			mMapController.zoomToSpan(latitudeSpan, longitudeSpan);
			mMapController.animateTo(center);
		}

	}

	public int popviewYOffset;

	protected boolean isRouteDisplayed() {
		return false;
	}

	private final View.OnClickListener arrowClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(), PlaceActivity.class);
			intent.putExtra("title_text", mNewFocus.getTitle());
			intent.putExtra("place_id", mNewFocus.getSnippet());
			startActivity(intent);
		}
	};

	private final View.OnClickListener naviClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Does nothing until myLocationOverlayItem is set; coordinates go back from
			// microdegrees to degrees for the URL.
			if (itemizedOverlay.myLocationOverlayItem != null)
				navi(itemizedOverlay.myLocationOverlayItem.getPoint().getLatitudeE6() / 1E6,
						itemizedOverlay.myLocationOverlayItem.getPoint().getLongitudeE6() / 1E6,
						mNewFocus.getPoint().getLatitudeE6() / 1E6, mNewFocus.getPoint().getLongitudeE6() / 1E6);
		}
	};

	private View popView;

	private MyApplication application;

	public PlaceItemizedOverlay itemizedOverlay;
	private PlaceOverlayItem mNewFocus;

	public Drawable centerLocationDrawable(Drawable marker) {
		int intrinsicWidth = (int) (marker.getIntrinsicWidth() * application.density);
		int intrinsicHeight = (int) (marker.getIntrinsicHeight() * application.density);
		// Bounds are centred on the point; with an odd width such as 15 the left edge is -7 and
		// the right edge 8.
		marker.setBounds(-(intrinsicWidth >> 1), -(intrinsicHeight >> 1), intrinsicWidth - (intrinsicWidth >> 1), intrinsicHeight
				- (intrinsicHeight >> 1));
		return marker;
	}

	public Drawable centerPinDrawable(Drawable marker) {
		// Sizes are the intrinsic size scaled by the application density, so onCreate must already
		// have run.
		int intrinsicWidth = (int) (marker.getIntrinsicWidth() * application.density);
		int intrinsicHeight = (int) (marker.getIntrinsicHeight() * application.density);

		// The anchor sits 40/44 down the scaled image: a 66-pixel-high pin gives an offset of 60
		// and bounds from -60 to 6. Each call overwrites popviewYOffset, so the last pin sized
		// decides the popup lift.
		popviewYOffset = intrinsicHeight * 40 / 44;
		marker.setBounds(-(intrinsicWidth >> 1), -popviewYOffset, intrinsicWidth - (intrinsicWidth >> 1), intrinsicHeight
				- popviewYOffset);
		return marker;
	}

	public View getPopView() {
		// Created only once; it is attached with no geo point and hidden until showPopView gives
		// it one.
		if (popView == null) {
			popView = getLayoutInflater().inflate(R.layout.layout_popview, null);
			popView.findViewById(R.id.popview_arrow).setOnClickListener(arrowClickListener);
			popView.findViewById(R.id.navi_button).setOnClickListener(naviClickListener);
			MapView.LayoutParams lp = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					null, android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL);
			mMapView.addView(popView, lp);
			popView.setVisibility(View.GONE);
		}
		return popView;
	}

	public void hidePopView() {
		// Relies on setContentView having already created popView.
		if (popView.getVisibility() == View.VISIBLE) {
			popView.setVisibility(View.GONE);
		}
	}

	public void navi(double slat, double slon, double elat, double elon) {
		// %f writes six decimals, so 22.3 becomes "22.300000"; the URL is opened by whatever app
		// handles a view intent for it.
		String path = String.format("http://maps.google.com/maps?f=d&saddr=%1$f %2$f&daddr=%3$f %4$f", slat, slon, elat,
				elon);
		Uri uri = Uri.parse(path);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Both setContentView variants do the same setup so subclasses can use either; overlays
		// are cleared and the popup created here because the other methods expect mMapView and
		// popView to exist.
		mMapView = (MapView) findViewById(R.id.mapview);
		mMapController = mMapView.getController();
		mMapView.setEnabled(true);
		mMapView.setClickable(true);
		mMapView.setBuiltInZoomControls(true);
		mMapView.getOverlays().clear();
		getPopView();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		mMapView = (MapView) view.findViewById(R.id.mapview);
		mMapController = mMapView.getController();
		mMapView.setEnabled(true);
		mMapView.setClickable(true);
		mMapView.setBuiltInZoomControls(true);
		mMapView.getOverlays().clear();
		getPopView();
	}

	public void showPopView(GeoPoint point, String text, String subText) {
		TextView title_text = (TextView) popView.findViewById(R.id.title_text);
		title_text.setText(text);
		MapView.LayoutParams lp = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, point,
				android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL);
		// A negative y shifts the bubble up by the pin's anchor offset so it sits above the pin
		// rather than over it.
		lp.y = -popviewYOffset;
		mMapView.updateViewLayout(popView, lp);
		popView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		application = (MyApplication) getApplication();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The StatService calls are paired in onPause and onResume so the analytics library can
		// time each visit to the screen.
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
}
