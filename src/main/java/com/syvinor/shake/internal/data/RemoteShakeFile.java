package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A report file already uploaded, known by its server URL.
 */
public class RemoteShakeFile implements Serializable {

    @Expose
    @SerializedName("url")
    private final String url;

    public RemoteShakeFile(String url) {
        this.url = url;
    }
}
