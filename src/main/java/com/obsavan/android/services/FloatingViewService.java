/*
 * Shows a draggable overlay window and starts recording audio from the microphone as soon as the
 * service is created. The stop button, or a tap on the collapsed view, stops the recorder, opens
 * ConfirmSaveDialogActivity with a file URI for the recording and stops the service. The close
 * button only stops the service. onDestroy releases the recorder and removes the overlay. While
 * isRecording is true, a runnable posted to customHandler keeps updating an elapsed-time label.
 */
package com.obsavan.android.services;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obsavan.android.ConfirmSaveDialogActivity;
import com.obsavan.android.R;
import com.obsavan.android.utils.StorageHelper;
import com.obsavan.android.utils.Utilities;

import java.io.File;
import java.util.Calendar;

public class FloatingViewService extends Service {

    private WindowManager mWindowManager;
    private View mFloatingView;
    /**
     * Timer state written by the runnable in startRecording. updatedTime is timeSwapBuff plus
     * timeInMilliseconds and is the value the label formats.
     */
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    /**
     * Controls the timer loop: once false, the runnable stops reposting itself. onDestroy clears
     * it.
     */
    private boolean isRecording = false;
    private MediaRecorder mRecorder = null;// for audio recording
    private MediaPlayer mPlayer = null;// for audio playing
    private View isPlayingView = null;// to check if audio is played
    private Handler customHandler = new Handler();
    /**
     * Absolute path of the current output file. When it is null, stopRecording opens no save
     * dialog.
     */
    private String recordName;// file path where audio file recorded
    /**
     * The start time is stamped just before prepare(). The duration is computed when stop()
     * succeeds.
     */
    private long audioRecordingTime, audioRecordingTimeStart;

    public FloatingViewService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //Inflate the floating view layout we created
        mFloatingView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_floating_widget, null);

        //Create the layout params for the overlay window.
        WindowManager.LayoutParams params;
        // From API 26 the overlay uses TYPE_APPLICATION_OVERLAY, and older versions use
        // TYPE_PHONE. FLAG_NOT_FOCUSABLE keeps key focus with the window underneath.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSPARENT);
        } else {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSPARENT);
        }

        //Specify the view position
        params.gravity = Gravity.TOP | Gravity.LEFT;        //Initially view will be added to top-left corner
        // The initial offset is 0 px from the left and 100 px from the top, given the TOP|LEFT
        // gravity.
        params.x = 0;
        params.y = 100;

        //Add the view to the window
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mWindowManager.addView(mFloatingView, params);

        //Close button stops the service
        final ImageView mFloatingPlusView = (ImageView) mFloatingView.findViewById(R.id.close_btn);
        mFloatingPlusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops without calling stopRecording, so no save dialog appears. onDestroy then
                // releases the recorder.
                stopSelf();
            }
        });
        final ImageView mFloatingStopView = (ImageView) mFloatingView.findViewById(R.id.stop_btn);
        mFloatingStopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopRecording();
            }
        });

        //The root container of the floating view
        final View mFloatingRemoveView = mFloatingView.findViewById(R.id.root_container);
        //Drag and move floating view using user's touch action.
        mFloatingRemoveView.setOnTouchListener(new View.OnTouchListener() {
            // Per-gesture state captured on ACTION_DOWN and used by ACTION_MOVE and ACTION_UP.
            private int initialX, initialY;
            private float initialTouchX, initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        //Remember the initial position.
                        initialX = params.x;
                        initialY = params.y;

                        //Get the touch location
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;

                    case MotionEvent.ACTION_UP:

                        // Total finger movement in pixels between down and up.
                        int Xdiff = (int) (event.getRawX() - initialTouchX);
                        int Ydiff = (int) (event.getRawY() - initialTouchY);

                        //A small movement is treated as a click event.
                        if (Math.abs(Xdiff) < 10 && Math.abs(Ydiff) < 10) {
                            // A tap stops recording only when collapse_view is visible, or when
                            // the view is gone.
                            if (isViewCollapsed()) {
                                stopRecording();
                            }
                        }
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        //Calculate the X and Y coordinates of the view.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);

                        //Update the layout with new X & Y coordinate
                        mWindowManager.updateViewLayout(mFloatingView, params);
                        return true;
                }
                return false;
            }
        });

        // Recording starts right away. There is no separate start control.
        startRecording(mFloatingView);

    }

    /**
     * Detect if the floating view is collapsed or expanded.
     *
     * @return true if the floating view is collapsed.
     */
    private boolean isViewCollapsed() {
        return mFloatingView == null || mFloatingView.findViewById(R.id.collapse_view).getVisibility() == View.VISIBLE;
    }

    @Override
    public void onDestroy() {
        // Clearing isRecording ends the timer loop after its next run. The recorder is released
        // here without calling stop().
        super.onDestroy();
        // Stop the timer updates
        isRecording = false;
        try {
            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }

        if (mFloatingView != null) {
            mWindowManager.removeView(mFloatingView);
        }
    }

    /**
     * Stops and releases the recorder and records the duration. If stop() fails, recordName is
     * cleared so no dialog opens. The service always stops at the end, whether the dialog launch
     * succeeds or not. When no recorder was created, because permission was denied or no file
     * could be made, recordName is still null and no dialog opens.
     */
    private void stopRecording() {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
                // Example: a start of 10,000 ms and a stop at 25,500 ms give 15,500 ms.
                audioRecordingTime = Calendar.getInstance().getTimeInMillis() - audioRecordingTimeStart;
                mRecorder.release();
                mRecorder = null;
            } catch (Exception e) {
                Utilities.handleException(e);
                recordName = null;
            }
        }

        try {
            // The dialog opens only while a path is still set; a failed stop() above clears it.
            if (recordName != null) {
                Uri uri = Uri.fromFile(new File(recordName));
                Intent intent = new Intent(getApplicationContext(), ConfirmSaveDialogActivity.class);
                intent.putExtra("intent_uri", uri);
                // Needed because the activity is started from a service rather than from an
                // activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }

        stopSelf();
    }

    /**
     * Without the microphone permission it only shows a message, and the overlay stays. Otherwise
     * it creates an attachment file, configures the recorder, starts it and starts the timer loop.
     */
    private void startRecording(View view) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Utilities.showMessage(this, R.string.permission_audio_recording);
        } else {
            isRecording = true;
            final TextView mTextView = (TextView) view.findViewById(R.id.tv_audio);
            mTextView.setText(getString(R.string.stop));
            mTextView.setTextColor(Color.parseColor("#ff0000"));
            File audioFile = StorageHelper.createNewAttachmentFile(this, ".amr");
            if (audioFile == null) {
                Utilities.showMessage(this, R.string.error);
                return;
            }
            // The recorder is configured only when it is null. A reused recorder only receives the
            // new output file. The setters run in MediaRecorder's required order: source, then
            // format, then encoder.
            if (mRecorder == null) {
                mRecorder = new MediaRecorder();
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                // 96,000 bit/s AAC at a 44,100 Hz sampling rate.
                mRecorder.setAudioEncodingBitRate(96000);// bit rate
                mRecorder.setAudioSamplingRate(44100);// sample rate
            }
            recordName = audioFile.getAbsolutePath();

            // The output file must be set before prepare().
            mRecorder.setOutputFile(recordName);
            try {

                Runnable updateTimerThread = new Runnable() {

                    public void run() {

                        timeInMilliseconds = Calendar.getInstance().getTimeInMillis() - audioRecordingTimeStart;

                        updatedTime = timeSwapBuff + timeInMilliseconds;

                        // Example: updatedTime 75,400 ms gives secs 75, then mins 1 and secs 15,
                        // so the label reads "Stop 01:15".
                        int secs = (int) (updatedTime / 1000);
                        int mins = secs / 60;
                        secs = secs % 60;
                        String timeString = "" + String.format("%02d", mins) + ":" + String.format("%02d", secs);
                        mTextView.setText("Stop " + timeString);
                        if (isRecording) {
                            // Reposts with no delay, so the label is refreshed on every turn of
                            // the handler until isRecording is false.
                            customHandler.postDelayed(this, 0);
                        }
                    }

                };

                // Stamped before prepare() and start(), so both the label and the final duration
                // count from here.
                audioRecordingTimeStart = Calendar.getInstance().getTimeInMillis();
                mRecorder.prepare();
                mRecorder.start();
                customHandler.postDelayed(updateTimerThread, 0);
            } catch (Exception e) {
                // If prepare() or start() fails, an error message is shown and the timer loop is
                // never posted.
                Utilities.handleException(e);
                Utilities.showMessage(this, R.string.error);
            }
        }
    }
}
