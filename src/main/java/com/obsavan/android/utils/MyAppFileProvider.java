package com.obsavan.android.utils;

import androidx.core.content.FileProvider;

/**
 * The app's own FileProvider subclass.
 */
public class MyAppFileProvider extends FileProvider {
}
