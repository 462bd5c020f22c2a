/*
 * Test fixtures shared by the SDK's Robolectric tests. freshInstall puts the SDK singletons and
 * stored preferences back to a first launch and points the Application at a chosen APK and
 * manifest key. writeApk and payload build the inputs the SDK reads, and TraceServer records each
 * request and echoes it back. awaitMain and holdTaskThread control the two threads the SDK uses:
 * the main looper and TaskExecutor's single thread. Tests call freshInstall first, since all of
 * them share one process and these singletons.
 */
package com.wellania.installtracesdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.wellania.installtracesdk.data.ClipboardReader;
import com.wellania.installtracesdk.data.DeviceInfo;
import com.wellania.installtracesdk.data.InitStatus;
import com.wellania.installtracesdk.data.PrefsStore;
import com.wellania.installtracesdk.data.SdkState;
import com.wellania.installtracesdk.data.TaskExecutor;
import com.wellania.installtracesdk.listener.AppInstallListener;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * What the host app and the device do around the SDK in tests: the manifest's app key, the
 * installed APK, a trace server on 127.0.0.1, and the main looper.
 */
public final class TraceTestSupport {
    /**
     * The pair id under which writeApk stores the channel JSON. ChannelReaderTest shows that the
     * same JSON under another id is not read.
     */
    public static final int CHANNEL_ID = 0x71777777;

    /** Puts the process-wide singletons back to a fresh install of an app with the given key. */
    static Application freshInstall(String appKey, File apk) {
        Application app = RuntimeEnvironment.getApplication();
        SdkState state = SdkState.instance;
        state.app = app;
        state.status = InitStatus.UNINITIALIZED;
        state.installListener = null;
        state.clipData = null;
        // commit rather than apply, so the clear is finished before the test goes on.
        PrefsStore.instance.prefs.edit().clear().commit();
        DeviceInfo.instance = null;
        ClipboardReader.instance.activityRef = null;
        Bundle metaData = new Bundle();
        // A null key leaves the meta-data entry out entirely, which is how tests exercise the
        // missing-key path.
        if (appKey != null)
            metaData.putString("com.installtrace.APP_KEY", appKey);
        // Robolectric's mutable PackageInfo lets the test change the meta-data that the app's
        // package manager reports.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        // The SDK reads the APK from sourceDir. Tests pass an empty file here when they want no
        // channel id.
        app.getApplicationInfo().sourceDir = apk.getPath();
        return app;
    }

    /** Writes a minimal APK: an optional signing block with one pair, an empty central directory and its EOCD. */
    public static File writeApk(File file, Integer id, String value) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (id != null) {
            byte[] v = value.getBytes(StandardCharsets.UTF_8);
            // Equals 8 + 4 + v.length + 24: the pair's length field, its id, the value and the
            // footer. A 30-byte value gives 66, and the buffer holds 74 bytes.
            long size = 8 + 12 + v.length + 24 - 8;
            ByteBuffer block = ByteBuffer.allocate((int) size + 8).order(ByteOrder.LITTLE_ENDIAN);
            // The pair length is 4 + v.length because it counts the 4-byte id along with the
            // value.
            block.putLong(size).putLong(4 + v.length).putInt(id).put(v).putLong(size)
                    .put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
            out.write(block.array());
        }
        ByteBuffer eocd = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN);
        // Fields in order: signature, both disk numbers as one zero int, the two entry counts,
        // central directory size 0, central directory offset, comment length 0. The offset is the
        // bytes written so far, which puts the signing block directly before the empty central
        // directory.
        eocd.putInt(0x06054b50).putInt(0).putShort((short) 0).putShort((short) 0)
                .putInt(0).putInt(out.size()).putShort((short) 0);
        out.write(eocd.array());
        try (OutputStream fos = new FileOutputStream(file)) {
            out.writeTo(fos);
        }
        return file;
    }

    /** The Base64 JSON payload of a trace link or clipboard text. */
    public static String payload(String params, String installId) throws Exception {
        // As the tests use it, d carries the params a wake-up listener gets, and m is the id that
        // ends up sent as cP.
        String json = new JSONObject().put("a", "key1").put("d", params).put("m", installId).toString();
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void awaitMain(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms. Each idle runs whatever the SDK has posted to the main looper, which
        // is where the listener callbacks arrive.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
        }
        throw new AssertionError("timed out");
    }

    /** Holds the SDK's one task thread until the returned latch is counted down. */
    public static CountDownLatch holdTaskThread() {
        // Queues a task that blocks on the latch. With one worker thread, every task queued after
        // it waits as well, so this must be called before the tasks it should hold are queued.
        CountDownLatch release = new CountDownLatch(1);
        TaskExecutor.getInstance().executor.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        return release;
    }

    /** A trace server on 127.0.0.1 that records each request and answers with the channel and clipboard ids it got. */
    public static final class TraceServer implements AutoCloseable {
        final List<String> paths = new CopyOnWriteArrayList<>();
        final List<JSONObject> bodies = new CopyOnWriteArrayList<>();
        final HttpServer server;
        volatile int httpStatus = 200;
        /** When set, the body sent instead of the answer built from the request. */
        public volatile String answer;

        public TraceServer() throws IOException {
            // Port 0 lets the system pick a free port, which url() reads back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                try {
                    // When answer is set, the request is neither parsed nor recorded, so paths and
                    // bodies list only echoed requests.
                    String text = answer;
                    if (text == null) {
                        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                        paths.add(exchange.getRequestURI().getPath());
                        bodies.add(body);
                        // Echoes the received cH and cP. A missing key comes back empty, which
                        // lets the tests see exactly which fields were sent.
                        JSONObject data = new JSONObject().put("installId", "i-" + body.optString("cH"))
                                .put("params", "cH=" + body.optString("cH") + "&cP=" + body.optString("cP"));
                        text = new JSONObject().put("status", 200).put("message", "success").put("data", data).toString();
                    }
                    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
                    // httpStatus applies to the echoed body too, so a status of 500 still carries
                    // a well-formed JSON answer.
                    exchange.sendResponseHeaders(httpStatus, bytes.length);
                    exchange.getResponseBody().write(bytes);
                } catch (Exception e) {
                    // A request body that is not JSON gets status 400 with no body.
                    exchange.sendResponseHeaders(400, -1);
                } finally {
                    exchange.close();
                }
            });
            server.start();
        }

        public String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort();
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }

    /**
     * Records whichever callback arrives first. done() turns true on either one, so awaitMain
     * stops on success and error alike.
     */
    static final class Result implements AppInstallListener {
        volatile String params;
        volatile Integer errorCode;

        @Override
        public void onInstallFinish(AppData appData) {
            params = appData.getParams();
        }

        @Override
        public void onError(int code, String e) {
            errorCode = code;
        }

        boolean done() {
            return params != null || errorCode != null;
        }
    }
}
