/*
 * An activity-history entry for one HTTP exchange, holding the method, status, URL, both bodies,
 * the duration and both header maps. All of these are set through setters after construction. It
 * reports NETWORK_REQUEST as its type and sorts by the inherited timestamp.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class NetworkRequest extends ActivityHistoryEvent {

    @Expose
    @SerializedName("method")
    private String method;

    /**
     * The status code is kept as a string, so whatever form the caller passes is sent unchanged.
     */
    @Expose
    @SerializedName("status_code")
    private String statusCode;

    @Expose
    @SerializedName("url")
    private String url;

    @Expose
    @SerializedName("request_body")
    private String requestBody;

    @Expose
    @SerializedName("response_body")
    private String responseBody;

    @Expose
    @SerializedName("duration")
    private float duration;

    /**
     * Both header maps start empty, so their getters return a non-null map unless a setter stores
     * null. The getters return the map itself, so changes made through a getter alter the event.
     */
    @Expose
    @SerializedName("request_headers")
    private Map<String, String> requestHeaders = new HashMap<>();

    @Expose
    @SerializedName("response_headers")
    private Map<String, String> responseHeaders = new HashMap<>();

    @Override
    public Type getActivityHistoryEventType() {
        return Type.NETWORK_REQUEST;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders(Map<String, String> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }
}
