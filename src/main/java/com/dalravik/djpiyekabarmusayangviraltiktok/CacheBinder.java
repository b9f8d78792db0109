/*
 * Hands back the controller it was built with, typed as T, so a client casts the binder once and
 * then calls the service's controller directly.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

import android.os.Binder;

/**
 * The binder a cache service returns from onBind; a bound client reaches the service through it.
 */
public class CacheBinder<T extends CacheController> extends Binder {

    private final T controller;

    public CacheBinder(T controller) {
        this.controller = controller;
    }

    public T getController() {
        return this.controller;
    }
}
