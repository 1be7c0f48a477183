/*
 * Keeps a local SQLite table of city offers in step with a server feed and reads it back for
 * display. updateOffers parses the JSON returned by request() and writes each offer into the
 * city_surprise table, inserting new rows and updating existing ones. It then calls deleted(),
 * which removes rows missing from that feed; the two share the offer_ids map of ids seen in the
 * download. initOffers loads every row into cityOffers sorted by weight, getOffers counts rows,
 * and update clears an offer's new flag. Each method opens and closes its own connection to a
 * database file under the app's files directory.
 */
package pellarix.cityapp.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pellarix.cityapp.MyApplication;
import pellarix.cityapp.hk.R;

public class CityOffers extends CityModel {
    /**
     * Sorts by weight from highest to lowest: weights 5 and 2 give 2 - 5 = -3, so the weight-5
     * offer comes first.
     */
    final Comparator<CityOffer> comparator = new Comparator<CityOffer>() {
        public int compare(CityOffer lhs, CityOffer rhs) {
            return rhs.weight - lhs.weight;
        }
    };
    private static final String METHOD = "offers";
    private MyApplication my_application;
    private String en_city_name;

    /**
     * Used as a set of offer ids from the latest download; the string values are always empty and
     * never read.
     */
    private final Map<Integer, String> offer_ids = new HashMap<>();

    /**
     * Downloads the offers from the server and stores them in the local database,
     * inserting new offers and updating existing ones.
     */
    public void updateOffers() {
        String json = request();

        // A null or empty response leaves the database untouched, so no offers are deleted when
        // nothing was downloaded.
        if (!TextUtils.isEmpty(json)) {
            File dbFile = new File(my_application.getFilesDir(), en_city_name);

            SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null,
                    SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            // Cleared so that ids left from an earlier run cannot keep stale rows from being
            // deleted.
            offer_ids.clear();

            try {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);

                    ContentValues value = new ContentValues();
                    // optInt yields 0 when the id is missing or not numeric.
                    value.put("id", jsonObject.optInt("id"));
                    value.put("content", jsonObject.optString("content"));
                    value.put("price", jsonObject.optString("price"));
                    value.put("deadline", jsonObject.optString("deadline"));
                    value.put("image_url", jsonObject.optString("image"));
                    value.put("url", jsonObject.optString("url"));
                    value.put("is_booking", jsonObject.optString("is_booking"));
                    value.put("weight", jsonObject.optInt("weight"));
                    value.put("created_at", jsonObject.optString("created_at"));


                    // The id is recorded whether the row ends up inserted or updated, so deleted()
                    // keeps both kinds.
                    offer_ids.put(jsonObject.optInt("id"), "");

                    // if the insertion fails, means record exist, the update is required.
                    // if the insertion succeeds, the record is new and is flagged with "is_new"
                    try {

                        // The new flag is only written on the insert path; it is removed before
                        // the update below, so an existing row keeps its stored flag, including a
                        // "false" set by update(int).
                        value.put("is_new", "true");
                        db.insertOrThrow("city_surprise", null, value);
                    } catch (Exception e) {

                        e.printStackTrace();

                        value.remove("is_new");
                        db.update("city_surprise", value, "id = '" + jsonObject.optInt("id") + "'",
                                null);
                    }
                }

                // Runs only when the whole array was parsed without a JSONException; it opens its
                // own second connection while db is still open.
                deleted();
            } catch (JSONException e) {

                e.printStackTrace();
            }

            db.close();
        }

    }

    /**
     * Deletes every stored offer whose id was not in the latest download, then empties offer_ids.
     * It relies on updateOffers having filled offer_ids first.
     */
    private void deleted() {
        File dbFile = new File(my_application.getFilesDir(), en_city_name);

        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null,
                SQLiteDatabase.NO_LOCALIZED_COLLATORS);

        String sql = "select * from city_surprise order by created_at";
        Cursor c = db.rawQuery(sql, null);

        if (c == null) {
            throw new IllegalArgumentException("c == null");
        }

        if (c.moveToFirst()) {
            do {
                int id = c.getInt(c.getColumnIndex("id"));
                // If the table holds ids 1, 2 and 3 and the download had 1 and 3, only row 2 is
                // deleted here.
                if (!offer_ids.containsKey(id)) {
                    String delete = "delete from city_surprise where id = '" + id + "'";
                    db.execSQL(delete);
                }
            } while (c.moveToNext());
        }


        // Emptied so the ids do not carry over to the next update.
        offer_ids.clear();

        c.close();
        db.close();
    }

    /**
     * Inner class holding one row of city_surprise, built by initOffers.
     */
    public class CityOffer {
        public String content;
        public String created_at;
        public boolean is_booking;

        public String deadline;
        public int weight;
        public String url;
        public String image;
        public String price;
        public int id;
        public String isnew;


        public CityOffer() {

        }

        public CityOffer(int id, String content, String price, String deadline, int weight, String image, String url, String is_booking, String created_at, String isnew) {
            super();
            this.content = content;
            this.created_at = created_at;
            // Only the exact text "true" gives true; any other text, such as "false" or "1", gives
            // false.
            if (is_booking.equals("true")) {
                this.is_booking = true;
            } else {
                this.is_booking = false;
            }
            this.deadline = deadline;
            this.weight = weight;
            this.url = url;
            this.image = image;
            this.price = price;
            this.id = id;
            this.isnew = isnew;
        }
    }

    /**
     * Sets is_new to "false" for the row with this id; later updateOffers calls keep that value,
     * because updates leave is_new out.
     */
    public void update(int id) {
        File dbFile = new File(my_application.getFilesDir(), en_city_name);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

        ContentValues value = new ContentValues();

        value.put("is_new", "false");
        db.update("city_surprise", value, "id = '" + id + "'",
                null);
        db.close();
    }

    public void initOffers() {
        File dbFile = new File(my_application.getFilesDir(), en_city_name);
        String dbPath = dbFile.getAbsolutePath();

        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

        String sql = "select * from city_surprise ";

        Cursor c = db.rawQuery(sql, null);

        if (c == null) {
            throw new IllegalArgumentException("c == null");
        }

        // Cleared first so that repeated calls replace the list instead of appending duplicates.
        cityOffers.clear();

        if (c.moveToFirst()) {
            do {
                int id = c.getInt(c.getColumnIndex("id"));
                String content = c.getString(c.getColumnIndex("content"));
                String price = c.getString(c.getColumnIndex("price"));
                String deadline = c.getString(c.getColumnIndex("deadline"));
                int weight = c.getInt(c.getColumnIndex("weight"));
                String image = c.getString(c.getColumnIndex("image_url"));
                String url = c.getString(c.getColumnIndex("url"));
                String is_booking = c.getString(c.getColumnIndex("is_booking"));
                String created_at = c.getString(c.getColumnIndex("created_at"));
                String isnew = c.getString(c.getColumnIndex("is_new"));

                cityOffers.add(new CityOffer(id, content, price, deadline, weight, image, url, is_booking, created_at, isnew));
            } while (c.moveToNext());
        }

        c.close();
        db.close();
        // Sorted after the cursor is closed; Collections.sort is stable, so offers of equal weight
        // keep the query's row order.
        Collections.sort(cityOffers, comparator);
    }

    /**
     * Returns the number of rows when number is 0, or the number of rows still flagged as new when
     * number is 1.
     */
    public int getOffers(int number) {
        File dbFile = new File(my_application.getFilesDir(), en_city_name);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

        String sql = null;

        switch (number) {
            case 0:
                sql = "select * from city_surprise";
                break;
            case 1:
                sql = "select * from city_surprise where is_new = 'true'";
                break;
        }

        Cursor c = db.rawQuery(sql, null);

        int count = 0;

        if (c != null) {
            count = c.getCount();
        }

        c.close();
        db.close();

        return count;
    }

    /**
     * Filled only by initOffers and holds whatever the last call loaded.
     */
    public final List<CityOffer> cityOffers = new ArrayList<>();

    public CityOffers(MyApplication application) {
        super(application, METHOD);
        my_application = application;
        // The database file is named after the en_city_name string resource, so each city build
        // reads its own file.
        en_city_name = my_application.getResources().getString(R.string.en_city_name);
    }
}
