// Small replacement written for this project for the Fetch2 download library, which no registry
// serves.
package com.tonyodev.fetch2;

/** Why a request could not be enqueued or a download failed. */
public enum Error {
  UNKNOWN(-1),
  REQUEST_WITH_ID_ALREADY_EXIST(1),
  REQUEST_NOT_SUCCESSFUL(2),
  CONNECTION_FAILED(3);

  private final int value;

  Error(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
