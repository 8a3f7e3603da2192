/*
 * Gson fills accessToken from the token response; with no constructor or setter, it stays null
 * until parsed.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Answer of the OAuth2 token call.
 */
public class Auth implements Serializable {

    @Expose
    @SerializedName("access_token")
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
