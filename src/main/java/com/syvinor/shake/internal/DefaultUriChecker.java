/*
 * Parses each URI string with Uri.parse and passes the allow and deny checks on to
 * UriPathResolver.
 */
package com.syvinor.shake.internal;

import android.net.Uri;

import com.syvinor.shake.internal.utils.UriPathResolver;

public class DefaultUriChecker implements MessageFilter {

    @Override
    public boolean isAllowed(String uri) {
        return UriPathResolver.isAllowedUri(Uri.parse(uri));
    }

    @Override
    public boolean isDenied(String uri) {
        return UriPathResolver.isDeniedUri(Uri.parse(uri));
    }
}
