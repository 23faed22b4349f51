/*
 * Wraps a service instance so onBind can return it, and a client in the same process can cast the
 * IBinder back and call getService.
 */
package com.obnedex.nadira.abde.basiyte;

import android.os.Binder;

/**
 * Hands a service instance to callers bound from the same process.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
