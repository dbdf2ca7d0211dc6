// Small replacement written for this project for the Fetch2 download library, which no registry
// serves.
package com.tonyodev.fetch2;

/** Networks a request may use. The replacement downloads on whatever network is up. */
public enum NetworkType {
  ALL, WIFI_ONLY
}
