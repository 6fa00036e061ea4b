/*
 * Measures how long each TrackedActivity stays in the foreground and reports it through
 * TrackingHelper. onActivityResumed stores a start time, onActivityPaused adds the time elapsed
 * since then to a running total, and onActivityStopped reports that total and discards it. Several
 * resume and pause cycles before one stop are therefore summed into a single event. Entries are
 * keyed by class simple name, so two live instances of one activity class share the same timers.
 */
package com.common.vyom.android.tracker;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.common.vyom.android.base.TrackedActivity;

import java.util.HashMap;
import java.util.Map;

public class ActivityLifecycleTrackingCallbacks implements Application.ActivityLifecycleCallbacks {
    private final TrackingHelper trackingHelper;
    /**
     * Milliseconds in the foreground, summed per activity name since that activity was last
     * stopped.
     */
    private Map<String, Long> activityOpenDurations;
    /**
     * Time of the latest resume per activity name, read by onActivityPaused.
     */
    private Map<String, Long> startTimes;

    public ActivityLifecycleTrackingCallbacks(TrackingHelper trackingHelper) {
        this.trackingHelper = trackingHelper;
        activityOpenDurations = new HashMap<>();
        startTimes = new HashMap<>();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity instanceof TrackedActivity) {
            startTimes.put(getActivityName(activity), System.currentTimeMillis());
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity instanceof TrackedActivity) {
            String activityName = getActivityName(activity);
            // The first pause after a stop starts the total at zero so the addition below has a
            // base.
            if (!activityOpenDurations.containsKey(activityName)) {
                activityOpenDurations.put(activityName, 0L);
            }
            // This needs a start time stored by onActivityResumed for the same name; for example,
            // resumed at 10,000 and paused at 13,500 adds 3,500 ms.
            activityOpenDurations.put(activityName, activityOpenDurations.get(activityName) + System.currentTimeMillis() - startTimes.get(activityName));
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity instanceof TrackedActivity) {
            String activityName = getActivityName(activity);
            Long openDuration = activityOpenDurations.get(activityName);
            // This is null when no pause was recorded since the last stop, and then no event is
            // sent.
            if (openDuration != null) {
                trackingHelper.trackData((TrackedActivity) activity, openDuration);
            }
            // Removing the total makes the next visible period start from zero; the start time is
            // left alone and is overwritten at the next resume.
            activityOpenDurations.remove(activityName);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    private String getActivityName(Activity activity) {
        return activity.getClass().getSimpleName();
    }
}
