/*
 * Detects shakes from the accelerometer. Each sample is classed as above or below a fixed
 * magnitude threshold and pushed into ShakeWindow, a linked list covering about the last half
 * second. When the window spans at least 250 ms and about three quarters of its samples are above
 * the threshold, the window is emptied and the listener fires. Evicted and cleared nodes go to
 * NodePool for reuse, so steady sampling allocates few new nodes.
 */
package com.syvinor.shake.internal;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {

    private final OnShakeListener listener;
    private SensorAccessor sensorBinding;
    private Sensor sensor;

    /**
     * Compared in squared form, so this is a magnitude limit of 20 in the sensor's units (m/s²).
     */
    private int threshold = 20;
    private final ShakeWindow shakeWindow = new ShakeWindow();

    public ShakeDetector(OnShakeListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true at once if already started, ignoring the new binding. Returns false when there
     * is no accelerometer, leaving the detector stopped.
     */
    public boolean start(SensorAccessor binding) {
        if (sensor != null) {
            return true;
        }

        sensor = binding.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sensorBinding = binding;
            binding.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }

        return sensor != null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean isAboveThreshold = isAboveThreshold(event);
        long timeStampNs = event.timestamp;

        shakeWindow.add(timeStampNs, isAboveThreshold);
        if (shakeWindow.isShaking()) {
            // Reset the window once a shake is detected
            shakeWindow.clear();
            // Fires after clearing, so the next shake needs a fresh 250 ms of samples.
            listener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // intentionally blank
    }

    /**
     * Does nothing when not started. Otherwise it unregisters and empties the window, so a restart
     * begins without stale samples.
     */
    public void stop() {
        if (sensor != null) {
            sensorBinding.unregisterListener(this, sensor);
            sensorBinding = null;
            sensor = null;
            shakeWindow.clear();
        }
    }

    private boolean isAboveThreshold(SensorEvent sensorEvent) {
        float x = sensorEvent.values[0];
        float y = sensorEvent.values[1];
        float z = sensorEvent.values[2];
        // This is a sum of squares, not a root; comparing it with the threshold squared avoids a
        // sqrt. For example, x=y=z=12 gives 432 > 400, so the sample counts as above.
        double accelerationSquareRoot = (x * x + y * y + z * z);

        return accelerationSquareRoot > (threshold * threshold);
    }

    public static class ShakeWindow {

        private final NodePool pool = new NodePool();

        private EventNode head;
        private EventNode tail;

        private int size;
        private int aboveCount;

        // Sliding window over short timeframe of accelerometer events
        void add(long timestampNs, boolean aboveThreshold) {
            // Remove stale events
            evictBefore(timestampNs - 500_000_000L);

            // Every field, next included, is overwritten, because a recycled node still carries
            // its pool link.
            EventNode node = pool.obtain();

            node.timestamp = timestampNs;
            node.aboveThreshold = aboveThreshold;
            node.next = null;

            if (tail != null) {
                tail.next = node;
            }
            tail = node;

            if (head == null) {
                head = node;
            }

            size++;

            if (aboveThreshold) {
                aboveCount++;
            }
        }

        /**
         * The shifts give size/2 + size/4 in integer arithmetic: 10 samples need 5+2=7 above, 4
         * need 2+1=3, and 3 need 1+0=1.
         */
        boolean isShaking() {
            // The window must span at least 250 ms
            if (tail == null || head == null ||
                    tail.timestamp - head.timestamp < 250_000_000L) {
                return false;
            }
            // At least 75% of the samples must be above the threshold
            return aboveCount >= (size >> 1) + (size >> 2);
        }

        // Clear the shaking detector window
        void clear() {
            while (head != null) {
                EventNode node = head;
                head = node.next;
                pool.recycle(node);
            }
            tail = null;
            size = 0;
            aboveCount = 0;
        }

        void evictBefore(long cutoffNs) {
            // Stops once 3 nodes remain, so when samples arrive slowly the window can keep ones
            // older than 500 ms. cutoffNs minus head.timestamp above zero means the head is older
            // than the cutoff.
            while (size >= 4 && head != null &&
                    cutoffNs - head.timestamp > 0) {

                EventNode removed = head;
                if (removed.aboveThreshold) {
                    aboveCount--;
                }

                size--;
                head = removed.next;
                if (head == null) {
                    tail = null;
                }

                pool.recycle(removed);
            }
        }
    }

    /**
     * Free list of EventNodes linked through next. It grows to the largest window seen and never
     * shrinks.
     */
    public static class NodePool {

        private EventNode head;

        EventNode obtain() {
            if (head == null) {
                return new EventNode();
            }
            EventNode node = head;
            head = node.next;

            return node;
        }

        void recycle(EventNode node) {
            node.next = head;
            head = node;
        }
    }

    public static class EventNode {

        long timestamp;
        boolean aboveThreshold;
        EventNode next;
    }

    public interface OnShakeListener {
        void onShake();
    }
}
