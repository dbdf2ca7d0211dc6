// A small replacement written for this project for the Aztec rich-text editor, which no registry serves.
package org.wordpress.aztec;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Turns HTML into editor text with spans and back. Bold, italic, underline, strike, links, text
 * and background colours, images and audio are kept; blocks become lines and lines are written
 * back with br tags.
 */
final class AztecParser {
  /**
   * Converts between HTML and spanned editor text. fromHtml walks the jsoup body tree: the end of
   * a block becomes a pending new line, and inline tags become spans over the text they wrapped.
   * toHtml walks the span transitions and reopens only the tags that changed, so the output stays
   * nested.
   */
  private static final Set<String> BLOCKS = new HashSet<>(Arrays.asList("p", "div", "li", "ul",
      "ol", "blockquote", "pre", "h1", "h2", "h3", "h4", "h5", "h6", "header", "footer",
      "section", "article", "table", "tr"));

  private final SpannableStringBuilder out = new SpannableStringBuilder();
  private final boolean calypso;
  // A block ended: the next content starts on a new line
  private boolean pendingLine;

  private AztecParser(boolean calypso) {
    this.calypso = calypso;
  }

  /**
   * Parses HTML into editor text; in calypso mode new lines in the HTML text are line breaks too.
   * Media spans come without a drawable.
   */
  static SpannableStringBuilder fromHtml(String html, boolean calypso) {
    AztecParser parser = new AztecParser(calypso);
    parser.walk(Jsoup.parseBodyFragment(html == null ? "" : html).body());
    return parser.out;
  }

  private void newLine() {
    if (pendingLine) {
      out.append('\n');
      pendingLine = false;
    }
  }

  private boolean atLineStart() {
    return out.length() == 0 || out.charAt(out.length() - 1) == '\n';
  }

  private void walk(Node node) {
    for (Node child : node.childNodes()) {
      if (child instanceof TextNode) {
        String text = ((TextNode) child).getWholeText()
            .replaceAll(calypso ? "[ \\t\\r\\f]+" : "[ \\t\\n\\r\\f]+", " ");
        if (calypso) {
          text = text.replace("\n ", "\n");
        }
        if (text.trim().isEmpty() && pendingLine) {
          continue;
        }
        newLine();
        if (atLineStart()) {
          text = text.replaceAll("^ +", "");
        }
        out.append(text.replace('\u00a0', ' '));
      } else if (child instanceof Element) {
        element((Element) child);
      }
    }
  }

  private void element(Element e) {
    String tag = e.normalName();
    if ("br".equals(tag)) {
      newLine();
      out.append('\n');
      return;
    }
    if ("img".equals(tag) || "audio".equals(tag)) {
      newLine();
      AztecAttributes attributes = new AztecAttributes();
      for (Attribute a : e.attributes()) {
        attributes.setValue(a.getKey(), a.getValue());
      }
      out.append('\uFFFC');
      out.setSpan(new AztecMediaSpan(attributes, "audio".equals(tag)), out.length() - 1,
          out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      return;
    }
    // In this stub a block only starts and ends a line, and headings become bold. Aztec keeps
    // lists, quotes and headings as block formatting, but here that kind is dropped.
    boolean block = BLOCKS.contains(tag);
    if (block && !atLineStart()) {
      pendingLine = true;
    }
    newLine();
    int start = out.length();
    walk(e);
    if (out.length() > start) {
      for (Object span : spansFor(e, tag)) {
        out.setSpan(span, start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }
    if (block && out.length() > 0) {
      pendingLine = true;
    }
  }

  private static List<Object> spansFor(Element e, String tag) {
    List<Object> spans = new ArrayList<>();
    if (tag.equals("b") || tag.equals("strong") || tag.matches("h[1-6]")) {
      spans.add(new StyleSpan(Typeface.BOLD));
    } else if (tag.equals("i") || tag.equals("em") || tag.equals("cite")) {
      spans.add(new StyleSpan(Typeface.ITALIC));
    } else if (tag.equals("u") || tag.equals("ins")) {
      spans.add(new UnderlineSpan());
    } else if (tag.equals("s") || tag.equals("strike") || tag.equals("del")) {
      spans.add(new StrikethroughSpan());
    } else if (tag.equals("a") && e.hasAttr("href")) {
      spans.add(new URLSpan(e.attr("href")));
    }
    Integer color = parseColor(e.attr("color"));
    for (String declaration : e.attr("style").split(";")) {
      String[] pair = declaration.split(":", 2);
      if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("color")) {
        color = parseColor(pair[1]);
      } else if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("background-color")) {
        Integer background = parseColor(pair[1]);
        if (background != null) {
          spans.add(new BackgroundColorSpan(background));
        }
      }
    }
    if (color != null) {
      spans.add(new ForegroundColorSpan(color));
    }
    return spans;
  }

  private static Integer parseColor(String value) {
    try {
      return value.trim().isEmpty() ? null : Color.parseColor(value.trim());
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /** True for the spans that are part of the content (the ones written as HTML). */
  static boolean isContentSpan(Spanned text, Object span) {
    return (text.getSpanFlags(span) & Spanned.SPAN_COMPOSING) == 0
        && (span instanceof StyleSpan || span instanceof UnderlineSpan
        || span instanceof StrikethroughSpan || span instanceof URLSpan
        || span instanceof ForegroundColorSpan || span instanceof BackgroundColorSpan
        || span instanceof AztecMediaSpan);
  }

  /** The opening tags of a content span (media spans have none: they are written inline). */
  private static List<String> tagsOf(Object span) {
    List<String> tags = new ArrayList<>();
    if (span instanceof StyleSpan) {
      int style = ((StyleSpan) span).getStyle();
      if ((style & Typeface.BOLD) != 0) {
        tags.add("<b>");
      }
      if ((style & Typeface.ITALIC) != 0) {
        tags.add("<i>");
      }
    } else if (span instanceof UnderlineSpan) {
      tags.add("<u>");
    } else if (span instanceof StrikethroughSpan) {
      tags.add("<s>");
    } else if (span instanceof URLSpan) {
      tags.add("<a href=\"" + escape(((URLSpan) span).getURL()) + "\">");
    } else if (span instanceof ForegroundColorSpan) {
      tags.add(String.format("<span style=\"color:#%06X;\">",
          0xFFFFFF & ((ForegroundColorSpan) span).getForegroundColor()));
    } else if (span instanceof BackgroundColorSpan) {
      tags.add(String.format("<span style=\"background-color:#%06X;\">",
          0xFFFFFF & ((BackgroundColorSpan) span).getBackgroundColor()));
    }
    return tags;
  }

  private static String closing(String openTag) {
    int end = openTag.indexOf(' ');
    return "</" + openTag.substring(1, end < 0 ? openTag.length() - 1 : end) + ">";
  }

  /** Writes editor text as HTML, keeping tags properly nested; calypso mode keeps new lines as they are. */
  static String toHtml(final Spanned text, boolean calypso) {
    StringBuilder html = new StringBuilder();
    List<String> open = new ArrayList<>();
    int len = text.length();
    for (int i = 0, next; i < len; i = next) {
      next = text.nextSpanTransition(i, len, Object.class);
      List<Object> spans = new ArrayList<>();
      for (Object span : text.getSpans(i, next, Object.class)) {
        if (isContentSpan(text, span) && text.getSpanStart(span) <= i && text.getSpanEnd(span) >= next) {
          spans.add(span);
        }
      }
      // Spans that started earlier (and end later) are the outer ones
      Collections.sort(spans, (a, b) -> text.getSpanStart(a) != text.getSpanStart(b)
          ? text.getSpanStart(a) - text.getSpanStart(b) : text.getSpanEnd(b) - text.getSpanEnd(a));
      List<String> wanted = new ArrayList<>();
      for (Object span : spans) {
        for (String tag : tagsOf(span)) {
          if (!wanted.contains(tag)) {
            wanted.add(tag);
          }
        }
      }
      int same = 0;
      while (same < open.size() && same < wanted.size() && open.get(same).equals(wanted.get(same))) {
        same++;
      }
      for (int k = open.size() - 1; k >= same; k--) {
        html.append(closing(open.remove(k)));
      }
      for (int k = same; k < wanted.size(); k++) {
        html.append(wanted.get(k));
        open.add(wanted.get(k));
      }
      for (int j = i; j < next; j++) {
        char c = text.charAt(j);
        if (c == '\n') {
          html.append(calypso ? "\n" : "<br>");
        } else if (c == '\uFFFC') {
          AztecMediaSpan[] media = text.getSpans(j, j + 1, AztecMediaSpan.class);
          html.append(media.length > 0 ? media[0].toHtml() : "");
        } else if (c == ' ' && (j == 0 || text.charAt(j - 1) == ' ' || text.charAt(j - 1) == '\n')) {
          // Kept as &nbsp; so that runs of spaces and spaces at a line start survive parsing
          html.append("&nbsp;");
        } else {
          html.append(escape(String.valueOf(c)));
        }
      }
    }
    for (int k = open.size() - 1; k >= 0; k--) {
      html.append(closing(open.get(k)));
    }
    return html.toString();
  }

  static String escape(String s) {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;");
  }
}
