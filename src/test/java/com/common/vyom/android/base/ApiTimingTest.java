/*
 * Checks that ExampleActivity and its fragment, each used as an UploadManagerCallback, time each
 * request type from uploadStarted to uploadFinished. Each listener gets starts for types 1 and 2,
 * a 20 ms sleep, then finishes for 1, 2 and a never-started 3. Only types 1 and 2 may have
 * durations, both at least 20 ms, even though type 2 finished as a failure. clearApiData must then
 * empty the durations and also drop any pending start, so a later finish records nothing.
 */
package com.common.vyom.android.base;

import com.common.vyom.android.example.ExampleActivity;
import com.common.vyom.android.networking.UploadManagerCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApiTimingTest {

    @Test
    public void activityAndFragmentTimeEachRequestTypeFromStartToFinish() throws InterruptedException {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // ExampleActivity.onCreate added the fragment under the tag "items" with commitNow, so it
        // can be found right after setup.
        UploadManagerCallback fragment = (UploadManagerCallback) activity.getSupportFragmentManager().findFragmentByTag("items");

        for (UploadManagerCallback listener : new UploadManagerCallback[]{activity, fragment}) {
            listener.uploadStarted(1, "url", null);
            listener.uploadStarted(2, "url", null);
            Thread.sleep(20);
            listener.uploadFinished(1, null, true, "", null);
            listener.uploadFinished(2, null, false, "", null);
            listener.uploadFinished(3, null, true, "", null);

            Map<Integer, Long> durations = listener.getApiDurationData();
            assertEquals(2, durations.size());
            assertTrue(durations.get(1) >= 20 && durations.get(2) >= 20);
            assertFalse("a finish with no start", durations.containsKey(3));

            listener.clearApiData();
            assertTrue(listener.getApiDurationData().isEmpty());
            listener.uploadFinished(1, null, true, "", null);
            assertTrue("the start went with the clear", listener.getApiDurationData().isEmpty());
        }
    }
}
