// Small replacement written for this project for the Fetch2 download library, which no registry
// serves.
package com.tonyodev.fetch2;

/** A download known to a {@link Fetch}: its request and current status. */
public class Download {
  private final Request request;
  volatile Status status = Status.QUEUED;

  Download(Request request) {
    this.request = request;
  }

  public int getId() {
    return request.getId();
  }

  public String getUrl() {
    return request.getUrl();
  }

  public String getFile() {
    return request.getFile();
  }

  public Status getStatus() {
    return status;
  }
}
