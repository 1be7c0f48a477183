/*
 * Keeps a city guide's places, pictures and topics in a per-city SQLite file and mirrors them into
 * in-memory maps and lists, merging server updates into that file. initCity copies the bundled
 * database out of the assets when the file is absent, adds extra columns and tables once, loads
 * city_meta and starts the offer, ad and daodao helpers. getnetwork then fetches changes on a
 * worker thread, writes them in one transaction, rebuilds id_place, id_picture, id_topic and the
 * topic lists, and signals the handler. Place sorting reads the distance each place kept from its
 * last calcDistance call, so the nearest and related place queries share that state.
 */
package pellarix.cityapp.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pellarix.cityapp.MyApplication;
import pellarix.cityapp.hk.R;

/**
 * One instance serves the city named by en_city_name; every database method rebuilds the file path
 * from that name, so initCity must run before any of them.
 */
public class City {
    /**
     * Created in initCity and refreshed by getnetwork after each sync attempt.
     */
    public CityAds cityads;

    //城市道道
    public CityDaodaos citydaodaos;

    /**
     * One row of city_picture; the constructor turns file_name into a large-image asset path and
     * url into an absolute address, so the raw column values are not kept.
     */
    public class CityPicture {
        public String id;
        public String file_name;
        public String url;
        public String desc;
        public String in_place_id;
        public String create_at;
        public int weight;
        public String deleted;

        public CityPicture(String id, String file_name, String url,
                String desc, String in_place_id, String create_at, int weight,
                String deleted) {
            this.id = id;
            this.file_name = IMAGES_HOME_URL
                    + file_name.replaceAll(".jpg", "_big.jpg");
            // The stored url is a path, so it is appended to the content host.
            this.url = "http://content.example" + url;
            this.desc = desc;
            this.in_place_id = in_place_id;
            this.create_at = create_at;
            this.weight = weight;
            this.deleted = deleted;
        }
    }

    /**
     * A row of city_place plus the pictures initCityPicture attaches and the distance from the
     * last calcDistance call.
     */
    public class CityPlace {
        public List<CityPicture> pictures = new ArrayList<CityPicture>();

        public String id;
        public String zh_name;
        public String en_name;
        public int category;
        public double longitude;
        public double latitude;
        public String short_desc;
        public int fit_time;
        public String info;
        public String deleted;
        /**
         * Holds whatever calcDistance last computed; PLACE_COMPARER sorts on it, so it stays stale
         * until the next call.
         */
        public double distance;

        /**
         * Degrees to radians, for example 180 gives π.
         */
        private double rad(double d) {
            return Math.PI * d / 180.0;
        }

        // Equirectangular approximation, result in metres
        public double getDistance(double lat1, double lng1, double lat2,
                double lng2) {
            double radLat1 = rad(lat1);
            double radLat2 = rad(lat2);
            double radLng1 = rad(lng1);
            double radLng2 = rad(lng2);
            double a = radLat1 - radLat2;
            double b = radLng1 - radLng2;
            // The longitude gap is scaled by the mean cosine of both latitudes, because a degree
            // of longitude gets shorter away from the equator.
            double x = 0.5 * b * (Math.cos(radLat1) + Math.cos(radLat2));
            // Earth radius in metres times the planar gap in radians; two equator points one
            // degree of longitude apart give x ≈ 0.017453 and about 111,200 m.
            return 6.371229E06 * Math.sqrt(Math.pow(a, 2.0) + Math.pow(x, 2.0));
        }

        public CityPlace(String id, String zh_name, String en_name,
                int category, double longitude, double latitude,
                String short_desc, int fit_time, String info, String deleted) {
            this.id = id;
            this.zh_name = zh_name;
            this.en_name = en_name;
            this.category = category;
            this.longitude = longitude;
            this.latitude = latitude;
            this.short_desc = short_desc;
            this.fit_time = fit_time;
            // Stored text marks line breaks with "##", so "a##b" becomes "a", CRLF, "b".
            this.info = info.replaceAll("##", "\r\n");
            this.deleted = deleted;
        }

        /**
         * Stores the result in distance as well as returning it, so a later sort sees it; note
         * getDistance takes latitude before longitude.
         */
        public double calcDistance(CityPlace xp) {
            distance = getDistance(this.latitude, this.longitude, xp.latitude,
                    xp.longitude);
            return distance;
        }

        public double calcDistance(double lat, double lng) {
            distance = getDistance(this.latitude, this.longitude, lat, lng);
            return distance;
        }
    }

    /**
     * A row of city_topic plus the places initCityTopicPlace links to it; a non-empty guru_name
     * makes it a guru topic.
     */
    public class CityTopic {
        public List<CityPlace> places = new ArrayList<CityPlace>();

        public String id;
        public String name;
        public String desc;
        public String cover_pic;
        /**
         * Bare file name ending in ".jpg", used by getUrl to find the matching city_picture row.
         */
        public String cover;
        public int weight;
        public String guru_intro;
        public String guru_name;
        public String guru_avatar;
        public String guru_title;
        public String guru_present;
        public String deleted;
        public String isnew;

        public CityTopic(String id, String name, String desc,
                String cover_pic, int weight, String guru_intro,
                String guru_name, String guru_title, String guru_avatar,
                String guru_present, String deleted, String isnew) {
            this.id = id;
            this.name = name;
            this.desc = desc;
            // Both forms give the same pair: "x.jpg" and "x" each yield cover "x.jpg" and
            // cover_pic IMAGES_HOME_URL + "x_big.jpg".
            if (cover_pic.endsWith(".jpg")) {
                this.cover = cover_pic;
                this.cover_pic = IMAGES_HOME_URL
                        + cover_pic.replaceAll(".jpg", "_big.jpg");
            } else {
                this.cover = cover_pic + ".jpg";
                this.cover_pic = IMAGES_HOME_URL + cover_pic + "_big.jpg";
            }
            this.weight = weight;
            this.guru_intro = guru_intro;
            this.guru_name = guru_name;
            this.guru_avatar = guru_avatar;
            this.guru_title = guru_title;
            this.guru_present = guru_present;
            this.deleted = deleted;
            this.isnew = isnew;
        }

        /**
         * Looks up the picture whose file_name equals cover and returns the content host plus its
         * url, or null when no row matches; it opens and closes its own database handle on each
         * call.
         */
        public String getUrl() {
            String uri = cover;
            File dbfile = new File(mApplication.getFilesDir(), en_city_name);
            SQLiteDatabase db = SQLiteDatabase.openDatabase(
                    dbfile.getAbsolutePath(), null,
                    SQLiteDatabase.CREATE_IF_NECESSARY);
            String sql = "select * from city_picture where file_name = ?";
            Cursor c = db.rawQuery(sql, new String[] { uri });
            String re = null;
            // Any matching row is read from the first position only; both branches close the
            // cursor and the database before returning.
            if (c == null)
                throw new IllegalArgumentException("c == null");
            if (c.moveToFirst()) {
                re = "http://content.example"+c.getString(c.getColumnIndex("url"));
                c.close();
                db.close();
            }else{
                c.close();
                db.close();
            }
            return re;
        }
    }

    /**
     * Created in initCity; getnetwork updates and reloads it after every sync, whether or not the
     * main content applied.
     */
    public CityOffers  cityoffer;

    private MyApplication mApplication;

    private static final String TAG = City.class.getSimpleName();

    public static final String HOME_URL = "assets://";
    public static final String IMAGES_HOME_URL = "assets://images"
            + File.separator;
    /**
     * Bit flags for fit_time; getCityPlace uses 1 << slot, so slots 0 to 3 match MORNING,
     * AFTERNOON, EVENING and ALLDAY.
     */
    public static final int MORNING = 1;
    public static final int AFTERNOON = 1 << 1;
    public static final int EVENING = 1 << 2;
    public static final int ALLDAY = 1 << 3;

    /**
     * Rebuilt by initCityPlace and re-sorted in place by calcNearestPlaceList, so its order
     * changes with the last reference place.
     */
    public List<CityPlace> all_place = new ArrayList<CityPlace>();
    /**
     * Key and value pairs from the city_meta table; updateCityMeta changes only this map, not the
     * table.
     */
    public Map<String, String> city_meta = new HashMap<String, String>();
    /**
     * Topics whose guru_name is empty, ordered by ascending weight after initCityTopic.
     */
    public List<CityTopic> city_topics = new ArrayList<CityTopic>();
    /**
     * Topics with a non-empty guru_name, ordered by ascending weight the same way.
     */
    public List<CityTopic> city_guru = new ArrayList<CityTopic>();
    /**
     * Ascending by weight, so a topic of weight 1 comes before one of weight 5.
     */
    final Comparator<CityTopic> comparator = new Comparator<CityTopic>() {
        @Override
        public int compare(CityTopic lhs, CityTopic rhs) {
            return lhs.weight - rhs.weight;
        }
    };
    public String cover_head_pic;
    public String zh_city_name;
    public String en_city_name;

    /**
     * These maps are keyed by the row id as a string and rebuilt by the init methods.
     */
    private Map<String, CityPicture> id_picture = new HashMap<String, CityPicture>();
    private Map<String, CityPlace> id_place = new HashMap<String, CityPlace>();

    private Map<String, CityTopic> id_topic = new HashMap<String, CityTopic>();

    /**
     * Ids of topics newly inserted during the current sync, mapped to their guru name; cleared at
     * the start of each sync and read by updateCityTopic.
     */
    private Map<String, String> topicid_new = new HashMap<String, String>();

    public City(MyApplication mApplication) {
        this.mApplication = mApplication;
    }

    /**
     * Returns the places that share any topic with xp, each once, nearest to xp first; xp itself
     * is included at distance 0 when one of its topics lists it.
     */
    public List<CityPlace> calcRelativePlaceList(CityPlace xp) {
        // 按距离排好序的places数组
        calcNearestPlaceList(xp);
        List<CityPlace> re_places = new ArrayList<CityPlace>();
        File dbfile = new File(mApplication.getFilesDir(), en_city_name);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                dbfile.getAbsolutePath(), null,
                SQLiteDatabase.CREATE_IF_NECESSARY);
        String sql = "SELECT topic_id FROM city_place_in_topics WHERE place_id=?";
        Cursor c = db.rawQuery(sql, new String[] { String.valueOf(xp.id) });
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    String topic_id = c.getString(0);
                    // A place listed in several of xp's topics is added once per topic, which is
                    // why duplicates are removed below.
                    re_places.addAll(id_topic.get(topic_id).places);
                } while (c.moveToNext());
            }
            c.close();
        }

        db.close();

        // The first object seen for each id is kept; the map loses the order, which the sort
        // restores.
        Map<String, CityPlace> new_places = new HashMap<String, CityPlace>();
        // 去掉重复元素
        for (int i = 0; i < re_places.size(); i++) {
            CityPlace place = re_places.get(i);
            if (!new_places.containsKey(place.id)) {
                new_places.put(place.id, place);
            }
        }

        re_places = new ArrayList<CityPlace>();
        Iterator<Map.Entry<String, CityPlace>> it = new_places.entrySet()
                .iterator();
        while (it.hasNext()) {
            Map.Entry<String, CityPlace> entry = it.next();
            re_places.add(entry.getValue());
        }

        // 再根据离xp的距离排个序
        Collections.sort(re_places, PLACE_COMPARER);
        return re_places;
    }

    /**
     * Treats the caller's list as a queue: when it is empty it is refilled from places fitting the
     * current time slot, then its head is removed and returned, so the list shrinks by one each
     * call.
     */
    public CityPlace getCityPlace(List<CityPlace> nearby_city_places) {
        if (nearby_city_places.isEmpty()) {
            File dbfile = new File(mApplication.getFilesDir(), en_city_name);
            SQLiteDatabase db = SQLiteDatabase.openDatabase(
                    dbfile.getAbsolutePath(), null,
                    SQLiteDatabase.CREATE_IF_NECESSARY);
            // The slot from getTime() picks its bit flag and ALLDAY (8) is always included, so
            // all-day places are always candidates. For example, slot 2 gives IN (0, 0, 4, 8).
            int time = 1 << getTime();
            String sql = String.format(
                    "SELECT * FROM city_place WHERE fit_time IN (%d, %d, %d, %d)",
                    time & MORNING, time & AFTERNOON, time & EVENING, ALLDAY);
            Cursor c = db.rawQuery(sql, null);
            nearby_city_places.clear();
            if (c.moveToFirst()) {
                do {
                    String id = c.getString(0);
                    // Ids resolve to objects built by initCityPlace, so the places must be loaded
                    // first.
                    nearby_city_places.add(id_place.get(id));
                } while (c.moveToNext());
            }
            c.close();
            db.close();
        }

        CityPlace re = nearby_city_places.get(0);
        nearby_city_places.remove(0);
        return re;
    }

    public String getHello() {
        // The time slot indexes time_array, so that array needs at least four entries.
        return mApplication.getResources().getStringArray(R.array.time_array)[getTime()];
    }

    public CityPlace getPlace(String placeId) {
        return id_place.get(placeId);
    }

    /**
     * Uses the device's default time zone, so the slot follows the local clock.
     */
    public int getTime() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        // The result is 0 for clock hours 4–9, 1 for 10–15, 2 for 16–19 and 3 otherwise. For
        // example, 09:xx is slot 0.
        int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
        int time = hourOfDay >= 4 && hourOfDay < 10 ? 0
                : (hourOfDay >= 10 && hourOfDay < 16) ? 1
                        : (hourOfDay >= 16 && hourOfDay < 20) ? 2 : 3;
        return time;
    }

    public CityTopic getTopic(String topicId) {
        return id_topic.get(topicId);
    }

    /**
     * The city names must be read before copyDB, because both the asset name and the target file
     * come from en_city_name.
     */
    public void initCity() {

        cover_head_pic = IMAGES_HOME_URL + "Cover_HeaderPic@2x.png";
        zh_city_name = mApplication.getResources().getString(R.string.zh_city_name);
        en_city_name = mApplication.getResources().getString(R.string.en_city_name);
        File dbfile = new File(mApplication.getFilesDir(), en_city_name);
        String dbfileAbsolutePath = dbfile.getAbsolutePath();
        copyDB(dbfile);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                dbfileAbsolutePath, null,
                SQLiteDatabase.CREATE_IF_NECESSARY);

        // SQLite's ADD COLUMN fails when the column already exists, so the "isadd" flag in the
        // preference store makes these statements run once per install.
        if (!mApplication.addcolumn.contains("isadd")) {
            db.execSQL("alter table city_topic add column is_new VARCHAR(10) DEFAULT 'false'");
            db.execSQL("alter table city_topic add column guru_name VARCHAR(50) DEFAULT ''");
            db.execSQL("alter table city_topic add column guru_title VARCHAR(50) DEFAULT ''");
            db.execSQL("alter table city_topic add column guru_avatar VARCHAR(255) DEFAULT ''");
            db.execSQL("alter table city_topic add column guru_present VARCHAR(2000) DEFAULT ''");
            db.execSQL("alter table city_topic add column guru_intro VARCHAR(1000) DEFAULT ''");
            db.execSQL("alter table city_picture add column weight INTEGER");
            db.execSQL("alter table city_picture add column deleted VARCHAR(10) DEFAULT 'false'");
            db.execSQL("create table if not exists city_surprise (id integer UNIQUE ,content varchar(255) not null,price varchar(50) null,deadline varchar(50),image_url varchar(50),url varchar(255) null,is_booking varchar(10) not null,weight int not null,is_new varchar(10) not null,created_at DATETIME)");
            db.execSQL("create index if not exists idx_city_ss_weight on city_surprise(weight)");
            db.execSQL("create table if not exists city_ads(id integer UNIQUE,asid integer,content VARCHAR(100), cover_url VARCHAR(255) not null,content_url VARCHAR(255)  null , isshow VARCHAR not null,start DATETIME,end DATETIME,weight integer)");
            db.execSQL("create index if not exists idx_city_advertisement_id on city_ads(id)");
            db.execSQL("create table if not exists city_daodao(id integer UNIQUE, name VARCHAR(100) not null,overall_rating REAL DEFAULT 1.0,review_num INTEGER DEFAULT 0, ranking INTEGER DEFAULT 1, type VARCHAR(10) NULL,city VARCHAR(20) NULL)");
            db.execSQL("create index if not exists idx_city_daodao_id on city_daodao(id)");
            // The flag is written only after every statement above has run; if one throws, none of
            // the later lines run.
            mApplication.addcolumn.edit().putString("isadd", "true").commit();
        }

        // Only city_meta is loaded here; places, pictures and topics are loaded by getnetwork.
        initCityMeta(db);
        cityoffer = new CityOffers(mApplication);
        cityoffer.initOffers();
        cityads = new CityAds(mApplication);
        cityads.initAds();
        citydaodaos = new CityDaodaos(mApplication);
        citydaodaos.initDaodao();

        db.close();
    }

    /**
     * Empty or null input is ignored and a parse failure leaves the map as it was; a key missing
     * from the JSON is stored as "" because optString returns that.
     */
    public void updateCityMeta(String jsonInfo) {
        if (TextUtils.isEmpty(jsonInfo)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonInfo);
            updateMeta("map_size", jsonObject);
            updateMeta("liked_num", jsonObject);
            updateMeta("author_desc", jsonObject);
            updateMeta("author_name", jsonObject);
            updateMeta("map_center", jsonObject);
            updateMeta("map_max_zoom", jsonObject);
            updateMeta("latest_ver", jsonObject);
            updateMeta("map_url", jsonObject);
            updateMeta("map_zoom", jsonObject);
            updateMeta("map_min_zoom", jsonObject);
            updateMeta("rating_url", jsonObject);
        } catch (JSONException e) {
        }
    }

    /**
     * Ascending by distance, so the place nearest the last reference point comes first.
     */
    private final Comparator<CityPlace> PLACE_COMPARER = new Comparator<CityPlace>() {

        @Override
        public int compare(CityPlace lhs, CityPlace rhs) {
            return lhs.distance > rhs.distance ? 1
                    : lhs.distance < rhs.distance ? -1 : 0;
        }
    };

    /**
     * Sets every place's distance to xp and sorts all_place by it, changing that list's order for
     * other callers.
     */
    private void calcNearestPlaceList(CityPlace xp) {
        for (int i = 0; i < all_place.size(); i++) {
            CityPlace place = all_place.get(i);
            place.calcDistance(xp);
        }
        Collections.sort(all_place, PLACE_COMPARER);
    }

    /**
     * Copies only when the file is absent, so an existing file, including one already updated by a
     * sync, is kept; an IOException is logged and not rethrown.
     */
    private void copyDB(File toFile) {
        boolean exist = toFile.exists();
        try {
            if (!exist) {
                InputStream dbin = mApplication.getAssets().open(en_city_name + ".db");
                // open the output file for writing
                FileOutputStream dbout = new FileOutputStream(toFile);
                // transfer bytes from the input file to the output file
                byte[] buffer = new byte[1024];

                int size;

                // read returns -1 at the end of the asset, which ends the loop.
                while ((size = dbin.read(buffer)) > 0) {
                    dbout.write(buffer, 0, size);
                }
                // Close the streams
                dbin.close();
                dbout.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Reads the first two columns of each row as key and value, after clearing the map.
     */
    private void initCityMeta(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT * FROM city_meta", null);
        if (c == null)
            throw new IllegalArgumentException("c == null");
        city_meta.clear();
        if (c.moveToFirst()) {
            do {
                int i = 0;
                String key = c.getString(i++);
                String value = c.getString(i++);
                city_meta.put(key, value);
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Each picture is appended to the pictures list of its place, so id_place must already hold
     * fresh objects; getnetwork runs initCityPlace before this in both branches.
     */
    private void initCityPicture(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT * FROM city_picture", null);
        if (c == null)
            throw new IllegalArgumentException("c == null");
        id_picture.clear();
        if (c.moveToFirst()) {
            do {
                String id = c.getString(c.getColumnIndex("id"));
                String file_name = c.getString(c.getColumnIndex("file_name"));
                String url = c.getString(c.getColumnIndex("url"));
                String desc = c.getString(c.getColumnIndex("desc"));
                String in_place_id = c.getString(c
                        .getColumnIndex("in_place_id"));
                String create_at = c.getString(c.getColumnIndex("create_at"));
                int weight = c.getInt(c.getColumnIndex("weight"));
                String deleted = c.getString(c.getColumnIndex("deleted"));
                CityPicture picture = new CityPicture(id, file_name, url, desc,
                        in_place_id, create_at, weight, deleted);
                id_picture.put(id, picture);

                CityPlace cplace = id_place.get(in_place_id);
                cplace.pictures.add(picture);
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Reads columns by position in the order id, zh_name, en_name, category, longitude, latitude,
     * short_desc, fit_time, info, deleted, so it depends on the table's column order. New objects
     * replace the old ones, dropping earlier pictures and distances.
     */
    private void initCityPlace(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT * FROM city_place", null);
        if (c == null)
            throw new IllegalArgumentException("c == null");
        id_place.clear();
        all_place.clear();
        if (c.moveToFirst()) {
            do {
                int i = 0;
                String id = c.getString(i++);
                String zh_name = c.getString(i++);
                String en_name = c.getString(i++);
                int category = c.getInt(i++);
                double longitude = c.getDouble(i++);
                double latitude = c.getDouble(i++);
                String short_desc = c.getString(i++);
                int fit_time = c.getInt(i++);
                String info = c.getString(i++);
                String deleted = c.getString(i++);
                CityPlace place = new CityPlace(id, zh_name, en_name, category,
                        longitude, latitude, short_desc, fit_time, info, deleted);
                id_place.put(id, place);
                all_place.add(place);
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Each topic goes into id_topic and into exactly one of the two lists, split on an empty
     * guru_name, and both lists are sorted by weight at the end.
     */
    private void initCityTopic(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT * FROM city_topic", null);
        if (c == null)
            throw new IllegalArgumentException("c == null");
        id_topic.clear();
        city_topics.clear();
        city_guru.clear();
        if (c.moveToFirst()) {
            do {
                String id = c.getString(c.getColumnIndex("id"));
                String name = c.getString(c.getColumnIndex("name"));
                String desc = c.getString(c.getColumnIndex("desc"));
                String cover_pic = c.getString(c.getColumnIndex("cover_pic"));
                int weight = c.getInt(c.getColumnIndex("weight"));
                String guru_intro = c.getString(c
                        .getColumnIndex("guru_intro"));
                String guru_name = c.getString(c.getColumnIndex("guru_name"));
                String guru_title = c.getString(c
                        .getColumnIndex("guru_title"));
                String guru_avatar = c.getString(c
                        .getColumnIndex("guru_avatar"));
                String guru_present = c.getString(c
                        .getColumnIndex("guru_present"));
                String deleted = c.getString(c
                        .getColumnIndex("deleted"));
                String isnew = c.getString(c.getColumnIndex("is_new"));
                CityTopic cityTopic = new CityTopic(id, name, desc, cover_pic,
                        weight, guru_intro, guru_name, guru_title, guru_avatar,
                        guru_present, deleted, isnew);
                id_topic.put(id, cityTopic);
                if (guru_name.equals("")) {
                    city_topics.add(cityTopic);
                } else {
                    city_guru.add(cityTopic);
                }
            } while (c.moveToNext());
        }
        c.close();
        Collections.sort(city_topics, comparator);
        Collections.sort(city_guru, comparator);
    }

    /**
     * Column indexing starts at 1, so the first column is skipped and place_id and topic_id are
     * read next. It must run after initCityPlace and initCityTopic, since it resolves both ids
     * through their maps.
     */
    private void initCityTopicPlace(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT * FROM city_place_in_topics", null);
        if (c == null)
            throw new IllegalArgumentException("c == null");
        if (c.moveToFirst()) {
            do {
                int i = 1;
                String place_id = c.getString(i++);
                String topic_id = c.getString(i++);
                id_topic.get(topic_id).places.add(id_place.get(place_id));
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Replaces one entry; a name missing from the JSON gets "".
     */
    private void updateMeta(String name, JSONObject jsonObject) {
        if (city_meta.containsKey(name)) {
            city_meta.remove(name);
        }
        city_meta.put(name, jsonObject.optString(name));
    }

    /**
     * Opens the database on the calling thread and hands it to a worker, which uses and closes it.
     * The handler gets a message whose bundle holds "ok" on both paths.
     */
    public void getnetwork(final Handler handler) {
        final File dbfile = new File(mApplication.getFilesDir(), en_city_name);
        final SQLiteDatabase db = SQLiteDatabase.openDatabase(
                dbfile.getAbsolutePath(), null,
                SQLiteDatabase.CREATE_IF_NECESSARY);
        try {
            new Thread(new Runnable() {
                public void run() {
                    String jo = getdata();
                    // An empty response means nothing to apply: the in-memory data is loaded from
                    // the file as it stands and no sync time is stored.
                    if (TextUtils.isEmpty(jo)) {
                        initCityPlace(db);
                        initCityPicture(db);
                        initCityTopic(db);
                        initCityTopicPlace(db);
                        db.close();
                        Bundle b = new Bundle();
                        b.putString("ok", "ok");
                        Message m = new Message();
                        m.setData(b);
                        handler.sendMessage(m);
                        return;
                    }
                    boolean synced = true;
                    // Pictures, places, topics and the new-topic flags are written together or not
                    // at all.
                    db.beginTransaction();
                    try {
                        topicid_new.clear();
                        JSONObject updatecontent = new JSONObject(jo);
                        insertCityPicture(db,
                                updatecontent.getString("pictures"));
                        insertCityPlace(db, updatecontent.getString("places"));
                        insertCityTopic(db, updatecontent.getString("topics"));
                        // Must follow insertCityTopic, since it reads the topic ids that method
                        // recorded.
                        updateCityTopic(db);
                        db.setTransactionSuccessful();
                    } catch (JSONException e) {
                        // A response that fails to parse keeps none of its rows and no sync time.
                        synced = false;
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }
                    // Places load before topics, links and pictures, because the later steps look
                    // places and topics up by id.
                    initCityPlace(db);
                    initCityTopic(db);
                    initCityTopicPlace(db);
                    initCityPicture(db);
                    // The helper data are refreshed even when the main content failed to parse.
                    cityoffer.updateOffers();
                    cityoffer.initOffers();
                    cityads.updateads();
                    cityads.initAds();
                    citydaodaos.updatedaodao();
                    citydaodaos.initDaodao();
                    db.close();
                    // The time of a sync whose contents applied is stored and sent as "datetime" on
                    // the next request.
                    Date date = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss");
                    if (synced) {
                        mApplication.addcolumn.edit()
                                .putString("datetime", sdf.format(date)).commit();
                    }
                    Bundle b = new Bundle();
                    b.putString("ok", "ok");
                    Message m = new Message();
                    m.setData(b);
                    handler.sendMessage(m);
                }
            }).start();
        } catch (Exception e) {
            // Only catches a failure to start the thread; exceptions thrown inside run are not
            // caught here.
            e.printStackTrace();
        }
    }

    /**
     * Posts the request with "datetime" taken from the preference store after a successful sync,
     * or from the bundled city_meta entry before one, and returns the parsed response body.
     */
    private String getdata() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("updatecontent", "1");
        if (!mApplication.addcolumn.contains("datetime")) {
            params.put("datetime", city_meta.get("datetime"));
        } else {
            params.put("datetime",
                    mApplication.addcolumn.getString("datetime", null));
        }
        String url = "http://content.example/api/" + en_city_name + "/contents/";
        String jo = mApplication.parseHttpEntity(mApplication.clientPost(url, params));
        return jo;
    }

    /**
     * Each topic is inserted, or updated when the insert fails; only inserted ids are recorded in
     * topicid_new. guru_info arrives as a nested JSON string and is split into four columns.
     */
    private void insertCityTopic(SQLiteDatabase db, String topics)
            throws JSONException {
        JSONArray array = new JSONArray(topics);
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = (JSONObject) array.get(i);
            ContentValues values = new ContentValues();
            values.put("id", obj.getString("id"));
            values.put("name", obj.getString("name"));
            values.put("desc", obj.getString("desc"));
            values.put("cover_pic", obj.getString("cover_pic"));
            values.put("weight", obj.getInt("weight"));
            // 分解guruinfo
            JSONObject guru_info = new JSONObject(obj.getString("guru_info"));
            values.put("guru_name", guru_info.getString("name"));
            values.put("guru_intro", guru_info.getString("intro"));
            values.put("guru_avatar", guru_info.getString("avatar"));
            values.put("guru_title", guru_info.getString("title"));
            values.put("guru_present", obj.getString("guru_present"));
            values.put("deleted", obj.getString("deleted"));
            values.put("modified_at", obj.getString("modified_at"));

            try {
                // insertOrThrow throws on a constraint failure such as an existing id, so the
                // catch turns the insert into an update.
                db.insertOrThrow("city_topic", null, values);
                topicid_new.put(obj.getString("id"), guru_info.getString("name"));
            } catch (Exception e) {
                db.update("city_topic", values,
                        "id = ?", new String[] { obj.getString("id") });
                e.printStackTrace();
            }

        }
        // A deleted topic also loses its place links, so initCityTopicPlace does not meet the
        // removed id.
        db.execSQL("delete from city_place_in_topics where topic_id in (select id from city_topic where deleted = 'true')");
        db.execSQL("delete from city_topic where deleted = 'true'");
    }

    /**
     * Each place is inserted or updated the same way and its topic links are added. A place marked
     * deleted loses its links before its row is removed at the end.
     */
    private void insertCityPlace(SQLiteDatabase db, String places)
            throws JSONException {

        JSONArray place_array = new JSONArray(places);
        for (int i = 0; i < place_array.length(); i++) {
            JSONObject obj = (JSONObject) place_array.get(i);
            ContentValues values = new ContentValues();
            values.put("id", obj.getString("id"));
            values.put("info", obj.getString("info"));
            // fails with JSONException when info is not a JSON object
            new JSONObject(obj.getString("info"));
            values.put("zh_name", obj.getString("zh_name"));
            values.put("en_name", obj.getString("en_name"));
            values.put("category", obj.getInt("category"));
            values.put("longitude", obj.getDouble("longitude"));
            values.put("latitude", obj.getDouble("latitude"));
            values.put("fit_time", obj.getInt("fit_time"));
            values.put("short_desc", obj.getString("short_desc"));
            values.put("deleted", obj.getString("deleted"));
            try {
                db.insertOrThrow("city_place", null, values);
            } catch (Exception e) {
                db.update("city_place", values,
                        "id = ?", new String[] { obj.getString("id") });
            }
            JSONArray place_in_topics = new JSONArray(obj
                    .getString("in_topics"));
            for (int a = 0; a < place_in_topics.length(); a++) {
                ContentValues value = new ContentValues();
                value.put("place_id", obj.getString("id"));
                value.put("topic_id", place_in_topics.getString(a));
                // A link that cannot be inserted, such as a duplicate, is skipped without stopping
                // the loop.
                try {
                    db.insertOrThrow("city_place_in_topics", null, value);
                } catch (Exception e) {
                }
            }
            if (obj.getString("deleted").equals("true")) {
                db.execSQL("delete from city_place_in_topics where place_id = ?",
                        new Object[] { obj.getString("id") });
            }
        }
        db.execSQL("delete from city_place where deleted = 'true'");
    }

    /**
     * Pictures are inserted or updated by id with an empty desc and create_at set to the local
     * time of the sync; rows marked deleted are removed afterwards.
     */
    private void insertCityPicture(SQLiteDatabase db, String pictures)
            throws JSONException {
        JSONArray array = new JSONArray(pictures);
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = (JSONObject) array.get(i);
            ContentValues values = new ContentValues();
            values.put("id", obj.getString("id"));
            values.put("desc", "");
            values.put("file_name", obj.getString("file_name"));
            values.put("url", obj.getString("url"));
            values.put("in_place_id", obj.getString("in_place"));
            values.put("weight", obj.getInt("weight"));
            values.put("deleted", obj.getString("deleted"));

            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            values.put("create_at", sdf.format(date));
            try {
                db.insertOrThrow("city_picture", null, values);
            } catch (Exception e) {
                db.update("city_picture", values,
                        "id = ?", new String[] { obj.getString("id") });
            }
        }
        db.execSQL("delete from city_picture where deleted = 'true'");
    }

    /**
     * Marks topics inserted in this sync whose guru name is empty as is_new 'true'; guru topics
     * keep the column default 'false'. For example, {"12": "", "13": "x"} flags only topic 12.
     */
    private void updateCityTopic(SQLiteDatabase db) {
        Set<String> key = topicid_new.keySet();
        Iterator<String> it = key.iterator();
        while (it.hasNext()) {
            String topicId = it.next();
            if (topicid_new.get(topicId).length() <= 0) {
                ContentValues value = new ContentValues();
                value.put("is_new", "true");
                db.update("city_topic", value,
                        "id = ?", new String[] { topicId });
            }
        }
    }

    /**
     * Clears the new flag in the file only; the isnew field of the loaded CityTopic changes after
     * the next initCityTopic.
     */
    public void deleteNew(String topic_id) {
        File dbfile = new File(mApplication.getFilesDir(), en_city_name);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                dbfile.getAbsolutePath(), null,
                SQLiteDatabase.CREATE_IF_NECESSARY);
        ContentValues value = new ContentValues();
        value.put("is_new", "false");
        db.update("city_topic", value,
                "id = ?", new String[] { String.valueOf(topic_id) });
        db.close();
    }

    /**
     * Counts the topic rows still flagged as new, opening and closing its own database handle.
     */
    public int getcountNew() {
        File dbfile = new File(mApplication.getFilesDir(), en_city_name);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                dbfile.getAbsolutePath(), null,
                SQLiteDatabase.CREATE_IF_NECESSARY);
        Cursor c = db.rawQuery("select * from city_topic where is_new ='true'",
                null);
        if (c == null)
            throw new IllegalArgumentException("c == null");
        int newCount = c.getCount();
        c.close();
        db.close();
        return newCount;
    }
}
