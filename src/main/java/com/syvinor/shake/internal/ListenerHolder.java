package com.syvinor.shake.internal;

public abstract class ListenerHolder {

    protected BrandingListener listener;

    public void setListener(BrandingListener listener) {
        this.listener = listener;
    }

    /**
     * Subclasses must null-check listener, since it is null until set and again after clearing.
     */
    public void clearListener() {
        this.listener = null;
    }
}
