/*
 * The example app's requests, on the API server that the "apiUrl" setting names.
 */
package com.common.vyom.android.example;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.common.vyom.android.networking.BaseUploadManager;

import java.util.HashMap;
import java.util.Map;

public class ExampleUploadManager extends BaseUploadManager {

    /**
     * Request type keys for getRequestMap and for addCallback; TrackingTest also finds a type's
     * API time under its number as text, such as "1".
     */
    public static final int ITEMS = 1;
    public static final int CREATE_ITEM = 2;
    public static final int ITEM = 3;
    public static final int PLACES = 4;

    @Override
    protected Map<Integer, RequestInfo> getRequestMap() {
        String url = context.getSharedPreferences(ExampleApplication.SETTINGS, Context.MODE_PRIVATE)
                .getString("apiUrl", "http://127.0.0.1:8080");
        Map<Integer, RequestInfo> requests = new HashMap<>();
        requests.put(ITEMS, new RequestInfo(url + "/items", Request.Method.GET));
        requests.put(CREATE_ITEM, new RequestInfo(url + "/items", Request.Method.POST));
        // The %s is filled by apiCall's trailing arguments: "42" gives PUT /items/42 in
        // UploadManagerTest.
        requests.put(ITEM, new RequestInfo(url + "/items/%s", Request.Method.PUT));
        // The URL already has a query, so the places call appends with &: the input "Lake Como &
        // Co" gives /places?language=en&input=Lake+Como+%26+Co&key=example-places-key.
        requests.put(PLACES, new RequestInfo(url + "/places?language=en", Request.Method.GET));
        return requests;
    }

    @Override
    protected void handleApiGone(Object data) {
        // UploadManagerTest finds the JSON body of a 410 answer in this log line.
        Log.w("ExampleUploadManager", "API gone: " + data);
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        // UploadManagerTest expects this header on JSON calls and on multipart uploads alike.
        headers.put("X-App-Version", "1.0");
        return headers;
    }

    @Override
    public Map<String, String> getFeatureListHeaders() {
        return getHeaders();
    }
}
