package com.syvinor.shake.presentation;

import android.app.Activity;

/**
 * The report screen. ShakeActivityLauncher opens it with the paths of the report's screenshot and
 * video in the extras KEY_SCREENSHOT_FILE_PATH and KEY_VIDEO_FILE_PATH. Its views and presenters
 * come with the SDK's screens.
 */
public class ShakeActivity extends Activity {
}
