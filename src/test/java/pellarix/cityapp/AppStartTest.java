/*
 * Tests what the app shows after startup and after each content sync. Each test may edit its
 * private copy of the server's JSON files with read, change and write, then calls launch. launch
 * goes through the splash screen and the sync to the cover page. Some tests launch twice in one
 * test. The second launch reuses the running server, so it serves the edited files, and the City
 * held by app() carries over from the first launch.
 */
package pellarix.cityapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import pellarix.cityapp.activity.TopicsActivity;
import pellarix.cityapp.hk.R;
import pellarix.cityapp.model.City;
import pellarix.cityapp.model.CityModel;

public class AppStartTest extends AppTestBase {

    /**
     * Collects the topic names in list order, so a test can check both content and order against a
     * single List.of.
     */
    private List<String> names(List<City.CityTopic> topics) {
        List<String> names = new ArrayList<String>();
        for (City.CityTopic t : topics) {
            names.add(t.name);
        }
        return names;
    }

    /**
     * Parses the file again on every call, so edits saved earlier with write are included.
     */
    private JSONObject contents() throws Exception {
        return new JSONObject(read("hongkong/contents.json"));
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Overwrites the file in this test's data directory using the JSON's toString form; the server
     * serves the new content on the next launch.
     */
    private void write(String name, Object json) throws Exception {
        Files.write(new File(data, name).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Marks the item with this id changed after any sync, setting one field. */
    private void change(JSONObject contents, String list, String id, String field, Object value) throws Exception {
        // Changes every item whose id matches, not only the first; org.json throws a JSONException
        // if the list or an item's id is missing.
        JSONArray items = contents.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("id").equals(id)) {
                // put returns the same JSONObject, so this chain sets both keys on the item inside
                // the contents tree that write later serializes.
                items.getJSONObject(i).put(field, value).put("modified_at", "2099-01-01 00:00:00");
            }
        }
    }

    @Test
    public void startOpensTheCoverWithTheServersTopics() throws Exception {
        TopicsActivity cover = launch();
        ListView list = (ListView) cover.findViewById(R.id.listview);
        // cover row, locals' row, three topics, footer
        assertEquals(6, list.getCount());
        assertEquals(List.of("港式美食", "维港风光", "市集漫游"), names(app().city.city_topics));
        assertEquals(List.of("陈小姐的香港"), names(app().city.city_guru));
        // Prints each topic's name, its place count and its new marker for inspection only; no
        // assertion depends on this output.
        for (City.CityTopic t : app().city.city_topics) {
            System.out.println("cover: " + t.name + " (" + t.places.size() + ")" + ("true".equals(t.isnew) ? " NEW" : ""));
        }
    }

    @Test
    public void startWithoutServerOpensTheCoverFromTheBundledDatabase() throws Exception {
        // Set before launch, so startServer points the proxy at a closed port: the sync fails and
        // the cover is built from the bundled database.
        serverUp = false;
        TopicsActivity cover = launch();
        assertEquals(List.of("港式美食", "维港风光"), names(app().city.city_topics));
        assertTrue(app().city.city_guru.isEmpty());
        // cover row, two topics, footer: no locals' row
        assertEquals(4, ((ListView) cover.findViewById(R.id.listview)).getCount());
        // No "datetime" column entry means no sync time was stored, the same check the
        // missing-field test uses after a failed sync.
        assertFalse(app().addcolumn.contains("datetime"));
    }

    @Test
    public void syncUpsertsChangedItemsAndCountsNewOrdinaryTopics() throws Exception {
        launch();
        City city = app().city;
        assertEquals("莲香茶楼", city.getPlace("104").zh_name);
        assertEquals(7, city.all_place.size());
        // topic 3 is new; the new guru topic 4 is not counted
        assertEquals(1, city.getcountNew());
        assertEquals("true", city.getTopic("3").isnew);
        assertEquals("陈小姐", city.getTopic("4").guru_name);
        assertEquals(2, city.getTopic("4").places.size());
    }

    @Test
    public void deletedPlaceAndTopicLeaveTheLists() throws Exception {
        JSONObject contents = contents();
        // Places and pictures are marked deleted with the string "true" but the topic with a
        // boolean, so both encodings go through the sync.
        change(contents, "places", "103", "deleted", "true");
        change(contents, "pictures", "1003", "deleted", "true");
        change(contents, "topics", "3", "deleted", true);
        write("hongkong/contents.json", contents);
        launch();
        City city = app().city;
        assertNull(city.getPlace("103"));
        assertNull(city.getTopic("3"));
        assertEquals(List.of("港式美食", "维港风光"), names(city.city_topics));
        // With place 103 gone, topic 2 keeps a single place.
        assertEquals(1, city.getTopic("2").places.size());
    }

    @Test
    public void nextSyncSendsTheStoredTimeAndDropsOffersMissingFromTheDownload() throws Exception {
        launch();
        City city = app().city;
        // The first launch's sync downloaded both entries of offers.json.
        assertEquals(2, city.cityoffer.cityOffers.size());
        // changed after the bundled datetime but before the first sync: not sent again
        JSONObject contents = contents();
        change(contents, "topics", "3", "name", "旧名");
        // Overwrites the far-future time that change just set on the third array entry (assumed to
        // be topic 3) with an earlier one, so its rename is not sent back.
        contents.getJSONArray("topics").getJSONObject(2).put("modified_at", "2026-06-01 00:00:00");
        change(contents, "topics", "1", "name", "新名");
        write("hongkong/contents.json", contents);
        JSONArray offers = new JSONArray(read("hongkong/offers.json"));
        // The second sync should drop this offer from the local list because it is no longer in
        // the download.
        offers.remove(1);
        write("hongkong/offers.json", offers);
        // The assertions below read the City captured before this launch, so they depend on the
        // sync updating that object in place.
        launch();
        // Topic 1's new name arrived, and topic 3 kept its old name.
        assertEquals(List.of("新名", "维港风光", "市集漫游"), names(city.city_topics));
        assertEquals(1, city.cityoffer.cityOffers.size());
        assertEquals(1, city.cityoffer.getOffers(0));
    }

    @Test
    public void syncWithAMissingFieldKeepsTheOldTimeSoTheNextSyncFetchesAgain() throws Exception {
        JSONObject contents = contents();
        // Keeps the unedited text so that it can be restored for the second launch.
        String good = contents.toString();
        // Removing "desc" from the third topic makes this sync fail, so no new sync time is
        // stored.
        contents.getJSONArray("topics").getJSONObject(2).remove("desc");
        write("hongkong/contents.json", contents);
        launch();
        assertFalse(app().addcolumn.contains("datetime"));
        // With no time stored, the second sync fetches everything again, including topic 3 with
        // its name.
        write("hongkong/contents.json", good);
        launch();
        assertEquals("市集漫游", app().city.getTopic("3").name);
    }

    @Test
    public void publicCallsWorkWhenCalled() throws Exception {
        launch();
        City city = app().city;
        // Only two keys are given; liked_num, which is absent from the JSON, reads back as an
        // empty string rather than null.
        city.updateCityMeta("{\"map_zoom\":\"15\",\"map_center\":\"22.3,114.2\"}");
        assertEquals("15", city.city_meta.get("map_zoom"));
        assertEquals("", city.city_meta.get("liked_num"));
        assertEquals("市集漫游", city.getTopic("3").name);
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("page", 1);
        // Calls the offers model directly, outside the launch flow; page 1 returns JSON array text
        // holding both offers.
        assertEquals(2, new JSONArray(new CityModel(app(), "offers").post(p)).length());
    }
}
