/*
 * Holds two optional Uri arguments, "base" and "newUri", in a string-keyed map and converts them
 * to and from an Android Bundle. fromBundle reads a received Bundle, toBundle writes one, and the
 * nested Builder fills its own map before build copies it into a new instance. After fromBundle
 * both keys are always present, mapped to null when the Bundle lacked them. Builder adds only the
 * keys whose setters were called. equals tells these two cases apart, while hashCode and toString
 * see both as null.
 */
package com.obsavan.android;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;

public class SketchFragmentArgs {
    /**
     * The keys are the exact strings used in the Bundle. A key's presence is tracked apart from
     * its value, since a key may map to null.
     */
    private final HashMap arguments = new HashMap();

    private SketchFragmentArgs() {
    }

    /**
     * Copies the entries, so later Builder calls do not change an instance that was already built.
     */
    private SketchFragmentArgs(HashMap hashMap) {
        this.arguments.putAll(hashMap);
    }

    @SuppressWarnings("unchecked")
    public static SketchFragmentArgs fromBundle(Bundle bundle) {
        SketchFragmentArgs sketchFragmentArgs = new SketchFragmentArgs();
        // Setting the class loader lets the Bundle unmarshal parcelled Uri values with this app's
        // loader before get is called. The bundle must be non-null.
        bundle.setClassLoader(SketchFragmentArgs.class.getClassLoader());
        if (bundle.containsKey("base")) {
            // Uri implements Parcelable, so this test passes and the stored value is cast and kept
            // as is, possibly null.
            if (Parcelable.class.isAssignableFrom(Uri.class) || Serializable.class.isAssignableFrom(Uri.class)) {
                sketchFragmentArgs.arguments.put("base", (Uri) bundle.get("base"));
            } else {
                throw new UnsupportedOperationException(Uri.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        } else {
            // A missing key is recorded as null rather than left out, so getBase returns null and
            // equals treats the key as present.
            sketchFragmentArgs.arguments.put("base", null);
        }
        if (bundle.containsKey("newUri")) {
            if (Parcelable.class.isAssignableFrom(Uri.class) || Serializable.class.isAssignableFrom(Uri.class)) {
                sketchFragmentArgs.arguments.put("newUri", (Uri) bundle.get("newUri"));
            } else {
                throw new UnsupportedOperationException(Uri.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        } else {
            sketchFragmentArgs.arguments.put("newUri", null);
        }
        return sketchFragmentArgs;
    }

    public Uri getBase() {
        return (Uri) this.arguments.get("base");
    }

    public Uri getNewUri() {
        return (Uri) this.arguments.get("newUri");
    }

    /**
     * Writes each Uri under the same key it was read from. A null value goes through
     * putParcelable, and a key never set is still written as null, so the receiver always finds
     * both keys.
     */
    @SuppressWarnings("unchecked")
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        if (this.arguments.containsKey("base")) {
            Uri base = (Uri) this.arguments.get("base");
            if (Parcelable.class.isAssignableFrom(Uri.class) || base == null) {
                bundle.putParcelable("base", Parcelable.class.cast(base));
            } else if (Serializable.class.isAssignableFrom(Uri.class)) {
                bundle.putSerializable("base", Serializable.class.cast(base));
            } else {
                throw new UnsupportedOperationException(Uri.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        } else {
            bundle.putSerializable("base", null);
        }
        if (this.arguments.containsKey("newUri")) {
            Uri newUri = (Uri) this.arguments.get("newUri");
            if (Parcelable.class.isAssignableFrom(Uri.class) || newUri == null) {
                bundle.putParcelable("newUri", Parcelable.class.cast(newUri));
            } else if (Serializable.class.isAssignableFrom(Uri.class)) {
                bundle.putSerializable("newUri", Serializable.class.cast(newUri));
            } else {
                throw new UnsupportedOperationException(Uri.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        } else {
            bundle.putSerializable("newUri", null);
        }
        return bundle;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        SketchFragmentArgs sketchFragmentArgs = (SketchFragmentArgs) obj;
        // Key presence is compared first, so an instance whose key is absent does not equal one
        // whose key maps to null.
        if (this.arguments.containsKey("base") != sketchFragmentArgs.arguments.containsKey("base")) {
            return false;
        }
        if (getBase() == null ? sketchFragmentArgs.getBase() != null : !getBase().equals(sketchFragmentArgs.getBase())) {
            return false;
        }
        if (this.arguments.containsKey("newUri") != sketchFragmentArgs.arguments.containsKey("newUri")) {
            return false;
        }
        // The last comparison decides the result; for example, two instances with equal base and
        // both newUri null are equal.
        if (getNewUri() == null ? sketchFragmentArgs.getNewUri() == null : getNewUri().equals(sketchFragmentArgs.getNewUri())) {
            return true;
        }
        return false;
    }

    /**
     * Null values hash as 0; with both values null the result is (0 + 31) * 31 + 0 = 961.
     */
    public int hashCode() {
        return (((getBase() != null ? getBase().hashCode() : 0) + 31) * 31) + (getNewUri() != null ? getNewUri().hashCode() : 0);
    }

    public String toString() {
        return "SketchFragmentArgs{base=" + getBase() + ", newUri=" + getNewUri() + "}";
    }

    /**
     * Chained setters record each value, null included. build may be called more than once, and
     * each call yields a separate copy.
     */
    public static final class Builder {
        private final HashMap arguments = new HashMap();

        public Builder() {
        }

        public SketchFragmentArgs build() {
            return new SketchFragmentArgs(this.arguments);
        }

        public Builder setBase(Uri uri) {
            this.arguments.put("base", uri);
            return this;
        }

        public Builder setNewUri(Uri uri) {
            this.arguments.put("newUri", uri);
            return this;
        }
    }
}
