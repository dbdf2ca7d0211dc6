package com.obsavan.android.utils;

/**
 * ShortcutHelper calls run() before each shortcut build; the call changes nothing.
 */
public final class ShortcutHelperCompat {

    // Intentionally does nothing.
    public static void run() {
    }
}
