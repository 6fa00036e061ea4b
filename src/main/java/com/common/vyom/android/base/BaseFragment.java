/*
 * Gives fragments the same per-request-type timing as BaseActivity: start times are recorded on
 * uploadStarted and elapsed milliseconds on uploadFinished. It also keeps a key-value tracking map
 * exposed through TrackedComponent. Both maps live as long as the fragment and are emptied only by
 * the clear methods.
 */
package com.common.vyom.android.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.common.vyom.android.networking.UploadManagerCallback;
import com.common.vyom.android.tracker.TrackedComponent;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseFragment extends Fragment implements TrackedComponent, UploadManagerCallback {

    private Map<Integer, Long> apiStartTime = new HashMap<>();
    private Map<Integer, Long> apiDuration = new HashMap<>();

    /**
     * The application's fragment tracker, which hears this fragment's create, resume, pause and
     * stop; null when the application has none.
     */
    @Nullable
    private FragmentLifecycleCallbacks lifecycleTracker() {
        return getActivity().getApplication() instanceof BaseApplication
                ? ((BaseApplication) getActivity().getApplication()).getFragmentLifecycleTrackingCallbacks() : null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (lifecycleTracker() != null) lifecycleTracker().onFragmentCreated(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (lifecycleTracker() != null) lifecycleTracker().onFragmentResumed(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (lifecycleTracker() != null) lifecycleTracker().onFragmentPaused(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (lifecycleTracker() != null) lifecycleTracker().onFragmentStopped(this);
    }

    @Override
    public void uploadStarted(int requestType, Object data, Object reqObj) {
        apiStartTime.put(requestType, System.currentTimeMillis());
    }

    @Override
    public void uploadFinished(int requestType, Object data, boolean isSuccess, String message, Object reqObj) {
        // Durations are stored only for types with a recorded start; a repeated start overwrites
        // the earlier timestamp, so the latest request is measured.
        if (apiStartTime.containsKey(requestType))
            apiDuration.put(requestType, System.currentTimeMillis() - apiStartTime.get(requestType));
    }

    @Override
    public Map<Integer, Long> getApiDurationData() {
        return apiDuration;
    }

    @Override
    public void clearApiData() {
        apiStartTime.clear();
        apiDuration.clear();
    }

    /**
     * Created with the fragment, so puts are valid even before onCreate.
     */
    private Map<String, Object> trackingData = new HashMap<>();

    protected void putTrackingData(String key, Object value) {
        trackingData.put(key, value);
    }

    protected void putTrackingData(Map<String, Object> data) {
        trackingData.putAll(data);
    }

    public void clearTrackingData() {
        trackingData.clear();
    }

    @Override
    public Map<String, Object> getTrackingData() {
        return trackingData;
    }

}
