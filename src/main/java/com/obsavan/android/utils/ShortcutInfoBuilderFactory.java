package com.obsavan.android.utils;

import android.content.Context;
import android.content.pm.ShortcutInfo;

/**
 * Creates a shortcut builder for the given shortcut id.
 */
public final class ShortcutInfoBuilderFactory {

    /**
     * Returns a new builder each call. It needs API 25, and both callers reach it only on API 26+.
     */
    public static ShortcutInfo.Builder createBuilder(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }
}
