package com.syvinor.shake.internal;

/**
 * Slot of ServiceRegistry.setServiceComponent; nothing in the SDK provides one.
 */
public interface ServiceComponent {
}
