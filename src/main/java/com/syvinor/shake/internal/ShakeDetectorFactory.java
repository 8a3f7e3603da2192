/*
 * Builds a new ShakeDetector bound to the given listener on each call.
 */
package com.syvinor.shake.internal;

public class ShakeDetectorFactory {

    public ShakeDetector createShakeDetector(ShakeDetector.OnShakeListener listener) {
        return new ShakeDetector(listener);
    }

}
