package com.obsavan.android.models.response;

/**
 * Result of a multipart upload: the HTTP status (-1 when the request failed) and the reply body
 * or error message.
 */
public class MultipartResponse {

  private int status;
  private String body;

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public String getBody() {
    return body;
  }

  public void setBody(String body) {
    this.body = body;
  }
}
