/*
 * Times network requests for an activity: it records a start timestamp per request type when an
 * upload starts and, when that upload finishes, stores the elapsed milliseconds for the type,
 * which callers read or reset through the callback interface.
 */
package com.common.vyom.android.base;

import android.support.v7.app.AppCompatActivity;

import com.common.vyom.android.networking.UploadManagerCallback;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseActivity extends AppCompatActivity implements UploadManagerCallback {

    protected Map<Integer, Long> apiStartTime = new HashMap<>();
    protected Map<Integer, Long> apiDuration = new HashMap<>();

    @Override
    public void uploadStarted(int requestType, Object data, Object reqObj) {
        apiStartTime.put(requestType, System.currentTimeMillis());
    }

    @Override
    public void uploadFinished(int requestType, Object data, boolean isSuccess, String message, Object reqObj) {
        // A finish with no recorded start is ignored; e.g. a start at 1000 and a finish at 1450
        // store 450 for that type.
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

}
