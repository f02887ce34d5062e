/*
 * Stand-in for Firebase Messaging's forwarding service (Google's service is not rebuilt here):
 * enqueueWork hands the intent on as a service start and logs it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class MessageForwardingService extends Service {
    private static final String TAG = "FirebaseMessaging";

    public static void enqueueWork(Context context, Intent intent) {
        Log.i(TAG, "forwarding " + intent + " " + intent.getExtras());
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
