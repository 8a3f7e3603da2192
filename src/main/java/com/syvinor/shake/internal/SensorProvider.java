/*
 * Fetches the system SensorManager once and exposes it through an anonymous SensorAccessor whose
 * three methods forward directly to it.
 */
package com.syvinor.shake.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

public class SensorProvider {
    private final SensorManager sensorManager;

    public SensorProvider(Context context) {
        // Looked up once at construction; every accessor from createSensorAccessor shares this
        // manager.
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public SensorAccessor createSensorAccessor() {
        return new SensorAccessor() {
            @Override
            public Sensor getDefaultSensor(int type) {
                return sensorManager.getDefaultSensor(type);
            }

            @Override
            public void registerListener(ShakeDetector shakeDetector, Sensor accelerometer, int sensorDelayNormal) {
                // ShakeDetector is passed as the sensor event listener, and the third argument is
                // the sampling delay given by the caller.
                sensorManager.registerListener(shakeDetector, accelerometer, sensorDelayNormal);
            }

            @Override
            public void unregisterListener(ShakeDetector shakeDetector, Sensor accelerometer) {
                sensorManager.unregisterListener(shakeDetector, accelerometer);
            }
        };
    }
}
