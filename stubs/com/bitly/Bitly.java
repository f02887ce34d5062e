/*
 * Stand-in for Bitly's SDK (Bitly's link service can't be had here): it keeps what it was
 * initialized with, answers onResponse for an intent whose data URL is on one of its domains or
 * schemes, passes over any other, and logs what it does under the tag "Bitly".
 */
package com.bitly;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public final class Bitly {
    private static final String TAG = "Bitly";
    private static List<String> domains;
    private static List<String> schemes;
    private static Callback callback;

    public interface Callback {
        void onResponse(Response response);

        void onError(Error error);
    }

    public static void initialize(Context context, String appId, List<String> domains,
                                  List<String> schemes, Callback callback) {
        Bitly.domains = domains;
        Bitly.schemes = schemes;
        Bitly.callback = callback;
        Log.i(TAG, "initialize " + appId + " domains " + domains + " schemes " + schemes);
    }

    public static void handleIntent(Intent intent) {
        Uri url = intent == null ? null : intent.getData();
        if (callback == null || url == null
                || !(domains.contains(url.getHost()) || schemes.contains(url.getScheme()))) {
            Log.i(TAG, "handleIntent passes over " + url);
            return;
        }
        Log.i(TAG, "handleIntent " + url);
        callback.onResponse(new Response(url.toString()));
    }
}
