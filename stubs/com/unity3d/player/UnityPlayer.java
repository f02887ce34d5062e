/*
 * Stand-in for Unity's player (the engine is not rebuilt here). It keeps the activity Unity runs
 * in and logs every message sent to a GameObject as "gameObject.method(message)" under the tag
 * "Unity", where a run prints it and a test reads it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
    }

    /**
     * Only logs the message, where Unity delivers it to the named GameObject's method.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }

    public void destroy() {
    }
}
