// Stand-in for Google Maps v1 (com.google.android.maps.MapView): a ViewGroup placing its children by
// GeoPoint, drawing its overlays and handing taps to them, through a flat linear projection around the
// controller's centre; draws no tiles.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public GeoPoint point;
		public int alignment, x, y;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	/**
	 * Empty body: Google's MapView shows its zoom buttons when this is true.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	// Microdegrees per pixel: the span fitted into the view once it has a size, else 256 px per
	// 360 degrees at zoom 0, doubling per level.
	private double scale() {
		MapController c = controller;
		if (c.latSpanE6 > 0 && getWidth() > 0 && getHeight() > 0)
			return Math.max((double) c.lngSpanE6 / getWidth(), (double) c.latSpanE6 / getHeight());
		return 360e6 / 256 / Math.pow(2, c.zoom);
	}

	Point toPixels(GeoPoint g) {
		double s = scale();
		return new Point(getWidth() / 2 + (int) Math.round((g.getLongitudeE6() - controller.longitudeE6) / s),
				getHeight() / 2 - (int) Math.round((g.getLatitudeE6() - controller.latitudeE6) / s));
	}

	GeoPoint fromPixels(float x, float y) {
		double s = scale();
		return new GeoPoint(controller.latitudeE6 - (int) Math.round((y - getHeight() / 2) * s),
				controller.longitudeE6 + (int) Math.round((x - getWidth() / 2) * s));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			LayoutParams lp = (LayoutParams) v.getLayoutParams();
			Point p = lp.point == null ? new Point() : toPixels(lp.point);
			int w = v.getMeasuredWidth(), h = v.getMeasuredHeight();
			int x = p.x + lp.x - ((lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL ? w / 2 : 0);
			int y = p.y + lp.y - ((lp.alignment & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? h : 0);
			v.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only the pass with shadow false runs; Google's MapView first calls every overlay with
		// shadow true.
		for (Overlay o : overlays)
			o.draw(canvas, this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Every ACTION_UP counts as a tap, even after a drag; Google's MapView pans on a drag and
		// taps only on a short touch.
		if (e.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = fromPixels(e.getX(), e.getY());
			for (int i = overlays.size() - 1; i >= 0 && !overlays.get(i).onTap(p, this); i--)
				;
		}
		return true;
	}
}
