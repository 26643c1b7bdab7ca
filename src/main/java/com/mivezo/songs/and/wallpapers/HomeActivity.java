/*
 * Builds the home list from the titles array, and maps a tapped row to the class name at the same
 * position in the entries array, which it starts by name. The other overrides tell the base
 * activity that this screen has no parents, is not a detail screen and keeps its default window
 * colour.
 */
package com.mivezo.songs.and.wallpapers;

import android.content.Intent;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Activity 000, the home screen and the app's start: lists the app's screens by their titles and
 * opens the one tapped.
 */
public class HomeActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000_main);
        // The titles are copied into a plain String array for the adapter, and the TypedArray is
        // then recycled.
        TypedArray titles = getResources().obtainTypedArray(R.array.activity_000_titles);
        String[] names = new String[titles.length()];
        for (int i = 0; i < names.length; i++) {
            names[i] = titles.getString(i);
        }
        titles.recycle();
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Depends on the titles and entries arrays having the same order. For example, a tap on
        // row 2 starts the class named at entries[2].
        String className = getResources().getStringArray(R.array.activity_000_entries)[position];
        startActivity(new Intent().setClassName(this, className));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
