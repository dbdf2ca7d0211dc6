package com.obsavan.android.models;

import com.obsavan.android.link.preview.library.SourceContent;

/**
 * Preview of a link found in a note: the url, the crawled page (SourceContent) with the title,
 * text and image taken from it, and whether the crawl is still running.
 */
public class LinkPreview {

  private String url;
  private String title;
  private String content;
  private String imageUrl;
  private SourceContent sourceContent;
  private boolean loading;

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public void setImageUrl(String imageUrl) {
    this.imageUrl = imageUrl;
  }

  public SourceContent getSourceContent() {
    return sourceContent;
  }

  public void setSourceContent(SourceContent sourceContent) {
    this.sourceContent = sourceContent;
  }

  public boolean isLoading() {
    return loading;
  }

  public void setLoading(boolean loading) {
    this.loading = loading;
  }
}
