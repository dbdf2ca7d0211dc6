// Plain stand-in, written for this project, for the Couchbase Lite (Android) replication to the sync
// server, which can not be had here: nothing is sent anywhere.
package com.couchbase.lite;

import java.net.URI;

/** The address of the remote database. */
public class URLEndpoint {
  private final URI url;

  public URLEndpoint(URI url) {
    this.url = url;
  }
}
