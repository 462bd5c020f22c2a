package com.wellania.installtracesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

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

@RunWith(RobolectricTestRunner.class)
public class InstallTraceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void installParametersComeFromTheServer() throws Exception {
        Application app = TraceTestSupport.freshInstall("key1", TraceTestSupport.writeApk(
                tmp.newFile("app.apk"), TraceTestSupport.CHANNEL_ID, "{\"installtrace_installId\":\"ch-42\"}"));
        try (TraceServer server = new TraceServer()) {
            InstallTrace.init(app, new Configuration().setOwnServer(server.url()));
            Result result = new Result();
            InstallTrace.getInstall(result);
            TraceTestSupport.awaitMain(result::done);

            assertEquals("cH=ch-42&cP=null", result.params);
            assertEquals("/install-trace/api/c/key1", server.paths.get(0));
            assertEquals("ch-42", server.bodies.get(0).getString("cH"));
            assertEquals(InitStatus.SUCCESS, PrefsStore.instance.getInitState());
        }
    }

    @Test
    public void serverErrorReachesOnErrorAndLeavesFailed() throws Exception {
        Application app = TraceTestSupport.freshInstall("key1", tmp.newFile("none.apk"));
        try (TraceServer server = new TraceServer()) {
            server.httpStatus = 500;
            InstallTrace.init(app, new Configuration().setOwnServer(server.url()));
            Result result = new Result();
            InstallTrace.getInstall(result);
            TraceTestSupport.awaitMain(result::done);

            assertEquals(Integer.valueOf(500), result.errorCode);
            assertNull(result.params);
            assertEquals(InitStatus.FAILED, SdkState.instance.status);
            assertEquals(InitStatus.FAILED, PrefsStore.instance.getInitState());
        }
    }
}
