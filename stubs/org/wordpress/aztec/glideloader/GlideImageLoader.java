// A small replacement written for this project for the Aztec rich-text editor, which no registry serves.
package org.wordpress.aztec.glideloader;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import org.wordpress.aztec.AztecText;

/**
 * Loads the editor's images (http, content and file URIs) with Glide, fitted to the editor width.
 */
public class GlideImageLoader implements AztecText.ImageGetter {
  private final Context context;

  public GlideImageLoader(Context context) {
    this.context = context;
  }

  @Override
  public void loadImage(String source, final Callbacks callbacks, int maxWidth) {
    Glide.with(context).load(source).fitCenter().into(new CustomTarget<Drawable>(maxWidth, maxWidth) {
      @Override
      public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
        callbacks.onImageLoaded(resource);
      }

      @Override
      public void onLoadFailed(Drawable errorDrawable) {
        callbacks.onImageFailed();
      }

      @Override
      public void onLoadCleared(Drawable placeholder) {
      }
    });
  }
}
