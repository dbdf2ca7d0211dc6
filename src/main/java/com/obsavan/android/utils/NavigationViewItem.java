/*
 * Abstract base for navigation list items. Equality and hash code depend only on the concrete
 * class and getId(), so selection state never affects matching.
 */
package com.obsavan.android.utils;

import com.obsavan.android.models.NavigationItem;

import java.util.Objects;

/**
 * Base class for navigation view adapter items
 */
abstract public class NavigationViewItem {

    public abstract boolean isSelected();

    public abstract void setSelected(boolean selected);

    public abstract String getId();

    public abstract int getItemType();

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        // Because of the getClass check, items of different subclasses never compare equal, even
        // when their ids match; two null ids do compare equal.
        if (object == null || getClass() != object.getClass()) return false;
        NavigationViewItem navigationItem = (NavigationViewItem) object;
        return Objects.equals(this.getId(), navigationItem.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.getId());
    }
}
