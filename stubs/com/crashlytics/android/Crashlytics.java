/*
 * Stand-in for Crashlytics, which no registry here serves: it only logs the exception that the
 * library reports.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Logged exception", throwable);
    }
}
