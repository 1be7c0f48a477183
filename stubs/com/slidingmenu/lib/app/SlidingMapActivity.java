// Stand-in for the SlidingMenu library's SlidingMapActivity: a MapActivity whose content view is
// wrapped in a SlidingMenu holding the behind (menu) view.
package com.slidingmenu.lib.app;

import com.google.android.maps.MapActivity;
import com.slidingmenu.lib.SlidingMenu;

public abstract class SlidingMapActivity extends MapActivity {
	private SlidingMenu slidingMenu;

	public SlidingMenu getSlidingMenu() {
		if (slidingMenu == null)
			slidingMenu = new SlidingMenu(this);
		return slidingMenu;
	}

	public void setBehindContentView(int layoutResID) {
		getSlidingMenu().setMenu(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		getSlidingMenu().attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
	}
}
