/*
 * A narrow interface for sensor lookup and ShakeDetector listener registration, so callers need
 * not hold a SensorManager.
 */
package com.syvinor.shake.internal;

import android.hardware.Sensor;

public interface SensorAccessor {
    Sensor getDefaultSensor(int type);

    void unregisterListener(ShakeDetector shakeDetector, Sensor accelerometer);

    void registerListener(ShakeDetector shakeDetector, Sensor accelerometer, int sensorDelayNormal);
}
