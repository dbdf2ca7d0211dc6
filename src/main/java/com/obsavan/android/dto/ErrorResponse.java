package com.obsavan.android.dto;

/**
 * Error body of the AI chat endpoint; "msg" names the error, e.g. "context_length_exceeded".
 */
public class ErrorResponse {

  private String msg;

  public String getMsg() {
    return msg;
  }
}
