/*
 * Shows one city topic per swipeable page and lets the user open a place or a map of the topic's
 * places. onCreate takes the starting index from the KEY_TOPIC_POSITION extra, fills the three
 * title texts and hands PageAdapter to the ViewFlow. PageAdapter builds one ListView per topic,
 * backed by a TopicAdapter whose rows TopicHolder fills. The field topic holds the topic of the
 * current page: it is set in onCreate and again on each page switch, and both the map button and
 * the row click listener read it.
 */
package pellarix.cityapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.util.List;

import org.taptwo.android.widget.ViewFlow;

import pellarix.cityapp.MyShakeActivity;
import pellarix.cityapp.hk.R;
import pellarix.cityapp.model.City;

//主题页面
public class TopicActivity extends MyShakeActivity
{
	
	/**
	 * Same list as city.city_topics; the page index, the title neighbours and the page count all
	 * index into it.
	 */
	private List<City.CityTopic> topics;						//主题
	
    ViewFlow.ViewSwitchListener viewSwitchListener = new ViewFlow.ViewSwitchListener()
    {
        @Override
		public void onSwitched(View v, int position)
        {
        	// Runs on each page switch: updates topic so the map button and row clicks act on the
        	// new page, refreshes the neighbour titles, and scrolls the shown list back to its
        	// header row.
        	clearMemoryCache();
        	topic = topics.get(position);
        	setTitleLayout(position);
        	((ListView) v).setSelection(0);
		}
    };
    

	private ViewFlow viewFlow;
	private PageAdapter pagerAdapter;
	/**
	 * Intent extra with the index into city.city_topics of the page to open first; when it is
	 * absent, the index is 0.
	 */
	public static final String KEY_TOPIC_POSITION = "topic_position";		//主题位置
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		topics = city.city_topics;
		
		Intent intent = getIntent();
		int position = intent.getIntExtra(KEY_TOPIC_POSITION, 0);
		
		title_left_res_id = R.drawable.back_btn_bg;
		title_right_res_id = R.drawable.navi_btn_bg;
		
		setContentView(R.layout.activity_topic);
		View.OnClickListener placesButtonClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (my_application.containsGoogleMapApi)
				{
					// Joins the place ids with ':', so three places with ids 5, 9 and 12 become
					// "5:9:12", which is passed as places_id.
					StringBuffer s_place = new StringBuffer();
					for (int i = 0; i < topic.places.size(); i++)
					{
						if (i > 0)
						{
							s_place.append(":");
						}
						s_place.append(topic.places.get(i).id);
					}
					Intent intent = new Intent(getApplicationContext(), PlacesMapActivity.class);
					intent.putExtra("title_text", topic.name);
					intent.putExtra("places_id", s_place.toString());
					startActivity(intent);
				}
			}
		};
		
		ImageView placesButton = (ImageView) findViewById(R.id.title_right_button);
		
		if (my_application.containsGoogleMapApi)
		{
			placesButton.setVisibility(View.VISIBLE);
			placesButton.setOnClickListener(placesButtonClickListener);
		}
		else
		{
			placesButton.setVisibility(View.GONE);
		}
		
		// These must be found before setTitleLayout below, which writes into all three.
		leftText = (TextView) findViewById(R.id.title0_text);
		positionText = (TextView) findViewById(R.id.title_text);
		rightText = (TextView) findViewById(R.id.title2_text);
		
		// The extra is not range-checked, so callers must pass an index from 0 to topics.size()-1.
		topic = topics.get(position);
		
		setTitleLayout(position);
		
		pagerAdapter = new PageAdapter();
		viewFlow = (ViewFlow) findViewById(R.id.viewflow);
		viewFlow.setAdapter(pagerAdapter, position);
		viewFlow.setOnViewSwitchListener(viewSwitchListener);
	}
	
	private TextView leftText ;
	private TextView positionText ;
	private TextView rightText;
	
	/**
	 * Shows the previous topic's name on the left and the next one's on the right, blanking a side
	 * at either end; for position 2 of 5 topics the texts come from topics 1, 2 and 3, and with a
	 * single topic both sides are empty.
	 */
	private void setTitleLayout(int position)
	{
		if (position == 0)
		{
			leftText.setText("");
		}
		else
		{
			leftText.setText(topics.get(position-1).name);
		}
		
		if (position == topics.size()-1)
		{
			rightText.setText("");
		}
		else 
		{
			rightText.setText(topics.get(position+1).name);
		}
		
		positionText.setText(topics.get(position).name);
	}
	 
	/**
	 * One page per topic; each page view is a ListView whose TopicAdapter is stored as the view's
	 * tag.
	 */
	class PageAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return topics.size();
		}

		@Override
		public City.CityTopic getItem(int position)
		{
			return topics.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			City.CityTopic topic = getItem(position);
			ListView listview ;
			if (convertView == null)
			{
				// The footer is added before setAdapter, which ListView requires on older Android
				// versions; it lies outside TopicAdapter's count.
				View footerView = getLayoutInflater().inflate(R.layout.layout_topic_footer, null);
				listview = (ListView) getLayoutInflater().inflate(R.layout.layout_activity_topic_list, null);
				TopicAdapter adapter = new TopicAdapter();
				listview.addFooterView(footerView);
				adapter.setTopic(topic);
				listview.setAdapter(adapter);
				convertView = listview;
				convertView.setTag(adapter);
			}
			else
			{
				// A recycled page keeps its list and adapter; only the topic is swapped and the
				// rows redrawn.
				listview = (ListView) convertView;
				TopicAdapter adapter = (TopicAdapter) convertView.getTag();
				adapter.setTopic(topic);
				adapter.notifyDataSetChanged();
			}
			// Set on both paths; the shared listener reads the field topic, not this page's local
			// topic.
			listview.setOnItemClickListener(listviewItemClickListener);
			listview.setSelection(0);
			return convertView;
		}
		
	}
	
	private City.CityTopic topic;
	
	/**
	 * Row 0 is the topic header and rows 1..n are its places, so getCount is places.size()+1; the
	 * ListView footer comes after these.
	 */
	class TopicAdapter extends BaseAdapter
	{
		private City.CityTopic topic;
		private List<City.CityPlace> places;
		public TopicAdapter()
		{
		}
		
		@Override
		public int getCount()
		{
			return places.size()+1;
		}

		@Override
		public City.CityPlace getItem(int position)
		{
			City.CityPlace cityPlace = null;
			try 
			{
				// Row 0 also maps to places[0], so with an empty places list the lookup fails and
				// null is returned; getView still fills row 0, the header, which needs no place.
				cityPlace = places.get(position-1<0?0:position-1);
			}
			catch (Exception e) 
			{
				
			}
			return cityPlace;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			int layout_res_id = R.layout.layout_topic_normal_item;
			if (position == 0)
			{
				layout_res_id = R.layout.layout_topic_top_item ;
			}
			// A new view is inflated for every row, so convertView is never reused and no state
			// carries between rows.
			View view = getLayoutInflater().inflate(layout_res_id, null);
			TopicHolder holder = new TopicHolder();
			City.CityPlace place = getItem(position);
			// Row 0 is filled even when getItem gives null there; for other rows a null place
			// leaves the view unfilled.
			if (place != null || position == 0)
			{
				holder.handle(view, position , topic , place);
				view.setTag(holder);
			}
			return view;
		}

		/**
		 * Must be called before the adapter is attached, since getCount reads places.
		 */
		public void setTopic(City.CityTopic topic)
		{
			this.topic = topic;
			this.places = topic.places;
		}
		
	}
	
	class TopicHolder
	{
		public TopicHolder()
		{
			
		}
		public void handle(View convertView,int position ,City.CityTopic topic , City.CityPlace place)
		{
			if (position == 0)
			{
				TextView short_title_text = (TextView) convertView.findViewById(R.id.short_title_text);
				short_title_text.setText(topic.desc);
				
				TextView count_text = (TextView) convertView.findViewById(R.id.count_text);
				count_text.setText(String.format(getString(R.string.travel_count_format),topic.places.size()));
			}
			else
			{
				// The image area is a third of the screen width tall, e.g. 360 px on a 1080 px
				// wide screen.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, my_application.screen_width / 3);
				convertView.findViewById(R.id.topic_image_layout).setLayoutParams(layoutParams);
				ImageView topic_image = (ImageView) convertView.findViewById(R.id.topic_image);
				// Only the first picture is loaded; a place without pictures leaves the image view
				// as inflated.
				if (place.pictures.size() >0)
				{
					imageDownload(place.pictures.get(0).file_name, place.pictures.get(0).url, topic_image);
				}
				TextView title_text = (TextView) convertView.findViewById(R.id.title_text);
				title_text.setText(place.zh_name);
				TextView distance_text = (TextView) convertView.findViewById(R.id.distance_text);
				distance_text.setText(getDistance(place));
			}
		}
	}
	
    //列表项点击事件，第0项为顶部说明
    private final AdapterView.OnItemClickListener listviewItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 is the header and position places.size()+1 is the footer; with 3 places,
            // positions 1 to 3 open a place and 4 fails the size check.
            if (position>0&&(position-1)<topic.places.size()){
	            City.CityPlace place = topic.places.get(position-1);
	            Intent intent = new Intent(getApplicationContext(), PlaceActivity.class);
	            intent.putExtra("title_text", place.zh_name);
	            intent.putExtra("place_id", place.id);
	            startActivity(intent);
            }
        }
    };
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	// The page name must match the one in onPause so the statistics service pairs start and
    	// end.
    	StatService.onPageStart(this, "主题列表页");
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	StatService.onPageEnd(this, "主题列表页");
    }
    
	/**
	 * Returns null when location is empty; otherwise location holds two numbers separated by ':'
	 * that are passed to calcDistance.
	 */
	private String getDistance(City.CityPlace cityPlace)
	{
		String s = null;
		if(!TextUtils.isEmpty(location)){
			// The cast to int drops the fraction, so 523.7 shows as "523.0 m"; 1500 shows as "1.5
			// km", and 999000 or more shows as "999+ km".
			double greatDistance = (int)cityPlace.calcDistance(Double.parseDouble(location.split(":")[0]), Double.parseDouble(location.split(":")[1]));
			if (greatDistance < 1000)
			{
				s = String.format("%.1f m", greatDistance);
			}
			else if (greatDistance >= 1000 && greatDistance / 1000.0 < 999)
			{
				s = String.format("%.1f km", greatDistance / 1000.0);
			}
			else 
			{
				s = "999+ km";
			}
		}
		return s;
	}
}
