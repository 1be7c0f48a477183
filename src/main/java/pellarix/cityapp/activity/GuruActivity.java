/*
 * Menu screen tagged "guru" that lists the city's guru topics. Each row shows the guru's avatar
 * and texts, plus one tappable line per recommended place that opens PlaceActivity with that
 * place's id and name.
 */
package pellarix.cityapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import pellarix.cityapp.MySlidingMenuShakeActivity;
import pellarix.cityapp.hk.R;
import pellarix.cityapp.model.City;

//当地人推荐页面
public class GuruActivity extends MySlidingMenuShakeActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// myTag and the left icon are set before setContentView, which builds the menu highlight
		// and the title bar from them.
		myTag = "guru";
		title_left_res_id = R.drawable.menu_btn_bg;
		setContentView(R.layout.activity_guru);
		((ListView) findViewById(R.id.guru_list)).setAdapter(new GuruAdapter());
	}

	class GuruAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return city.city_guru.size();
		}

		@Override
		public City.CityTopic getItem(int position)
		{
			return city.city_guru.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Each row is inflated new and filled from one CityTopic. Its places layout starts
			// empty, so one text view is added per place, in topic order.
			View view = getLayoutInflater().inflate(R.layout.layout_guru_item, null);
			City.CityTopic topic = getItem(position);
			imageDownload(topic.guru_avatar, (ImageView) view.findViewById(R.id.guru_avatar));
			((TextView) view.findViewById(R.id.guru_name)).setText(topic.guru_name);
			((TextView) view.findViewById(R.id.guru_title)).setText(topic.guru_title);
			((TextView) view.findViewById(R.id.guru_intro)).setText(topic.guru_intro);
			((TextView) view.findViewById(R.id.guru_present)).setText(topic.guru_present);
			LinearLayout places_layout = (LinearLayout) view.findViewById(R.id.guru_places);
			for (final City.CityPlace place : topic.places)
			{
				TextView place_text = (TextView) getLayoutInflater().inflate(R.layout.layout_guru_place_item, null);
				place_text.setText(place.zh_name);
				place_text.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The id and name go as extras, and PlaceActivity looks the place up again
						// by id.
						Intent intent = new Intent(GuruActivity.this, PlaceActivity.class);
						intent.putExtra("title_text", place.zh_name);
						intent.putExtra("place_id", place.id);
						startActivity(intent);
					}
				});
				places_layout.addView(place_text);
			}
			return view;
		}
	}
}
