package com.obsavan.android.commons.utils;

import java.util.Objects;

/**
 * Compares two arrays of field values position by position.
 */
public class EqualityChecker {

  /**
   * True when both arrays have the same length and every pair of values is equal (two nulls count
   * as equal).
   */
  public static boolean check(Object[] first, Object[] second) {
    if (first.length != second.length) {
      return false;
    }
    for (int i = 0; i < first.length; i++) {
      if (!Objects.equals(first[i], second[i])) {
        return false;
      }
    }
    return true;
  }
}
