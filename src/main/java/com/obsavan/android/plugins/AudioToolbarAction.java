/*
 * Declares the single audio entry for the Aztec editor toolbar: the button's view id, the OTHER
 * action type and a format set holding only FORMAT_NONE. The interface getters getButtonId,
 * getActionType and getTextFormats return the same stored values as getId, getToolbarActionType
 * and getFormats.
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

public enum AudioToolbarAction implements IToolbarAction {
    /**
     * The format set is built once when the enum loads, and every call to getFormats or
     * getTextFormats returns that same set.
     */
    AUDIO(R.id.media_bar_button_audio , ToolbarActionType.OTHER, new HashSet<ITextFormat>(Arrays.asList(AztecTextFormat.FORMAT_NONE)));

    private int id;
    private ToolbarActionType toolbarActionType;
    private Set<ITextFormat> formats;

    private AudioToolbarAction(int id, ToolbarActionType toolbarActionType, Set<ITextFormat> formats) {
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

    @DrawableRes
    public int getButtonDrawableRes() {
        return R.drawable.media_bar_button_audio_multiple_selector;
    }

    /**
     * Both the inline and the styling flags are false for this action.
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
