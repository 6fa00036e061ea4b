/*
 * Does for BaseFragment screens what the activity callbacks do for activities. A resume stores a
 * start time, a pause adds the elapsed milliseconds to a total, and a stop passes the total to
 * TrackingHelper and clears it. TrackingHelper.init registers it through the application's
 * fragment lifecycle hook. Keys are class simple names, so fragments of one class share timers.
 */
package com.common.vyom.android.tracker;

import android.support.v4.app.Fragment;

import com.common.vyom.android.base.BaseFragment;
import com.common.vyom.android.base.FragmentLifecycleCallbacks;

import java.util.HashMap;
import java.util.Map;

public class FragmentLifecycleTrackingCallbacks implements FragmentLifecycleCallbacks {
    private final TrackingHelper trackingHelper;
    private Map<String, Long> fragmentOpenDurations;
    private Map<String, Long> startTimes;

    public FragmentLifecycleTrackingCallbacks(TrackingHelper trackingHelper) {
        this.trackingHelper = trackingHelper;
        fragmentOpenDurations = new HashMap<>();
        startTimes = new HashMap<>();
    }

    @Override
    public void onFragmentCreated(Fragment fragment) {

    }

    @Override
    public void onFragmentResumed(Fragment fragment) {
        if (fragment instanceof BaseFragment) {
            startTimes.put(getFragmentName(fragment), System.currentTimeMillis());
        }
    }

    @Override
    public void onFragmentPaused(Fragment fragment) {
        if (fragment instanceof BaseFragment) {
            String fragmentName = getFragmentName(fragment);
            if (!fragmentOpenDurations.containsKey(fragmentName)) {
                fragmentOpenDurations.put(fragmentName, 0L);
            }
            // For example, resumed at 5,000 and paused at 6,200 adds 1,200 ms; this requires
            // onFragmentResumed to have stored this name first.
            fragmentOpenDurations.put(fragmentName, fragmentOpenDurations.get(fragmentName) + System.currentTimeMillis() - startTimes.get(fragmentName));
        }
    }

    @Override
    public void onFragmentStopped(Fragment fragment) {
        if (fragment instanceof BaseFragment) {
            String fragmentName = getFragmentName(fragment);
            Long openDuration = fragmentOpenDurations.get(fragmentName);
            if (openDuration != null) {
                trackingHelper.trackData((BaseFragment) fragment, openDuration);
            }
            // Clearing the total here keeps separate visits as separate events.
            fragmentOpenDurations.remove(fragmentName);
        }
    }

    private String getFragmentName(Fragment fragment) {
        String classname = fragment.getClass().getSimpleName();
        // A simple name normally has no dot, so lastIndexOf gives -1 and substring(0) returns the
        // whole name.
        return classname.substring(classname.lastIndexOf(".") + 1);
    }
}
