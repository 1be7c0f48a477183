/*
 * Keeps favourite places as place-ID rows in a one-table SQLite database and maps each row back to
 * a place from the application's loaded city. queryAll and queryId clear, refill and return the
 * one shared place_list, so each call replaces what the previous call returned; delete runs
 * queryId first, which also overwrites that list.
 */
package pellarix.cityapp.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import pellarix.cityapp.MyApplication;
import pellarix.cityapp.model.City;

public class PlaceHelper extends BaseHelper {
	MyApplication myApplication;

	private static final String DATABASE_NAME = PlaceHelper.class
			.getSimpleName();

	private static final int DATABASE_VERSION = 1;

	public static final String TABLE_FAV = "fav";

	public final List<Object> place_list = new ArrayList<Object>();

	public class FavColumns extends BaseColumns {

		public static final String COLUMNS_PLACE_ID = "place_id";

	}

	public PlaceHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		myApplication = (MyApplication) context.getApplicationContext();

		init();
	}

	@Override
	public City.CityPlace cursor2Object(Cursor cursor) {
		City.CityPlace place = null;
		if (cursor != null) {
			String place_id = cursor.getString(1);
			place = myApplication.city.getPlace(place_id);
		}
		return place;
	}

	public void delete(String placeId) {
		if (queryId(placeId).size() > 0) {
			String[] args = { placeId };
			delete(TABLE_FAV, FavColumns.COLUMNS_PLACE_ID + " = ? ", args);
		}
	}

	/**
	 * No duplicate check: inserting an ID twice gives two rows, and delete's "= ?" condition then
	 * removes both.
	 */
	public void insert(String placeId) {
		ContentValues values = new ContentValues();
		values.put(FavColumns.COLUMNS_PLACE_ID, placeId);
		insert(TABLE_FAV, values);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		String createFav = String.format("CREATE TABLE %1$s("

				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT ,"

				+ FavColumns.COLUMNS_PLACE_ID + " TEXT) ", TABLE_FAV);

		db.execSQL(createFav);
	}

	public List<Object> queryAll() {
		place_list.clear();
		String sql = "SELECT  * FROM " + TABLE_FAV;
		query(sql, place_list);
		return place_list;
	}

	public List<Object> queryId(String placeId) {
		place_list.clear();
		// sqlEscapeString quotes the ID, so a quote inside it can't end the literal;
		// String.valueOf turns a null ID into the text "null".
		String selectQuery = "SELECT  * FROM " + TABLE_FAV + " WHERE "
				+ FavColumns.COLUMNS_PLACE_ID + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(placeId))
				+ " ORDER BY _id DESC ";
		query(selectQuery, place_list);
		return place_list;
	}
}
