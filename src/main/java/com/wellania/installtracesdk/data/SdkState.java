/*
 * Process-wide singleton holding the state that InstallTrace, ClipboardReader and
 * InstallRequestTask share: status, configuration, application, host-supplied clip and listener.
 * Only status is volatile.
 */
package com.wellania.installtracesdk.data;

import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.wellania.installtracesdk.Configuration;
import com.wellania.installtracesdk.listener.AppInstallListener;

public final class SdkState {

    public volatile InitStatus status = InitStatus.UNINITIALIZED;

    public Configuration config;

    public Application app;

    public ClipData clipData;

    public AppInstallListener installListener;

    /**
     * Bound to the main looper, so posted callbacks run on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public static final SdkState instance = new SdkState();

    public static SdkState getInstance() {
        return instance;
    }

    /**
     * Throws NullPointerException if called before init has set app.
     */
    public final Context getAppContext() {
        return app.getApplicationContext();
    }
}
