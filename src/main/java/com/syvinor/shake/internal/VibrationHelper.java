package com.syvinor.shake.internal;

import android.content.Context;
import android.os.Vibrator;

/**
 * Vibrates the device, as feedback in the report screen.
 */
public class VibrationHelper {

    private final Context context;

    public VibrationHelper(Context context) {
        this.context = context;
    }

    /**
     * pattern alternates off and on times in milliseconds; repeat is the index to repeat from, or
     * -1 for once.
     */
    public void vibrate(long[] pattern, int repeat) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(pattern, repeat);
        }
    }
}
