package com.obsavan.android.link.preview.library;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Shared image lookups for picking strategies: the og:image meta tag and the page's img tags.
 * The image quantity caps img-tag images; -1 means no cap and -2 turns image picking off.
 */
public abstract class BaseImagePickingStrategy implements ImagePickingStrategy {

  private int imageQuantity = -1;

  @Override
  public int getImageQuantity() {
    return imageQuantity;
  }

  public void setImageQuantity(int imageQuantity) {
    this.imageQuantity = imageQuantity;
  }

  /**
   * A mutable list holding the meta-tag image, or empty when there is none.
   */
  protected List<String> getMetaImage(HashMap<String, String> metaTags) {
    List<String> images = new ArrayList<>();
    String image = metaTags == null ? null : metaTags.get("image");
    if (image != null && !image.isEmpty()) {
      images.add(image);
    }
    return images;
  }

  /**
   * Absolute sources of the page's img tags, in page order, up to the image quantity.
   */
  protected List<String> getImagesFromImgTags(Document document) {
    List<String> images = new ArrayList<>();
    for (Element img : document.select("img[src]")) {
      if (imageQuantity > 0 && images.size() >= imageQuantity) {
        break;
      }
      String src = img.attr("abs:src");
      if (!src.isEmpty() && !images.contains(src)) {
        images.add(src);
      }
    }
    return images;
  }
}
