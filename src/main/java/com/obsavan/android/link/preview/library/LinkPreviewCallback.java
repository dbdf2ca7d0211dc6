/*
 * Single callback that receives a set of LinkPreview results.
 */
package com.obsavan.android.link.preview.library;

import com.obsavan.android.models.LinkPreview;

import java.util.Set;

public interface LinkPreviewCallback {
    void onPos(Set<LinkPreview> linkSourceCodeSet);
}
