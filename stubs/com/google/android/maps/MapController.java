// Stand-in for Google Maps v1 (com.google.android.maps.MapController): keeps the centre and zoom or
// span it was given (no animation) for MapView's projection; draws no tiles.
package com.google.android.maps;

public class MapController {
	private final MapView map;
	int latitudeE6, longitudeE6, zoom = 1, latSpanE6, lngSpanE6;

	MapController(MapView map) {
		this.map = map;
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		latitudeE6 = point.getLatitudeE6();
		longitudeE6 = point.getLongitudeE6();
		map.requestLayout();
	}

	public int setZoom(int zoomLevel) {
		// Not clamped, unlike Google's setZoom, which clamps the level to the map's allowed range.
		zoom = zoomLevel;
		latSpanE6 = lngSpanE6 = 0;
		map.requestLayout();
		return zoom;
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		this.latSpanE6 = latSpanE6;
		this.lngSpanE6 = lonSpanE6;
		map.requestLayout();
	}
}
