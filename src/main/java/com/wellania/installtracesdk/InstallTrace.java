/*
 * Public entry point of the SDK. init stores the application and configuration in the shared
 * SdkState, then queues an InstallRequestTask that collects device and clipboard data, posts it
 * and reports the result. getInstall registers the listener that this task reports to, and it
 * throws if init has not run first. setTraceData supplies clip data that the task checks before
 * the system clipboard. getWakeUp reads parameters straight from an incoming deep-link Intent
 * without sending any request.
 */
package com.wellania.installtracesdk;

import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.wellania.installtracesdk.data.ClipboardReader;
import com.wellania.installtracesdk.data.InitStatus;
import com.wellania.installtracesdk.data.InstallClipData;
import com.wellania.installtracesdk.data.InstallRequestTask;
import com.wellania.installtracesdk.data.PrefsStore;
import com.wellania.installtracesdk.data.SdkState;
import com.wellania.installtracesdk.data.TaskExecutor;
import com.wellania.installtracesdk.data.WebParamData;
import com.wellania.installtracesdk.params.AppKeyReader;
import com.wellania.installtracesdk.params.ParamParser;
import com.wellania.installtracesdk.listener.AppInstallListener;
import com.wellania.installtracesdk.listener.AppWakeUpListener;

public class InstallTrace {
    /**
     * 初始化
     */
    public static void init(Context context) {
        // Builds a default configuration whose only set value is the app key read by AppKeyReader.
        if (context != null) {
            Configuration config = new Configuration();
            String appKey = AppKeyReader.readAppKey(context);
            config.setAppKey(appKey);
            init(context, config);
        } else throw new IllegalArgumentException("Context 不能为空, 初始化失败");
    }

    /**
     * 初始化
     */
    public static void init(Context context, Configuration config) {
        if (context == null)
            throw new IllegalArgumentException("Context 不能为空， 初始化失败");
        SdkState state = SdkState.instance;
        // Kept for later use by getInstall's retry, the clipboard setup and DeviceInfo
        // construction in the task.
        state.app = (Application) context.getApplicationContext();
        if (config == null) {
            config = new Configuration();
            config.setAppKey(AppKeyReader.readAppKey(context));
        }
        state.config = config;
        // A supplied config without an app key gets one from AppKeyReader. If both are empty, init
        // throws after app and config have already been stored.
        if (TextUtils.isEmpty(config.getAppKey())) {
            String appKey = AppKeyReader.readAppKey(context);
            if (TextUtils.isEmpty(appKey)) {
                throw new IllegalArgumentException("AppKey 不能为空，初始化失败");
            }
            config.setAppKey(appKey);
        }
        PrefsStore installStore = PrefsStore.instance;
        // Status is read from persisted storage. A stored SUCCESS from an earlier run, or this
        // process's own request still running, makes this call return without sending a request.
        // A stored INITIALIZING left by a process that ended mid-request is sent again.
        boolean requesting = InitStatus.INITIALIZING.equals(state.status);
        state.status = installStore.getInitState();
        if (requesting || state.status.code == InitStatus.SUCCESS.code) {
            return;
        }
        // Only UNINITIALIZED moves to INITIALIZING here. A stored FAILED stays FAILED while the
        // new task runs, so a getInstall call in that window starts init again.
        if (state.status.code == InitStatus.UNINITIALIZED.code) {
            state.status = InitStatus.INITIALIZING;
            installStore.setInitState(state.status);
        }
        // This must come before the task is queued, because the task's readClipboard uses the
        // manager and latch that this call sets up.
        ClipboardReader.instance.init(context);
        TaskExecutor.getInstance().executor.execute(new InstallRequestTask());
    }

    /**
     * 判断剪切板是否是分享数据
     *
     * @param clipData 剪切板的 ClipData
     */
    public static boolean isTrackData(ClipData clipData) {
        // Accepts the same clip types as ClipboardReader.isTraceData but does not look for the
        // trace marker in the text.
        InstallClipData data = InstallClipData.parse(clipData);
        if (data == null)
            return false;
        // 1: 纯文本, 2: 网页文本
        return data.clipType == 1 ||
                data.clipType == 2;
    }

    /**
     * 设置追踪数据
     *
     * @param clipData 剪切板的 ClipData
     */
    public static void setTraceData(ClipData clipData) {
        SdkState state = SdkState.instance;
        // The value is only stored here. It takes effect only if it is set before a queued task
        // reaches readClipboard.
        state.clipData = clipData;
    }

    /**
     * 获取已安装 APP 参数
     *
     * @param installListener 安装监听
     */
    public static void getInstall(AppInstallListener installListener) {
        SdkState state = SdkState.instance;
        // InitStatus.equals compares codes only, so a status restored from preferences still
        // matches these constants.
        if (InitStatus.UNINITIALIZED.equals(state.status))
            throw new IllegalArgumentException("未初始化，请先调用 init 进行初始化");
        // The listener is stored first, so the task queued by init reports to it when it finishes.
        if (InitStatus.FAILED.equals(state.status)) {
            Log.e("installtracesdk", "初始化失败，尝试再次初始化");
            state.installListener = installListener;
            init(state.app.getApplicationContext(), state.config);
            return;
        }
        // The running task reads installListener only when it finishes, so storing the listener
        // here is enough for it to get that result.
        if (InitStatus.INITIALIZING.equals(state.status)) {
            Log.e("installtracesdk", "正在初始化中，暂缓 getInstall 的请求");
            state.installListener = installListener;
            return;
        }
        // On SUCCESS a new task is queued. It replays the stored response when that response had
        // status 200, and otherwise sends a fresh request.
        state.installListener = installListener;
        TaskExecutor.getInstance().executor.execute(new InstallRequestTask());
    }

    /**
     * 获取唤醒参数
     *
     * @param intent  intent
     * @param wakeUpListener 唤醒监听
     */
    public static void getWakeUp(Intent intent, AppWakeUpListener wakeUpListener) {
        if (wakeUpListener == null) {
            Log.e("installtracesdk", "getWakeUp wakeUpListener 是空");
            return;
        }
        if (SdkState.instance.app == null) {
            Log.e("installtracesdk", "context is null, please invoke ShareTrace.init(context) first.");
            return;
        }
        // Only URIs whose host is tracehost.example and whose path contains "/pm/" are handled.
        // Everything after the first "/pm/" is parsed, so the path "/x/pm/abc" yields "abc". Any
        // other URI, or params that fail to parse, returns without calling the listener.
        Uri uri = intent.getData();
        if (uri == null)
            return;
        String path = uri.getPath();
        if (TextUtils.isEmpty(path) || !path.contains("/pm/")) {
            return;
        }
        String host = uri.getHost();
        if ("tracehost.example".equals(host)) {
            String params = path.substring(path.indexOf("/pm/") + 4);
            WebParamData webParam = ParamParser.parseParams(params);
            if (webParam != null) {
                AppData appData = new AppData();
                appData.setParams(webParam.param);
                wakeUpListener.onWakeUpFinish(appData);
            }
        }
    }
}
