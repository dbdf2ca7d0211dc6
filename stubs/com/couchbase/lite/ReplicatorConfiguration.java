// Plain stand-in, written for this project, for the Couchbase Lite (Android) replication to the sync
// server, which can not be had here: nothing is sent anywhere.
package com.couchbase.lite;

/** Replication settings between a local database and a remote URL. */
public class ReplicatorConfiguration extends AbstractReplicatorConfiguration {
  public ReplicatorConfiguration(Database database, URLEndpoint target) {
    super(database, target);
  }
}
