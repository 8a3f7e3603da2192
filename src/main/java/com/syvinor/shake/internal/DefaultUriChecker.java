package com.syvinor.shake.internal;

import android.net.Uri;

import com.syvinor.shake.internal.utils.UriPathResolver;

/**
 * Both checks parse the string and delegate to UriPathResolver. Allowed and denied are asked
 * separately, and neither result is derived from the other.
 */
public class DefaultUriChecker implements MessageFilter {

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean isAllowed(String uri) {
        Uri uri_ = Uri.parse(uri);
        if (UriPathResolver.isAllowedUri(uri_)) {
            return true;
        }
        return false;
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean isDenied(String uri) {
        Uri uri_ = Uri.parse(uri);
        if (UriPathResolver.isDeniedUri(uri_)) {
            return true;
        }
        return false;
    }
}
