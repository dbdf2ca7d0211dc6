package com.obsavan.android.utils;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.R;
import com.obsavan.android.models.Category;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Helpers for reading the current navigation state.
 */
public class Navigation {
    /**
     * Get the navigation list item id
     *
     * @return integer
     */
    public static int getNavigation() {
        // Resolves the stored "navigation" preference through the mapping below.
        return getNavigation(getNavigationText());
    }

    /**
     * The first six codes of navigation_list_codes map by position to 0 through 5. "Calendar",
     * "Conversations" and "Settings" map to 8, 11 and 12. The resource array must hold at least
     * six entries.
     */
    public static int getNavigation(String navigation) {
        String[] navigationListCodes = ObsaVan.getAppContext()
                .getResources().getStringArray(R.array.navigation_list_codes);

        if (navigationListCodes[0].equals(navigation)) {
            return 0;
        } else if (navigationListCodes[1].equals(navigation)) {
            return 1;
        } else if (navigationListCodes[2].equals(navigation)) {
            return 2;
        } else if (navigationListCodes[3].equals(navigation)) {
            return 3;
        } else if (navigationListCodes[4].equals(navigation)) {
            return 4;
        } else if (navigationListCodes[5].equals(navigation)) {
            return 5;
        } else if ("Calendar".equals(navigation)) {
            return 8;
        } else if ("Conversations".equals(navigation)) {
            return 11;
        } else if ("Settings".equals(navigation)) {
            return 12;
        } else {
            // Any other stored value, such as a category id, resolves through navigation_type,
            // which defaults to 0.
            return getNavigationType();
        }
    }

    /**
     * Get the navigation item id
     *
     * @return String
     */
    public static String getNavigationText() {
        String[] navigationListCodes = ObsaVan.getInstance().getNavigationListCodes();
        // With nothing stored, this falls back to the first code, so getNavigation() then returns
        // 0.
        return ObsaVan.getSharedPreferences().getString("navigation", navigationListCodes[0]);
    }

    /**
     * Get the stored navigation type, 0 by default.
     *
     * @return int
     */
    public static int getNavigationType() {
        return ObsaVan.getSharedPreferences().getInt("navigation_type", 0);
    }

    /**
     * Get the category string only if navigation is in category mode
     *
     * @return string category
     */
    public static String getCategory() {
        // Only types 6, 7 and 9 return the raw stored string. Every other type returns null. Each
        // getNavigation() call re-reads preferences.
        if (Navigation.getNavigation() == 6 || Navigation.getNavigation() == 7 || Navigation.getNavigation() == 9) {
            return ObsaVan.getSharedPreferences().getString("navigation", "");
        }
        return null;
    }

    /**
     * Check if the current navigation is the passed value
     *
     * @param navigation value to check
     * @return boolean
     */
    public static boolean checkNavigation(int navigation) {
        return checkNavigation(new Integer[]{navigation});
    }

    /**
     * Check if the current navigation is one of the passed values
     *
     * @param navigations list of values to check
     * @return boolean
     */
    public static boolean checkNavigation(Integer[] navigations) {
        int currentNavigation = getNavigation();
        boolean result = false;
        // An empty array gives false. A null element fails when it is unboxed for the comparison.
        for (Integer nav : new ArrayList<>(Arrays.asList(navigations))) {
            if (currentNavigation == nav) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Check if the stored navigation matches the given category's id
     *
     * @param category Category object
     */
    public static boolean checkNavigationCategory(Category category) {
        String[] navigationListCodes = ObsaVan.getAppContext()
                .getResources().getStringArray(R.array.navigation_list_codes);
        String navigationString = ObsaVan.getSharedPreferences().getString("navigation", navigationListCodes[0]);
        // A null category gives false. Ids compare as text, so id 42 matches the stored "42".
        return category != null && navigationString.equals(String.valueOf(category.getId()));
    }

    /**
     * True only for 0 through 5, the positional codes from the resource array.
     */
    public static boolean isMenuNavigation(int navigation) {
        return navigation == 0 || 1 == navigation || 2 == navigation ||
                3 == navigation || 4 == navigation || 5 == navigation;
    }
}
