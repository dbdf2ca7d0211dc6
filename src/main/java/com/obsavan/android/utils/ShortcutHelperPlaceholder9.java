/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.obsavan.android.utils;

public final class ShortcutHelperPlaceholder9 {
}
