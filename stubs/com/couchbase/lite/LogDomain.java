// Small replacement, written for this project, for Couchbase Lite (Android), which no registry serves.
package com.couchbase.lite;

/** Parts of the library whose log level can be set. */
public enum LogDomain { DATABASE, QUERY, REPLICATOR }
