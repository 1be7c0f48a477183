/*
 * Detail screen for one place, looked up in City by the "place_id" extra. It shows the names, the
 * description, the info field as lines, the first picture and a rating from citydaodaos when one
 * exists. It also has a favourite button backed by PlaceHelper and lists the related places from
 * calcRelativePlaceList with their distances, each opening another PlaceActivity. The helper is
 * closed in onDestroy.
 */
package pellarix.cityapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pellarix.cityapp.MyShakeActivity;
import pellarix.cityapp.helper.PlaceHelper;
import pellarix.cityapp.hk.R;
import pellarix.cityapp.model.City;
import pellarix.cityapp.model.CityDaodaos;

//地点页面
public class PlaceActivity extends MyShakeActivity
{
	private City.CityPlace place;
	private PlaceHelper placeHelper;
	private Button fav_button;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Everything below reads place, so the extra must name a place that City knows.
		place = city.getPlace(getIntent().getStringExtra("place_id"));
		placeHelper = new PlaceHelper(this);

		title_left_res_id = R.drawable.back_btn_bg;
		setContentView(R.layout.activity_place);

		((TextView) findViewById(R.id.place_zh_name)).setText(place.zh_name);
		((TextView) findViewById(R.id.place_en_name)).setText(place.en_name);
		((TextView) findViewById(R.id.place_short_desc)).setText(place.short_desc);
		((TextView) findViewById(R.id.place_info)).setText(infoText(place.info));
		if (place.pictures.size() > 0)
		{
			// The bundled file is tried first, then the picture's url.
			imageDownload(place.pictures.get(0).file_name, place.pictures.get(0).url,
					(ImageView) findViewById(R.id.place_image));
		}

		TextView rating = (TextView) findViewById(R.id.place_rating);
		// place.id is parsed as an int to key the rating table, so a non-numeric id throws
		// NumberFormatException here.
		CityDaodaos.Citydaodao daodao = city.citydaodaos.city_daodao.get(Integer.parseInt(place.id));
		if (daodao != null)
		{
			rating.setText(String.format(getString(R.string.place_rating_format),
					daodao.overall_rating, daodao.review_num, daodao.ranking));
		}
		else
		{
			rating.setVisibility(View.GONE);
		}

		fav_button = (Button) findViewById(R.id.place_fav_button);
		showFav();
		fav_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A stored row means the place is a favourite, so the tap removes it; otherwise
				// the tap adds it. showFav then re-reads the database, so the button follows what
				// was stored.
				if (placeHelper.queryId(place.id).size() > 0)
				{
					placeHelper.delete(place.id);
				}
				else
				{
					placeHelper.insert(place.id);
				}
				showFav();
			}
		});

		LinearLayout relative_layout = (LinearLayout) findViewById(R.id.place_relative_layout);
		List<City.CityPlace> relative = city.calcRelativePlaceList(place);
		for (final City.CityPlace p : relative)
		{
			// The related list may include the place itself, which is skipped.
			if (p.id.equals(place.id))
			{
				continue;
			}
			// Distances under 1000 are shown in metres, others in kilometres: 850 gives "850.0 m"
			// and 1500 gives "1.5 km".
			View row = getLayoutInflater().inflate(R.layout.layout_place_relative_item, null);
			((TextView) row.findViewById(R.id.relative_name)).setText(p.zh_name);
			((TextView) row.findViewById(R.id.relative_distance)).setText(p.distance < 1000
					? String.format("%.1f m", p.distance) : String.format("%.1f km", p.distance / 1000.0));
			row.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(PlaceActivity.this, PlaceActivity.class);
					intent.putExtra("title_text", p.zh_name);
					intent.putExtra("place_id", p.id);
					startActivity(intent);
				}
			});
			relative_layout.addView(row);
		}
	}

	private void showFav()
	{
		boolean fav = placeHelper.queryId(place.id).size() > 0;
		fav_button.setSelected(fav);
		fav_button.setText(fav ? R.string.place_fav_on : R.string.place_fav_off);
	}

	/** One "key: value" line per field of the info object; the raw text when it isn't one. */
	private String infoText(String info)
	{
		try
		{
			JSONObject json = new JSONObject(info);
			StringBuilder s = new StringBuilder();
			// There is one line per key, in the JSONObject's iteration order; e.g. {"tel":"123"}
			// gives "tel: 123".
			Iterator<String> keys = json.keys();
			while (keys.hasNext())
			{
				String key = keys.next();
				if (s.length() > 0)
				{
					s.append("\n");
				}
				s.append(key).append(": ").append(json.optString(key));
			}
			return s.toString();
		}
		catch (JSONException e)
		{
			// Text that isn't a JSON object is shown as it came.
			return info;
		}
	}

	@Override
	protected void onDestroy()
	{
		// The helper is closed before super.onDestroy, so the database is released along with the
		// screen.
		placeHelper.close();
		super.onDestroy();
	}
}
