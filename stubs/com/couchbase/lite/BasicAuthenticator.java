// Plain stand-in, written for this project, for the Couchbase Lite (Android) replication to the sync
// server, which can not be had here: nothing is sent anywhere.
package com.couchbase.lite;

/** User name and password for the remote database. */
public class BasicAuthenticator {
  private final String username;
  private final String password;

  public BasicAuthenticator(String username, String password) {
    this.username = username;
    this.password = password;
  }
}
