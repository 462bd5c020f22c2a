/*
 * Robolectric tests of how trace text reaches the install request as its cP field. Each test
 * resets the SDK through install() and builds clipboard text from the "-installtrace-ps-" prefix
 * and a Base64 payload whose id is trace-5. It then runs init and getInstall against a local
 * TraceServer and reads cP back from the first recorded body. The cases cover text handed in with
 * setTraceData, the clipboard of an Activity that already has focus, and that of an Activity
 * created only after init, whose clipboard is also expected to end up empty.
 */
package com.wellania.installtracesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

import com.wellania.installtracesdk.TraceTestSupport.Result;
import com.wellania.installtracesdk.TraceTestSupport.TraceServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private ClipboardManager clipboard;
    private String clipText;

    /**
     * Must run first in each test. It resets the shared singletons, points the installed APK at an
     * empty file so no channel id is found, and sets the fields the other steps use.
     */
    private Application install() throws Exception {
        app = TraceTestSupport.freshInstall("key1", tmp.newFile("none.apk"));
        clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipText = "-installtrace-ps-" + TraceTestSupport.payload("from=clip", "trace-5");
        return app;
    }

    /**
     * Returns only after getInstall has answered on the main looper, by which point the request is
     * recorded. Index 0 assumes the server saw just this one request.
     */
    private static String sentClipId(TraceServer server) throws Exception {
        Result result = new Result();
        InstallTrace.getInstall(result);
        TraceTestSupport.awaitMain(result::done);
        return server.bodies.get(0).getString("cP");
    }

    @Test
    public void recognisesTraceData() throws Exception {
        install();
        assertTrue(InstallTrace.isTrackData(ClipData.newPlainText("", clipText)));
        // HTML clip data counts too when the marked text sits inside its markup.
        assertTrue(InstallTrace.isTrackData(ClipData.newHtmlText("", "x", "<a id=\"" + clipText + "\">x</a>")));
        assertFalse(InstallTrace.isTrackData(ClipData.newPlainText("", "just text")));
    }

    @Test
    public void setTraceDataIsSentAsClipId() throws Exception {
        install();
        try (TraceServer server = new TraceServer()) {
            InstallTrace.setTraceData(ClipData.newPlainText("", clipText));
            InstallTrace.init(app, new Configuration().setOwnServer(server.url()));
            assertEquals("trace-5", sentClipId(server));
        }
    }

    @Test
    public void focusedActivityClipboardIsSentAsClipId() throws Exception {
        install();
        clipboard.setPrimaryClip(ClipData.newPlainText("", clipText));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        try (TraceServer server = new TraceServer()) {
            InstallTrace.init(activity, new Configuration().setOwnServer(server.url()));
            assertEquals("trace-5", sentClipId(server));
        }
    }

    @Test
    public void resumedActivityClipboardIsSentAndEmptied() throws Exception {
        install();
        clipboard.setPrimaryClip(ClipData.newPlainText("", clipText));
        // The request task waits until the Activity that the tracker picks up has resumed.
        CountDownLatch resumed = TraceTestSupport.holdTaskThread();
        try (TraceServer server = new TraceServer()) {
            InstallTrace.init(app, new Configuration().setOwnServer(server.url()));
            Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true);
            // Releasing the latch only now lets init's queued task run with the Activity already
            // created and focused.
            resumed.countDown();
            assertEquals("trace-5", sentClipId(server));
        }
        assertTrue(TextUtils.isEmpty(clipboard.getText()));
    }
}
