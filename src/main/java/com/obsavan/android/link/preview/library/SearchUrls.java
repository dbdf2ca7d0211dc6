package com.obsavan.android.link.preview.library;

import java.net.URL;
import java.util.ArrayList;

public class SearchUrls {

    public static ArrayList<String> matches(String message) {
        return matches(message, 0);
    }

    public static ArrayList<String> matches(String message, int max) {
        ArrayList<String> urls = new ArrayList<String>();
        String[] values = message.split(" ");
        for (String value : values) {
            try {
                URL url = new URL(value);
                urls.add(url.toString());
            } catch (Exception e) {
                // not a URL, skip it
            }
            // Only max 1 stops early, after the first URL; 0 or any other value returns all of
            // them.
            if (max == 1 && urls.size() > 0) {
                break;
            }
        }
        return urls;
    }
}
