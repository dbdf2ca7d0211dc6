package com.obsavan.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.adapters.CustomGalleryPagerAdapter;
import com.obsavan.android.utils.IntentChecker;
import com.obsavan.android.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Swipeable gallery of a note's images and videos. The list comes from
 * ObsaVan.getGalleryImages(), the note title from the "gallery_title" extra and the page to open
 * from "gallery_clicked_image". A video page shows a play button that opens the video in a player
 * app.
 */
public class GalleryActivity extends BaseActivity {
  private List<Attachment> images;
  private View playButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_gallery);
    setToolbar(true);

    images = ObsaVan.getInstance().getGalleryImages();
    if (images == null || images.isEmpty()) {
      finish();
      return;
    }
    getSupportActionBar().setTitle(getIntent().getStringExtra("gallery_title"));

    List<Uri> uris = new ArrayList<>();
    for (Attachment attachment : images) {
      uris.add(attachment.getUri());
    }
    ViewPager pager = findViewById(R.id.gallery_pager);
    playButton = findViewById(R.id.gallery_play);
    pager.setAdapter(new CustomGalleryPagerAdapter(this, uris));
    pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        showPage(position);
      }
    });
    playButton.setOnClickListener(v -> playVideo(images.get(pager.getCurrentItem())));

    int clicked = getIntent().getIntExtra("gallery_clicked_image", 0);
    pager.setCurrentItem(clicked);
    showPage(clicked);
  }

  @Override
  public boolean onSupportNavigateUp() {
    finish();
    return true;
  }

  /** Shows "page/total" under the title and the play button on video pages. */
  private void showPage(int position) {
    getSupportActionBar().setSubtitle((position + 1) + "/" + images.size());
    boolean video = "video/mp4".equals(images.get(position).getMime_type());
    playButton.setVisibility(video ? View.VISIBLE : View.GONE);
  }

  /** Opens the video through the file provider, as the editor opens other attachments. */
  private void playVideo(Attachment attachment) {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(Utilities.getFileProviderUri(attachment.getUri(), this), attachment.getMime_type());
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      if (IntentChecker.isAvailable(getApplicationContext(), intent, null)) {
        startActivity(intent);
      } else {
        Utilities.showMessage(this, R.string.feature_not_available_on_this_device);
      }
    } catch (Exception e) {
      Utilities.handleException(e);
      Utilities.showMessage(this, R.string.error);
    }
  }
}
