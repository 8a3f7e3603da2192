package com.syvinor.shake.internal;

public abstract class ListenerHolder<V extends BrandingListener> {

    protected V view;

    public void setListener(V listener) {
        this.view = listener;
    }

    /**
     * Subclasses must null-check view, since it is null until set and again after clearing.
     */
    public void clearListener() {
        this.view = null;
    }
}
