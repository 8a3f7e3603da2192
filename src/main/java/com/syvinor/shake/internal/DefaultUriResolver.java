/*
 * Turns a URI string into a FeedbackAttachment by parsing it and loading it through ResourceLoader
 * with the application held by SdkState.
 */
package com.syvinor.shake.internal;

import android.net.Uri;

import com.syvinor.shake.internal.utils.ResourceLoader;

public class DefaultUriResolver implements UriResolver {

    @Override
    public FeedbackAttachment resolve(String uri) {
        return ResourceLoader.loadFromUri(SdkState.getApplication(), Uri.parse(uri));
    }
}
