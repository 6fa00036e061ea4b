/*
 * Defines hooks notified when a support fragment is created, resumed, paused or stopped.
 */
package com.common.vyom.android.base;

import android.support.v4.app.Fragment;

public interface FragmentLifecycleCallbacks {
    void onFragmentCreated(Fragment fragment);

    void onFragmentResumed(Fragment fragment);

    void onFragmentPaused(Fragment fragment);

    void onFragmentStopped(Fragment fragment);
}
