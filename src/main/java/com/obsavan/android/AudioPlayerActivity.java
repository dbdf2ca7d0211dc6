/*
 * Plays one audio item full screen, taking its Uri from the "intent_uri" extra and an optional
 * title from "intent_title", and finishes at once when there is no Uri. Playback goes through the
 * shared AudioWife instance: populateViews initialises it with the Uri, hands it the player layout
 * for its default controls and starts it. It is paused in onPause and released in onDestroy or
 * when the close button is pressed.
 */
package com.obsavan.android;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.obsavan.android.databinding.ActivityPlayerBinding;
import com.obsavan.android.extensions.audio.AudioWife;
import com.obsavan.android.helpers.LanguageHelper;
import com.obsavan.android.utils.Utilities;

public class AudioPlayerActivity extends AppCompatActivity {
    private Uri uri;
    private String playTitle;
    private ActivityPlayerBinding binding;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The language-adjusted context must be built before super.attachBaseContext, so that
        // resources resolve in the chosen language.
        Context context = LanguageHelper.updateLanguage(newBase, null);
        super.attachBaseContext(context);
        LanguageHelper.updateContextConfigFromContext(context, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A window feature can only be requested before setContentView; a failure is reported
            // and the screen is still built.
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        catch (Exception ex) {
            Utilities.handleException(ex);
        }

        binding = ActivityPlayerBinding.inflate(getLayoutInflater());
        View view = binding.getRoot();
        setContentView(view);

        ButterKnife.bind(this);

        uri = getIntent().getParcelableExtra("intent_uri");
        // Without a Uri there is nothing to play, so the activity finishes and returns before
        // populateViews touches the player.
        if(uri == null) {
            finish();
            return;
        }

        playTitle = getIntent().getStringExtra("intent_title");

        populateViews();
    }


    private void populateViews() {
        binding.close.setOnClickListener(view -> close());

        if(playTitle != null) {
            binding.playTitle.setText(playTitle);
        }

        AudioWife.getInstance().init(this, uri).useDefaultUi(binding.playerLayout, getLayoutInflater());

        AudioWife.getInstance().play();
    }

    @Override
    public void onPause() {
        super.onPause();

        AudioWife.getInstance().pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        AudioWife.getInstance().release();
    }

    public void close() {
        AudioWife.getInstance().release();
        finish();
    }
}
