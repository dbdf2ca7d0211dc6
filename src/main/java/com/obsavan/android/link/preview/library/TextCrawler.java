package com.obsavan.android.link.preview.library;

import com.obsavan.android.models.LinkPreview;
import com.obsavan.android.thread.TextCrawlerCallable;
import com.obsavan.android.utils.Utilities;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/**
 * Builds link previews for the links of a note: each page is fetched with jsoup and its title,
 * description and images are read (og: and twitter: meta tags first, then the page itself).
 * Results go to the callback twice: at once with the previews still loading, then when every
 * page has been read. One shared instance; a new crawl cancels the running one.
 */
public class TextCrawler {

  /**
   * Finds the URLs of a text.
   */
  public interface UrlExtractionStrategy {
    List<String> extractUrls(String text);
  }

  public static UrlExtractionStrategy urlExtractionStrategy = SearchUrls::matches;
  public static ImagePickingStrategy imagePickingStrategy = new DefaultImagePickingStrategy();

  private static final Pattern IMAGE_URL = Pattern.compile(
      ".*\\.(jpe?g|png|gif|bmp|webp)(\\?.*)?$", Pattern.CASE_INSENSITIVE);
  private static final int TIMEOUT_MILLIS = 15000;
  private static final String USER_AGENT =
      "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";

  private static TextCrawler instance;

  private final ExecutorService executor = Executors.newFixedThreadPool(3);
  private volatile LinkPreviewCallback callback;
  private Future<?> currentCrawl;

  private TextCrawler() {
  }

  public static synchronized TextCrawler getInstance() {
    if (instance == null) {
      instance = new TextCrawler();
    }
    return instance;
  }

  /**
   * Drops the shared instance and stops its threads.
   */
  public static synchronized void clearInstance() {
    if (instance != null) {
      instance.cancel();
      instance.executor.shutdownNow();
      instance = null;
    }
  }

  public void setCallBack(LinkPreviewCallback callback) {
    this.callback = callback;
  }

  /**
   * Previews the links of the HTML. Links already previewed in currentPreviews are reused, links
   * to shared notes are filled from the local note, the rest are fetched in the background.
   */
  public synchronized void startCrawl(String html, Set<LinkPreview> currentPreviews) {
    cancel();
    Set<LinkPreview> previews = Utilities.buildLinkPreviews(html);
    List<LinkPreview> result = new ArrayList<>();
    List<Callable<LinkPreview>> crawls = new ArrayList<>();
    for (LinkPreview preview : previews) {
      LinkPreview known = findFinished(currentPreviews, preview.getUrl());
      if (known != null) {
        result.add(known);
      } else if (Utilities.getNoteIdFromURL(preview.getUrl()) != null) {
        Utilities.handleInternalLinkForPreview(preview);
        result.add(preview);
      } else {
        preview.setLoading(true);
        result.add(preview);
        crawls.add(new TextCrawlerCallable(preview));
      }
    }
    Set<LinkPreview> resultSet = new LinkedHashSet<>(result);
    notifyCallback(resultSet);
    if (crawls.isEmpty()) {
      return;
    }
    currentCrawl = executor.submit(() -> {
      try {
        executor.invokeAll(crawls);
      } catch (InterruptedException e) {
        return;
      }
      if (!Thread.currentThread().isInterrupted()) {
        notifyCallback(resultSet);
      }
    });
  }

  public synchronized void cancel() {
    if (currentCrawl != null) {
      currentCrawl.cancel(true);
      currentCrawl = null;
    }
  }

  private void notifyCallback(Set<LinkPreview> previews) {
    LinkPreviewCallback current = callback;
    if (current != null) {
      current.onPos(previews);
    }
  }

  private static LinkPreview findFinished(Set<LinkPreview> previews, String url) {
    if (previews == null || url == null) {
      return null;
    }
    for (LinkPreview preview : previews) {
      if (preview != null && url.equals(preview.getUrl()) && !preview.isLoading()
          && preview.getSourceContent() != null) {
        return preview;
      }
    }
    return null;
  }

  public static boolean isImage(String url) {
    return url != null && IMAGE_URL.matcher(url).matches();
  }

  /**
   * The link itself is the only image; there is no text.
   */
  public static void setSourceContentForImage(SourceContent sourceContent) {
    List<String> images = new ArrayList<>();
    images.add(sourceContent.getFinalUrl());
    sourceContent.setImages(images);
    sourceContent.setTitle("");
    sourceContent.setDescription("");
  }

  /**
   * Fetches the page of the content's final url, following redirects; the final url is updated
   * to where the page was found. Non-HTML content throws UnsupportedMimeTypeException.
   */
  public static Document getDocument(SourceContent sourceContent) throws IOException {
    Connection.Response response = Jsoup.connect(sourceContent.getFinalUrl())
        .userAgent(USER_AGENT)
        .timeout(TIMEOUT_MILLIS)
        .followRedirects(true)
        .execute();
    sourceContent.setFinalUrl(response.url().toString());
    return response.parse();
  }

  /**
   * The url, image, title and description meta tags of the HTML ("" when absent). og: tags win
   * over twitter: tags, which win over plain named tags.
   */
  public static HashMap<String, String> getMetaTags(String html) {
    HashMap<String, String> metaTags = new HashMap<>();
    String[] keys = {"url", "image", "title", "description"};
    Document document = Jsoup.parse(html);
    for (String key : keys) {
      String value = metaContent(document, "meta[property=og:" + key + "]");
      if (value.isEmpty()) {
        value = metaContent(document, "meta[name=twitter:" + key + "]");
      }
      if (value.isEmpty()) {
        value = metaContent(document, "meta[name=" + key + "]");
      }
      metaTags.put(key, htmlDecode(value));
    }
    return metaTags;
  }

  private static String metaContent(Document document, String query) {
    Element element = document.selectFirst(query);
    return element == null ? "" : extendedTrim(element.attr("content"));
  }

  /**
   * A description from the page text when it has no meta description: its first paragraph.
   */
  public static String crawlCode(String html) {
    for (Element paragraph : Jsoup.parse(html).select("p")) {
      String text = extendedTrim(paragraph.text());
      if (!text.isEmpty()) {
        return text;
      }
    }
    return "";
  }

  public static String htmlDecode(String content) {
    return content == null ? "" : Parser.unescapeEntities(content, false);
  }

  /**
   * The text of an HTML fragment, without tags.
   */
  public static String stripTags(String content) {
    return content == null ? "" : Jsoup.parse(content).text();
  }

  /**
   * Collapses runs of white space (non-breaking spaces included) into one space and trims.
   */
  public static String extendedTrim(String content) {
    return content == null ? "" : content.replaceAll("[\\s\\u00A0]+", " ").trim();
  }

  /**
   * The site of a url without "www.", e.g. "example.com" for "https://www.example.com/a".
   */
  public static String cannonicalPage(String url) {
    try {
      String host = new URI(url).getHost();
      if (host == null) {
        return "";
      }
      return host.startsWith("www.") ? host.substring(4) : host;
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * True when nothing worth showing was found: no title, description or image.
   */
  public static boolean isNull(SourceContent sourceContent) {
    return sourceContent.getTitle().isEmpty() && sourceContent.getDescription().isEmpty()
        && sourceContent.getImages().isEmpty();
  }
}
