package com.veldazo.sdk.volley;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.veldazo.sdk.Session;

/**
 * The activity player's one Volley request queue, on the application context kept by Session.
 */
public class VolleySingleton {

    public static final VolleySingleton instance = new VolleySingleton();

    private RequestQueue requestQueue;
    private Object queueContext;

    private VolleySingleton() {
    }

    public static VolleySingleton getInstance() {
        return instance;
    }

    public synchronized RequestQueue getRequestQueue() {
        // A new application (the app restarted in the same process) gets a new queue.
        if (requestQueue == null || queueContext != Session.mInstance.getApplication()) {
            if (requestQueue != null) {
                requestQueue.stop();
            }
            queueContext = Session.mInstance.getApplication();
            requestQueue = Volley.newRequestQueue(Session.mInstance.getApplication());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    public void cancelPendingRequests(String tag) {
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }
}
