// Small replacement written for this project for the Fetch2 download library, which no registry
// serves.
package com.tonyodev.fetch2;

/** State of a download. */
public enum Status {
  QUEUED, DOWNLOADING, COMPLETED, FAILED
}
