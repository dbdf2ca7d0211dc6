/*
 * Holds what one link preview fetch produced, filled in by setters while a page is read and then
 * read back to show the preview. Strings start empty and the list and map start as empty
 * collections, so a fresh object can be queried without null checks until a setter stores null.
 */
package com.obsavan.android.link.preview.library;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What was read from a linked page: its urls, title, description, candidate images and meta
 * tags, and whether the fetch worked. Text fields start empty, never null.
 */
public class SourceContent {

  private boolean success;
  /**
   * Kept apart from success; nothing here derives it from the other fields.
   */
  private boolean isNull;
  private String htmlCode = "";
  private String title = "";
  private String description = "";
  private String url = "";
  /**
   * The address actually fetched; TextCrawler.getDocument reads it and replaces it with the
   * address where redirects ended.
   */
  private String finalUrl = "";
  private String cannonicalUrl = "";
  private List<String> images = new ArrayList<>();
  private HashMap<String, String> metaTags = new HashMap<>();

  public boolean isSuccess() {
    return success;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

  public boolean isNull() {
    return isNull;
  }

  public void setNull(boolean isNull) {
    this.isNull = isNull;
  }

  public String getHtmlCode() {
    return htmlCode;
  }

  public void setHtmlCode(String htmlCode) {
    this.htmlCode = htmlCode;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getFinalUrl() {
    return finalUrl;
  }

  public void setFinalUrl(String finalUrl) {
    this.finalUrl = finalUrl;
  }

  public String getCannonicalUrl() {
    return cannonicalUrl;
  }

  public void setCannonicalUrl(String cannonicalUrl) {
    this.cannonicalUrl = cannonicalUrl;
  }

  public List<String> getImages() {
    return images;
  }

  /**
   * Stores the given list object itself, so later changes to the caller's list show here too.
   */
  public void setImages(List<String> images) {
    this.images = images;
  }

  public HashMap<String, String> getMetaTags() {
    return metaTags;
  }

  public void setMetaTags(HashMap<String, String> metaTags) {
    this.metaTags = metaTags;
  }
}
