/*
 * Lets plugins reach the host's Android context and its current activity through two getters.
 */
package com.welnerio.mobile.plugin;

import android.app.Activity;
import android.content.Context;

/**
 * The host that plugins are registered with: it hands them its context and the activity Unity
 * currently runs in.
 */
public interface Main {
    Context getCurrentContext();
    Activity getCurrentActivity();
}
