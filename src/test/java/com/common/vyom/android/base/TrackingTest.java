/*
 * Checks the Mixpanel events that TrackingHelper, the tracked activity and the fragment send, by
 * pointing the example app at a local ApiServer and reading what reaches its /track. Each test
 * gets a new server and app in start, and stop shuts the server and clears TrackingHelper's static
 * instance by reflection. flushUntilTracked forces Mixpanel to send and runs the main looper until
 * an event of a given name arrives; tracked reads the received events of that name. The tests
 * cover the helper's setup, the events sent when ExampleActivity and ExampleFragment stop, the
 * properties they carry, the format of time-spent and the cases that send nothing.
 */
package com.common.vyom.android.base;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.common.vyom.android.example.ApiServer;
import com.common.vyom.android.example.ExampleActivity;
import com.common.vyom.android.example.ExampleApplication;
import com.common.vyom.android.example.ExampleFragment;
import com.common.vyom.android.example.ExampleRun;
import com.common.vyom.android.tracker.ActivityLifecycleTrackingCallbacks;
import com.common.vyom.android.tracker.FragmentLifecycleTrackingCallbacks;
import com.common.vyom.android.tracker.TrackingEvent;
import com.common.vyom.android.tracker.TrackingHelper;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.common.vyom.android.example.ExampleUploadManager.ITEM;
import static com.common.vyom.android.example.ExampleUploadManager.ITEMS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Each test class runs in a JVM of its own (see the pom), so the first test's application made
 * the process's TrackingHelper; the helper is dropped after each test so that the next
 * application makes its own.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private ApiServer server;
    private ExampleApplication app;

    @Before
    public void start() throws Exception {
        server = new ApiServer();
        // pointAt stores the server URL as "apiUrl" and makes Mixpanel send to the same server.
        app = ExampleRun.pointAt(server);
    }

    @After
    public void stop() throws Exception {
        server.stop();
        dropHelper();
    }

    private static void dropHelper() throws Exception {
        // Reads the private static field by name; renaming it in TrackingHelper makes
        // getDeclaredField throw NoSuchFieldException.
        Field instance = TrackingHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // For a static field the first argument, the target object, is ignored; the second is the
        // new value.
        instance.set(null, null);
    }

    @Test
    public void initTrackingMakesOneHelperWithTheAppsIdAndTheStoredUser() throws Exception {
        // Stored as an int; the event carries it as the text "42".
        app.getSharedPreferences(ExampleApplication.SETTINGS, 0).edit().putInt("userId", 42).commit();
        // The application made one at its start, before the user id was stored.
        dropHelper();
        // With the helper dropped, initTracking makes a new one that reads the stored user id.
        TrackingHelper helper = app.initTracking();
        assertSame(helper, TrackingHelper.getInstance());
        assertSame(helper, app.initTracking());

        // Sends an event named after the activity's class, ExampleActivity, with 5 ms as its time
        // spent.
        helper.trackData(Robolectric.buildActivity(ExampleActivity.class).setup().get(), 5);
        JSONObject event = flushUntilTracked("ExampleActivity").get(0);
        assertEquals("42", event.getString("user-id"));
        assertEquals(app.mixpanelId(), event.getString("token"));
    }

    @Test
    public void aTrackedActivitySendsItsTimeSpentWithItsDataAndApiTimes() throws Exception {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        // Gives the activity one API time for ITEMS, which the stop event must carry and then
        // clear.
        activity.uploadStarted(ITEMS, null, null);
        activity.uploadFinished(ITEMS, null, true, "", null);
        Thread.sleep(40);
        // Two resumed spans of at least 40 ms each, so time-spent must reach 80 ms; the pause in
        // between sends no event, since only one is expected.
        controller.pause().resume();
        Thread.sleep(40);
        controller.pause().stop();

        List<JSONObject> events = flushUntilTracked("ExampleActivity");
        assertEquals(1, events.size());
        JSONObject event = events.get(0);
        assertEquals("items", event.getString("screen"));
        // No user id is stored in this test, so the helper sends "0".
        assertEquals("0", event.getString("user-id"));
        // The timestamp is in milliseconds since the epoch, checked against the clock to within a
        // minute.
        assertTrue(Math.abs(Long.parseLong(event.getString("timestamp")) - System.currentTimeMillis()) < 60_000);
        // The API time is keyed by the type's number as text, "1", and written as "<n> ms".
        assertTrue(event.getString(ITEMS + "").matches("\\d+ ms"));
        String timeSpent = event.getString("time-spent");
        assertTrue(timeSpent, timeSpent.matches("\\d+ ms") && Integer.parseInt(timeSpent.split(" ")[0]) >= 80);
        // Sending the event empties the activity's API durations.
        assertTrue(activity.getApiDurationData().isEmpty());
    }

    @Test
    public void aBaseFragmentSendsItsTimeSpentUnderItsOwnName() throws Exception {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleFragment fragment = (ExampleFragment) controller.get().getSupportFragmentManager().findFragmentByTag("items");
        fragment.uploadStarted(ITEM, null, null);
        fragment.uploadFinished(ITEM, null, true, "", null);
        controller.pause().stop();

        // The fragment's event goes under its own class name, apart from the activity's.
        List<JSONObject> events = flushUntilTracked("ExampleFragment");
        assertEquals(1, events.size());
        assertEquals("item list", events.get(0).getString("section"));
        assertTrue(events.get(0).getString("time-spent").matches("\\d+ ms"));
        assertTrue(events.get(0).getString(ITEM + "").matches("\\d+ ms"));
        assertTrue(fragment.getApiDurationData().isEmpty());
    }

    @Test
    public void trackingDataGoesIntoTheEventUnderTheHelpersOwnKeys() throws Exception {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleFragment fragment = (ExampleFragment) controller.get().getSupportFragmentManager().findFragmentByTag("items");
        // Removes the "section" that ExampleFragment.onCreate put, so the event must lack it.
        fragment.clearTrackingData();
        fragment.putTrackingData("plan", "pro");
        Map<String, Object> more = new HashMap<>();
        more.put("items", 3);
        // The helper's own "user-id" must win over this value; the event shows "0".
        more.put("user-id", "spoofed");
        fragment.putTrackingData(more);
        controller.pause().stop();

        JSONObject event = flushUntilTracked("ExampleFragment").get(0);
        assertFalse(event.has("section"));
        // Joins three values into one string so that a single assertion checks plan, items and
        // user-id together.
        assertEquals("pro 3 0", event.getString("plan") + " " + event.getInt("items") + " " + event.getString("user-id"));
    }

    @Test
    public void eventsTrackedDirectlyReachMixpanelAsTheIdentifiedUser() throws Exception {
        TrackingHelper helper = app.initTracking();
        // Becomes Mixpanel's distinct_id on each event that follows.
        helper.setUserId("user-9");
        // Three ways to track, from a JSONObject, a Map and a built TrackingEvent, each expected
        // to carry its "kind" property.
        helper.trackData("json", new JSONObject().put("kind", "json"));
        helper.trackData("map", Collections.<String, Object>singletonMap("kind", "map"));
        TrackingEvent.Builder builder = new TrackingEvent.Builder();
        builder.setEventName("built");
        builder.addProperty("kind", "built");
        helper.trackData(builder.build());

        // Only the last event is awaited; the test then expects the two earlier ones at /track as
        // well.
        flushUntilTracked("built");
        for (String name : new String[]{"json", "map", "built"}) {
            JSONObject event = tracked(name).get(0);
            assertEquals(name, event.getString("kind"));
            assertEquals("user-9", event.getString("distinct_id"));
        }
    }

    @Test
    public void timeSpentSwitchesToSecondsAtOneSecondAndWhatIsNotTrackedSendsNothing() throws Exception {
        TrackingHelper helper = app.initTracking();
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Expected as "999 ms", "1 sec" and "2 sec": from 1000 ms on, the value is whole seconds,
        // so 2500 drops its half second.
        for (long ms : new long[]{999, 1000, 2500}) helper.trackData(activity, ms);

        ActivityLifecycleTrackingCallbacks activityCallbacks = new ActivityLifecycleTrackingCallbacks(helper);
        // A resume followed by a stop with no pause between is expected to add no ExampleActivity
        // event, because exactly three time-spent values are asserted.
        activityCallbacks.onActivityResumed(activity);
        activityCallbacks.onActivityStopped(activity);
        // A plain Activity, not a TrackedActivity, must send nothing under the name "Activity".
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        FragmentLifecycleTrackingCallbacks fragmentCallbacks = new FragmentLifecycleTrackingCallbacks(helper);
        // A plain support Fragment, not a BaseFragment, must send nothing even after a resume,
        // pause and stop.
        Fragment fragment = new Fragment();
        fragmentCallbacks.onFragmentResumed(fragment);
        fragmentCallbacks.onFragmentPaused(fragment);
        fragmentCallbacks.onFragmentStopped(fragment);
        // A sample ratio of 0 is expected to keep "sampled out" from being sent at all.
        TrackingHelper.init(app, app.mixpanelId(), 0);
        TrackingHelper.getInstance().trackData("sampled out", new JSONObject());
        // Tracked after everything else, "last" is the marker to wait for, so the isEmpty checks
        // below run only once a flush has come through.
        helper.trackData("last", new JSONObject());

        flushUntilTracked("last");
        List<String> timesSpent = new ArrayList<>();
        for (JSONObject event : tracked("ExampleActivity")) timesSpent.add(event.getString("time-spent"));
        assertEquals(List.of("999 ms", "1 sec", "2 sec"), timesSpent);
        assertTrue(tracked("Activity").isEmpty());
        assertTrue(tracked("Fragment").isEmpty());
        assertTrue(tracked("sampled out").isEmpty());
    }

    /**
     * Flushes Mixpanel and waits for an event of that name at /track; gives their properties.
     */
    private List<JSONObject> flushUntilTracked(String name) throws InterruptedException {
        // Fails through ExampleRun.await when no such event arrives within ten seconds.
        MixpanelAPI.getInstance(app, app.mixpanelId()).flush();
        ExampleRun.await(() -> !tracked(name).isEmpty());
        return tracked(name);
    }

    private List<JSONObject> tracked(String name) {
        List<JSONObject> properties = new ArrayList<>();
        for (JSONObject event : server.trackedEvents()) {
            // optString gives "" for an event without a name, so such an event never matches; each
            // match adds its properties object.
            if (event.optString("event").equals(name)) properties.add(event.optJSONObject("properties"));
        }
        return properties;
    }
}
