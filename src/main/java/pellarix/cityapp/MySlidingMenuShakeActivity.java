/*
 * Adds the left sliding menu to MyShakeActivity screens. Its setContentView builds the menu first,
 * lets the base class inflate the layout and title bar, then attaches the menu and turns the
 * title's left button into a menu toggle. The items come from a string array chosen by whether map
 * classes exist and whether the city has gurus. Each entry is "text:tag", and the tag picks the
 * icon, the counters, the highlight and, through handleMenuItemTag, the screen that a tap opens.
 * Subclasses set myTag to their own tag before calling setContentView.
 */
package pellarix.cityapp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.slidingmenu.lib.SlidingMenu;

import pellarix.cityapp.activity.GuruActivity;
import pellarix.cityapp.activity.SurpriseActivity;
import pellarix.cityapp.activity.TopicsActivity;
import pellarix.cityapp.activity.WebActivity;
import pellarix.cityapp.hk.R;
import pellarix.cityapp.map.CityMapActivity;
import pellarix.cityapp.model.CityOffers;

/**
 * The sliding menu of MySlidingMenuMapActivity for the screens without a map. Java can't share
 * that code across the two base classes, so it stands here again.
 */
public class MySlidingMenuShakeActivity extends MyShakeActivity {

	/**
	 * This is the tag of the screen in front, matched with contains against each item's tag. The
	 * value "feature" also makes Back ask whether to exit.
	 */
	public String myTag;
	/**
	 * Subclasses such as SurpriseActivity use it to refresh the counts with notifyDataSetChanged.
	 */
	public BaseAdapter menuAdapter;
	private View footview;
	private String[] menu_item_array;
	private LinearLayout menu;
	private SlidingMenu mSlidingMenu;

	public void initSlidingMenu() {
		mSlidingMenu = new SlidingMenu(this);
		mSlidingMenu.setMode(SlidingMenu.LEFT);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		// The offset and shadow come from dimension and drawable resources; a fade of 0.35 dims
		// the menu while it slides.
		mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		mSlidingMenu.setShadowWidthRes(R.dimen.slidingmenu_shadow_width);
		mSlidingMenu.setShadowDrawable(R.drawable.slidingmenu_shadow);
		mSlidingMenu.setFadeDegree(0.35f);
		// The menu is inflated without a parent; setMenu below gives it one.
		menu = (LinearLayout) getLayoutInflater().inflate(R.layout.slidingmenu_menu, null);
		initMenu();
		mSlidingMenu.setMenu(menu);
	}

	@Override
	public void onBackPressed() {
		// On the screen tagged "feature", Back asks whether to quit. On any other menu screen it
		// replaces itself with TopicsActivity, titled with the city name.
		if (myTag != null && myTag.equals("feature")) {
			showExitDialog(this);
		} else {
			finish();
			Intent i = new Intent(getApplicationContext(), TopicsActivity.class);
			i.putExtra("title_text", city.zh_city_name);
			startActivity(i);
		}
	}

	@Override
	public void setContentView(int id) {
		// The menu must exist before super.setContentView because the attach and the button
		// listener below need it. initMenu reads city and my_application, so super.onCreate must
		// already have run.
		initSlidingMenu();
		super.setContentView(id);
		// Attaching after the layout is set wraps the content that now exists.
		mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		// This replaces the finish listener set by initTitleLayout in the base class, so the left
		// button opens and closes the menu.
		findViewById(R.id.title_left_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSlidingMenu.toggle();
			}
		});
	}

	/**
	 * The item of the screen in front only closes the menu; any other opens its screen in place
	 * of this one.
	 */
	public static void handleMenuItemTag(Activity a, String myTag, SlidingMenu menu, String tag, String title) {
		// For example, with myTag "guru", any tag containing "guru" only toggles the menu.
		if (tag.contains(myTag)) {
			menu.toggle();
			return;
		}
		// The tags are checked in this order, and a tag naming none of the three opens the map
		// screen.
		Class<?> screen = tag.contains("feature") ? TopicsActivity.class
				: tag.contains("guru") ? GuruActivity.class
						: tag.contains("surprise") ? SurpriseActivity.class : CityMapActivity.class;
		Intent i = new Intent(a.getApplicationContext(), screen);
		i.putExtra("title_text", title);
		a.startActivity(i);
		// The current screen is finished, so menu screens replace each other rather than stacking.
		a.finish();
	}

	private void initMenu() {
		TextView menu_title_text = (TextView) menu.findViewById(R.id.title_text);
		menu_title_text.setVisibility(View.VISIBLE);
		menu_title_text.setText(String.format(getString(R.string.menu_title_format), city.zh_city_name));
		// There are four arrays: with or without a map item, and with or without a guru item, the
		// guru item being dropped when city_guru is empty.
		boolean guru = city.city_guru.size() > 0;
		menu_item_array = getResources().getStringArray(my_application.containsGoogleMapApi
				? (guru ? R.array.menu_map_item_array : R.array.menu_map_noguru_item_array)
				: (guru ? R.array.menu_item_array : R.array.menu_noguru_item_array));

		ListView listview = (ListView) menu.findViewById(R.id.listview);
		// The ad footer is added only when an ad exists with a non-empty content_url.
		if (city.cityads.cityads != null && city.cityads.cityads.content_url.length() > 0) {
			footview = getLayoutInflater().inflate(R.layout.layout_menu_ads, null);
			// The ad area is 5/12 of the screen width tall, e.g. a 720 px wide screen gives 300
			// px.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, (my_application.screen_width * 5) / 12);
			footview.findViewById(R.id.layout_ads).setLayoutParams(params);
			// As a footer it sits at position getCount() in the list, which the click listener
			// skips.
			listview.addFooterView(footview);
			listview.setFooterDividersEnabled(false);

			final ImageView menu_ads_pic = (ImageView) footview.findViewById(R.id.layout_menu_pic);
			final ImageView menu_ads_close = (ImageView) footview.findViewById(R.id.layout_menu_close);
			imageDownload(city.cityads.cityads.cover_url, menu_ads_pic);
			menu_ads_pic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getApplicationContext(), WebActivity.class);
					i.putExtra("title_text", city.cityads.cityads.content);
					i.putExtra("url", city.cityads.cityads.content_url);
					startActivity(i);
				}
			});
			menu_ads_close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The close button records the dismissal through cityads.update with the ad id
					// and hides both views. The now-empty footer stays in the list.
					city.cityads.update(city.cityads.cityads.id);
					menu_ads_close.setVisibility(View.GONE);
					menu_ads_pic.setVisibility(View.GONE);
				}
			});
		}
		menuAdapter = new MenuAdapter();
		listview.setAdapter(menuAdapter);
		listview.setOnItemClickListener(itemClickListener);
	}

	public class MenuAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return menu_item_array.length;
		}

		@Override
		public String getItem(int position) {
			// Positions past the array give null.
			return position < menu_item_array.length ? menu_item_array[position] : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuHolder holder;
			// Rows are recycled, and the holder keeps the looked-up views in the tag so
			// findViewById runs once per row view.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.layout_menu_item, null);
				holder = new MenuHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (MenuHolder) convertView.getTag();
			}
			holder.handle(getItem(position));
			return convertView;
		}
	}

	private class MenuHolder {
		public LinearLayout feature_tag_layout;
		public RelativeLayout item_layout;
		public TextView item_text;
		public TextView item_count_text;
		public TextView item_count_new;
		public ImageView item_image;

		public MenuHolder(View convertView) {
			feature_tag_layout = (LinearLayout) convertView.findViewById(R.id.feature_tag_layuout);
			item_layout = (RelativeLayout) convertView.findViewById(R.id.item_layuout);
			// Each item row is a fifteenth of the screen height, e.g. 1280 / 15 = 85 px with
			// integer division.
			item_layout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, my_application.screen_height / 15));
			item_text = (TextView) convertView.findViewById(R.id.item_text);
			item_count_text = (TextView) convertView.findViewById(R.id.item_count_text);
			item_count_new = (TextView) convertView.findViewById(R.id.item_count_new);
			item_image = (ImageView) convertView.findViewById(R.id.item_image);
		}

		public void handle(String menuItem) {
			// Each entry must contain a ':', otherwise sa[1] throws. The text comes before the
			// colon and the tag after it.
			String[] sa = menuItem.split(":");
			String text = sa[0];
			String tag = sa[1];
			// The literal tag "null" marks a section header. Only the header layout is shown, and
			// no text or icon is set.
			boolean header = tag.equals("null");
			feature_tag_layout.setVisibility(header ? View.VISIBLE : View.GONE);
			item_layout.setVisibility(header ? View.GONE : View.VISIBLE);
			if (!header) {
				item_text.setText(text);
				// The tag is also the name of the icon drawable; getIdentifier gives 0 when no
				// drawable has that name.
				item_image.setImageResource(getResources().getIdentifier(tag, "drawable", getPackageName()));
			}
			if (tag.contains("feature")) {
				// Feature rows show the topic count and the new count. Surprise rows show
				// getOffers(0) and getOffers(1) of the offers. Other items hide both counters.
				showCounts(city.city_topics.size(), city.getcountNew());
			} else if (tag.contains("surprise")) {
				CityOffers cityoffer = city.cityoffer;
				showCounts(cityoffer.getOffers(0), cityoffer.getOffers(1));
			} else if (!header) {
				item_count_new.setVisibility(View.GONE);
				item_count_text.setVisibility(View.GONE);
			}
			// The item of the screen in front gets the pressed background.
			item_layout.setBackgroundResource(tag.contains(myTag)
					? R.drawable.menu_item_bg_pressed : R.drawable.menu_item_bg_normal);
		}

		private void showCounts(int count, int count_new) {
			if (count_new > 0) {
				item_count_new.setVisibility(View.VISIBLE);
				item_count_new.setText(String.valueOf(count_new));
			} else {
				// INVISIBLE rather than GONE keeps the space, so the total count stays in place.
				item_count_new.setVisibility(View.INVISIBLE);
			}
			item_count_text.setVisibility(View.VISIBLE);
			item_count_text.setText(String.valueOf(count));
		}
	}

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The ad footer's position equals getCount(), so this check keeps footer taps out.
			if (position < menuAdapter.getCount()) {
				String[] sa = ((String) menuAdapter.getItem(position)).split(":");
				// sa[1] is the tag, and sa[0], the text, becomes the next screen's title.
				handleMenuItemTag(MySlidingMenuShakeActivity.this, myTag, mSlidingMenu, sa[1], sa[0]);
			}
		}
	};
}
