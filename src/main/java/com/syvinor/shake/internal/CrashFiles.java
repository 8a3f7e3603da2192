/*
 * Builds the path of a crash zip in a "crashes" folder under the app's private files directory,
 * creating the folder if it is missing. The name is made of the platform, crash type, first six
 * characters of the report token, current timestamp and SDK version, for example
 * Android-type-abcdef-timestamp-SDK-version.zip.
 */
package com.syvinor.shake.internal;

import android.content.Context;

import com.syvinor.shake.internal.utils.TimestampUtils;

import java.io.File;

public class CrashFiles {

    public static File getCrashesDirectory(Context context) {
        File file = new File(context.getFilesDir(), "crashes");
        file.mkdir();
        return file;
    }

    public static File getCrashFile(Context context, String crashType) {
        return new File(getCrashesDirectory(context), buildArchiveName(crashType));
    }

    private static String buildArchiveName(String crashType) {
        String sdkVersion = "14.1.0";
        return "Android" + "-" +
                crashType + "-" +
                SdkState.getReportToken().substring(0, 6) + "-" +
                TimestampUtils.getCurrentTimestamp() + "-SDK-" + sdkVersion +
                ".zip";
    }

}
