package com.syvinor.shake.privacy;

import com.syvinor.shake.internal.data.NetworkRequest;

/**
 * Hands a recorded network request to a NetworkRequestsFilter.
 */
public class NetworkRequestEditor {

    private final NetworkRequest request;

    public NetworkRequestEditor(NetworkRequest request) {
        this.request = request;
    }

    public NetworkRequest release() {
        return request;
    }
}
