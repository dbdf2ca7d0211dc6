/*
 * Plays a single audio clip through a MediaPlayer and keeps its controls in step with it. Callers
 * use the shared instance in order: init with a Uri, then useDefaultUi to build the controls, then
 * play. init calls release, which drops both the player and the views, so controls built before
 * init end up detached. While playing, a runnable on the main-thread handler refreshes the seek
 * bar and elapsed time every half second. Completion rewinds to the start and resets the button to
 * play.
 */
package com.obsavan.android.extensions.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obsavan.android.utils.Utilities;

/**
 * Plays one audio attachment with MediaPlayer and drives a small player UI: a play/pause button,
 * the elapsed time, a seek bar and the total time. One shared instance; init replaces any
 * previous player.
 */
public class AudioWife {

  private static final int UPDATE_INTERVAL_MILLIS = 500;

  private static AudioWife instance;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private MediaPlayer mediaPlayer;
  private ImageButton playPauseButton;
  private SeekBar seekBar;
  private TextView elapsedTime;
  private TextView totalTime;

  /**
   * Posts itself again only while the player is playing, so the loop ends on its own when playback
   * stops; pause and release also remove it directly.
   */
  private final Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      updateProgress();
      if (mediaPlayer != null && mediaPlayer.isPlaying()) {
        handler.postDelayed(this, UPDATE_INTERVAL_MILLIS);
      }
    }
  };

  public static synchronized AudioWife getInstance() {
    if (instance == null) {
      instance = new AudioWife();
    }
    return instance;
  }

  /**
   * Prepares the player for the Uri; playback starts with play().
   */
  public AudioWife init(Context context, Uri uri) {
    release();
    // On failure the error is reported and the player stays null, so play, pause and the UI
    // updates do nothing.
    mediaPlayer = MediaPlayer.create(context, uri);
    if (mediaPlayer == null) {
      Utilities.handleException(new Exception("Cannot play audio " + uri));
      return this;
    }
    mediaPlayer.setOnCompletionListener(player -> {
      handler.removeCallbacks(progressUpdater);
      // Rewinds so the next play starts from zero and the controls show 0:00 with the play icon.
      player.seekTo(0);
      updateProgress();
      updateButton();
    });
    return this;
  }

  /**
   * Builds the player controls into the container.
   */
  public AudioWife useDefaultUi(ViewGroup playerContainer, LayoutInflater inflater) {
    Context context = inflater.getContext();
    LinearLayout bar = new LinearLayout(context);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    bar.setGravity(Gravity.CENTER_VERTICAL);

    playPauseButton = new ImageButton(context);
    playPauseButton.setBackground(null);
    playPauseButton.setOnClickListener(v -> {
      if (mediaPlayer != null && mediaPlayer.isPlaying()) {
        pause();
      } else {
        play();
      }
    });
    elapsedTime = new TextView(context);
    totalTime = new TextView(context);
    seekBar = new SeekBar(context);
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Only user drags seek; setProgress calls from updateProgress report fromUser false and
        // are ignored, which avoids a feedback loop.
        if (fromUser && mediaPlayer != null) {
          mediaPlayer.seekTo(progress);
          updateProgress();
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar bar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar bar) {
      }
    });

    bar.addView(playPauseButton);
    bar.addView(elapsedTime);
    // Zero width with weight 1 lets the seek bar fill the space between the two time labels.
    bar.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    bar.addView(totalTime);
    playerContainer.addView(bar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

    if (mediaPlayer != null) {
      // Seek bar units are milliseconds, so progress values map straight to seekTo positions.
      seekBar.setMax(mediaPlayer.getDuration());
      totalTime.setText(format(mediaPlayer.getDuration()));
    }
    updateProgress();
    updateButton();
    return this;
  }

  public void play() {
    if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
      mediaPlayer.start();
      // post rather than postDelayed, so the first refresh runs at once.
      handler.post(progressUpdater);
      updateButton();
    }
  }

  public void pause() {
    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
      mediaPlayer.pause();
      handler.removeCallbacks(progressUpdater);
      updateButton();
    }
  }

  /**
   * Stops playback, frees the player and forgets the views.
   */
  public void release() {
    handler.removeCallbacks(progressUpdater);
    if (mediaPlayer != null) {
      mediaPlayer.release();
      mediaPlayer = null;
    }
    playPauseButton = null;
    seekBar = null;
    elapsedTime = null;
    totalTime = null;
  }

  private void updateProgress() {
    if (mediaPlayer == null) {
      return;
    }
    int position = mediaPlayer.getCurrentPosition();
    if (seekBar != null) {
      seekBar.setProgress(position);
    }
    if (elapsedTime != null) {
      elapsedTime.setText(format(position));
    }
  }

  private void updateButton() {
    if (playPauseButton != null) {
      boolean playing = mediaPlayer != null && mediaPlayer.isPlaying();
      playPauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause
          : android.R.drawable.ic_media_play);
    }
  }

  private static String format(int millis) {
    // Whole seconds only: 125400 ms becomes 125 s, shown as 2:05.
    return DateUtils.formatElapsedTime(millis / 1000);
  }
}
