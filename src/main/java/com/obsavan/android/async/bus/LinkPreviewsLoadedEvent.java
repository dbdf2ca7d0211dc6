package com.obsavan.android.async.bus;

import com.obsavan.android.models.LinkPreview;

import java.util.Set;

/**
 * Event carrying the set of link previews that finished loading, in a public mutable field.
 */
public class LinkPreviewsLoadedEvent {

    public Set<LinkPreview> result;

    public LinkPreviewsLoadedEvent() {
    }

    public LinkPreviewsLoadedEvent(Set<LinkPreview> result) {
        this.result = result;
    }
}
