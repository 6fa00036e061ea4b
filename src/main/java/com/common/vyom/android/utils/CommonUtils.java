/*
 * Small helpers that the networking code shares: logging, the network check and URL encoding.
 */
package com.common.vyom.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CommonUtils {

    public static void VLog(String tag, String message) {
        Log.v(tag, message);
    }

    /**
     * Whether the device has a network that is connected now.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Encodes a query string key or value as UTF-8, e.g. "a b&c" becomes "a+b%26c".
     */
    public static String encodeURL(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every platform has UTF-8.
            throw new IllegalStateException(e);
        }
    }
}
