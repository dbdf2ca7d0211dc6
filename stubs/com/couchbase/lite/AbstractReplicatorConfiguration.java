// Plain stand-in, written for this project, for the Couchbase Lite (Android) replication to the sync
// server, which can not be had here: nothing is sent anywhere.
package com.couchbase.lite;

import java.util.Map;

/** Settings of a replication: the local database, the remote end and how to run. */
public abstract class AbstractReplicatorConfiguration {
  /** Which way documents go. */
  public enum ReplicatorType { PUSH_AND_PULL, PUSH, PULL }

  final Database database;
  final URLEndpoint target;
  private ReplicatorType type = ReplicatorType.PUSH_AND_PULL;
  private boolean continuous;
  private BasicAuthenticator authenticator;
  private Map<String, String> headers;

  AbstractReplicatorConfiguration(Database database, URLEndpoint target) {
    this.database = database;
    this.target = target;
  }

  public ReplicatorConfiguration setReplicatorType(ReplicatorType type) {
    this.type = type;
    return (ReplicatorConfiguration) this;
  }

  public ReplicatorConfiguration setContinuous(boolean continuous) {
    this.continuous = continuous;
    return (ReplicatorConfiguration) this;
  }

  public ReplicatorConfiguration setAuthenticator(BasicAuthenticator authenticator) {
    this.authenticator = authenticator;
    return (ReplicatorConfiguration) this;
  }

  public ReplicatorConfiguration setHeaders(Map<String, String> headers) {
    this.headers = headers;
    return (ReplicatorConfiguration) this;
  }
}
