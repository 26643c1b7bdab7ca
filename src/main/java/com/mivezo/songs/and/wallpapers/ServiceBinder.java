package com.mivezo.songs.and.wallpapers;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder of a local service: hands the service itself to the screens that bind it. */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        // Weak, so a bound screen does not keep a destroyed service alive. get may give null.
        serviceRef = new WeakReference<S>(service);
    }
}
