/*
 * Adds an audio button to an Aztec toolbar as a plugin. inflateButton places the button layout
 * into the given parent. toggle looks up that button inside the toolbar by the AUDIO action's id
 * and hands the view to the media click listener. The listener is set through
 * setMediaToolbarButtonClickListener and must be in place before toggle runs.
 */
package com.obsavan.android.plugins;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.obsavan.android.R;

import org.wordpress.aztec.plugins.IMediaToolbarButton.IMediaToolbarClickListener;
import org.wordpress.aztec.plugins.IToolbarButton;
import org.wordpress.aztec.toolbar.AztecToolbar;
import org.wordpress.aztec.toolbar.IToolbarAction;

public class AudioToolbarButton implements IToolbarButton {
    private IMediaToolbarClickListener clickListener = null;
    IToolbarAction action = AudioToolbarAction.AUDIO;

    Context context;
    AztecToolbar toolbar;

    public AudioToolbarButton(AztecToolbar toolbar) {
        // The context comes from the toolbar, so the inflated button uses the toolbar's context.
        this.context = toolbar.getContext();
        this.toolbar = toolbar;
    }

    public void setMediaToolbarButtonClickListener(@NonNull IMediaToolbarClickListener clickListener) {
        this.clickListener = clickListener;
    }


    @Override
    public IToolbarAction getAction() {
        return action;
    }

    @Override
    public void toolbarStateAboutToChange(@NonNull AztecToolbar toolbar, boolean enabling) {

    }

    @Override
    public void toggle() {
        View v = toolbar.findViewById(action.getButtonId());
        clickListener.onClick(v);
    }

    @Override
    public boolean matchesKeyShortcut(int keyCode, @NonNull KeyEvent event) {
        return false;
    }

    @Override
    public void inflateButton(ViewGroup parent) {
        LayoutInflater.from(context).inflate(R.layout.media_toobar_audio_button, parent);
    }
}
