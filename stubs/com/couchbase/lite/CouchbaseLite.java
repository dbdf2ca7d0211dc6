// Small replacement, written for this project, for Couchbase Lite (Android), which no registry serves.
package com.couchbase.lite;

import android.content.Context;

/** Keeps the application context, which databases use to find their files directory. */
public final class CouchbaseLite {
  static Context context;

  private CouchbaseLite() {}

  public static void init(Context ctx) {
    context = ctx.getApplicationContext();
  }
}
