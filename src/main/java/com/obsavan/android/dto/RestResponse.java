package com.obsavan.android.dto;

/**
 * Server reply that carries its payload in "data".
 */
public class RestResponse<T> {

  private T data;

  public T getData() {
    return data;
  }
}
