package com.wellania.installtracesdk.lifecycle;

import android.app.Activity;

import com.wellania.installtracesdk.data.ClipboardReader;
import com.wellania.installtracesdk.data.SdkState;

import java.lang.ref.WeakReference;

public final class ActivityResumeTracker extends ActivityLifecycleAdapter {
    private void finishAndUnregister() {
        ClipboardReader.instance.clipLatch.countDown();
        SdkState.instance.app.unregisterActivityLifecycleCallbacks(this);
    }
    
    @Override
    public final void onActivityResumed(Activity activity) {
        // Each resume stores the activity weakly and, 300 ms later, counts down clipLatch once
        // and unregisters this tracker.
        activity.getWindow().getDecorView().postDelayed(this::finishAndUnregister, 300);
        ClipboardReader.instance.activityRef = new WeakReference<>(activity);
    }
}
