/*
 * Keeps the city's ads in the city_ads table of an SQLite file in the app's files directory, named
 * by en_city_name. updateads fetches a JSON array from the "ads" endpoint through
 * CityModel.request and writes each ad as a row. update(id) hides one ad. initAds loads the newest
 * visible ad into cityads, which the sliding menu reads for its footer, so updateads should run
 * before initAds for fresh data to show.
 */
package pellarix.cityapp.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pellarix.cityapp.MyApplication;
import pellarix.cityapp.hk.R;

public class CityAds extends CityModel {

	private static final String METHOD = "ads";
	private MyApplication my_application;
	private String en_city_name;
	/**
	 * Starts as an empty Cityads. initAds replaces it with the first visible row, or with null
	 * when there is none.
	 */
	public Cityads cityads = new Cityads() ;

	public CityAds(MyApplication application) {
		super(application, METHOD);
		my_application = application;
		en_city_name = my_application.getResources().getString(
				R.string.en_city_name);
	}

	public void updateads() {
		String json = request();
		// An empty or null response leaves the database unopened and unchanged.
		if (!TextUtils.isEmpty(json)) {
			File dbFile = new File(my_application.getFilesDir(), en_city_name);
			SQLiteDatabase db = SQLiteDatabase.openDatabase(
					dbFile.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			try {
				JSONArray jsonArray = new JSONArray(json);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.optJSONObject(i);
					ContentValues value = new ContentValues();
					value.put("id", jsonObject.optInt("id"));
					value.put("content", jsonObject.optString("content"));
					value.put("cover_url", jsonObject.optString("image"));
					value.put("content_url",
							jsonObject.optString("android_ads_url"));
					value.put("start", jsonObject.optString("start"));
					value.put("end", jsonObject.optString("end"));
					value.put("weight", jsonObject.optInt("weight"));
					value.put("asid", jsonObject.optString("asid"));
					// New rows are written with isshow "true". If the insert throws, isshow is
					// removed before updating by id, so an ad the user already closed stays hidden
					// while its other fields are refreshed.
					try {
						value.put("isshow", "true");
						db.insertOrThrow("city_ads", null, value);
					} catch (Exception e) {
						e.printStackTrace();
						value.remove("isshow");
						db.update("city_ads", value,
								"id = '" + jsonObject.optInt("id") + "'", null);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			db.close();
		}
	}
	
	/**
	 * Sets isshow to "false" for the row with this id; no row matching leaves the table unchanged.
	 */
	public void update(int id) {
		File dbFile = new File(my_application.getFilesDir(), en_city_name);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				dbFile.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		ContentValues value = new ContentValues();
		value.put("isshow", "false") ;
		db.update("city_ads", value,"id = '" + id + "'", null);
		db.close();
	}

	public void initAds() {
		File dbFile = new File(my_application.getFilesDir(), en_city_name);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				dbFile.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		// Only shown ads are read, latest start first. The loop breaks after one row, so at most
		// one ad is loaded, and an empty result leaves cityads null.
		String sql = "select * from city_ads where isshow ='true' order by start desc";
		Cursor c = db.rawQuery(sql, null);
		cityads = null ;
		if (c == null) {
			throw new IllegalArgumentException("c == null");
		}
		while (c.moveToFirst()) {
			int id = c.getInt(c.getColumnIndex("id"));
			String cover_url = c.getString(c.getColumnIndex("cover_url"));
			String content_url = c.getString(c.getColumnIndex("content_url"));
			String content = c.getString(c.getColumnIndex("content"));
			cityads = new Cityads(id, cover_url, content_url, content);
			break ;
		}
		c.close();
		db.close();
	}


	public class Cityads {
		public int id;
		public String cover_url;
		public String content_url;
		public String content;

		public Cityads() {
		}
		
		public Cityads(int id,
				String cover_url, String content_url, String content) {
			this.id = id;
			this.cover_url = cover_url;
			this.content_url = content_url;
			this.content = content;
		}
	}

}
