// Small replacement, written for this project, for Couchbase Lite (Android), which no registry serves.
package com.couchbase.lite;

/** Log levels, least to most severe. */
public enum LogLevel { DEBUG, VERBOSE, INFO, WARNING, ERROR, NONE }
