/*
 * Contract for picking image URLs from a parsed page and its meta tags, and for reporting an image
 * quantity.
 */
package com.obsavan.android.link.preview.library;

import java.util.HashMap;
import java.util.List;

import org.jsoup.nodes.Document;

public interface ImagePickingStrategy {

    List<String> getImages(Document doc, HashMap<String, String> meta);
    int getImageQuantity();
}
