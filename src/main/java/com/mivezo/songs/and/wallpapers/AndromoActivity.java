package com.mivezo.songs.and.wallpapers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: sets the screen's content through its setContentView() hook, sets up
 * the action bar with the Up button to the parent screen, and calls the hooks the screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** The app's navigation style: a parent is reachable through the Up button in this style. */
    static final String NAVIGATION_STYLE = "material";

    /** Tells whether a screen's parent is reachable in the given navigation style. */
    public static class ParentResolver {
        /**
         * A null style gives false, since equals is called on the constant. A screen with no
         * parent class names is never reachable.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            return NAVIGATION_STYLE.equals(style) && activity.getParentClassNamesArray().length > 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The style is applied before super.onCreate and setContentView(), so every view inflated
        // afterwards takes the override.
        if (isDetailActivity()) {
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        // Read only after the content is set. It can be null, for example under a theme with no
        // action bar, and then neither branch runs.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(DisplayUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(DisplayUtils.getAttrColor(this, R.attr.colorPrimary),
                DisplayUtils.getAttrColor(this, android.R.attr.textColorPrimaryInverse));
        // No ad service here: the hook runs once the screen is laid out, and leaves the ad
        // container as it is.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // No analytics service here: the screen view is only logged.
        Log.d("Analytics", getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only when a parent is reachable; otherwise the base class decides.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            navigateToParent();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Starts the first parent screen that exists, over this one, and closes this one. */
    protected void navigateToParent() {
        // Class names that do not load are skipped. If none loads, the screen just closes.
        for (String className : getParentClassNamesArray()) {
            try {
                Intent intent = new Intent(this, Class.forName(className));
                // CLEAR_TOP with SINGLE_TOP brings back a parent instance already in the task, and
                // closes the screens above it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return;
            } catch (ClassNotFoundException ignored) {
            }
        }
        finish();
    }

    /** Lets a screen that inflated its own menu items finish the menu through the base. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        // When the screen already handled the menu, the base's result is not asked for.
        return handled || super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The style applied over a detail screen's theme. */
    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    /** Called once the toolbar's background and text colours are known; -1 where there is none. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Called after the screen is shown, to load its ads. */
    public void onDelayedAdLoad() {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
