/*
 * Contract for reported screens: getTrackingData supplies the base properties of each time-spent
 * event.
 */
package com.common.vyom.android.tracker;

import com.common.vyom.android.networking.UploadManagerCallback;

import java.util.Map;

public interface TrackedComponent extends UploadManagerCallback {

    public Map<String, Object> getTrackingData();
}
