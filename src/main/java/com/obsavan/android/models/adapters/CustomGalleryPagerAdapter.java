/*
 * Pager adapter that gives each gallery page a GalleryPagerFragment built from a list of URIs.
 */
package com.obsavan.android.models.adapters;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import it.feio.android.simplegallery.GalleryPagerFragment;
import it.feio.android.simplegallery.models.GalleryPagerAdapter;

import java.util.List;

public class CustomGalleryPagerAdapter extends GalleryPagerAdapter {

    /**
     * Read by getItem to pick each page's URI.
     */
    private List<Uri> resources;


    public CustomGalleryPagerAdapter(FragmentActivity activity, List<Uri> resources) {
        super(activity, resources);
        this.resources = resources;
    }

    /**
     * Passes the page index and the URI as a string. When the list is null or shorter than the
     * position, the fixed android.resource URI is passed instead.
     */
    @Override
    public Fragment getItem(int position) {
        Uri uri = null;
        if (resources != null && resources.size() > position) {
            uri = resources.get(position);
        }

        // Defining the fragment and handing fields to it
        Fragment f = new GalleryPagerFragment();
        Bundle args = new Bundle();
        args.putInt("page", position);
        args.putSerializable("path", uri != null ? uri.toString() :
                Uri.parse("android.resource://com.obsavan.android/2131951624").toString());
        f.setArguments(args);
        return f;
    }

}
