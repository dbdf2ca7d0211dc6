// Small replacement, written for this project, for Couchbase Lite (Android), which no registry serves.
package com.couchbase.lite;

/** The database a query reads. */
public class DataSource {
  final Database database;

  private DataSource(Database database) {
    this.database = database;
  }

  public static DataSource database(Database database) {
    return new DataSource(database);
  }
}
