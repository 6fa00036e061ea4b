/*
 * Process-wide singleton that sends events to Mixpanel, with random sampling. init must run before
 * getInstance returns anything but null. It creates the instance, loads the stored user id, and
 * registers the activity and fragment callbacks that call trackData(TrackedComponent, long). Each
 * trackData overload goes through sample(), so only about sampleRatio percent of calls reach
 * Mixpanel.
 */
package com.common.vyom.android.tracker;

import android.content.Context;
import android.support.annotation.Nullable;

import com.common.vyom.android.base.BaseApplication;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class TrackingHelper {
    private static TrackingHelper instance;
    private MixpanelAPI mixpanelAPI;
    /**
     * A percentage from 0 to 100; init replaces this default.
     */
    private double sampleRatio = 100;
    private Random randomGenerator = new Random();
    private String userId;

    private TrackingHelper() {

    }

    @Nullable
    public static TrackingHelper getInstance() {
        return instance;
    }

    /**
     * Each call builds a new instance and registers another pair of callbacks, and the earlier
     * callbacks keep the instance they were given.
     */
    public static void init(BaseApplication application, String mixPanelId, double mixPanelSampleRatio) {
        instance = new TrackingHelper();
        instance.mixpanelAPI = MixpanelAPI.getInstance(application, mixPanelId);
        instance.sampleRatio = mixPanelSampleRatio;
        // The int stored under "userId" becomes a string, and this is "0" when nothing is stored;
        // Mixpanel identify is not called here.
        instance.userId = String.valueOf(application.getSharedPreferences("application_settings", Context.MODE_PRIVATE).getInt("userId", 0));
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleTrackingCallbacks(instance));
        application.registerFragmentLifeCycleCallbacks(new FragmentLifecycleTrackingCallbacks(instance));
    }

    public void trackData(String eventName, JSONObject eventData) {
        if (sample()) {
            mixpanelAPI.track(eventName, eventData);
        }
    }

    public void trackData(String eventName, Map<String, Object> eventData) {
        if (sample()) {
            mixpanelAPI.trackMap(eventName, eventData);
        }
    }

    public void trackData(TrackingEvent trackingEvent) {
        if (sample()) {
            mixpanelAPI.trackMap(trackingEvent.getEventName(), trackingEvent.getEventData());
        }
    }

    private boolean sample() {
        // With sampleRatio 25, a draw of 0.2 gives 20 and the event is sent, while 0.3 gives 30
        // and it is dropped; 100 sends every event and 0 sends none.
        return (randomGenerator.nextDouble() * 100 < sampleRatio);
    }

    public void setUserId(String userId) {
        this.userId = userId;
        mixpanelAPI.identify(userId);
    }

    public void trackData(TrackedComponent trackedComponent, long msSpent) {
        Map<String, Object> trackingData = new HashMap<>();
        trackingData.putAll(trackedComponent.getTrackingData());
        trackingData.put("timestamp", String.valueOf(System.currentTimeMillis()));
        trackingData.put("user-id", userId + "");
        // Under a second the value is in milliseconds, so 850 gives "850 ms"; otherwise integer
        // division truncates, so 2,700 gives "2 sec".
        trackingData.put("time-spent", msSpent < 1000L ? msSpent + " ms" : (msSpent / 1000) + " sec");

        Map<Integer, Long> apis = trackedComponent.getApiDurationData();
        if (apis != null) {
            for (Map.Entry<Integer, Long> apiEntry : apis.entrySet()) {
                // Each integer key becomes a string property, which replaces any component
                // property that has the same text.
                trackingData.put(apiEntry.getKey() + "", apiEntry.getValue() + " ms");
            }
        }

        trackData(trackedComponent.getClass().getSimpleName(), new JSONObject(trackingData));
        // API data is cleared even when sampling dropped the event, so each report covers only the
        // calls made since the last one.
        trackedComponent.clearApiData();
    }
}
