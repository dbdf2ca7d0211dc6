/*
 * Holds the subscription and credit product identifiers and the layout choices for notes and
 * notebooks; Constants extends it.
 */
package com.obsavan.android.utils;

import java.util.Arrays;
import java.util.List;

public interface ConstantsBase {

	String[] SKUS_ARR_SUBS = new String[] { "cmn_plus", "cmn_plus_yearly", "cmn_premium", "cmn_premium_yearly" };

	List<String> AI_SKUS = Arrays.asList("credits_basic", "credits_gold", "credits_reward");

	enum NoteLayoutType {MINIMIZED, EXPANDED, GRID}

	enum NoteBookLayoutType {LIST, GRID}
}
