/*
 * Prefers images named in the page's meta tags and falls back to img tags only when there are
 * none; the meta list must accept addAll.
 */
package com.obsavan.android.link.preview.library;

import java.util.HashMap;
import java.util.List;

import org.jsoup.nodes.Document;

class DefaultImagePickingStrategy extends BaseImagePickingStrategy {

    @Override
    public List<String> getImages(Document document, HashMap<String, String> metaTags) {
        List<String> imgSrc = getMetaImage(metaTags);
        if (imgSrc.isEmpty()) {
            imgSrc.addAll(getImagesFromImgTags(document));
        }
        return imgSrc;
    }
}
