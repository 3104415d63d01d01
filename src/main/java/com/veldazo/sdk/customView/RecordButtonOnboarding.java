package com.veldazo.sdk.customView;

import android.content.Context;
import android.util.AttributeSet;

/** The record control of the audio set-up step of onboarding. */
public class RecordButtonOnboarding extends RecordButton {

    public interface OnRecordListener extends RecordButton.OnRecordListener {
    }

    public RecordButtonOnboarding(Context context) {
        super(context);
    }

    public RecordButtonOnboarding(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecordButtonOnboarding(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDuration(long duration) {
        setDuration((int) duration);
    }

    public void startRecording() {
        recordButtonClicked();
    }

    /** Back from the background: the button is ready for a new recording. */
    public void onResume() {
        showRecordButton();
    }
}
