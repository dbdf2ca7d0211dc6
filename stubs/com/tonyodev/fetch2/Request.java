// Small replacement written for this project for the Fetch2 download library, which no registry
// serves.
package com.tonyodev.fetch2;

/** A URL to download into a file path. The id is derived from both, so the same pair has the same id. */
public class Request {
  private final String url;
  private final String file;
  private Priority priority = Priority.NORMAL;
  private NetworkType networkType = NetworkType.ALL;

  public Request(String url, String file) {
    this.url = url;
    this.file = file;
  }

  public int getId() {
    return 31 * url.hashCode() + file.hashCode();
  }

  public String getUrl() {
    return url;
  }

  public String getFile() {
    return file;
  }

  public void setPriority(Priority priority) {
    this.priority = priority;
  }

  public void setNetworkType(NetworkType networkType) {
    this.networkType = networkType;
  }
}
