/*
 * Adds a key-value tracking map to BaseActivity and exposes it through TrackedComponent.
 */
package com.common.vyom.android.base;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.common.vyom.android.tracker.TrackedComponent;

import java.util.HashMap;
import java.util.Map;

public abstract class TrackedActivity extends BaseActivity implements TrackedComponent {
    /**
     * Null until onCreate runs, so the put, clear and get methods are usable only after
     * super.onCreate has completed here.
     */
    private Map<String, Object> trackingData;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each onCreate starts with an empty map.
        trackingData = new HashMap<>();
    }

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
