package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Answer of a file upload: where the server keeps the file.
 */
public class RemoteUrl implements Serializable {

    @Expose
    @SerializedName("url")
    private String url;

    public String getUrl() {
        return url;
    }
}
