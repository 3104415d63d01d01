package com.veldazo.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import com.android.volley.Request;
import com.veldazo.sdk.customView.customMedia.CurrentlyPlaying;
import com.veldazo.sdk.customView.customMedia.CurrentlyPlayingListener;
import com.veldazo.sdk.https.DownloadTask;
import com.veldazo.sdk.utils.HelperFunctions;
import com.veldazo.sdk.volley.VolleySingleton;

/**
 * App-wide state of the activity player: the application context, the activity on screen, where
 * downloads are kept, the device class and the measured connection speed that picks video
 * renditions. The app calls {@link #init(Application)} once at start.
 */
public class Session implements Application.ActivityLifecycleCallbacks {

    public static Session mInstance;

    /** Measured download speed in Mbit/s; compared with the rendition tiers (0.512 … 10.24). */
    public static double speedRate = 0;
    public static long lastSpeedTestTime = 0;
    /** The directory downloads are saved in (context.filesDir). */
    public static String absolutePath;
    public static boolean isTablet = false;
    public static boolean audioPlaying = false;
    public static boolean recording = false;
    public static boolean appInForeground = false;

    /** The file fetched to measure the speed, on the content server. */
    static final String SPEED_TEST_PATH = "/content/speedtest.bin";

    private final Application application;
    private Activity currentRunningActivity;
    private int startedActivities = 0;

    private Session(Application application) {
        this.application = application;
    }

    public static void init(Application application) {
        if (mInstance == null || mInstance.application != application) {
            mInstance = new Session(application);
            application.registerActivityLifecycleCallbacks(mInstance);
        }
        absolutePath = application.getFilesDir().getAbsolutePath();
        isTablet = application.getResources().getBoolean(R.bool.is_tablet);
    }

    public static boolean isTablet() {
        return isTablet;
    }

    public Application getApplication() {
        return application;
    }

    public Activity getCurrentRunningActivity() {
        return currentRunningActivity;
    }

    /**
     * Times the download of the speed-test file and stores the result in {@link #speedRate}; the
     * medium that is playing is then told so it can switch its rendition.
     */
    public void calculateInternetSpeed() {
        final long start = SystemClock.elapsedRealtime();
        Request<byte[]> request = new DownloadTask.InputStreamVolleyRequest(Request.Method.GET,
                System.getProperty("app.api.base", "") + SPEED_TEST_PATH,
                response -> {
                    long millis = Math.max(1, SystemClock.elapsedRealtime() - start);
                    speedRate = response.length * 8.0 / 1000.0 / millis;
                    lastSpeedTestTime = System.currentTimeMillis();
                    CurrentlyPlayingListener playing = CurrentlyPlaying.getPlayingInstant();
                    if (playing != null) {
                        playing.calculatedSpeed();
                    }
                },
                error -> lastSpeedTestTime = System.currentTimeMillis());
        VolleySingleton.getInstance().addToRequestQueue(request);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentRunningActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Coming to the foreground, the connection speed is measured again once the last
        // measurement is more than a minute old.
        if (startedActivities++ == 0 && HelperFunctions.Companion.checkLastTest()) {
            calculateInternetSpeed();
        }
        appInForeground = true;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentRunningActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        appInForeground = startedActivities > 0;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentRunningActivity == activity) {
            currentRunningActivity = null;
        }
    }
}
