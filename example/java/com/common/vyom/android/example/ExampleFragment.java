/*
 * A tracked part of ExampleActivity's screen that listens to the item requests.
 */
package com.common.vyom.android.example;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.common.vyom.android.base.BaseFragment;

import static com.common.vyom.android.example.ExampleUploadManager.*;

public class ExampleFragment extends BaseFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Appears as "section" in the ExampleFragment event unless clearTrackingData runs first,
        // as TrackingTest shows.
        putTrackingData("section", "item list");
        // Three of the activity's four types, without PLACES; onDestroy must remove the same
        // three.
        uploadManager().addCallback(this, ITEMS, CREATE_ITEM, ITEM);
    }

    @Override
    public void onDestroy() {
        uploadManager().removeCallback(this, ITEMS, CREATE_ITEM, ITEM);
        super.onDestroy();
    }

    private ExampleUploadManager uploadManager() {
        // getActivity is non-null while the fragment is attached, which spans onCreate through
        // onDestroy.
        return ((ExampleApplication) getActivity().getApplication()).getUploadManager();
    }

    @Override
    public void uploadFinished(int requestType, Object data, boolean isSuccess, String message, Object reqObj) {
        // The super call stops the timer for this type that uploadStarted began.
        super.uploadFinished(requestType, data, isSuccess, message, reqObj);
        Log.i("ExampleFragment", "uploadFinished " + requestType + " " + isSuccess + " '" + message + "' " + reqObj);
    }
}
