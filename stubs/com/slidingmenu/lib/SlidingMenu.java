// Stand-in for the SlidingMenu library (com.slidingmenu.lib.SlidingMenu): a FrameLayout holding the
// content at child 0 and the menu over it at child 1; toggle() shows and hides the menu. No sliding.
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int SLIDING_CONTENT = 1;

	private View menu;
	private int behindOffset;

	public SlidingMenu(Context context) {
		super(context);
	}

	/**
	 * These keep nothing; the library's SlidingMenu uses them for the menu side, touch area,
	 * shadow and fade.
	 */
	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int mode) {
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowWidthRes(int resId) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setFadeDegree(float degree) {
	}

	public void setMenu(View v) {
		if (menu != null)
			removeView(menu);
		menu = v;
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.rightMargin = behindOffset; // the content stays visible beside the open menu
		v.setVisibility(GONE);
		addView(v, lp); // last child: drawn over the content
	}

	public void toggle() {
		menu.setVisibility(isMenuShowing() ? GONE : VISIBLE);
	}

	public boolean isMenuShowing() {
		return menu != null && menu.getVisibility() == VISIBLE;
	}

	// Moves the activity's content views into this layout, before the menu, and puts it in their place.
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored; the library moves the whole decor view for SLIDING_WINDOW.
		ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
		for (int i = 0; root.getChildCount() > 0; i++) {
			View v = root.getChildAt(0);
			root.removeViewAt(0);
			addView(v, i);
		}
		root.addView(this);
	}
}
