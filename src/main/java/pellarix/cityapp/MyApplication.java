/*
 * Process-wide state for the screens. At start it records the screen size and density, opens the
 * "addcolumn" preferences and checks whether the Google Maps classes are on the device. It also
 * sets up the shared ImageLoader and builds the City that activities reach through
 * getApplication(). clientPost and clientGet turn a parameter map into a request, execute sends
 * it, and parseHttpEntity reads the reply as UTF-8 text. Each step gives null instead of throwing,
 * so callers need only one null check at the end.
 */
package pellarix.cityapp;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import pellarix.cityapp.model.City;

public class MyApplication extends Application {
	public City city;
	/** Holds the one-time flags: isadd (schema added) and datetime (last sync). */
	public SharedPreferences addcolumn;
	public boolean containsGoogleMapApi;
	public int screen_width;
	public int screen_height;
	public float density;

	@Override
	public void onCreate() {
		super.onCreate();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screen_width = dm.widthPixels;
		screen_height = dm.heightPixels;
		density = dm.density;
		addcolumn = getSharedPreferences("addcolumn", MODE_PRIVATE);
		// The probe loads the class by name. If it is absent, the maps library is missing and the
		// menu uses its item lists without a map entry.
		try {
			Class.forName("com.google.android.maps.MapActivity");
			containsGoogleMapApi = true;
		} catch (ClassNotFoundException e) {
			containsGoogleMapApi = false;
		}
		// This must run before any activity calls displayImage, which is why it sits in
		// Application.onCreate.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// City is built last, after addcolumn and the screen fields are set.
		city = new City(this);
		city.initCity();
	}

	public HttpEntity clientPost(String url, Map<String, Object> parameters) {
		HttpPost post = new HttpPost(url);
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// A null map sends an empty form body. Each value goes through String.valueOf, so a null
		// value is sent as the text "null".
		if (parameters != null) {
			for (Map.Entry<String, Object> e : parameters.entrySet()) {
				pairs.add(new BasicNameValuePair(e.getKey(), String.valueOf(e.getValue())));
			}
		}
		try {
			post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		} catch (IOException e) {
			return null;
		}
		return execute(post);
	}

	public HttpEntity clientGet(String url, Map<String, Object> parameters) {
		StringBuilder s = new StringBuilder(url);
		if (parameters != null) {
			char sep = '?';
			for (Map.Entry<String, Object> e : parameters.entrySet()) {
				s.append(sep).append(android.net.Uri.encode(e.getKey())).append('=')
						.append(android.net.Uri.encode(String.valueOf(e.getValue())));
				sep = '&';
			}
		}
		return execute(new HttpGet(s.toString()));
	}

	/** The JVM's proxy settings route the code's fixed hosts; null when no server answers. */
	private HttpEntity execute(HttpUriRequest request) {
		// A new client is made for every call. The entity is returned unread, and its body is read
		// later by parseHttpEntity.
		DefaultHttpClient client = new DefaultHttpClient();
		client.setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault()));
		try {
			return client.execute(request).getEntity();
		} catch (IOException e) {
			return null;
		}
	}

	public String parseHttpEntity(HttpEntity entity) {
		// Null in gives null out, so the result of clientPost or clientGet can be passed straight
		// in.
		if (entity == null) {
			return null;
		}
		try {
			return EntityUtils.toString(entity, "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}
}
