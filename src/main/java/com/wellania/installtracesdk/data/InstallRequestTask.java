/*
 * Runs on the SDK executor to get install parameters and deliver them to the listener on the main
 * thread. If the stored status is SUCCESS and a stored response with status 200 exists, that
 * response is replayed. Otherwise it builds a JSON body of device details, local addresses, the
 * clipboard install ID, channel and battery level, and POSTs it to the app-key path. It then
 * records SUCCESS or FAILED in SdkState and preferences and reports the result. Only a result with
 * status 200 is saved for replay.
 */
package com.wellania.installtracesdk.data;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.wellania.installtracesdk.AppData;
import com.wellania.installtracesdk.Configuration;
import com.wellania.installtracesdk.listener.AppInstallListener;

import java.io.BufferedOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public final class InstallRequestTask
        implements Runnable {

    @Override public final void run() {
        PrefsStore installStore = PrefsStore.instance;
        ParamsResult paramsResult = null;
        // A stored response that fails to parse or has another status falls through to a fresh
        // request.
        if (installStore.getInitState().code == InitStatus.SUCCESS.code) {
            String data = installStore.prefs.getString("IT_install_data", "");
            if (!TextUtils.isEmpty(data)) {
                try {
                    JSONObject json = new JSONObject(data);
                    int status = json.getInt("status");
                    String message = json.getString("message");
                    String installId = json.getString("installId");
                    String params = json.getString("params");
                    paramsResult = new ParamsResult(status, message, installId, params);
                } catch (Exception e) {
                    paramsResult = null;
                }
                if (paramsResult != null && paramsResult.status == 200) {
                    postInstallResult(paramsResult);
                    return;
                }
            }
        }

        // DeviceInfo is created once under its lock, so tasks running at the same time share one
        // instance.
        synchronized (DeviceInfo.lock) {
            if (DeviceInfo.instance == null) {
                Context appContext = SdkState.instance.app.getApplicationContext();
                DeviceInfo.instance = new DeviceInfo(appContext);
            }
        }
        DeviceInfo deviceInfo = DeviceInfo.instance;

        HashMap<String, Object> params = new HashMap<>();
        //包名
        params.put("pN", deviceInfo.packageName);
        //版本名
        params.put("aV", deviceInfo.versionName);
        //版本Code
        params.put("c", deviceInfo.versionCode);
        //手机型号
        params.put("mL", deviceInfo.deviceModel);
        //品牌
        params.put("bR", deviceInfo.brand);
        //id
        params.put("bI", deviceInfo.buildId);
        params.put("dD", deviceInfo.buildDisplay);
        params.put("sV", deviceInfo.osVersion);
        params.put("sHA", null);
        //操作系统名称
        params.put("oS", "android");
        //设置应用屏幕的宽高
        params.put("sw", deviceInfo.getScreenWidth());
        params.put("sh", deviceInfo.getScreenHeight());

        // Collects each non-loopback, non-link-local address of each interface, joined by commas.
        // A SocketException leaves whatever was collected so far, possibly nothing.
        List<String> addresses = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                while (interfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = interfaces.nextElement();
                    Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                    if (inetAddresses != null) {
                        while (inetAddresses.hasMoreElements()) {
                            InetAddress inetAddress = inetAddresses.nextElement();
                            if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                                String host = inetAddress.getHostAddress();
                                if (!TextUtils.isEmpty(host))
                                    addresses.add(host);
                            }
                        }
                    }
                }
            }
        } catch (SocketException e) {
            Log.e("installtracesdk", e.toString());
        }
        //本设备的网络IP地址
        params.put("iiS", TextUtils.join(",", addresses));
        Configuration config = SdkState.instance.config;
        // readClipboard can block for up to one second while waiting for the clipboard.
        if (config.isEnableClipboard())
            params.put("cP", ClipboardReader.instance.readClipboard());
        //本设备的android id
        if (config.isAndroidId()) {
            params.put("aI", deviceInfo.getAndroidId());
        }
        params.put("sdV", "1.1.23");
        //应用渠道名
        params.put("cH", deviceInfo.getChannelId());
        // On versions before API 24 this can block for up to one second.
        params.put("bL", BatteryMonitor.instance.readBatteryLevel());
        // A fresh random UUID on each run, so repeated requests from one install differ in this
        // field.
        params.put("cD", UUID.randomUUID().toString());

        // The app key ends the path, so key K gives /install-trace/api/c/K, prefixed by ownServer
        // or the default host.
        String server = SdkState.instance.config.getOwnServer();
        String url = String.format("/install-trace/api/c/%s", SdkState.instance.config.getAppKey());
        if (TextUtils.isEmpty(server)) {
            url = "https://api.tracehost.example" + url;
        } else {
            url = server + url;
        }
        byte[] data = new JSONObject(params).toString().getBytes(StandardCharsets.UTF_8);
        Log.e("installtracesdk", "发起 http 请求： " + url);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            // 设置请求是json
            connection.setRequestProperty("Content-Type", "application/json");
            // 连接超时
            connection.setConnectTimeout(SdkState.instance.config.getConnectTimeout());
            // 读取数据超时
            connection.setReadTimeout(SdkState.instance.config.getReadTimeout());

            // In fixed-length mode the body written later must be exactly data.length bytes.
            if (data != null) {
                // 设置请求数据的多少，这句代码要放在connect()之前
                connection.setFixedLengthStreamingMode(data.length);
            }
            connection.setRequestProperty("Connection", "close");
            // 建立连接，如果上面的自定义的配置项不设置，则会使用默认值
            connection.connect();
            // 获取输出流，最后关闭流
            if (data != null) {
                BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());
                out.write(data);
                out.flush();
                out.close();
            }
            // 返回结果
            paramsResult = HttpResponseParser.parseResponse(connection);
        } catch (Exception e) {
            Log.e("installtracesdk", e.toString());
            // Connection and write failures become status -1 with the exception message, so
            // paramsResult is non-null below.
            paramsResult = new ParamsResult(-1, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Only a result with status 200 is saved for replay. Anything else marks FAILED, which
        // makes the next getInstall call run init again.
        if (paramsResult.status == 200) {
            SdkState.instance.status = InitStatus.SUCCESS;
            installStore.setInitState(InitStatus.SUCCESS);
            installStore.putString("IT_install_data", paramsResult.toJson());
        } else {
            Log.e("installtracesdk", "http 请求返回状态错误 res:" + paramsResult.toJson());
            SdkState.instance.status = InitStatus.FAILED;
            installStore.setInitState(InitStatus.FAILED);
        }
        // The result is reported whether the request succeeded or failed.
        postInstallResult(paramsResult);
    }

    /**
     * 提交获取参数结果
     */
    public final void postInstallResult(ParamsResult result) {
        Log.e("installtracesdk", "获取参数结果:" + result.toJson());

        SdkState state = SdkState.instance;
        Handler handler = state.handler;
        // The listener is read only when the task finishes, so one set by getInstall while the
        // request ran still gets this result. With no listener set, nothing is delivered.
        final AppInstallListener installListener = state.installListener;
        if (installListener != null) {
            // The handler is bound to the main looper, so the callback runs on the main thread.
            handler.post(()->notifyInstallResult(result, installListener));
        }
    }

    public static void notifyInstallResult(ParamsResult paramsResult, AppInstallListener listener) {
        // Status 200 calls onInstallFinish with the params string. Any other status goes to
        // onError, for example -1 for network failures and -2 for an unparsable body.
        if (paramsResult.status == 200) {
            AppData appData = new AppData();
            appData.setParams(paramsResult.params);
            listener.onInstallFinish(appData);
        } else listener.onError(paramsResult.status, paramsResult.message);
    }
}
