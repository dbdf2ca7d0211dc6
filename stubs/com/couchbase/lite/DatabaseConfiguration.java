// Small replacement, written for this project, for Couchbase Lite (Android), which no registry serves.
package com.couchbase.lite;

/** Options of a database; a database is kept under the app's files directory. */
public class DatabaseConfiguration {
}
