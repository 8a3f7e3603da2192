package com.syvinor.shake.internal;

/**
 * Access to the screenshot and video paths of the report being composed.
 */
public interface UserStorage {

    String getVideoPath();

    String updateVideoPath(String path);

    String getScreenshotPath();

    void setScreenshotPath(String path);

}
