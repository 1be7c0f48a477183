/*
 * Base for the app's SQLite helpers. Subclasses give the database name and version and turn one
 * cursor row into an object. This class adds raw queries, inserts and deletes on top of
 * SQLiteOpenHelper.
 */
package pellarix.cityapp.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

public abstract class BaseHelper extends SQLiteOpenHelper {

	public class BaseColumns {
	}

	public BaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/** Opens the database once so that onCreate runs. */
	public void init() {
		getWritableDatabase();
	}

	public abstract Object cursor2Object(Cursor cursor);

	/**
	 * Runs sql with no bind arguments and appends one object per row to the caller's list. An
	 * empty result leaves the list as it was.
	 */
	public void query(String sql, List<Object> list) {
		Cursor c = getReadableDatabase().rawQuery(sql, null);
		if (c.moveToFirst()) {
			do {
				list.add(cursor2Object(c));
			} while (c.moveToNext());
		}
		c.close();
	}

	public void insert(String table, ContentValues values) {
		getWritableDatabase().insert(table, null, values);
	}

	public void delete(String table, String where, String[] args) {
		getWritableDatabase().delete(table, where, args);
	}

	/**
	 * A version change leaves the existing tables untouched.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
