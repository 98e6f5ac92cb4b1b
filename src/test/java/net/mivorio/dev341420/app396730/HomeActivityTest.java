package net.mivorio.dev341420.app396730;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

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
    public void storeEntryOpensTheMarketLink() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        entry(home, home.getString(R.string.Googleplay_1625710870_fa0583ca39_title)).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=net.mivorio.dev341420.app396730", started.getDataString());
    }
}
