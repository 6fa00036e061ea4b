/*
 * The example app: it starts tracking and holds the app's upload manager, and answers the
 * library's hooks.
 */
package com.common.vyom.android.example;

import android.content.Context;
import android.util.Log;

import com.common.vyom.android.base.BaseApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class ExampleApplication extends BaseApplication {

    /**
     * Name of the preferences file that holds "apiUrl", read by ExampleUploadManager, and
     * "userId", removed by logout.
     */
    public static final String SETTINGS = "application_settings";
    private static final String TAG = "ExampleApplication";

    private ExampleUploadManager uploadManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Makes the process's one TrackingHelper; TrackingTest shows that a second initTracking
        // returns the same helper.
        initTracking();
        uploadManager = new ExampleUploadManager();
        // Must come before any request, because getRequestMap reads the API URL through this
        // context.
        uploadManager.setContext(this);
    }

    public ExampleUploadManager getUploadManager() {
        return uploadManager;
    }

    @Override
    public String mixpanelId() {
        return "example-token";
    }

    @Override
    public double mixpanelSampleRatio() {
        return 100;
    }

    @Override
    public long connectionTimeout() {
        return 30;
    }

    @Override
    public long multipartTimeout() {
        return 60;
    }

    /**
     * Reads an answer of the form {"data": ..., "success": true, "message": "..."}.
     */
    @Override
    public Object[] parseData(int requestType, String data) throws JSONException {
        JSONObject answer = new JSONObject(data);
        // getBoolean throws JSONException when "success" is missing or neither a boolean nor the
        // text true or false, and UploadManagerTest shows such an answer reaching listeners as a
        // failure with empty data and message; opt gives null for a missing "data" and optString
        // gives "" for a missing "message".
        return new Object[]{answer.opt("data"), answer.getBoolean("success"), answer.optString("message")};
    }

    @Override
    public String getPlacesApiKey() {
        return "example-places-key";
    }

    @Override
    public String getNoInternetMessage() {
        return "No internet connection";
    }

    /**
     * Empties Volley's answer cache.
     */
    @Override
    public void clearCache() {
        Log.i(TAG, "clearCache");
        // listFiles gives null when the volley directory does not exist yet, which the check
        // covers.
        File[] cached = new File(getCacheDir(), "volley").listFiles();
        if (cached != null) {
            for (File file : cached) file.delete();
        }
    }

    /**
     * Forgets the signed-in user.
     */
    @Override
    public void logout() {
        Log.i(TAG, "logout");
        // commit writes synchronously, so the user id is gone as soon as this returns;
        // UploadManagerTest checks it right after a 401 answer.
        getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit().remove("userId").commit();
    }
}
