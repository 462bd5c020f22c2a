/*
 * Sets up a Robolectric device from system properties and launches ExampleActivity: the manifest
 * key, the APK path, optional clipboard text and an optional link in the launch Intent. It then
 * idles the main looper until the Activity's install listener answers or 15 s pass. It asserts
 * nothing and only leaves the Activity's printed output.
 */
package com.wellania.installtracesdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.wellania.installtracesdk.TraceTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;

/**
 * Runs ExampleActivity as Android and the device would, from system properties: example.server,
 * example.appKey, example.link (optional), example.clip (optional), example.apk (optional).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("com.installtrace.APP_KEY", System.getProperty("example.appKey"));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        // Without example.apk, the SDK is given a path with no file behind it.
        app.getApplicationInfo().sourceDir = System.getProperty("example.apk", "/nonexistent/base.apk");
        String clip = System.getProperty("example.clip");
        if (clip != null) {
            ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("trace", clip));
        }
        // When example.link is unset the Intent stays ACTION_VIEW with no data, so getWakeUp has
        // no link to read.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String link = System.getProperty("example.link");
        if (link != null)
            intent.setData(Uri.parse(link));

        // On a device the window has focus well within the SDK's 1 s clipboard wait; Robolectric's
        // first Activity can take longer, so the SDK's one thread waits until it has focus.
        CountDownLatch focused = TraceTestSupport.holdTaskThread();
        Robolectric.buildActivity(ExampleActivity.class, intent).setup().windowFocusChanged(true);
        // Released only after setup and focus, so the tasks queued by init run with the window
        // already focused.
        focused.countDown();
        // On timeout the loop simply ends and the test still passes.
        for (long end = System.currentTimeMillis() + 15_000;
             !ExampleActivity.installAnswered && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
