// A small replacement written for this project for the Aztec rich-text editor, which no registry serves.
package org.wordpress.aztec.util;

import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

/**
 * Cleans fetched web pages down to the content the editor can show.
 */
public final class CleaningUtils {

  private CleaningUtils() {
  }

  /** Removes the page's navigation, header and footer. */
  public static void cleanNavAndHeaderFooter(Document document) {
    document.select("nav, header, footer").remove();
  }

  /** Removes scripts, styles, forms, frames and other elements that carry no text content. */
  public static void cleanUnwantedTags(Document document) {
    document.select("script, style, noscript, iframe, frame, form, input, button, select, "
        + "textarea, svg, canvas, object, embed, aside, link, meta").remove();
  }

  /** The tags and attributes the editor reads. */
  public static Safelist getAztecWhitelistTags() {
    return Safelist.basicWithImages()
        .addTags("s", "del", "div", "h1", "h2", "h3", "h4", "h5", "h6", "audio", "font")
        .addAttributes("span", "style")
        .addAttributes("font", "color")
        .addAttributes("img", "id")
        .addAttributes("audio", "src", "controls", "id")
        .addProtocols("audio", "src", "http", "https");
  }
}
