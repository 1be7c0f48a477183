/*
 * Checks a place's page, reached through the cover, topic 1 and place 104 by openPlace104. The
 * test covers the page's names, info, rating, related places sorted nearest first, and the
 * favourite button. PlaceHelper's stored favourites show that toggling keeps a single row.
 */
package pellarix.cityapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.taptwo.android.widget.ViewFlow;

import pellarix.cityapp.AppTestBase;
import pellarix.cityapp.helper.PlaceHelper;
import pellarix.cityapp.hk.R;
import pellarix.cityapp.model.City;

public class PlaceActivityTest extends AppTestBase {

    /** Cover row of topic 1 (港式美食, after the locals' row) -> its row of place 104 (莲香茶楼). */
    private PlaceActivity openPlace104() throws Exception {
        TopicsActivity cover = launch();
        ListView rows = (ListView) cover.findViewById(R.id.listview);
        // Position 2 is topic 1, after the cover row and the locals' row; the null view is enough
        // because the listener uses the position.
        rows.performItemClick(null, 2, 2);
        TopicActivity topic = follow(cover, TopicActivity.class);
        ListView places = (ListView) ((ViewFlow) topic.findViewById(R.id.viewflow)).getSelectedView();
        // Places start at row 1, so the row is the place's index in the topic plus 1: index 2
        // gives row 3.
        int row = topic.city.getTopic("1").places.indexOf(topic.city.getPlace("104")) + 1;
        places.performItemClick(null, row, row);
        return follow(topic, PlaceActivity.class);
    }

    @Test
    public void topicRowShowsPlaceWithRatingAndRelatedNearestFirst() throws Exception {
        PlaceActivity place = openPlace104();
        assertEquals("莲香茶楼", text(place, R.id.place_zh_name));
        assertEquals("Lin Heung Tea House", text(place, R.id.place_en_name));
        assertTrue(text(place, R.id.place_info).contains("地址: 中环威灵顿街160号"));
        assertEquals(View.VISIBLE, place.findViewById(R.id.place_rating).getVisibility());
        // contains is used because the rating text surrounds the number with other text.
        assertTrue(text(place, R.id.place_rating).contains("4.0"));

        // topics 1 and 4 hold 102 (about 0.5 km away) and 106 (about 7 km); 104 itself is left out
        LinearLayout related = (LinearLayout) place.findViewById(R.id.place_relative_layout);
        // The related places come from the topics that hold 104 and leave 104 itself out.
        assertEquals(2, related.getChildCount());
        assertEquals("兰桂坊", text(related.getChildAt(0), R.id.relative_name));
        assertEquals("黄大仙祠", text(related.getChildAt(1), R.id.relative_name));

        related.getChildAt(0).performClick();
        PlaceActivity other = follow(place, PlaceActivity.class);
        assertEquals("兰桂坊", text(other, R.id.place_zh_name));
        // 102 has no daodao entry
        assertEquals(View.GONE, other.findViewById(R.id.place_rating).getVisibility());
    }

    @Test
    public void favouriteOnOffOnLeavesOneRow() throws Exception {
        PlaceActivity place = openPlace104();
        Button fav = (Button) place.findViewById(R.id.place_fav_button);
        assertFalse(fav.isSelected());
        // Clicks on, off and on; after each click the selection and the label must agree.
        boolean[] states = { true, false, true };
        for (boolean on : states) {
            fav.performClick();
            assertEquals(on, fav.isSelected());
            assertEquals(place.getString(on ? R.string.place_fav_on : R.string.place_fav_off), fav.getText().toString());
        }
        // One row after on, off and on: turning off removed the favourite, and turning on again
        // did not add a duplicate.
        List<Object> favs = new PlaceHelper(place.getApplication()).queryAll();
        assertEquals(1, favs.size());
        assertEquals("104", ((City.CityPlace) favs.get(0)).id);
    }
}
