/*
 * Captures HTTP exchanges as NetworkRequest records and stores them in the shared activity event
 * store while activity history is on. recordConnection builds a record from an HttpURLConnection
 * and the bodies the caller read, then passes it to recordRequest. recordRequest caps and checks
 * the bodies, lets the privacy manager filter or drop the record, optionally masks sensitive data
 * through the settings store, and queues the store write on its own cached thread pool.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.internal.data.NetworkRequest;
import com.syvinor.shake.internal.utils.TimestampUtils;
import com.syvinor.shake.internal.utils.Logger;
import com.syvinor.shake.internal.utils.NetworkUtils;
import com.syvinor.shake.internal.utils.StringUtils;
import com.syvinor.shake.internal.utils.PrintableText;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkRequestRecorder {
    private final ActivityEventStore eventStore;
    private final PrivacyManager sanitizer;
    private final FeatureFlags settings;
    private final ExecutorService executor;

    public NetworkRequestRecorder(
            ActivityEventStore eventStore,
            FeatureFlags settings,
            PrivacyManager sanitizer
    ) {
        this.eventStore = eventStore;
        this.settings = settings;
        this.sanitizer = sanitizer;
        // A cached pool makes a new thread when none is idle, so store writes don't queue behind
        // each other.
        this.executor = Executors.newCachedThreadPool();
    }

    private void redactBinaryRequestBody(NetworkRequest networkRequest) {
        // A body that is not printable text is replaced by the literal "Binary data".
        if (!PrintableText.isPrintableText(networkRequest.getRequestBody())) {
            networkRequest.setRequestBody("Binary data");
        }
    }

    private void truncateRequestBody(NetworkRequest networkRequest) {
        // Caps the body at 1024 * 1024 = 1,048,576 bytes.
        networkRequest.setRequestBody(StringUtils.truncateToBytes(networkRequest.getRequestBody(), 1024 * 1024));
    }

    private void redactBinaryResponseBody(NetworkRequest networkRequest) {
        if (!PrintableText.isPrintableText(networkRequest.getResponseBody())) {
            networkRequest.setResponseBody("Binary data");
        }
    }

    private void truncateResponseBody(NetworkRequest networkRequest) {
        networkRequest.setResponseBody(StringUtils.truncateToBytes(networkRequest.getResponseBody(), 1024 * 1024));
    }

    public List<NetworkRequest> getNetworkRequests() {
        return eventStore.getNetworkRequests();
    }

    public void recordRequest(NetworkRequest request) {
        if (!settings.isActivityHistoryEnabled()) {
            return;
        }

        // Truncation runs before the printable check, so only the kept part of a large body is
        // tested.
        truncateRequestBody(request);
        truncateResponseBody(request);
        redactBinaryRequestBody(request);
        redactBinaryResponseBody(request);

        // The privacy manager may return a different object or null, and null drops the request.
        NetworkRequest postRedactionRequest = sanitizer.filterNetworkRequest(request);
        if (postRedactionRequest == null) {
            return;
        }

        // Masking changes postRedactionRequest in place on the calling thread, before the store
        // write is queued.
        boolean redactionMaskingEnabled = SdkState.getGlobalReportConfiguration().isSensitiveDataRedactionEnabled();
        if (redactionMaskingEnabled) {
            ServiceRegistry.getSettingsStore().redact(postRedactionRequest);
        }

        // Only the store insertion runs on the pool, so the record it adds has already been
        // truncated and redacted.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                eventStore.addNetworkRequest(postRedactionRequest);
            }
        });
    }

    public void recordConnection(HttpURLConnection connection, String requestBody, String responseBody) {
        if (!settings.isActivityHistoryEnabled()) {
            return;
        }

        String url = connection.getURL().toString();
        // Request properties can be read only before the connection is made, which reading the
        // response code does.
        Map<String, String> requestHeaders = NetworkUtils.flattenHeaders(connection.getRequestProperties());

        String responseCode = "";
        try {
            // getResponseCode connects and waits for the response if needed; on an IOException the
            // status stays an empty string.
            responseCode = String.valueOf(connection.getResponseCode());
        } catch (IOException e) {
            Logger.error("Failed retrieving response code", e);
        }

        String requestMethod = connection.getRequestMethod();
        Map<String, String> responseHeaders = NetworkUtils.flattenHeaders(connection.getHeaderFields());

        NetworkRequest request = new NetworkRequest();
        request.setUrl(url);
        request.setStatusCode(responseCode);
        request.setMethod(requestMethod);
        request.setRequestBody(requestBody);
        request.setRequestHeaders(requestHeaders);
        request.setResponseBody(responseBody);
        request.setResponseHeaders(responseHeaders);
        // The timestamp marks when the exchange is recorded, not when the request was sent.
        request.setTimestamp(TimestampUtils.getCurrentTimestamp());

        // recordRequest checks the activity history switch again.
        recordRequest(request);
    }
}
