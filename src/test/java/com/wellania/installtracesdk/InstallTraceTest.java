/*
 * Robolectric tests of InstallTrace's public flow against a local TraceServer. The server echoes
 * the cH and cP it received back as params, so every assertion on params shows what the SDK sent.
 * Each test resets the shared singletons and preferences with freshInstall, then calls init and
 * then getInstall with a Result whose done() ends awaitMain. The cases cover the channel id read
 * from the APK, a server failure and its retry, the cached answer on a later start, filtering of
 * wake-up links, and how Configuration shapes the request's path and body.
 */
package com.wellania.installtracesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.wellania.installtracesdk.TraceTestSupport.Result;
import com.wellania.installtracesdk.TraceTestSupport.TraceServer;
import com.wellania.installtracesdk.data.InitStatus;
import com.wellania.installtracesdk.data.PrefsStore;
import com.wellania.installtracesdk.data.SdkState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstallTraceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void installParametersComeFromTheServer() throws Exception {
        // The APK carries the channel pair, so the request's cH is ch-42.
        Application app = TraceTestSupport.freshInstall("key1", TraceTestSupport.writeApk(
                tmp.newFile("app.apk"), TraceTestSupport.CHANNEL_ID, "{\"installtrace_installId\":\"ch-42\"}"));
        // A process that ended during its request left INITIALIZING stored; this start sends again.
        PrefsStore.instance.setInitState(InitStatus.INITIALIZING);
        try (TraceServer server = new TraceServer()) {
            InstallTrace.init(app, new Configuration().setOwnServer(server.url()));
            Result result = new Result();
            InstallTrace.getInstall(result);
            TraceTestSupport.awaitMain(result::done);

            // cP=null here, with the clipboard reader on, differs from the cP= seen when the
            // clipboard is switched off and the key is left out of the body.
            assertEquals("cH=ch-42&cP=null", result.params);
            // The last path segment is the app key from the manifest meta-data.
            assertEquals("/install-trace/api/c/key1", server.paths.get(0));
            assertEquals("ch-42", server.bodies.get(0).getString("cH"));
            // A successful request replaces the INITIALIZING state stored above.
            assertEquals(InitStatus.SUCCESS, PrefsStore.instance.getInitState());
        }
    }

    @Test
    public void serverErrorReachesOnErrorAndLeavesFailed() throws Exception {
        Application app = TraceTestSupport.freshInstall("key1", tmp.newFile("none.apk"));
        try (TraceServer server = new TraceServer()) {
            // The body is still the normal JSON answer, yet the listener is expected to get the
            // HTTP status 500 as its error code.
            server.httpStatus = 500;
            InstallTrace.init(app, new Configuration().setOwnServer(server.url()));
            Result result = new Result();
            InstallTrace.getInstall(result);
            TraceTestSupport.awaitMain(result::done);

            assertEquals(Integer.valueOf(500), result.errorCode);
            assertNull(result.params);
            assertEquals(InitStatus.FAILED, SdkState.instance.status);
            assertEquals(InitStatus.FAILED, PrefsStore.instance.getInitState());

            // The next getInstall sends the request again and reaches its listener.
            server.httpStatus = 200;
            Result retry = new Result();
            InstallTrace.getInstall(retry);
            TraceTestSupport.awaitMain(retry::done);
            assertEquals("cH=null&cP=null", retry.params);
            // A second recorded path shows the retry sent a fresh request instead of reusing the
            // failed one.
            assertEquals(2, server.paths.size());
            assertEquals(InitStatus.SUCCESS, PrefsStore.instance.getInitState());
        }
    }

    @Test
    public void laterStartAnswersFromTheCache() throws Exception {
        Application app = TraceTestSupport.freshInstall("key1", TraceTestSupport.writeApk(
                tmp.newFile("app.apk"), TraceTestSupport.CHANNEL_ID, "{\"installtrace_installId\":\"ch-9\"}"));
        try (TraceServer server = new TraceServer()) {
            // With the clipboard off the body has no cP key, which the echo turns into the empty
            // cP= asserted below.
            Configuration config = new Configuration().setOwnServer(server.url()).setEnableClipboard(false);
            InstallTrace.init(app, config);
            Result first = new Result();
            InstallTrace.getInstall(first);
            TraceTestSupport.awaitMain(first::done);

            // A new process: the state in memory starts over, the shared preferences stay.
            SdkState.instance.status = InitStatus.UNINITIALIZED;
            // The second init finds the success stored in preferences, so getInstall answers
            // without a request and the server still counts one.
            InstallTrace.init(app, config);
            Result later = new Result();
            InstallTrace.getInstall(later);
            TraceTestSupport.awaitMain(later::done);

            assertEquals("cH=ch-9&cP=", later.params);
            assertEquals(1, server.paths.size());
        }
    }

    @Test
    public void wakeUpGivesTheLinkParamsOnly() throws Exception {
        TraceTestSupport.freshInstall("key1", tmp.newFile("none.apk"));
        List<String> woken = new ArrayList<>();
        String payload = TraceTestSupport.payload("campaign=7", "trace-1");

        // Only the tracehost.example link under /pm/ reaches the listener, and it receives the
        // payload's params campaign=7, not its id.
        InstallTrace.getWakeUp(link("https://tracehost.example/pm/" + payload), d -> woken.add(d.getParams()));
        assertEquals(List.of("campaign=7"), woken);

        InstallTrace.getWakeUp(link("https://other.example/pm/" + payload), d -> woken.add(d.getParams()));
        InstallTrace.getWakeUp(link("https://tracehost.example/x/" + payload), d -> woken.add(d.getParams()));
        // With SdkState.app cleared, even the accepted link is ignored, so the count stays at one.
        SdkState.instance.app = null;
        InstallTrace.getWakeUp(link("https://tracehost.example/pm/" + payload), d -> woken.add(d.getParams()));
        assertEquals(1, woken.size());
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void configurationShapesTheRequest() throws Exception {
        // A null key leaves APP_KEY out of the manifest meta-data, and init without a
        // Configuration then throws.
        Application app = TraceTestSupport.freshInstall(null, tmp.newFile("none.apk"));
        assertThrows(IllegalArgumentException.class, () -> InstallTrace.init(app));

        try (TraceServer server = new TraceServer()) {
            // A key set in Configuration replaces the missing manifest key and shows up as key2 in
            // the path.
            InstallTrace.init(app, new Configuration().setAppKey("key2").setOwnServer(server.url())
                    .setEnableClipboard(false).setAndroidId(true));
            Result result = new Result();
            InstallTrace.getInstall(result);
            TraceTestSupport.awaitMain(result::done);

            assertEquals("/install-trace/api/c/key2", server.paths.get(0));
            assertFalse(server.bodies.get(0).has("cP"));
            // setAndroidId(true) adds the aI field to the body.
            assertTrue(server.bodies.get(0).has("aI"));
        }
    }
}
