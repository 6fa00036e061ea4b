/*
 * The example app's screen: a tracked activity that hosts ExampleFragment and listens to every
 * request type.
 */
package com.common.vyom.android.example;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.common.vyom.android.base.TrackedActivity;

import static com.common.vyom.android.example.ExampleUploadManager.*;

public class ExampleActivity extends TrackedActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in this activity's tracking data, so the event it sends when stopped carries
        // screen=items, as TrackingTest checks.
        putTrackingData("screen", "items");
        // On recreation the fragment manager restores the fragment from the saved state, so adding
        // it again would put a second copy on screen.
        if (savedInstanceState == null) {
            // commitNow rather than commit makes the fragment findable by the tag "items" as soon
            // as onCreate returns; the tests look it up right after setup.
            getSupportFragmentManager().beginTransaction().add(new ExampleFragment(), "items").commitNow();
        }
        // The manager lives in the application and outlives this activity, so onDestroy must
        // remove exactly these types.
        uploadManager().addCallback(this, ITEMS, CREATE_ITEM, ITEM, PLACES);
    }

    @Override
    protected void onDestroy() {
        uploadManager().removeCallback(this, ITEMS, CREATE_ITEM, ITEM, PLACES);
        super.onDestroy();
    }

    private ExampleUploadManager uploadManager() {
        return ((ExampleApplication) getApplication()).getUploadManager();
    }

    @Override
    public void uploadStarted(int requestType, Object data, Object reqObj) {
        // The super call starts the timer for this request type that getApiDurationData later
        // reads.
        super.uploadStarted(requestType, data, reqObj);
        Log.i("ExampleActivity", "uploadStarted " + requestType + " " + data + " " + reqObj);
    }

    @Override
    public void uploadFinished(int requestType, Object data, boolean isSuccess, String message, Object reqObj) {
        super.uploadFinished(requestType, data, isSuccess, message, reqObj);
        Log.i("ExampleActivity", "uploadFinished " + requestType + " " + isSuccess + " '" + message + "' " + reqObj + " " + data);
    }
}
