// Small replacement written for this project for the country-picker library, which no registry
// serves.
package com.mukesh.countrypicker;

/** A country: its ISO 3166 two-letter code and its name in the device language. */
public class Country {
  private final String code;
  private final String name;

  Country(String code, String name) {
    this.code = code;
    this.name = name;
  }

  public String getCode() {
    return code;
  }

  public String getName() {
    return name;
  }
}
