package com.syvinor.shake.internal;

/**
 * Access to the stored user token and the user's email.
 */
public interface UserStorage {

    String getUserToken();

    String updateUserToken(String serverToken);

    String getEmail();

    void setEmail(String email);

}
