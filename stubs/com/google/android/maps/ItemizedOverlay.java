// Stand-in for Google Maps v1 (com.google.android.maps.ItemizedOverlay): items from populate(), their
// markers drawn at their points, and the focus a tap sets; draws no tiles.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	public interface OnFocusChangeListener {
		void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus);
	}

	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();
	private OnFocusChangeListener listener;
	private Item focus;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	// Bounds with the point at the marker's bottom centre.
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth(), h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++)
			items.add(createItem(i));
	}

	public Item getItem(int position) {
		return items.get(position);
	}

	protected void setLastFocusedIndex(int i) {
		// only the keyboard's next/previous focus reads it there: nothing to keep here
	}

	public void setOnFocusChangeListener(OnFocusChangeListener l) {
		listener = l;
	}

	public Item getFocus() {
		return focus;
	}

	// The listener hears of every change of focus, null when it is cleared.
	public void setFocus(Item item) {
		if (item == focus)
			return;
		focus = item;
		if (listener != null)
			listener.onFocusChanged(this, item);
	}

	/**
	 * Google's ItemizedOverlay does nothing here and returns false by default; this stub sets the
	 * focus and returns true.
	 */
	protected boolean onTap(int index) {
		setFocus(items.get(index));
		return true;
	}

	private Drawable marker(Item item) {
		Drawable d = item.getMarker(0);
		return d == null ? defaultMarker : d;
	}

	// The tap goes to the item whose marker bounds hold it, the nearest point first; else the focus clears.
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point t = mapView.toPixels(p);
		int hit = -1;
		long best = Long.MAX_VALUE;
		for (int i = 0; i < items.size(); i++) {
			Point q = mapView.toPixels(items.get(i).getPoint());
			int x = t.x - q.x, y = t.y - q.y;
			long d = (long) x * x + (long) y * y;
			Rect b = marker(items.get(i)).getBounds(); // edges included: a bottom-centred pin ends at its point
			if (x >= b.left && x <= b.right && y >= b.top && y <= b.bottom && d < best) {
				hit = i;
				best = d;
			}
		}
		if (hit >= 0)
			return onTap(hit);
		setFocus(null);
		return false;
	}

	/**
	 * The shadow argument is ignored, unlike Google's class, which draws marker shadows when it is
	 * true.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		for (Item item : items) {
			Point q = mapView.toPixels(item.getPoint());
			canvas.save();
			canvas.translate(q.x, q.y);
			marker(item).draw(canvas);
			canvas.restore();
		}
	}
}
