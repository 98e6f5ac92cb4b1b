/*
 * Checks the home screen's grid of entries. entry lays the list out at 1080 by 1920 pixels and
 * returns the row whose text equals a title, failing the test when none does; the screen tests
 * share it. One test detaches and reattaches the list three times and checks that the column count
 * stays at two. The other taps the store entry and checks that it opens the app's market page.
 */
package net.mivorio.dev341420.app396730;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Rows are plain TextViews that are direct children of the list, and only rows laid out here
     * are counted.
     */
    static TextView entry(HomeActivity home, String title) {
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i);
            if (row.getText().toString().equals(title)) {
                return row;
            }
        }
        throw new AssertionError("no entry " + title);
    }

    @Test
    public void listKeepsItsColumnsWhenAttachedAgain() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // The row's parent is the list itself.
        RecyclerView list = (RecyclerView) entry(home, home.getString(R.string.Googleplay_1625710870_fa0583ca39_title)).getParent();
        GridLayoutManager grid = (GridLayoutManager) list.getLayoutManager();
        ViewGroup parent = (ViewGroup) list.getParent();
        List<Integer> columns = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            parent.removeView(list);
            // Each reattachment gives the grid a chance to recompute its span count, which is then
            // recorded.
            parent.addView(list);
            columns.add(grid.getSpanCount());
        }
        // The list is 1080 pixels wide now: two columns come nearest to the 600 dp it asks for.
        assertEquals(Arrays.asList(2, 2, 2), columns);
    }

    @Test
    public void storeEntryOpensTheMarketLink() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        entry(home, home.getString(R.string.Googleplay_1625710870_fa0583ca39_title)).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=net.mivorio.dev341420.app396730", started.getDataString());
    }
}
