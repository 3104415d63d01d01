/*
 * Inflates custom_record_button and runs one MediaRecorder at a time. recordButtonClicked sets the
 * recorder up and starts it. A main-thread tick then fills the progress bar every 100 ms and ends
 * the take once duration has passed. stopRecording is the single exit: it stops and releases the
 * recorder, and reports the path only when asked to and a take was running. So a timeout or a
 * second tap delivers the file, while resetButton and onPause drop it silently.
 */
package com.veldazo.sdk.customView;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.veldazo.sdk.R;
import com.veldazo.sdk.utils.Constants;

import java.io.File;

/**
 * The record control: tapped (or started by the screen) it records the microphone for the set
 * duration into <filesDir>/<path type>/ and reports the file; a second tap stops early. An
 * optional button is drawn in the lighter colour.
 */
public class RecordButton extends FrameLayout {

    public interface OnRecordListener {
        void onRecordStarted();

        void onRecordCompleted(String recordedAudioPath);

        void onRecordClicked();
    }

    private static final String TAG = "RecordButton";

    private OnRecordListener recordListener;
    private String pathType = "recording";
    /**
     * The duration is in milliseconds, since it is compared with differences of uptimeMillis.
     */
    private int duration = Constants.defaultRecordDuration;
    private MediaRecorder recorder;
    private String outputPath;
    private boolean recording = false;
    private long startedAt;
    private final ImageView icon;
    private final ProgressBar progress;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick still queued after a stop finds recording false and ends without posting
            // itself again.
            if (!recording) return;
            long elapsed = SystemClock.uptimeMillis() - startedAt;
            // Progress is the percentage of duration elapsed, capped at 100. Math.max(1, …) avoids
            // dividing by zero when duration is 0. For example, 2,500 ms into a 5,000 ms take
            // gives 2,500 × 100 / 5,000 = 50.
            progress.setProgress((int) Math.min(100, elapsed * 100 / Math.max(1, duration)));
            // Running past the duration stops and reports the take, just as a second tap would.
            if (elapsed >= duration) {
                stopRecording(true);
            } else {
                handler.postDelayed(this, 100);
            }
        }
    };

    public RecordButton(Context context) {
        this(context, null);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.custom_record_button, this, true);
        icon = findViewById(R.id.recordIcon);
        progress = findViewById(R.id.recordProgress);
        setOnClickListener(v -> {
            // onRecordClicked fires on every tap, before the take is either started or stopped.
            if (recordListener != null) recordListener.onRecordClicked();
            if (recording) stopRecording(true);
            else recordButtonClicked();
        });
    }

    public void setPathType(String pathType) {
        // A null or empty value keeps the current folder name, which is "recording" until changed.
        if (pathType != null && !pathType.isEmpty()) this.pathType = pathType;
    }

    public void setOption(boolean option) {
        icon.setImageResource(option ? R.drawable.ic_record_optional : R.drawable.ic_record);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setRecordListener(OnRecordListener recordListener) {
        this.recordListener = recordListener;
    }

    public boolean isRecording() {
        return recording;
    }

    public void showRecordButton() {
        icon.setVisibility(View.VISIBLE);
        setEnabled(true);
        setClickable(true);
    }

    /** Starts recording (nothing happens while a recording runs). */
    public void recordButtonClicked() {
        if (recording) return;
        File folder = new File(getContext().getFilesDir(), pathType);
        folder.mkdirs();
        // The current time in the file name gives each take its own file.
        outputPath = new File(folder, "record_" + System.currentTimeMillis() + ".mp3").getAbsolutePath();
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(outputPath);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.e(TAG, "cannot record: " + e);
            // On failure the half-built recorder is released and recording stays false. No
            // listener is called, and a later tap can try again.
            releaseRecorder();
            return;
        }
        recording = true;
        // uptimeMillis is monotonic, so changes to the wall clock do not stretch or cut the take.
        startedAt = SystemClock.uptimeMillis();
        progress.setProgress(0);
        progress.setVisibility(View.VISIBLE);
        if (recordListener != null) recordListener.onRecordStarted();
        // The first tick runs at once with an elapsed time near 0, then reposts itself every 100
        // ms.
        handler.post(tick);
    }

    private void stopRecording(boolean report) {
        // The tick is removed first, so it cannot call stopRecording again while this stop runs.
        handler.removeCallbacks(tick);
        if (recorder != null) {
            try {
                // MediaRecorder.stop throws when no valid audio was captured, for example on a
                // stop right after start. In that case the partial file is deleted and nothing is
                // reported.
                recorder.stop();
            } catch (RuntimeException e) {
                Log.e(TAG, "stop: " + e);
                report = false;
                new File(outputPath).delete();
            }
        }
        releaseRecorder();
        // recording is read before it is cleared, so stopping an idle button (such as resetButton
        // with no take running) reports nothing.
        boolean wasRecording = recording;
        recording = false;
        // INVISIBLE hides the bar but keeps its space, so the layout does not shift between takes.
        progress.setVisibility(View.INVISIBLE);
        if (report && wasRecording && recordListener != null) recordListener.onRecordCompleted(outputPath);
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    /** Drops a recording in progress and shows the button ready again. */
    public void resetButton() {
        stopRecording(false);
        // The stop above only hid the bar, so its progress is cleared here and the next take
        // starts from empty.
        progress.setProgress(0);
        icon.setVisibility(View.VISIBLE);
    }

    /** The screen went to the background: a recording in progress is dropped. */
    public void onPause() {
        if (recording) stopRecording(false);
    }
}
