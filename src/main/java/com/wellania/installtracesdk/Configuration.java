/*
 * Holds the settings that init reads. The app key becomes the last segment of the request path,
 * and the two timeouts, in milliseconds, go to the HTTP connection. Two flags decide whether the
 * clipboard and ANDROID_ID are read, and an optional base address replaces the default host. Each
 * setter returns the same object, so calls can be chained before the object is passed to
 * InstallTrace.init.
 */
package com.wellania.installtracesdk;

import androidx.annotation.NonNull;

public class Configuration {

    /**
     * When this is empty, init fills it from AppKeyReader and throws if that value is empty too.
     */
    private String appKey;

    /**
     * Both timeouts are handed unchanged to HttpURLConnection, where zero means wait without
     * limit.
     */
    private int readTimeout = 10000;
    private int connectTimeout = 2000;

    //是否启用剪切板读取
    private boolean enableClipboard = true;

    /**
     * 是否使用 ANDROID_ID
     */
    private boolean androidId = false;

    /**
     * When null or empty, requests go to the default host. Otherwise the request path, which
     * begins with a slash, is appended directly to this string.
     */
    private String ownServer;

    public String getAppKey() {
        return appKey;
    }

    public Configuration setAppKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public Configuration setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public Configuration setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public boolean isEnableClipboard() {
        return enableClipboard;
    }

    public Configuration setEnableClipboard(boolean enableClipboard) {
        this.enableClipboard = enableClipboard;
        return this;
    }

    public String getOwnServer() {
        return ownServer;
    }

    public Configuration setOwnServer(String ownServer) {
        this.ownServer = ownServer;
        return this;
    }

    public boolean isAndroidId() {
        return androidId;
    }

    public Configuration setAndroidId(boolean androidId) {
        this.androidId = androidId;
        return this;
    }

    @NonNull
    @Override
    public String toString() {
        return "Configuration{" +
                "appKey='" + appKey + '\'' +
                ", readTimeout=" + readTimeout +
                ", connectTimeout=" + connectTimeout +
                ", enableClipboard=" + enableClipboard +
                ", androidId=" + androidId +
                ", ownServer='" + ownServer + '\'' +
                '}';
    }
}
