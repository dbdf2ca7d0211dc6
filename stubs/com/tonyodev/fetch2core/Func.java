// Small replacement written for this project for the Fetch2 download library, which no registry
// serves.
package com.tonyodev.fetch2core;

/** A callback that receives one result (may be null) on the main thread. */
public interface Func<R> {
  void call(R result);
}
