/*
 * Base for the per-city API endpoints. The constructor builds url as HOME_API_URL + en_city_name +
 * "/" + method + "/", so method "ads" ends in ".../ads/". request sends a GET with no parameters
 * and post sends a POST with the given map. Both pass the response entity to the application's
 * parser and return the resulting string.
 */
package pellarix.cityapp.model;

import java.util.Map;

import org.apache.http.HttpEntity;

import pellarix.cityapp.MyApplication;
import pellarix.cityapp.hk.R;

public class CityModel {

	public MyApplication application;
	public String method;
	private String url;
	private static final String HOME_API_URL = "http://cityguide.example/api/";
	public static final String HOME_URL = "http://cityguide.example";

	public CityModel(MyApplication application, String method) {
		this.application = application;
		this.method = method;
		url = HOME_API_URL
				+ application.getString(R.string.en_city_name) + "/"
				+ method + "/";
	}

	public String post(Map<String, Object> parameters) {
		HttpEntity entity = application.clientPost(url, parameters);
		return application.parseHttpEntity(entity);
	}

	public String request() {
		HttpEntity entity = application.clientGet(url, null);
		return application.parseHttpEntity(entity);
	}

}
