/*
 * Checks that the home screen lists its five screens by title and that tapping each entry starts
 * the activity named at the same position in activity_000_entries. It also checks that a gallery's
 * Up button returns home by starting HomeActivity with CLEAR_TOP and finishing itself.
 */
package com.mivezo.songs.and.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsTheFiveScreensAndOpensTheOneTapped() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = home.findViewById(R.id.list);
        String[] titles = {"Songs", "More Songs", "Wallpapers", "Nature Photos", "City Photos"};
        assertEquals(titles.length, list.getAdapter().getCount());
        // Position i of this array names the class that a tap on list entry i must start.
        String[] classes = home.getResources().getStringArray(R.array.activity_000_entries);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
            shadowOf(list).performItemClick(i);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // start from its own tap.
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(classes[i], started.getComponent().getClassName());
        }
    }

    @Test
    public void upButtonLeadsBackHome() {
        Photogallery_1595338437_6a24225dab gallery = Robolectric.buildActivity(Photogallery_1595338437_6a24225dab.class,
                new Intent().setClassName("com.mivezo.songs.and.wallpapers", Photogallery_1595338437_6a24225dab.class.getName()))
                .setup().get();
        // The gallery must show its Up arrow in the action bar.
        assertTrue((gallery.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        MenuItem up = new RoboMenuItem(android.R.id.home);
        assertTrue(gallery.onOptionsItemSelected(up));
        Intent started = shadowOf(gallery).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        // CLEAR_TOP returns to the HomeActivity already in the task instead of stacking a new one,
        // and the gallery finishes itself.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(gallery.isFinishing());
    }
}
