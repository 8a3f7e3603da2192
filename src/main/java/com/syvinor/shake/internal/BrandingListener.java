/*
 * Callback that receives a LocalBranding once it has been loaded.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.internal.data.LocalBranding;

public interface BrandingListener {
    void onBrandingLoaded(LocalBranding branding);
}
