/*
 * Request body filled through setters and read only by Gson, which writes the three exposed fields
 * under their names. There are no getters, and a field left unset stays null.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Body of the app registration call.
 */
public class AppRegister implements Serializable {

    @Expose
    @SerializedName("os")
    private String os;

    @Expose
    @SerializedName("bundle_id")
    private String bundleId;

    @Expose
    @SerializedName("platform")
    private String platform;

    public void setOs(String os) {
        this.os = os;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }
}
