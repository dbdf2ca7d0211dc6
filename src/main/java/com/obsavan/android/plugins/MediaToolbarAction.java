/*
 * Declares the gallery and camera entries for the Aztec editor toolbar. Each constant carries its
 * own button view id. Both use the OTHER action type and a format set holding only FORMAT_NONE.
 * The interface getters return the same stored values as getId, getToolbarActionType and
 * getFormats.
 */
package com.obsavan.android.plugins;

import androidx.annotation.DrawableRes;

import com.obsavan.android.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.wordpress.aztec.AztecTextFormat;
import org.wordpress.aztec.ITextFormat;
import org.wordpress.aztec.toolbar.IToolbarAction;
import org.wordpress.aztec.toolbar.ToolbarActionType;

public enum MediaToolbarAction implements IToolbarAction {
    /**
     * Each constant builds its own HashSet, so the two format sets are separate objects with equal
     * contents.
     */
    GALLERY(R.id.media_bar_button_gallery, ToolbarActionType.OTHER, new HashSet<ITextFormat>(Arrays.asList(AztecTextFormat.FORMAT_NONE))),
    CAMERA(R.id.media_bar_button_camera, ToolbarActionType.OTHER, new HashSet<ITextFormat>(Arrays.asList(AztecTextFormat.FORMAT_NONE)));

    private int id;
    private ToolbarActionType toolbarActionType;
    private Set<ITextFormat> formats;

    private MediaToolbarAction(int id, ToolbarActionType toolbarActionType, Set<ITextFormat> formats) {
        this.id = id;
        this.toolbarActionType = toolbarActionType;
        this.formats = formats;
    }

    public int getId() {
        return id;
    }
    public ToolbarActionType getToolbarActionType() {
        return toolbarActionType;
    }
    public Set<ITextFormat> getFormats() {
        return formats;
    }

    public int getButtonId() {
        return id;
    }

    @Override
    public ToolbarActionType getActionType() {
        return toolbarActionType;
    }

    public Set<ITextFormat> getTextFormats() {
        return formats;
    }

    /**
     * Both constants return the same selector drawable; only the button id tells them apart.
     */
    @DrawableRes
    public int getButtonDrawableRes() {
        return R.drawable.media_bar_button_image_multiple_selector;
    }

    /**
     * Neither constant is treated as an inline or a styling action.
     */
    @Override
    public boolean isInlineAction() {
        return false;
    }

    @Override
    public boolean isStylingAction() {
        return false;
    }
}
