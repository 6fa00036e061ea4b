/*
 * Declares the application-wide hooks that the networking and tracking code call back into:
 * timeouts, response parsing, the places key, the no-connection message, cache clearing and
 * logout. It also lazily creates the TrackingHelper singleton and holds an optional fragment
 * lifecycle tracker.
 */
package com.common.vyom.android.base;

import android.app.Application;
import android.support.annotation.Nullable;

import com.common.vyom.android.tracker.FragmentLifecycleTrackingCallbacks;
import com.common.vyom.android.tracker.TrackingHelper;

import org.json.JSONException;

public abstract class BaseApplication extends Application {

    @Nullable
    private FragmentLifecycleTrackingCallbacks fragmentLifecycleTrackingCallbacks;

    public abstract String mixpanelId();
    public abstract double mixpanelSampleRatio();
    public abstract void clearCache();

    public abstract void logout();

    /**
     * Initialises TrackingHelper only on the first call, using mixpanelId() and
     * mixpanelSampleRatio(); later calls return the existing instance.
     */
    public TrackingHelper initTracking() {
        TrackingHelper trackingHelper = TrackingHelper.getInstance();
        if (trackingHelper == null) {
            TrackingHelper.init(this, mixpanelId(), mixpanelSampleRatio());
            trackingHelper = TrackingHelper.getInstance();
        }

        return trackingHelper;
    }

    public void registerFragmentLifeCycleCallbacks(FragmentLifecycleTrackingCallbacks fragmentLifecycleTrackingCallbacks) {
        this.fragmentLifecycleTrackingCallbacks = fragmentLifecycleTrackingCallbacks;
    }

    @Nullable
    public FragmentLifecycleTrackingCallbacks getFragmentLifecycleTrackingCallbacks() {
        return fragmentLifecycleTrackingCallbacks;
    }


    /**
     * BaseUploadManager reads this as seconds and converts it to milliseconds for the request
     * timeout.
     */
    public abstract long connectionTimeout();

    public abstract long multipartTimeout();

    public abstract Object[] parseData(int requestType, String data) throws JSONException;

    public abstract String getPlacesApiKey();

    public abstract String getNoInternetMessage();



}
