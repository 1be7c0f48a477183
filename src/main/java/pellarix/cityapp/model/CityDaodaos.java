/*
 * Mirrors CityAds for the "daodao" endpoint. updatedaodao writes each fetched JSON object into the
 * city_daodao table of the same per-city database. initDaodao reloads every row from that table
 * into city_daodao, keyed by id, so the map reflects the database only as of the last initDaodao
 * call.
 */
package pellarix.cityapp.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pellarix.cityapp.MyApplication;
import pellarix.cityapp.hk.R;

public class CityDaodaos extends CityModel {

	private static final String METHOD = "daodao";
	private MyApplication my_application;
	private String en_city_name;
	/**
	 * The map object is final and is cleared and refilled in place. Rows with the same id collapse
	 * into one entry.
	 */
	public final Map<Integer, Citydaodao> city_daodao = new HashMap<Integer, Citydaodao>();

	public CityDaodaos(MyApplication application) {
		super(application, METHOD);
		my_application = application;
		en_city_name = my_application.getResources().getString(
				R.string.en_city_name);
	}

	public void updatedaodao() {
		String json = request();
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
					value.put("name", jsonObject.optString("name"));
					// With org.json, missing fields become NaN for optDouble, 0 for optInt and an
					// empty string for optString. The JSON "loc_type" field is stored in the
					// "type" column.
					value.put("overall_rating", jsonObject.optDouble("overall_rating"));
					value.put("review_num", jsonObject.optInt("review_num"));
					value.put("ranking", jsonObject.optInt("ranking"));
					value.put("type", jsonObject.optString("loc_type"));
					value.put("city", jsonObject.optString("city"));
					// Tries an insert first; on any exception it updates the row with the same id
					// instead. Every column is overwritten on update, and the exception is not
					// logged.
					try {
						db.insertOrThrow("city_daodao", null, value);
					} catch (Exception e) {
						db.update("city_daodao", value,
								"id = '" + jsonObject.optInt("id") + "'", null);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			db.close();
		}
	}

	public void initDaodao() {
		File dbFile = new File(my_application.getFilesDir(), en_city_name);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				dbFile.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		String sql = "select * from city_daodao";
		Cursor c = db.rawQuery(sql, null);
		// The map is emptied before reading, so an empty table leaves it empty rather than stale.
		city_daodao.clear();
		if (c == null) {
			throw new IllegalArgumentException("c == null");
		}
		if (c.moveToFirst()) {
			do {
				int id = c.getInt(c.getColumnIndex("id"));
				String name = c.getString(c.getColumnIndex("name"));
				double overall_rating = c.getDouble(c.getColumnIndex("overall_rating"));
				int review_num = c.getInt(c.getColumnIndex("review_num"));
				int ranking = c.getInt(c.getColumnIndex("ranking"));
				String type = c.getString(c.getColumnIndex("type"));
				String city = c.getString(c.getColumnIndex("city"));
				city_daodao.put(id, new Citydaodao(id, name, overall_rating, review_num, ranking,
						type, city));
			} while (c.moveToNext());
		}
		c.close();
		db.close();
	}


	/**
	 * Plain holder for one city_daodao row, whose fields match the table columns.
	 */
	public class Citydaodao {
		public int id;
		public String name;
		public double overall_rating ;
		public int review_num ;
		public int ranking ;
		public String type;
		public String city;

		public Citydaodao() {
		}
		
		public Citydaodao(int id, String name, double overall_rating, int review_num
				, int ranking, String type, String city) {
			this.id = id;
			this.name = name;
			this.overall_rating = overall_rating;
			this.review_num = review_num;
			this.ranking = ranking;
			this.type = type;
			this.city = city;
		}
	}

}
