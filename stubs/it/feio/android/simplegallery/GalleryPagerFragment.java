// A small replacement written for this project for the simplegallery library, which no registry serves.
package it.feio.android.simplegallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

/**
 * One gallery page: shows the image of the "path" argument (a URI string) fitted to the screen.
 */
public class GalleryPagerFragment extends Fragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ImageView imageView = new ImageView(inflater.getContext());
    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    imageView.setAdjustViewBounds(true);
    String path = getArguments() != null ? getArguments().getString("path") : null;
    Glide.with(this).load(path).fitCenter().into(imageView);
    return imageView;
  }
}
