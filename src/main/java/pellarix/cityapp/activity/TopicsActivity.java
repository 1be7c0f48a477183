/*
 * Shows the city's cover page: a header row with the cover image, an optional row leading to local
 * recommendations, one row per topic, and a footer. onCreate picks TopicsAdapter when
 * city.city_guru is non-empty, which adds the extra row at position 1, and TopicsAdapter1
 * otherwise; each adapter fills its rows through a matching holder class. Tapping a topic clears
 * its isnew flag, passes its id to city.deleteNew and opens TopicActivity at that topic's index.
 * onResume scrolls the list to the top, redraws it and refreshes the offers badge, so changes made
 * on other screens show on return.
 */
package pellarix.cityapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.util.List;

import pellarix.cityapp.MySlidingMenuShakeActivity;
import pellarix.cityapp.hk.R;
import pellarix.cityapp.model.City;

//封面页面
public class TopicsActivity extends MySlidingMenuShakeActivity
{
	/**
	 * Same list as city.city_topics; row positions map to it with an offset of 1 or 2, depending
	 * on the adapter.
	 */
	private List<City.CityTopic> topics; 										//主题
	private View title;													//封面标题
	private TextView count;

    private View footerView;												//列表底部视图
    private ListView listview;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		myTag = "feature";

		topics = city.city_topics;

		title_left_res_id = R.drawable.menu_btn_bg;
		title_right_res_id = R.drawable.surprise_btn_bg;

		setContentView(R.layout.activity_topics);
		title = findViewById(R.id.title_layout);

		count = (TextView) title.findViewById(R.id.title_right_cityoffer);
		// Here the badge is only shown; onResume also hides it when there are no offers.
		if (city.cityoffer != null && city.cityoffer.getOffers(1)>0){
			count.setVisibility(View.VISIBLE);
			count.setText(String.valueOf(city.cityoffer.getOffers(1)));
		}

		footerView = getLayoutInflater().inflate(R.layout.layout_topics_footer, null);
		listview = (ListView) findViewById(R.id.listview);
		// The footer is added before setAdapter, as older ListView versions require; it sits at
		// index getCount() of whichever adapter is set.
		listview.addFooterView(footerView);
		listview.setOnItemClickListener(listviewItemClickListener);
		
		// Only one of adapter and adapter1 is created, and the click listener picks its branch
		// with the same city_guru size test.
		if (city.city_guru.size()>0){
			adapter = new TopicsAdapter();
			listview.setAdapter(adapter);
		}else{
			adapter1 = new TopicsAdapter1();
			listview.setAdapter(adapter1);
		}

		findViewById(R.id.title_right_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Logs the surprise_main event before opening SurpriseActivity with a back button
				// and a title.
				StatService.onEvent(TopicsActivity.this,"surprise_main","pass",1);
				Intent i = new Intent(getApplicationContext(), SurpriseActivity.class);
				i.putExtra("back_button", true);
				i.putExtra("title_text", getString(R.string.surprise));
				startActivity(i);
				
			}
		});
	}
	
	/**
	 * Scrolls so that row 1, either the local-recommendation row or the first topic, comes to the
	 * top.
	 */
	View.OnClickListener clickButtonOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			listview.setSelection(1);
		}
	};
	
	private TopicsAdapter adapter = null;					//NEW隆主题列表
	private TopicsAdapter1 adapter1 = null;					//无new龙版本列表	
	
	//无NEW龙时的adapter
	//显示 top item  和主题
	class TopicsAdapter1 extends BaseAdapter
	{
		/**
		 * Header row plus one row per topic; with 4 topics the count is 5.
		 */
		@Override
		public int getCount()
		{
			return topics.size()+1;
		}

		@Override
		public City.CityTopic getItem(int position)
		{
			// Row 0 has no topic of its own and is clamped to topic 0; getView does not use this
			// and reads topics directly.
			return topics.get(position-1<0?0:position-1);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			int layout_res_id = R.layout.layout_topics_normal_item;
			if (position == 0)
			{
				layout_res_id = R.layout.layout_topics_top_item;
			}
			// Inflated fresh for each row, so convertView is ignored and visibility set by a
			// holder never carries over to another row.
			View view = getLayoutInflater().inflate(layout_res_id, null);
			TopicsHolder1 holder = new TopicsHolder1();
			City.CityTopic topic = null;
			if (position>0){
				topic = topics.get(position-1);
			}
			holder.handle(view, position , topic);
			view.setTag(holder);
			return view;
		}

	}
	
	//无NEW龙时的holder
	class TopicsHolder1
	{
		public TopicsHolder1()
		{
			
		}
		/**
		 * topic is null for row 0 and is only read in the else branch.
		 */
		public void handle(View convertView,int position ,City.CityTopic topic)
		{
			if (position == 0)
			{
				
				// The header is half the screen width tall, e.g. 540 px on a 1080 px wide screen;
				// topic rows use a third.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, my_application.screen_width / 2);
				convertView.findViewById(R.id.top_layout).setLayoutParams(lp);
				ImageView top_image = (ImageView) convertView.findViewById(R.id.top_image);
				imageDownload(city.cover_head_pic,top_image);
				ImageView click_button = (ImageView) convertView.findViewById(R.id.click_button);
				click_button.setOnClickListener(clickButtonOnClickListener);
				
			}
			else
			{
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, my_application.screen_width / 3);
				convertView.findViewById(R.id.normal_layout).setLayoutParams(lp);
				ImageView normal_image = (ImageView) convertView.findViewById(R.id.normal_image);
				imageDownload(topic.cover_pic,topic.getUrl(),normal_image);
				
				ImageView isnew = (ImageView) convertView.findViewById(R.id.topic_new);
				// isnew is a string, so only the exact text "true" shows the marker; the click
				// listener sets it to "false".
				if(topic.isnew.equals("true"))isnew.setVisibility(View.VISIBLE);
				
				TextView size_text = (TextView) convertView.findViewById(R.id.size_text);
				size_text.setText(String.valueOf(topic.places.size()));
				
				TextView title_text = (TextView) convertView.findViewById(R.id.title_text);
				title_text.setText(String.valueOf(topic.name));

			}
		}
	}
	
	/**
	 * Used when the city has local recommendations: row 0 is the header, row 1 the recommendation
	 * entry, and rows 2..n+1 the topics.
	 */
	class TopicsAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// With 4 topics the count is 6, and the footer takes position 6.
			return topics.size()+2;
		}

		@Override
		public City.CityTopic getItem(int position)
		{
			return topics.get(position-2<0?0:position-2);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			int layout_res_id = R.layout.layout_topics_normal_item;
			if (position == 0)
			{
				layout_res_id = R.layout.layout_topics_top_item;
			}else if (position == 1){
				layout_res_id = R.layout.layout_topics_normal_title_item;
			}

			View view = getLayoutInflater().inflate(layout_res_id, null);
			TopicsHolder holder = new TopicsHolder();
			City.CityTopic topic = null;
			if (position>1){
				// Topic rows are offset by 2, so position 2 shows topics[0].
				topic = topics.get(position-2);
			}
			holder.handle(view, position , topic);
			view.setTag(holder);
			return view;
		}

	}
	
	class TopicsHolder
	{
		public TopicsHolder()
		{
			
		}
		public void handle(View convertView,int position ,City.CityTopic topic)
		{
			if (position == 0)
			{
				
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, my_application.screen_width / 2);
				convertView.findViewById(R.id.top_layout).setLayoutParams(lp);
				ImageView top_image = (ImageView) convertView.findViewById(R.id.top_image);
				imageDownload(city.cover_head_pic,top_image);
				ImageView click_button = (ImageView) convertView.findViewById(R.id.click_button);
				click_button.setOnClickListener(clickButtonOnClickListener);
				
			}
			else if (position == 1){
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, my_application.screen_width / 3);
				convertView.findViewById(R.id.normal_layout).setLayoutParams(lp);

				TextView size_text = (TextView) convertView.findViewById(R.id.size_text);
				// Row 1 shows the number of local recommendations, not the size of a topic.
				size_text.setText(String.valueOf(city.city_guru.size()));
			}
			else
			{
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, my_application.screen_width / 3);
				convertView.findViewById(R.id.normal_layout).setLayoutParams(lp);
				ImageView normal_image = (ImageView) convertView.findViewById(R.id.normal_image);
				imageDownload(topic.cover_pic,topic.getUrl(),normal_image);
				
				ImageView isnew = (ImageView) convertView.findViewById(R.id.topic_new);
				if(topic.isnew.equals("true"))isnew.setVisibility(View.VISIBLE);
				
				TextView size_text = (TextView) convertView.findViewById(R.id.size_text);
				size_text.setText(String.valueOf(topic.places.size()));
				
				TextView title_text = (TextView) convertView.findViewById(R.id.title_text);
				title_text.setText(String.valueOf(topic.name));

			}
		}
	}
	
    //列表项点击事件，有NEW龙时第1项为当地人推荐
    private final AdapterView.OnItemClickListener listviewItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	if (city.city_guru.size()>0){
	        	// The upper bound excludes the footer: with 4 topics getCount is 6, so the footer
	        	// at 6 is ignored while positions 2..5 map to topics 0..3.
	        	if (position >1 && position < adapter.getCount())
	            {
	            	int position_id = position-2;
	            	// The flag is cleared in memory and the topic id goes to city.deleteNew; the
	            	// marker disappears when onResume redraws the list.
	            	topics.get(position_id).isnew = "false";
	        		city.city_topics.get(position_id).isnew = "false";
	        		city.deleteNew(city.city_topics.get(position_id).id);
	            	Intent intent = new Intent(getApplicationContext(), TopicActivity.class);
	                intent.putExtra(TopicActivity.KEY_TOPIC_POSITION, position_id);
	                startActivity(intent);
	                menuAdapter.notifyDataSetChanged();
	            }else if (position == 1){
	            	Intent intent = new Intent(getApplicationContext(), GuruActivity.class);
	            	intent.putExtra("title_text","当地人推荐");
	            	startActivity(intent);
	            	// Unlike a topic tap, this closes the cover page after starting GuruActivity.
	            	finish();
	            }
        	}else {
	            // Without the recommendation row, topics start at position 1; with 4 topics,
	            // positions 1..4 open topics 0..3 and the footer at 5 is ignored.
	            if (position>0 && position < adapter1.getCount())
	            {
	            	int position_id = position-1;
	            	topics.get(position_id).isnew = "false";
	        		city.city_topics.get(position_id).isnew = "false";
	        		city.deleteNew(city.city_topics.get(position_id).id);
	            	Intent intent = new Intent(getApplicationContext(), TopicActivity.class);
	                intent.putExtra(TopicActivity.KEY_TOPIC_POSITION, position_id);
	                startActivity(intent);
	                menuAdapter.notifyDataSetChanged();
	            }
        	}
        }
    };
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	StatService.onPageStart(this, "封面页");
    	// Returns to the top on every resume, including after coming back from a topic.
    	listview.setSelection(0);
    	if (adapter != null){
        	// Redraws the rows so that isnew flags changed while away are reflected.
        	adapter.notifyDataSetChanged();
    	}

    	if (adapter1 != null){
        	adapter1.notifyDataSetChanged();
    	}
    	// Shows or hides the badge on each resume, since the offer count may have changed.
    	if (city.cityoffer != null && city.cityoffer.getOffers(1)>0)
    				{
    			count.setVisibility(View.VISIBLE);
    			count.setText(String.valueOf(city.cityoffer.getOffers(1)));
    		}else{
    			count.setVisibility(View.GONE);
    		}
    	if (menuAdapter != null){
    		menuAdapter.notifyDataSetChanged();
    	}
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	// The page name must match the one in onResume so the statistics service pairs start and
    	// end.
    	StatService.onPageEnd(this, "封面页");
    }

}
