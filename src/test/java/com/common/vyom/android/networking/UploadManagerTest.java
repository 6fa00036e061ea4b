/*
 * Drives ExampleUploadManager against a local ApiServer that answers with a description of each
 * request it got, and checks what reaches the listeners. start points the app at a new server and
 * registers a Recorder for all four request types; the Recorder stores the arguments of every
 * uploadStarted and uploadFinished call. awaitFinished runs the main looper until the Recorder
 * holds a finish with a given request object. The tests cover URLs built from suffixes, query
 * parameters, format arguments and places input, JSON and multipart bodies, listener registration,
 * the heap check, failing answers, HTTP errors, the offline toast and cancelling by tag.
 */
package com.common.vyom.android.networking;

import android.net.ConnectivityManager;
import android.os.Debug;

import com.android.volley.Request;
import com.common.vyom.android.example.ApiServer;
import com.common.vyom.android.example.ExampleApplication;
import com.common.vyom.android.example.ExampleRun;
import com.common.vyom.android.example.ExampleUploadManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.common.vyom.android.example.ExampleUploadManager.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadManagerTest {

    private ApiServer server;
    private ExampleApplication app;
    private ExampleUploadManager uploadManager;
    /**
     * JUnit makes a new instance of the class for each test, so every test starts with an empty
     * Recorder.
     */
    private final Recorder listener = new Recorder();

    @Before
    public void start() throws Exception {
        server = new ApiServer();
        app = ExampleRun.pointAt(server);
        uploadManager = app.getUploadManager();
        // Registered for every type, so each finish in these tests reaches it.
        uploadManager.addCallback(listener, ITEMS, CREATE_ITEM, ITEM, PLACES);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aJsonCallBySuffixCarriesTheHeadersAndBodyAndItsAnswerReachesTheListeners() throws Exception {
        uploadManager.apiCall(CREATE_ITEM, "/drafts", new JSONObject().put("name", "desk lamp"), "create");
        // Read without waiting: apiCall is expected to call uploadStarted before returning, with
        // the full URL, suffix appended, as its data.
        assertArrayEquals(new Object[]{CREATE_ITEM, server.url() + "/items/drafts", "create"}, listener.started.get(0));

        Object[] finished = awaitFinished("create");
        // Elements 2 to 4 are isSuccess, message and the request object.
        assertEquals(Arrays.asList(true, "", "create"), Arrays.asList(finished).subList(2, 5));
        JSONObject echo = (JSONObject) finished[1];
        assertEquals("POST /items/drafts", echo.getString("method") + " " + echo.getString("path"));
        // The server reports header names in lower case.
        assertEquals("1.0", echo.getJSONObject("headers").getString("x-app-version"));
        assertEquals("desk lamp", echo.getJSONObject("body").getString("name"));

        uploadManager.apiCall(CREATE_ITEM, "", null, "empty");
        // A null JSON body is expected to arrive as {}.
        assertEquals("{}", ((JSONObject) awaitFinished("empty")[1]).getJSONObject("body").toString());
    }

    @Test
    public void queryParametersArriveIntactAndFormatArgumentsFillTheUrl() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("q", "lamp & shade");
        params.put("page size", 20);
        // The space in "page size" and the & in "lamp & shade" must survive encoding, and the
        // Integer 20 arrives as "20"; "42" fills the %s of the ITEM URL.
        uploadManager.apiCall(ITEM, params, new JSONObject(), "update", "42");
        // With null parameters no query is added, so the echo's query is empty.
        uploadManager.apiCallWithPriority(ITEM, null, null, "low", Request.Priority.LOW, "7");

        JSONObject update = (JSONObject) awaitFinished("update")[1];
        assertEquals("PUT /items/42", update.getString("method") + " " + update.getString("path"));
        assertEquals("lamp & shade", update.getJSONObject("query").getString("q"));
        assertEquals("20", update.getJSONObject("query").getString("page size"));
        JSONObject low = (JSONObject) awaitFinished("low")[1];
        assertEquals("/items/7", low.getString("path"));
        assertEquals(0, low.getJSONObject("query").length());
    }

    @Test
    public void aByteBodyIsPostedAsOneMultipartFile() throws Exception {
        // Contains CR LF and "--", which look like multipart framing, so only a boundary unlike
        // the content keeps the bytes intact.
        byte[] image = {(byte) 0xFF, (byte) 0xD8, '\r', '\n', '-', '-', 0, 42};
        // Even though ITEMS is mapped to GET, a byte[] body is expected to go out as a multipart
        // POST.
        uploadManager.apiCall(ITEMS, "", image, "cover");

        JSONObject echo = (JSONObject) awaitFinished("cover")[1];
        assertEquals("POST", echo.getString("method"));
        assertEquals("1.0", echo.getJSONObject("headers").getString("x-app-version"));
        assertEquals(1, echo.getJSONArray("parts").length());
        JSONObject part = echo.getJSONArray("parts").getJSONObject(0);
        // One part named "file" as image/jpeg; here the request object "cover" gives the file name
        // file_cover.jpg.
        assertEquals("file file_cover.jpg image/jpeg", part.getString("name") + " " + part.getString("filename") + " " + part.getString("type"));
        // The server hands back the part's bytes in Base64.
        assertArrayEquals(image, Base64.getDecoder().decode(part.getString("content")));
    }

    @Test
    public void aPlacesQueryAppendsTheEncodedInputAndTheKey() throws Exception {
        uploadManager.getPlacesFromApi(PLACES, "Lake Como & Co", "where");
        // uploadStarted gets the finished URL as its data but null as its request object, while
        // the finish, awaited by "where", carries it.
        assertArrayEquals(new Object[]{PLACES, server.url() + "/places?language=en&input=Lake+Como+%26+Co&key=example-places-key", null},
                listener.started.get(0));

        JSONObject query = ((JSONObject) awaitFinished("where")[1]).getJSONObject("query");
        assertEquals("en|Lake Como & Co|example-places-key", query.getString("language") + "|" + query.getString("input") + "|" + query.getString("key"));
    }

    @Test
    public void eventsReachTheTypesListenersOnceUntilRemoved() {
        Recorder other = new Recorder();
        uploadManager.addCallback(other, ITEMS);
        // Registering the same listener twice for ITEMS still delivers each event once, as the
        // size of 1 below shows.
        uploadManager.addCallback(other, ITEMS, PLACES);

        // sendEvent reaches listeners straight through uploadFinished, with "" as its message.
        uploadManager.sendEvent(ITEMS, "data", true, "event");
        assertEquals(1, other.finished.size());
        assertArrayEquals(new Object[]{ITEMS, "data", true, "", "event"}, other.finished.get(0));
        uploadManager.sendEvent(CREATE_ITEM, "data", true, "event");
        // other is not registered for CREATE_ITEM, so its count stays at 1.
        assertEquals(1, other.finished.size());

        // Removes ITEMS only; the PLACES registration stays.
        uploadManager.removeCallback(other, ITEMS);
        uploadManager.sendEvent(ITEMS, "data", false, "event");
        uploadManager.sendEvent(PLACES, "data", false, "event");
        assertEquals(2, other.finished.size());
        assertEquals(PLACES, other.finished.get(1)[0]);
        // listener is registered for all four types, so it got all four events.
        assertEquals(4, listener.finished.size());
        // sendEvent never calls uploadStarted.
        assertTrue("no request", listener.started.isEmpty());
    }

    @Test
    @Config(shadows = UploadManagerTest.HeapShadow.class)
    public void aNearlyFullNativeHeapAsksTheAppToClearItsCache() {
        // At 65 percent of the maximum memory, adding a callback must not clear the cache.
        HeapShadow.allocated = (long) (Runtime.getRuntime().maxMemory() * 0.65);
        uploadManager.addCallback(new Recorder(), ITEMS);
        assertTrue(ShadowLog.getLogsForTag("ExampleApplication").isEmpty());

        HeapShadow.allocated = (long) (Runtime.getRuntime().maxMemory() * 0.75);
        uploadManager.addCallback(new Recorder(), ITEMS);
        // At 75 percent it must: the check runs inside addCallback, and
        // ExampleApplication.clearCache logs "clearCache".
        assertEquals("clearCache", ShadowLog.getLogsForTag("ExampleApplication").get(0).msg);
    }

    @Test
    public void failedAndUnreadableAnswersReachTheListenersAsFailures() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("success", "maybe");
        uploadManager.apiCall(ITEMS, params, null, "unreadable");
        // An answer whose success cannot be read arrives with "" as its data, false and an empty
        // message, and shows no toast.
        assertArrayEquals(new Object[]{ITEMS, "", false, "", "unreadable"}, awaitFinished("unreadable"));
        assertEquals(0, ShadowToast.shownToastCount());

        params.put("success", "false");
        params.put("message", "Out of stock");
        uploadManager.apiCall(ITEMS, params, null, "online");
        Object[] online = awaitFinished("online");
        assertEquals(Arrays.asList(false, "Out of stock"), Arrays.asList(online).subList(2, 4));
        // A readable failure passes its message both to the listeners and to a toast.
        assertEquals("Out of stock", ShadowToast.getTextOfLatestToast());

        goOffline();
        uploadManager.apiCall(ITEMS, params, null, "offline");
        awaitFinished("offline");
        // Offline, the toast shows getNoInternetMessage instead of the answer's message.
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void httpErrorsLogOutHandTheGoneBodyOnAndToastOnlyOffline() throws Exception {
        app.getSharedPreferences(ExampleApplication.SETTINGS, 0).edit().putInt("userId", 42).commit();
        uploadManager.apiCall(ITEMS, "/status/401", null, "401");
        // A 401 reaches the listeners with null data and logs the user out.
        assertArrayEquals(new Object[]{ITEMS, null, false, "", "401"}, awaitFinished("401"));
        assertFalse("logged out", app.getSharedPreferences(ExampleApplication.SETTINGS, 0).contains("userId"));

        uploadManager.apiCall(ITEMS, "/status/410", null, "410");
        Object[] gone = awaitFinished("410");
        assertEquals(false, gone[2]);
        // A 410 hands the parsed answer body on as its data.
        assertEquals("/items/status/410", ((JSONObject) gone[1]).getString("path"));
        // JSONObject.toString escapes each / as \/, so the logged body has "status\/410".
        assertTrue(ShadowLog.getLogsForTag("ExampleUploadManager").get(0).msg.contains("status\\/410"));
        // Online, HTTP errors show no toast.
        assertEquals(0, ShadowToast.shownToastCount());

        goOffline();
        uploadManager.apiCall(ITEMS, "/status/500", null, "500");
        // Offline, a 500 still gives null data, and the no-internet toast appears.
        assertNull(awaitFinished("500")[1]);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingATagDropsItsRequestsOnly() throws Exception {
        uploadManager.apiCall(ITEMS, "", null, "dropped");
        uploadManager.getPlacesFromApi(PLACES, "Como", "dropped");
        uploadManager.apiCall(CREATE_ITEM, "", null, "kept");
        // A new String equal to, but not the same object as, the request object the first two
        // calls used: cancelling is expected to match by equality and drop both of them, the
        // places call included.
        uploadManager.cancelAllRequests(new String("dropped"));

        awaitFinished("kept");
        // Waits half a second more so that any cancelled request that still finished would be
        // counted below.
        long end = System.currentTimeMillis() + 500;
        ExampleRun.await(() -> System.currentTimeMillis() > end);
        assertEquals(1, listener.finished.size());
    }

    private void goOffline() {
        // With no active network, isNetworkAvailable returns false.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    private Object[] awaitFinished(Object reqObj) throws InterruptedException {
        // Fails after ten seconds if no finish with that request object arrives.
        ExampleRun.await(() -> listener.finishedWith(reqObj) != null);
        return listener.finishedWith(reqObj);
    }

    /**
     * What a listener is told: the arguments of each call.
     */
    private static class Recorder implements UploadManagerCallback {
        final List<Object[]> started = new ArrayList<>();
        final List<Object[]> finished = new ArrayList<>();

        @Override
        public void uploadStarted(int reqType, Object data, Object reqObj) {
            started.add(new Object[]{reqType, data, reqObj});
        }

        @Override
        public void uploadFinished(int reqType, Object data, boolean isSuccess, String message, Object reqObj) {
            finished.add(new Object[]{reqType, data, isSuccess, message, reqObj});
        }

        Object[] finishedWith(Object reqObj) {
            for (Object[] call : finished) {
                // Returns the first finish whose request object equals the one asked for.
                if (reqObj.equals(call[4])) return call;
            }
            return null;
        }

        @Override
        public Map<Integer, Long> getApiDurationData() {
            // The Recorder keeps no timings, so it answers null.
            return null;
        }

        @Override
        public void clearApiData() {
        }
    }

    @Implements(Debug.class)
    public static class HeapShadow {
        static long allocated;

        @Implementation
        protected static long getNativeHeapAllocatedSize() {
            return allocated;
        }
    }
}
