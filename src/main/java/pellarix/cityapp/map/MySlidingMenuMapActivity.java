/*
 * Abstract base for map screens that puts a left sliding menu behind the content and a title bar
 * on top. setContentView attaches and builds the menu first, then inflates the subclass layout and
 * wires the title bar's left button to toggle the menu. The menu rows come from one of four
 * string-array resources, chosen by whether the map API is present and whether the city has guru
 * entries. Each entry is a "text:tag" pair: MenuHolder parses it for display, and
 * itemClickListener parses it for navigation. onCreate must run before setContentView, because the
 * menu reads city and my_application.
 */
package pellarix.cityapp.map;

import android.content.Intent;
import android.os.Bundle;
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

import com.nostra13.universalimageloader.core.ImageLoader;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingMapActivity;

import pellarix.cityapp.MyApplication;
import pellarix.cityapp.MyShakeActivity;
import pellarix.cityapp.MySlidingMenuShakeActivity;
import pellarix.cityapp.activity.TopicsActivity;
import pellarix.cityapp.activity.WebActivity;
import pellarix.cityapp.hk.R;
import pellarix.cityapp.model.City;
import pellarix.cityapp.model.CityOffers;

public abstract class MySlidingMenuMapActivity extends SlidingMapActivity {

	private View footview;
	private MenuAdapter menuAdapter;
	private String[] menu_item_array;
	private LinearLayout menu;
	private SlidingMenu mSlidingMenu;
	/**
	 * Marks which menu item this screen belongs to. The value "feature" makes Back show the exit
	 * dialog, and every row whose tag contains it is drawn highlighted.
	 */
	public String myTag;
	public MyApplication my_application;
	public City city;

	/**
	 * Opens from the left and responds to touches only at the screen margin, with offset, shadow
	 * and a 0.35 fade. A fresh menu layout is inflated and filled by initMenu before setMenu
	 * receives it, so the rows exist when it is shown.
	 */
	public void initSlidingMenu() {
		mSlidingMenu = getSlidingMenu();
		mSlidingMenu.setMode(SlidingMenu.LEFT); // 从左进入
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN); // 添加触摸有效的范围
		mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset); // 設置偏移量
		mSlidingMenu.setShadowWidthRes(R.dimen.slidingmenu_shadow_width);
		mSlidingMenu.setShadowDrawable(R.drawable.slidingmenu_shadow);
		mSlidingMenu.setFadeDegree(0.35f);
		mSlidingMenu.setShadowDrawable(R.drawable.slidingmenu_shadow);
		menu = (LinearLayout) getLayoutInflater().inflate(
				R.layout.slidingmenu_menu, null);
		initMenu();
		mSlidingMenu.setMenu(menu);
	}

	@Override
	public void onBackPressed() {
		// Only the screen tagged "feature" asks before leaving. Every other screen finishes and
		// reopens TopicsActivity, passing city.zh_city_name as its "title_text" extra.
		if (myTag != null && myTag.equals("feature")) {
			showExitDialog();
		} else {
			finish();
			Intent i = new Intent(getApplicationContext(),
					TopicsActivity.class);
			i.putExtra("title_text", city.zh_city_name);
			startActivity(i);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// city is cached here from the application, and initMenu and onBackPressed both read it.
		my_application = (MyApplication) getApplication();
		city = my_application.city;
	}

	public void imageDownload(String uri, ImageView view) {
		ImageLoader.getInstance().displayImage(uri, view);
	}

	/**
	 * The title comes from the "title_text" intent extra, which is the same key this class sets
	 * when it starts TopicsActivity or WebActivity. The right button is removed from the layout.
	 */
	public void initTitleLayout() {
		((TextView) findViewById(R.id.title_text)).setText(getIntent().getStringExtra("title_text"));
		((ImageView) findViewById(R.id.title_left_button)).setImageResource(R.drawable.menu_btn_bg);
		findViewById(R.id.title_right_button).setVisibility(View.GONE);
	}

	public void showExitDialog() {
		MyShakeActivity.showExitDialog(this);
	}

	public void handleMenuItemTag(String tag, String title) {
		// Passes this screen's myTag and sliding menu, together with the tapped item's tag and
		// title, to the static handler in MySlidingMenuShakeActivity.
		MySlidingMenuShakeActivity.handleMenuItemTag(this, myTag, getSlidingMenu(), tag, title);
	}

	@Override
	public void setContentView(int id) {
		// The behind view and menu are set up before the content is inflated. The title bar is set
		// up afterwards, because its views only exist once super.setContentView has run.
		setBehindContentView(R.layout.slidingmenu_menu);
		initSlidingMenu();
		super.setContentView(id);

		initTitleLayout();
		findViewById(R.id.title_left_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mSlidingMenu.toggle();
					}
				});
	}

	private void initMenu() {
		TextView menu_title_text = (TextView) menu
				.findViewById(R.id.title_text);
		menu_title_text.setVisibility(View.VISIBLE);
		menu_title_text.setText(String.format(getString(R.string.menu_title_format),
				city.zh_city_name));
		// The four branches cover every combination of the map flag and an empty or non-empty guru
		// list. For example, map API present with zero guru entries selects
		// menu_map_noguru_item_array.
		if (my_application.containsGoogleMapApi && my_application.city.city_guru.size() > 0) {
			menu_item_array = getResources().getStringArray(
					R.array.menu_map_item_array);
		} else if (!my_application.containsGoogleMapApi && my_application.city.city_guru.size() > 0) {
			menu_item_array = getResources().getStringArray(
					R.array.menu_item_array);
		} else if (my_application.containsGoogleMapApi && my_application.city.city_guru.size() == 0) {
			menu_item_array = getResources().getStringArray(
					R.array.menu_map_noguru_item_array);
		} else if (!my_application.containsGoogleMapApi && my_application.city.city_guru.size() == 0) {
			menu_item_array = getResources().getStringArray(
					R.array.menu_noguru_item_array);
		}
		

		ListView listview = (ListView) menu.findViewById(R.id.listview);
		// The ad footer appears only when initAds found a visible ad with a non-empty content_url.
		if (city.cityads.cityads != null && city.cityads.cityads.content_url.length() > 0) {
			footview = getLayoutInflater().inflate(R.layout.layout_menu_ads,
					null);
			
			// The footer is 5/12 of the screen width tall. For example, a 720 px wide screen gives
			// 300 px.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					(my_application.screen_width * 5) / 12);
			footview.findViewById(R.id.layout_ads).setLayoutParams(params);
			// The footer is added before setAdapter is called, which older ListView versions
			// require. Footer dividers are turned off so no line is drawn above the ad.
			listview.addFooterView(footview) ;
			listview.setFooterDividersEnabled(false);
			
			final ImageView menu_ads_pic = (ImageView) footview
					.findViewById(R.id.layout_menu_pic);
			final ImageView menu_ads_close = (ImageView) footview
					.findViewById(R.id.layout_menu_close);
			imageDownload(city.cityads.cityads.cover_url, menu_ads_pic);

			// Tapping the picture opens WebActivity, using the ad's content as the title and
			// content_url as the page.
			menu_ads_pic.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(getApplicationContext(),
							WebActivity.class);
					i.putExtra("title_text", city.cityads.cityads.content);
					i.putExtra("url", city.cityads.cityads.content_url);

					startActivity(i);
				}
			});

			menu_ads_close.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Stores isshow "false" for this ad id, so later initAds calls skip it, then
					// hides both images. The footer row itself stays in the list.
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

	/**
	 * Supplies one row per menu_item_array entry. The footer is not counted, so its list positions
	 * are at or beyond getCount.
	 */
	public class MenuAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return menu_item_array.length;
		}

		@Override
		public String getItem(int position) {
			// Returns null for any position past the array.
			return position < menu_item_array.length ? menu_item_array[position]
					: null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuHolder holder;
			// A holder is built only when a row is newly inflated and is kept in the view's tag.
			// Recycled rows reuse it, so the child lookups and the height setting run once per
			// view.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.layout_menu_item, null);
				holder = new MenuHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (MenuHolder) convertView.getTag();
			}
			String menuItem = getItem(position);
			holder.handle(convertView, menuItem);
			return convertView;
		}

	}

	/**
	 * Caches a row's child views. Each item row is screen_height / 15 tall using integer division,
	 * so a height of 1280 gives 85.
	 */
	private class MenuHolder {
		public LinearLayout feature_tag_layout;
		public RelativeLayout item_layout;
		public TextView item_text;
		public TextView item_count_text;
		public TextView item_count_new;
		public ImageView item_image;

		public MenuHolder(View convertView) {
			feature_tag_layout = (LinearLayout) convertView
					.findViewById(R.id.feature_tag_layuout);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					my_application.screen_height / 15);

			item_layout = (RelativeLayout) convertView
					.findViewById(R.id.item_layuout);
			item_layout.setLayoutParams(params);
			item_text = (TextView) convertView.findViewById(R.id.item_text);
			item_count_text = (TextView) convertView
					.findViewById(R.id.item_count_text);
			item_count_new = (TextView) convertView
					.findViewById(R.id.item_count_new);
			item_image = (ImageView) convertView.findViewById(R.id.item_image);
		}

		public void handle(View convertView, String menuItem) {
			// Every entry must contain a colon, or sa[1] is out of bounds. A tag of the literal
			// text "null" turns the row into a section header: feature_tag_layout is shown and the
			// item is hidden.
			String[] sa = menuItem.split(":");
			String text = sa[0];
			String tag = sa[1];
			if (tag.equals("null")) {
				feature_tag_layout.setVisibility(View.VISIBLE);
				item_layout.setVisibility(View.GONE);
			} else if (tag.contains("feature")) {
				feature_tag_layout.setVisibility(View.GONE);
				item_layout.setVisibility(View.VISIBLE);
				item_text.setText(text);
				// The tag itself is looked up as a drawable name, so each non-header tag needs an
				// icon resource with the same name.
				int resId = getResources().getIdentifier(tag, "drawable",
						getPackageName());
				item_image.setImageResource(resId);
				// The badge shows the city's count of new items only when it is above zero, and
				// stays INVISIBLE otherwise so the layout keeps its space. The second counter
				// shows the number of topics.
				if (city.getcountNew() > 0) {
					item_count_new.setVisibility(View.VISIBLE);
					item_count_new.setText(String.valueOf(city.getcountNew()));
				} else {
					item_count_new.setVisibility(View.INVISIBLE);
				}
				item_count_text.setVisibility(View.VISIBLE);
				item_count_text.setText(String.valueOf(city.city_topics.size()));
			} else if (tag.contains("surprise")) {
				CityOffers cityoffer = city.cityoffer;
				feature_tag_layout.setVisibility(View.GONE);
				item_layout.setVisibility(View.VISIBLE);
				item_text.setText(text);
				int resId = getResources().getIdentifier(tag, "drawable",
						getPackageName());
				item_image.setImageResource(resId);
				// For offer rows, getOffers(1) feeds the badge and getOffers(0) feeds the total
				// counter.
				if (cityoffer.getOffers(1) > 0) {
					item_count_new.setVisibility(View.VISIBLE);
					item_count_new.setText(String.valueOf(cityoffer
							.getOffers(1)));
				} else {
					item_count_new.setVisibility(View.INVISIBLE);
				}
				item_count_text.setVisibility(View.VISIBLE);
				item_count_text.setText(String.valueOf(cityoffer.getOffers(0)));
			} else {
				feature_tag_layout.setVisibility(View.GONE);
				item_layout.setVisibility(View.VISIBLE);
				item_text.setText(text);
				int resId = getResources().getIdentifier(tag, "drawable",
						getPackageName());
				item_image.setImageResource(resId);
				// Plain rows drop both counters entirely with GONE.
				item_count_new.setVisibility(View.GONE);
				item_count_text.setVisibility(View.GONE);
			}
			// Highlighting is a substring match, so a myTag of "feature" highlights every tag that
			// contains "feature".
			if (tag.contains(myTag)) {
				item_layout.setBackgroundResource(R.drawable.menu_item_bg_pressed) ;
			} else {
				item_layout.setBackgroundResource(R.drawable.menu_item_bg_normal) ;
			}
		}

	}

	/**
	 * Positions at or beyond the adapter count, such as the ad footer, are ignored. Other rows are
	 * split on ":" the same way as in MenuHolder, and their tag and title go to handleMenuItemTag.
	 */
	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (position < menuAdapter.getCount()) {
				String[] sa = menuAdapter.getItem(position).split(":");
				String title = sa[0];
				String tag = sa[1];
				handleMenuItemTag(tag, title);
			}
		}
	};
}
