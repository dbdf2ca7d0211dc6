/*
 * Declares an empty final class with no members or behavior.
 */
package com.obsavan.android;

public final class DetailFragmentBackport {
}
