/*
 * Walks the main screen's four tabs and three entries. Each tab click must leave exactly one
 * visible fragment of the matching class, mark the tab selected and set the title. Each entry must
 * start its own activity, which must not finish when it starts.
 */
package com.tellator.buyplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.tellator.buyplus.AppTestBase;
import com.tellator.buyplus.R;
import com.tellator.buyplus.fragment.ConversionFragment;
import com.tellator.buyplus.fragment.FriendCircleFragment;
import com.tellator.buyplus.fragment.MyFragment;
import com.tellator.buyplus.fragment.ShopFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Test
    public void tabsSwitchAndEntriesOpenTheirScreens() throws Exception {
        loginRegistered("5550701", "Cy");
        MainActivity activity = start(MainActivity.class, null);
        // These three arrays run in parallel, so index i pairs a tab id with its fragment class
        // and its title.
        int[] tabs = {R.id.tab_circle, R.id.tab_shop, R.id.tab_me, R.id.tab_conversion};
        Class<?>[] shown = {FriendCircleFragment.class, ShopFragment.class, MyFragment.class, ConversionFragment.class};
        int[] titles = {R.string.main_tab_circle, R.string.main_tab_shop, R.string.main_tab_me,
                R.string.main_tab_conversion};
        for (int i = 0; i < tabs.length; i++) {
            click(activity, tabs[i]);
            // Fragment transactions run on the main looper, so it is idled before the fragments
            // are checked.
            ShadowLooper.idleMainLooper();
            // Counts the visible fragments, so a fragment left shown by an earlier tab fails the
            // count of 1.
            int visible = 0;
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment.isVisible()) {
                    visible++;
                    assertEquals(shown[i], fragment.getClass());
                }
            }
            assertEquals(1, visible);
            assertTrue(activity.findViewById(tabs[i]).isSelected());
            assertEquals(activity.getString(titles[i]),
                    ((TextView) activity.findViewById(R.id.main_title)).getText().toString());
        }

        // Another set of parallel arrays: each entry id with the activity class it must open.
        int[] entries = {R.id.main_contacts, R.id.main_michat, R.id.main_post};
        Class<?>[] opened = {AddressActivity.class, MiConversionActivity.class, AddDymicActivity.class};
        for (int i = 0; i < entries.length; i++) {
            click(activity, entries[i]);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(opened[i].getName(), intent.getComponent().getClassName());
            // The opened screen is really started from the entry's intent and must stay open.
            assertTrue(!start(opened[i].asSubclass(Activity.class), intent).isFinishing());
        }
    }
}
