package com.lannoro.vis.host;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's startService: as Android does, the service gets a copy of the intent as it was at the call, once,
 * later on the main thread, in the order of the calls (so before the connection of a bindService made after it).
 * Binds never reach onStartCommand. Set in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContext extends ShadowContextImpl {

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        Intent copy = new Intent(service);
        ComponentName name = super.startService(copy);
        // ShadowContextImpl's startService only records the intent; this post is what runs the
        // service.
        new Handler(Looper.getMainLooper()).post(() -> AppHost.deliver(copy));
        return name;
    }
}
