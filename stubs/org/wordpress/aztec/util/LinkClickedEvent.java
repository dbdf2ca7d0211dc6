// A small replacement written for this project for the Aztec rich-text editor, which no registry serves.
package org.wordpress.aztec.util;

/**
 * Posted on the EventBus when a link in the editor is tapped and no link listener takes it.
 */
public class LinkClickedEvent {
  private final String url;

  public LinkClickedEvent(String url) {
    this.url = url;
  }

  public String getUrl() {
    return url;
  }
}
