/*
 * Starts the example app under Robolectric, its Android host here, against ApiServer: it opens
 * ExampleActivity, makes a JSON call, a call with query parameters, a multipart upload and a
 * places query, sends the activity to the background, flushes Mixpanel and prints what the
 * listeners received and the events that reached /track. The README gives its command.
 */
package com.common.vyom.android.example;

import android.os.Looper;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        ApiServer server = new ApiServer();
        ExampleApplication app = pointAt(server);
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();

        ExampleUploadManager uploadManager = app.getUploadManager();
        uploadManager.apiCall(ExampleUploadManager.CREATE_ITEM, "", new JSONObject().put("name", "desk lamp"), "create");
        HashMap<String, Object> params = new HashMap<>();
        params.put("q", "lamp & shade");
        params.put("page", 2);
        uploadManager.apiCall(ExampleUploadManager.ITEMS, params, null, "search");
        uploadManager.apiCall(ExampleUploadManager.ITEM, null, new byte[]{1, 2, 3}, "cover", "42");
        uploadManager.getPlacesFromApi(ExampleUploadManager.PLACES, "Lake Como", "places");
        await(() -> controller.get().getApiDurationData().size() == 4);

        controller.pause().stop();
        MixpanelAPI.getInstance(app, app.mixpanelId()).flush();
        await(() -> server.trackedEvents().stream().filter(event -> event.optString("event").startsWith("Example")).count() == 2);

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("Example")) System.out.println(item.tag + ": " + item.msg);
        }
        for (JSONObject event : server.trackedEvents()) {
            // Leaves out the properties that Mixpanel adds itself.
            JSONObject properties = event.getJSONObject("properties");
            JSONArray keys = properties.names();
            for (int i = 0; i < keys.length(); i++) {
                if (keys.getString(i).startsWith("$") || keys.getString(i).startsWith("mp_")) properties.remove(keys.getString(i));
            }
            System.out.println("/track: " + event.getString("event") + " " + properties);
        }
        server.stop();
    }

    /**
     * Points the example app's requests and Mixpanel at the server.
     */
    public static ExampleApplication pointAt(ApiServer server) {
        ExampleApplication app = (ExampleApplication) RuntimeEnvironment.getApplication();
        app.getSharedPreferences(ExampleApplication.SETTINGS, 0).edit().putString("apiUrl", server.url()).commit();
        MixpanelAPI.getInstance(app, app.mixpanelId()).setServerURL(server.url());
        return app;
    }

    /**
     * Runs the main looper, where Volley delivers, until done holds; fails after ten seconds.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
