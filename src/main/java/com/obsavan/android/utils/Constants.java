/*
 * Holds shared app values: date formats, a size limit and a timeout, test account lists and
 * default tag colors, plus everything inherited from ConstantsBase.
 */
package com.obsavan.android.utils;

import android.graphics.Color;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

public interface Constants extends ConstantsBase {

	/**
	 * Dates are written as year-month-day; the second format adds 24-hour hours and minutes with
	 * no separator between them.
	 */
	DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	DateFormat DATE_FORMAT_WITH_TIME = new SimpleDateFormat("yyyy-MM-dd HHmm");

	Integer CURRENT_VERSION = 11481;

	Long DELETE_DB_TIMEOUT = 3000L;
	/**
	 * 30 * 1024 * 1024 = 31,457,280 bytes; the final L makes the last multiplication use long.
	 */
	Long MAX_VIDEO_SIZE_BEFORE_COMPRESSION = 30 * 1024 * 1024L; // 30 MB in bytes

	List<String> TEST_USERS = Arrays.asList("tester.one@mail.example", "support@notes-app.example", "tester.two@mail.example", "tester.three@mail.example");
	List<String> TEST_EMAILS = Arrays.asList("tester.one@mail.example", "support@notes-app.example", "tester.two@mail.example", "tester.three@mail.example");

	/**
	 * Each color string is parsed once, when the interface is loaded, into an ARGB int; the press
	 * color's eight hex digits carry an alpha byte first.
	 */
	public static final int DEFAULT_TAG_LAYOUT_COLOR = Color.parseColor("#AED374");
	public static final int DEFAULT_TAG_LAYOUT_COLOR_PRESS = Color.parseColor("#88363636");
	public static final int DEFAULT_TAG_TEXT_COLOR = Color.parseColor("#ffffff");
	public static final int DEFAULT_TAG_DELETE_INDICATOR_COLOR = Color.parseColor("#ffffff");
	public static final int DEFAULT_TAG_LAYOUT_BORDER_COLOR = Color.parseColor("#ffffff");
}
