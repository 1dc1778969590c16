/*
 * Lazily creates one process-wide Volley queue and adds requests to it. addRequest initialises on
 * demand, so calling init first is optional.
 */
package com.talverio.net;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the Volley request queue used by the login and user-info requests.
 */
public class NetworkInit {

    private static RequestQueue requestQueue;

    public static synchronized void init(Context context) {
        if (requestQueue == null) {
            // The application context lets the long-lived queue avoid holding on to the activity
            // that was passed in.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
    }

    public static void addRequest(Request<?> request, Context context) {
        init(context);
        requestQueue.add(request);
    }
}
