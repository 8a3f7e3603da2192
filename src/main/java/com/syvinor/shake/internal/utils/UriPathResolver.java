package com.syvinor.shake.internal.utils;

import android.net.Uri;

import com.syvinor.shake.internal.SdkState;

import java.io.File;
import java.io.IOException;

/**
 * Which picked files may be attached: content URIs and files, but no file of the app's own
 * private storage.
 */
public class UriPathResolver {

    public static boolean isAllowedUri(Uri uri) {
        String scheme = uri.getScheme();
        return scheme == null || "content".equals(scheme) || "file".equals(scheme);
    }

    public static boolean isDeniedUri(Uri uri) {
        if (uri.getScheme() != null && !"file".equals(uri.getScheme())) {
            return false;
        }
        try {
            String path = new File(uri.getPath()).getCanonicalPath();
            String dataDir = new File(SdkState.getApplication().getApplicationInfo().dataDir).getCanonicalPath();
            return path.startsWith(dataDir + File.separator);
        } catch (IOException | NullPointerException e) {
            return true;
        }
    }
}
