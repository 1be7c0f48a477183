/*
 * Base screen for the app. On create it picks up the shared MyApplication and City and records the
 * last known location as "lat:lng". Its setContentView fills the common title bar from
 * title_left_res_id, title_right_res_id and the "title_text" extra, so subclasses must set those
 * ids before calling it. While the screen is in front, an accelerometer listener watches for
 * strong shakes; each one shows a dialog with a place from City, whose button opens PlaceActivity.
 * The image helpers and the exit dialog are shared with every subclass.
 */
package pellarix.cityapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import pellarix.cityapp.activity.PlaceActivity;
import pellarix.cityapp.hk.R;
import pellarix.cityapp.model.City;

public class MyShakeActivity extends Activity {
	public MyApplication my_application;
	public City city;
	/** Set before setContentView, which shows them on the title bar; 0 = none. */
	public int title_left_res_id;
	public int title_right_res_id;
	/** "lat:lng" of the last known location, or null. */
	public String location;

	/** Shakes walk through one list of picks. */
	private final List<City.CityPlace> shake_places = new ArrayList<City.CityPlace>();
	private SensorManager sensorManager;
	/**
	 * The threshold is about 24.5 m/s², two and a half times gravity. A phone lying still already
	 * reads about 9.8 because gravity is included in the values.
	 */
	private static final float SHAKE_THRESHOLD = 2.5f * SensorManager.GRAVITY_EARTH;

	private final SensorEventListener shakeListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0], y = event.values[1], z = event.values[2];
			// This is the length of the acceleration vector. For example (20, 15, 5) gives
			// sqrt(650) ≈ 25.5, which is above the threshold, so onShake runs. Every reading above
			// the threshold calls onShake.
			if (Math.sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD) {
				onShake();
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		my_application = (MyApplication) getApplication();
		city = my_application.city;
		Location l = lastKnownLocation(this);
		if (l != null) {
			// The two doubles are joined by string concatenation, e.g. "22.28:114.16".
			location = l.getLatitude() + ":" + l.getLongitude();
		}
		// The listener is registered only in onResume, so no shake is handled before the screen is
		// shown.
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	}

	/** The last known location of the first provider that has one, or null. */
	public static Location lastKnownLocation(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Only enabled providers are asked, in the order the LocationManager lists them.
		for (String provider : lm.getProviders(true)) {
			Location l = lm.getLastKnownLocation(provider);
			if (l != null) {
				return l;
			}
		}
		return null;
	}

	@Override
	public void setContentView(int layoutResID) {
		// The title views exist only once the layout is inflated, so initTitleLayout must follow
		// super.setContentView.
		super.setContentView(layoutResID);
		initTitleLayout();
	}

	public void initTitleLayout() {
		View title = findViewById(R.id.title_layout);
		ImageView left = (ImageView) title.findViewById(R.id.title_left_button);
		// Here the left button always finishes the screen; MySlidingMenuShakeActivity replaces
		// this listener afterwards.
		left.setImageResource(title_left_res_id);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ImageView right = (ImageView) title.findViewById(R.id.title_right_button);
		if (title_right_res_id != 0) {
			right.setImageResource(title_right_res_id);
		} else {
			right.setVisibility(View.GONE);
		}
		((TextView) title.findViewById(R.id.title_text)).setText(getIntent().getStringExtra("title_text"));
	}

	/** Shows the bundled assets:// file, and the url when that file can't be loaded. */
	public void imageDownload(String file_name, final String url, final ImageView view) {
		ImageLoader.getInstance().displayImage(file_name, view, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingFailed(String imageUri, View v, FailReason failReason) {
				if (url != null) {
					ImageLoader.getInstance().displayImage(url, view);
				}
			}
		});
	}

	public void imageDownload(String uri, ImageView view) {
		ImageLoader.getInstance().displayImage(uri, view);
	}

	public void clearMemoryCache() {
		ImageLoader.getInstance().clearMemoryCache();
	}

	public static void showExitDialog(final Activity a) {
		new AlertDialog.Builder(a).setMessage(R.string.exit_message)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						a.finish();
					}
				}).setNegativeButton(R.string.no, null).show();
	}

	/** Greets by the time of day and offers the next pick of city.getCityPlace. */
	private void onShake() {
		final City.CityPlace place = city.getCityPlace(shake_places);
		new AlertDialog.Builder(this).setTitle(city.getHello()).setMessage(place.zh_name)
				.setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The id and name travel as extras, and PlaceActivity looks the place up
						// again by id.
						Intent intent = new Intent(getApplicationContext(), PlaceActivity.class);
						intent.putExtra("title_text", place.zh_name);
						intent.putExtra("place_id", place.id);
						startActivity(intent);
					}
				}).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause keeps the accelerometer listener off while
		// the screen is in the background.
		sensorManager.registerListener(shakeListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.unregisterListener(shakeListener);
	}
}
