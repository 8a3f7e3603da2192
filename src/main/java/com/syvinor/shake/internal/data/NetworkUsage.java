/*
 * One timestamped sample of the network connection, with its type and name, fixed at construction
 * and written by Gson. Only the time can be read, through TimeOccurred.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NetworkUsage implements TimeOccurred, Serializable {

    @Expose
    @SerializedName("network_type")
    private String networkType;

    @Expose
    @SerializedName("network_name")
    private String networkName;

    @Expose
    @SerializedName("time_occurred")
    private String timeOccurred;

    public NetworkUsage(String networkType, String networkName, String timeOccurred) {
        this.networkType = networkType;
        this.networkName = networkName;
        this.timeOccurred = timeOccurred;
    }

    @Override
    public String getTimeOccurred() {
        return timeOccurred;
    }
}
