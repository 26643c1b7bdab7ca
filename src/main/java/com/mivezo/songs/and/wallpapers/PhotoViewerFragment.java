/*
 * Each page gets its asset path, title, caption and caption flag through its arguments bundle, so
 * a page the fragment manager rebuilds still has them. The image loader is only a field, so it is
 * fetched again when it is missing. onCreateView shows a cached photo at once; otherwise it tags
 * the view with its path, so the later callback sets the photo only if the view still waits for
 * it. showCaption records the flag even while the page has no view, and saved state carries the
 * flag across recreation.
 */
package com.mivezo.songs.and.wallpapers;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of a detail screen: a photo from the gallery's assets with its title and caption. The
 * caption's visibility is kept across recreation; a long press on the photo opens the screen's
 * context menu.
 */
public class PhotoViewerFragment extends Fragment {
    private static final String ARG_PATH = "path";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTION_SHOWN = "captionShown";

    private ImageLoader imageLoader;
    private boolean captionShown;
    private View captionPanel;

    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption, boolean captionShown, ImageLoader imageLoader) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, assetPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTION_SHOWN, captionShown);
        fragment.setArguments(args);
        fragment.imageLoader = imageLoader;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is read before the argument, so a caption the user hid stays hidden after
        // recreation. With neither source holding the flag, the caption is shown.
        captionShown = (savedInstanceState != null ? savedInstanceState : getArguments()).getBoolean(ARG_CAPTION_SHOWN, true);
        // A page the fragment manager restores was not made by newInstance.
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View page = inflater.inflate(R.layout.photo_viewer_page, container, false);
        ((TextView) page.findViewById(R.id.photo_title)).setText(getArguments().getString(ARG_TITLE));
        ((TextView) page.findViewById(R.id.photo_caption)).setText(getArguments().getString(ARG_CAPTION));
        captionPanel = page.findViewById(R.id.photo_caption_panel);
        captionPanel.setVisibility(captionShown ? View.VISIBLE : View.GONE);
        ImageView photo = page.findViewById(R.id.photo);
        registerForContextMenu(photo);
        String path = getArguments().getString(ARG_PATH);
        // The tag must be set before the load starts, since ImageLoadCallback compares it with its
        // path and drops a result for a view that has since been given another path.
        photo.setTag(path);
        BitmapDrawable cachedPhoto = imageLoader.loadDrawable(path, new ImageLoadCallback(photo, path));
        if (cachedPhoto != null) {
            // loadDrawable calls no callback on a cache hit, so the photo is set here and the tag
            // cleared.
            photo.setImageDrawable(cachedPhoto);
            photo.setTag(null);
        }
        return page;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the reference gone, showCaption only records the flag until a new view is made, and
        // the old view is not held.
        captionPanel = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is stored under the argument's key, so onCreate reads the saved state and the
        // arguments in the same way.
        outState.putBoolean(ARG_CAPTION_SHOWN, captionShown);
    }

    /** Shows or hides the title and caption, fading them in or out when animated. */
    public void showCaption(boolean visible, boolean animate) {
        captionShown = visible;
        if (captionPanel != null) {
            if (animate) {
                AlphaAnimation fade = visible ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
                fade.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
                captionPanel.startAnimation(fade);
            }
            captionPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
