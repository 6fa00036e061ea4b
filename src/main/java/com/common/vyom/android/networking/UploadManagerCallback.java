/*
 * Listener contract for request start and finish events, plus reading and resetting the collected
 * per-type durations.
 */
package com.common.vyom.android.networking;

import java.util.Map;

public interface UploadManagerCallback {

    void uploadStarted(int reqType, Object data, Object reqObj);

    void uploadFinished(int reqType, Object data, boolean isSuccess, String message, Object reqObj);

    Map<Integer, Long> getApiDurationData();

    void clearApiData();
}
