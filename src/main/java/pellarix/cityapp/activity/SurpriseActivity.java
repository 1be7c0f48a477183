/*
 * Menu screen tagged "surprise" that lists the city's offers. Each row shows the image, content,
 * price and deadline, a new badge when isnew is "true", and a booking button that opens the offer
 * url in WebActivity when is_booking is set. Tapping a row marks the offer seen and refreshes both
 * this list and the menu counts.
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
import android.widget.TextView;

import java.util.List;

import pellarix.cityapp.MySlidingMenuShakeActivity;
import pellarix.cityapp.hk.R;
import pellarix.cityapp.model.CityOffers;

//惊喜优惠页面
public class SurpriseActivity extends MySlidingMenuShakeActivity
{
	/** The same list object as city.cityoffer.cityOffers, which initOffers refills in place. */
	private List<CityOffers.CityOffer> offers;
	private SurpriseAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		myTag = "surprise";
		offers = city.cityoffer.cityOffers;

		// The listener swap below must follow setContentView, because the menu setup there
		// installs the toggle listener that it replaces.
		boolean back_button = getIntent().getBooleanExtra("back_button", false);
		title_left_res_id = back_button ? R.drawable.back_btn_bg : R.drawable.menu_btn_bg;
		setContentView(R.layout.activity_surprise);
		// Opened from the cover's button: the left button goes back instead of opening the menu.
		if (back_button)
		{
			findViewById(R.id.title_left_button).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});
		}

		ListView listview = (ListView) findViewById(R.id.surprise_list);
		adapter = new SurpriseAdapter();
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Marks the offer seen; the cover's counter and the menu's count read the database.
				city.cityoffer.update(offers.get(position).id);
				// initOffers reloads the shared list, so the position-based adapter reads the new
				// data once notified.
				city.cityoffer.initOffers();
				adapter.notifyDataSetChanged();
				// The menu adapter redraws the surprise item with its new counts.
				menuAdapter.notifyDataSetChanged();
			}
		});
	}

	class SurpriseAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return offers.size();
		}

		@Override
		public CityOffers.CityOffer getItem(int position)
		{
			return offers.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Rows are inflated anew each time, so the badge and booking views stay at their
			// layout default unless the flags below show them.
			View view = getLayoutInflater().inflate(R.layout.layout_surprise_item, null);
			final CityOffers.CityOffer offer = getItem(position);
			imageDownload(offer.image, (ImageView) view.findViewById(R.id.surprise_image));
			((TextView) view.findViewById(R.id.surprise_content)).setText(offer.content);
			((TextView) view.findViewById(R.id.surprise_price)).setText(offer.price);
			((TextView) view.findViewById(R.id.surprise_deadline)).setText(
					String.format(getString(R.string.surprise_deadline_format), offer.deadline));
			// isnew is compared as text, so only the exact string "true" shows the badge.
			if ("true".equals(offer.isnew))
			{
				view.findViewById(R.id.surprise_new).setVisibility(View.VISIBLE);
			}
			if (offer.is_booking)
			{
				View booking = view.findViewById(R.id.surprise_booking);
				booking.setVisibility(View.VISIBLE);
				booking.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent i = new Intent(SurpriseActivity.this, WebActivity.class);
						i.putExtra("title_text", offer.content);
						i.putExtra("url", offer.url);
						startActivity(i);
					}
				});
			}
			return view;
		}
	}
}
