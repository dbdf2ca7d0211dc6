/*
 * Holds the arguments for a detail screen in a raw HashMap keyed by argument name. fromBundle
 * reads a Bundle into it, Builder fills it in code, and toBundle writes it back out. noteKey,
 * position and category are required when reading a Bundle, while actionType falls back to -1 when
 * absent. The getters cast map values back to their types, and equals, hashCode and toString all
 * read through those getters, so they see the same -1 default.
 */
package com.obsavan.android;

import android.os.Bundle;

import java.util.HashMap;

public class DetailFragmentArgs {
    /**
     * Maps each argument name to its boxed value; each instance owns its map and never hands it
     * out.
     */
    private final HashMap arguments;

    private DetailFragmentArgs() {
        this.arguments = new HashMap();
    }

    /**
     * Copies the Builder's entries, so calling setActionType on a Builder after build does not
     * change the built instance.
     */
    private DetailFragmentArgs(HashMap argumentsMap) {
        this.arguments = new HashMap();
        this.arguments.putAll(argumentsMap);
    }

    public static DetailFragmentArgs fromBundle(Bundle bundle) {
        DetailFragmentArgs __result = new DetailFragmentArgs();
        // The class loader is set before any key is read, because Bundle uses it when unparceling
        // its contents.
        bundle.setClassLoader(DetailFragmentArgs.class.getClassLoader());
        // A missing noteKey throws IllegalArgumentException, but a key present with a null value
        // is accepted and stored as null; category follows the same rule.
        if (bundle.containsKey("noteKey")) {
            String noteKey;
            noteKey = bundle.getString("noteKey");
            __result.arguments.put("noteKey", noteKey);
        } else {
            throw new IllegalArgumentException("Required argument \"noteKey\" is missing and does not have an android:defaultValue");
        }
        if (bundle.containsKey("position")) {
            int position;
            position = bundle.getInt("position");
            __result.arguments.put("position", position);
        } else {
            throw new IllegalArgumentException("Required argument \"position\" is missing and does not have an android:defaultValue");
        }
        if (bundle.containsKey("category")) {
            String category;
            category = bundle.getString("category");
            __result.arguments.put("category", category);
        } else {
            throw new IllegalArgumentException("Required argument \"category\" is missing and does not have an android:defaultValue");
        }
        // actionType is the only optional key: a Bundle holding just the three required keys gives
        // a map with actionType -1.
        if (bundle.containsKey("actionType")) {
            int actionType;
            actionType = bundle.getInt("actionType");
            __result.arguments.put("actionType", actionType);
        } else {
            __result.arguments.put("actionType", -1);
        }
        return __result;
    }

    @SuppressWarnings("unchecked")
    public String getNoteKey() {
        return (String) arguments.get("noteKey");
    }

    @SuppressWarnings("unchecked")
    public int getPosition() {
        // The unboxing cast relies on position being in the map; fromBundle either stores it or
        // throws, and the Builder constructor always stores it.
        return (int) arguments.get("position");
    }

    @SuppressWarnings("unchecked")
    public String getCategory() {
        return (String) arguments.get("category");
    }

    @SuppressWarnings("unchecked")
    public int getActionType() {
        // The null check covers a Builder-made instance whose setActionType was never called,
        // giving -1 as fromBundle does.
        Object actionType = arguments.get("actionType");
        return actionType != null ? (int) actionType : -1;
    }

    /**
     * Only keys present in the map are written, except actionType, which is always written and is
     * -1 when absent. For example, Builder("k", 2, "c").build() yields a Bundle with actionType
     * -1.
     */
    public Bundle toBundle() {
        Bundle __result = new Bundle();
        if (arguments.containsKey("noteKey")) {
            String noteKey = (String) arguments.get("noteKey");
            __result.putString("noteKey", noteKey);
        }
        if (arguments.containsKey("position")) {
            int position = (int) arguments.get("position");
            __result.putInt("position", position);
        }
        if (arguments.containsKey("category")) {
            String category = (String) arguments.get("category");
            __result.putString("category", category);
        }
        if (arguments.containsKey("actionType")) {
            int actionType = (int) arguments.get("actionType");
            __result.putInt("actionType", actionType);
        } else {
            __result.putInt("actionType", -1);
        }
        return __result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        DetailFragmentArgs that = (DetailFragmentArgs) object;
        // Key presence is compared as well as each value. An instance with actionType stored as -1
        // is therefore not equal to one without the key, even though both getters return -1.
        if (arguments.containsKey("noteKey") != that.arguments.containsKey("noteKey")) {
            return false;
        }
        if (getNoteKey() != null ? !getNoteKey().equals(that.getNoteKey()) : that.getNoteKey() != null) {
            return false;
        }
        if (arguments.containsKey("position") != that.arguments.containsKey("position")) {
            return false;
        }
        if (getPosition() != that.getPosition()) {
            return false;
        }
        if (arguments.containsKey("category") != that.arguments.containsKey("category")) {
            return false;
        }
        if (getCategory() != null ? !getCategory().equals(that.getCategory()) : that.getCategory() != null) {
            return false;
        }
        if (arguments.containsKey("actionType") != that.arguments.containsKey("actionType")) {
            return false;
        }
        if (getActionType() != that.getActionType()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // The hash mixes only the getter values with multiplier 31, ignoring key presence, so
        // equal instances always hash alike. Example: null noteKey, position 2, null category and
        // actionType -1 give 31, then 963, then 29853, then 925442.
        result = 31 * result + (getNoteKey() != null ? getNoteKey().hashCode() : 0);
        result = 31 * result + getPosition();
        result = 31 * result + (getCategory() != null ? getCategory().hashCode() : 0);
        result = 31 * result + getActionType();
        return result;
    }

    @Override
    public String toString() {
        return "DetailFragmentArgs{"
                + "noteKey=" + getNoteKey()
                + ", position=" + getPosition()
                + ", category=" + getCategory()
                + ", actionType=" + getActionType()
                + "}";
    }

    /**
     * Takes the three required arguments in its constructor and the optional actionType through a
     * setter; a build without setActionType reads back -1 from getActionType.
     */
    public static final class Builder {
        private final HashMap arguments = new HashMap();

        public Builder(String noteKey,
                       int position,
                       String category) {
            this.arguments.put("noteKey", noteKey);
            this.arguments.put("position", position);
            this.arguments.put("category", category);
        }

        public DetailFragmentArgs build() {
            DetailFragmentArgs result = new DetailFragmentArgs(arguments);
            return result;
        }

        /**
         * Returns the same Builder for chaining; a second call replaces the earlier value.
         */
        public Builder setActionType(int actionType) {
            this.arguments.put("actionType", actionType);
            return this;
        }
    }
}
