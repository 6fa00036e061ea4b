/*
 * Builds and queues Volley requests for numbered request types and fans their start and finish
 * events out to registered listeners. A subclass maps each type to a RequestInfo holding a base
 * URL and an HTTP method. Callers pass a type, a URL suffix or query parameters, and a body, and
 * the body type picks a JSON or a multipart request. Responses are parsed through the
 * application's parseData into a data, success flag and message triple before listeners get
 * uploadFinished. setContext must run first because it supplies the application hooks and creates
 * the request queue.
 */
package com.common.vyom.android.networking;

import android.content.Context;
import android.os.Debug;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.common.vyom.android.base.BaseApplication;
import com.common.vyom.android.utils.CommonUtils;
import com.crashlytics.android.Crashlytics;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseUploadManager {

    /**
     * Created in setContext; handleApiCall recreates it lazily if it is still null, but the other
     * send paths assume it exists.
     */
    private RequestQueue mRequestQueue;
    protected Context context;
    protected BaseApplication app;

    /**
     * Listeners per request type; each list holds a given listener at most once, and a list may
     * stay in the map empty after removals.
     */
    private HashMap<Integer, ArrayList<UploadManagerCallback>> callbacks = new HashMap<>();

    /**
     * Supplies the base URL and HTTP method for each request type used by the send methods.
     */
    protected abstract Map<Integer, RequestInfo> getRequestMap();

    /**
     * Called with the data element that parseData reads from the body of a 410 response.
     */
    protected abstract void handleApiGone(Object data);

    public abstract Map<String, String> getHeaders();
    public abstract Map<String, String> getFeatureListHeaders();

    /**
     * The application hooks are captured only when the given context is the BaseApplication
     * itself; the queue is built on that application.
     */
    public void setContext(Context context) {
        this.context = context;
        if (context instanceof BaseApplication) {
            app = (BaseApplication) context;
        }

        mRequestQueue = Volley.newRequestQueue(app);
    }

    /**
     * Registers the listener for every given type, creating the list on first use; the contains
     * check stops a second registration from adding a duplicate.
     */
    public void addCallback(UploadManagerCallback callback, Integer... requestTypes) {
        for (Integer requestType : requestTypes) {
            if (!callbacks.containsKey(requestType)) {
                ArrayList<UploadManagerCallback> tempList = new ArrayList<>();
                tempList.add(callback);
                callbacks.put(requestType, tempList);
            }
            if (!callbacks.get(requestType).contains(callback))
                callbacks.get(requestType).add(callback);

        }
        // Memory check tied to registration: if native heap allocation exceeds 70% of the VM's
        // maximum memory, the application is asked to clear its cache; e.g. 150 MB against 200 MB
        // gives 0.75.
        if (app != null && (((double) Debug.getNativeHeapAllocatedSize() / Runtime.getRuntime().maxMemory()) > 0.7)) {
            app.clearCache();
        }
    }

    /**
     * Types that were never registered, and listeners not in the list, are skipped; emptied lists
     * stay in the map.
     */
    public void removeCallback(UploadManagerCallback callback, Integer... types) {
        for (Integer reqType : types) {
            if (callbacks.containsKey(reqType) && callbacks.get(reqType).contains(callback)) {
                callbacks.get(reqType).remove(callback);
            }
        }
    }

    /**
     * Sends at NORMAL priority, appending URL unencoded to the base URL when it is non-empty.
     * Listeners get uploadStarted with the full URL before the request is queued, and a null body
     * is sent as an empty JSON object.
     */
    public void apiCall(int requestType, String URL, Object data, Object reqObj) {
        RequestInfo requestInfo = getRequestMap().get(requestType);
        String requestUrl = requestInfo.url;

        if (!TextUtils.isEmpty(URL)) {
            requestUrl = requestUrl.concat(URL);
        }
        int networkRequestType = requestInfo.getNetworkRequestType();

        if (callbacks.get(requestType) != null) {
            for (UploadManagerCallback callback : callbacks.get(requestType)) {
                callback.uploadStarted(requestType, requestUrl, reqObj);
            }
        }

        Request<?> volleyRequestObject = null;
        if (data instanceof JSONObject) {
            volleyRequestObject = getJsonObjectRequest(networkRequestType, requestUrl, (JSONObject) data, requestType, Request.Priority.NORMAL, reqObj);
        } else if (data instanceof byte[]) {
            volleyRequestObject = getMultiPartRequest(networkRequestType, requestUrl, (byte[]) data, requestType, Request.Priority.NORMAL, reqObj);
        } else if (data == null) {
            volleyRequestObject = getJsonObjectRequest(networkRequestType, requestUrl, new JSONObject(), requestType, Request.Priority.NORMAL, reqObj);
        }
        mRequestQueue.add(volleyRequestObject);
    }

    /**
     * Wraps a JSON body in a JsonObjectRequest whose success and error listeners route to
     * handleResponse and handleError, carrying the request type and reqObject so listeners can
     * match the result to the call. The timeout is connectionTimeout() seconds converted to
     * milliseconds, e.g. 30 becomes 30000, with zero retries and a backoff multiplier of 1.0.
     */
    private JsonObjectRequest getJsonObjectRequest(int networkRequestType, final String URL, final JSONObject jsonObject, final int requestType, final Request.Priority priority, final Object reqObject) {
        CommonUtils.VLog("Volley", "URL : " + URL);

        final long time = System.currentTimeMillis();
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(networkRequestType, URL, jsonObject,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        handleResponse(response, requestType, URL, time, reqObject);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(error, requestType, URL, time, reqObject);

            }
        }) {

            @Override
            public Request.Priority getPriority() {
                return priority;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers come from the subclass's getHeaders() on each send.
                Map<String, String> headers = BaseUploadManager.this.getHeaders();
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    System.out.println(entry.getKey() + " <<<<<</>>>>>> ***");
                }

                return BaseUploadManager.this.getHeaders();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };

        // change retry and timeout policies.
        jsObjRequest
                .setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(app.connectionTimeout()), 0, 1.0f));
        // The tag that cancelAllRequests matches.
        jsObjRequest.setTag(reqObject);

        return jsObjRequest;

    }

    /**
     * Builds a multipart upload that is always POST, whatever the mapped method, and sends the
     * bytes as one part named file with the filename file_cover.jpg and type image/jpeg. Its
     * timeout uses multipartTimeout() seconds with zero retries.
     */
    private VolleyMultipartRequest getMultiPartRequest(int networkRequestType, final String URL, final byte[] fileData, final int requestType, final Request.Priority priority, final Object reqObject) {

        CommonUtils.VLog("Volley", "URL : " + URL);

        final long time = System.currentTimeMillis();
        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, URL,
                new Response.Listener<NetworkResponse>() {

                    @Override
                    public void onResponse(NetworkResponse response) {
                        try {
                            // The raw response bytes are decoded with the platform default charset
                            // and parsed as JSON; if parsing fails, the exception goes to
                            // Crashlytics and the listeners get it as an error.
                            handleResponse(new JSONObject(new String(response.data)), requestType, URL, time, reqObject);
                        } catch (JSONException e) {
                            Crashlytics.logException(e);
                            e.printStackTrace();
                            handleError(new ParseError(e), requestType, URL, time, reqObject);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(error, requestType, URL, time, reqObject);
            }
        }) {

            @Override
            public Request.Priority getPriority() {
                return priority;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return BaseUploadManager.this.getHeaders();
            }


            @Override
            protected Map<String, VolleyMultipartRequest.DataPart> getByteData() {
                Map<String, VolleyMultipartRequest.DataPart> params = new HashMap<String, VolleyMultipartRequest.DataPart>();
                params.put("file", new DataPart("file_cover.jpg", fileData, "image/jpeg"));
                return params;
            }
        };

        // change retry and timeout policies.
        multipartRequest
                .setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(app.multipartTimeout()), 0, 1.0f));
        multipartRequest.setTag(reqObject);

        return multipartRequest;

    }

    /**
     * Delivers a finish event to the listeners of the type with an empty message and no network
     * call.
     */
    public void sendEvent(int eventType, Object data, boolean isSuccess, Object reqObj) {
        if (callbacks.containsKey(eventType)) {
            for (UploadManagerCallback callback : callbacks.get(eventType))
                callback.uploadFinished(eventType, data, isSuccess, "", reqObj);
        }
    }

    /**
     * Expects parseData to return a three-element array of data, success flag and message. If
     * parsing throws, the default array is kept, so listeners get an empty string as data, false
     * and an empty message.
     */
    private void handleResponse(JSONObject response, int requestType, String URL, long time, Object reqObject) {
        CommonUtils.VLog("Volley", "Response : " + response.toString());

        Object[] dataArray = {"", false, ""};
        try {
            dataArray = app.parseData(requestType, response.toString());
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        // Failed results raise a toast: the server message when the device is online and the
        // message is non-empty, or the application's no-connection message when the device is
        // offline.
        if (dataArray != null && dataArray.length == 3 && !(boolean) dataArray[1]) {
            if (CommonUtils.isNetworkAvailable(context)) {
                if ((!dataArray[2].equals(""))) {
                    Toast.makeText(context, (String) dataArray[2], Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, app.getNoInternetMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        if (callbacks.get(requestType) != null) {
            for (UploadManagerCallback callback : callbacks.get(requestType))
                callback.uploadFinished(requestType, dataArray[0], (boolean) dataArray[1], String.valueOf(dataArray[2]), reqObject);
        }

    }

    /**
     * Every error reaches listeners as a failure with an empty message; only a 410 body supplies
     * data.
     */
    private void handleError(VolleyError error, int requestType, String URL, long time, Object reqObject) {
        CommonUtils.VLog("Volley", "Error : " + error.toString());
        Object data = null;
        if (error.networkResponse != null) {
            int statusCode = error.networkResponse.statusCode;
            // A 401 triggers logout. A 410 decodes the body with the charset named in the response
            // headers, parses it, and passes its data element to handleApiGone and the listeners.
            if (statusCode == 401) {
                app.logout();
            } else if (statusCode == 410) {
                try {
                    String jsonString = new String(error.networkResponse.data,
                            HttpHeaderParser.parseCharset(error.networkResponse.headers));
                    data = app.parseData(requestType, jsonString)[0];
                    handleApiGone(data);
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        // The no-connection toast is shown for any error while the device is offline, whatever the
        // status code.
        if (!CommonUtils.isNetworkAvailable(context)) {
            Toast.makeText(context, app.getNoInternetMessage(), Toast.LENGTH_SHORT).show();
        }

        if (callbacks.get(requestType) != null) {
            for (UploadManagerCallback callback : callbacks.get(requestType))
                callback.uploadFinished(requestType, data, false, "", reqObject);
        }
    }

    /**
     * Queries the type's URL, which must already hold a query string because input and key are
     * appended with &; input is URL-encoded first. It runs at HIGH priority, and uploadStarted
     * receives null as reqObj while the finish events carry tag.
     */
    public void getPlacesFromApi(int reqType, String input, String tag) {
        input = CommonUtils.encodeURL(input);

        String apiKey = app.getPlacesApiKey();

        RequestInfo requestInfo = getRequestMap().get(reqType);
        String requestUrl = requestInfo.getUrl();
        requestUrl = requestUrl + "&input=" + input + "&key=" + apiKey;
        int networkRequestType = requestInfo.getNetworkRequestType();

        if (callbacks.get(reqType) != null) {
            for (UploadManagerCallback callback : callbacks.get(reqType)) {
                callback.uploadStarted(reqType, requestUrl, null);
            }
        }

        Request<?> volleyRequestObject = getJsonObjectRequest(networkRequestType, requestUrl, new JSONObject(), reqType, Request.Priority.HIGH, tag);
        mRequestQueue.add(volleyRequestObject);
    }


    /**
     * Base URL and Volley method code for one request type; the URL may hold String.format
     * placeholders that handleApiCall fills.
     */
    protected static class RequestInfo {

        private String url;
        private int networkRequestType;

        public RequestInfo(String url, int networkRequestType) {
            this.url = url;
            this.networkRequestType = networkRequestType;
        }

        public String getUrl() {
            return url;
        }

        public int getNetworkRequestType() {
            return networkRequestType;
        }
    }

    /**
     * Same as apiCall with a parameter map, but with a caller-chosen priority instead of HIGH.
     */
    public void apiCallWithPriority(int requestType, HashMap<String, Object> requestParams, Object data, Object reqObj, Request.Priority priority, Object... formatter) {
        handleApiCall(requestType, requestParams, data, reqObj, priority, formatter);
    }

    public void apiCall(int requestType, HashMap<String, Object> requestParams, Object data, Object reqObj, Object... formatter) {
        handleApiCall(requestType, requestParams, data, reqObj, Request.Priority.HIGH, formatter);
    }

    /**
     * Builds the URL by formatting the base URL with formatter when it is non-empty, then adding a
     * query string from requestParams; the body type then selects the request as in the
     * suffix-based apiCall.
     */
    public void handleApiCall(int requestType, HashMap<String, Object> requestParams, Object data, Object reqObj, Request.Priority priority, Object... formatter) {
        RequestInfo requestInfo = getRequestMap().get(requestType);
        String requestUrl = requestInfo.getUrl();
        if (formatter != null && formatter.length > 0) {
            requestUrl = String.format(requestUrl, formatter);
        }

        String queryString = "";

        // Each key and value is URL-encoded and joined with &, and the trailing & is trimmed; e.g.
        // {page=2, size=10} becomes ?page=2&size=10, in whatever order the HashMap yields.
        if (requestParams != null && requestParams.size() > 0) {

            queryString += "?";

            Iterator it = requestParams.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                queryString += CommonUtils.encodeURL((String) pair.getKey()) + "=" + CommonUtils.encodeURL(String.valueOf(pair.getValue())) + "&";
            }

            if (queryString.endsWith("&")) {
                queryString = queryString.substring(0, queryString.length() - 1);
            }
        }

        requestUrl = requestUrl.concat(queryString);
        int networkRequestType = requestInfo.getNetworkRequestType();

        if (callbacks.get(requestType) != null) {
            for (UploadManagerCallback callback : callbacks.get(requestType)) {
                callback.uploadStarted(requestType, requestUrl, reqObj);
            }
        }

        Request<?> volleyRequestObject = null;
        if (data instanceof JSONObject) {
            volleyRequestObject = getJsonObjectRequest(networkRequestType, requestUrl, (JSONObject) data, requestType, priority, reqObj);
        } else if (data instanceof byte[]) {
            volleyRequestObject = getMultiPartRequest(networkRequestType, requestUrl, (byte[]) data, requestType, priority, reqObj);
        } else if (data == null) {
            volleyRequestObject = getJsonObjectRequest(networkRequestType, requestUrl, new JSONObject(), requestType, priority, reqObj);
        }

        // Recovers from a missing queue by creating one from the context, or from the application
        // if context is null; if both are null, the request is not queued.
        if (mRequestQueue == null) {
            CommonUtils.VLog("uploadmanger", "empty request queue for requestType" + requestType + " with priority " + priority);
            if (context != null) {
                mRequestQueue = Volley.newRequestQueue(context);
            } else if (app != null) {
                mRequestQueue = Volley.newRequestQueue(app);
            }
        }

        if (mRequestQueue != null) {
            mRequestQueue.add(volleyRequestObject);
        }
    }

    /**
     * Cancels queued requests whose tag equals the given value through Volley's cancelAll.
     */
    public void cancelAllRequests(String reqObj) {
        mRequestQueue.cancelAll(request -> reqObj.equals(request.getTag()));
    }


}
