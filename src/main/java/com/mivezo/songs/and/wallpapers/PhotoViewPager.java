package com.mivezo.songs.and.wallpapers;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The detail screens' pager of photos (layout photo_main).
 */
public class PhotoViewPager extends ViewPager {
    /** The page in front; the screens clear it when another page is selected. */
    Fragment activePage;

    public PhotoViewPager(Context context) {
        super(context);
    }

    /**
     * The constructor used when the pager is inflated from a layout.
     */
    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
