/*
 * Wrappers over java.util.regex that compile the pattern on each call and trim every captured
 * group with TextCrawler.extendedTrim.
 */
package com.obsavan.android.link.preview.library;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Regex {

    public static String pregMatch(String content, String pattern, int match) {
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(content);
        String link = "";
        // Only the first match counts; with no match the result is the trimmed empty string.
        if (m.find()) {
            link = m.group(match);
        }
        return TextCrawler.extendedTrim(link);
    }

    public static List<String> pregMatchAll(String content, String pattern, int group) {
        List<String> list = new ArrayList<>();
        Pattern regex = Pattern.compile(pattern);
        Matcher matcher = regex.matcher(content);

        // Collects the given group from every successive match, in order.
        while (matcher.find()) {
            list.add(TextCrawler.extendedTrim(matcher.group(group)));
        }
        return list;
    }
}
