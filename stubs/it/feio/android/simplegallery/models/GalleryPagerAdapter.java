// A small replacement written for this project for the simplegallery library, which no registry serves.
package it.feio.android.simplegallery.models;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;

import it.feio.android.simplegallery.GalleryPagerFragment;

import java.util.List;

/**
 * A ViewPager adapter with one GalleryPagerFragment per image URI.
 */
public class GalleryPagerAdapter extends FragmentStatePagerAdapter {
  private final List<Uri> resources;

  public GalleryPagerAdapter(FragmentActivity activity, List<Uri> resources) {
    super(activity.getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    this.resources = resources;
  }

  @Override
  public Fragment getItem(int position) {
    Fragment fragment = new GalleryPagerFragment();
    Bundle args = new Bundle();
    args.putInt("page", position);
    args.putString("path", resources.get(position).toString());
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public int getCount() {
    return resources == null ? 0 : resources.size();
  }
}
