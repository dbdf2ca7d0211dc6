// Small replacement written for this project for the Fetch2 download library, which no registry
// serves.
package com.tonyodev.fetch2;

/** Priority of a request. The replacement runs requests in the order they are enqueued. */
public enum Priority {
  LOW, NORMAL, HIGH
}
