/*
 * Gathers app and device facts. The constructor snapshots package, version and build fields once,
 * while the Android ID, channel ID and screen size are computed on demand. The Android ID is
 * cached both in the instance and in PrefsStore's shared preferences. The channel ID is read from
 * the installed APK file through ChannelReader.
 */
package com.wellania.installtracesdk.data;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.wellania.installtracesdk.apk.ChannelReader;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public final class DeviceInfo {
    public final Application app;
    
    // 缓存可以初始化就已经生成的
    
    public final String packageName, osVersion;
    public final Long versionCode;
    public final String versionName, deviceModel, buildId;
    public final String buildDisplay, brand;
    public String androidId;    // 懒加载与缓存
    public final PrefsStore store;

    public static final Object lock = new Object();
    public static DeviceInfo instance;

    @SuppressLint("HardwareIds")
    public DeviceInfo(Context context) {
        app = (Application) context.getApplicationContext();

        packageName = context.getPackageName();
        osVersion = android.os.Build.VERSION.RELEASE;

        // PrefsStore.getInstance returns the shared store, and creating that store requires
        // SdkState to already hold an application context.
        store = PrefsStore.getInstance();

        final PackageManager pm = app.getPackageManager();

        Long vCode = null;
        String vName = null;
        try {
            PackageInfo pi = pm.getPackageInfo(app.getPackageName(), 0);
            // From Android P, getLongVersionCode carries the full 64-bit code; older releases only
            // have the int versionCode, which is widened here.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                vCode = pi.getLongVersionCode();
            } else {
                vCode = (long) pi.versionCode;
            }
            vName = pi.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // If the package lookup fails, both version fields stay null.
        versionCode = vCode;
        versionName = vName;
        deviceModel = android.os.Build.MODEL;
        buildId = android.os.Build.ID;
        buildDisplay = android.os.Build.DISPLAY;
        brand = android.os.Build.BRAND;
    }

    @SuppressLint("HardwareIds")
    public final String getAndroidId() {
        // Resolution order is the instance cache, then the stored preference, then
        // Settings.Secure; an empty or UNKNOWN result is stored as UNKNOWN and returned as an
        // empty string.
        if (this.androidId == null) {
            String id = this.store.prefs.getString("IT_android_id", "");
            if (TextUtils.isEmpty(id)) {
                try {
                    id = Settings.Secure.getString(this.app.getContentResolver(), Settings.Secure.ANDROID_ID);
                } catch (Throwable ignored) {
                }
            }
            // A stored UNKNOWN is non-empty, so Settings.Secure is not asked again and the result
            // stays empty while that preference persists.
            if (TextUtils.isEmpty(id) || id.equals("UNKNOWN")) {
                this.store.putString("IT_android_id", "UNKNOWN");
                this.androidId = "";
            } else {
                this.store.putString("IT_android_id", id);
                this.androidId = id;
            }
        }
        return this.androidId;
    }

    public final String getChannelId() {
        String res = null;
        // 读取channelId
        String sourceDir = this.app.getApplicationInfo().sourceDir;
        RandomAccessFile apk = null;
        FileChannel apkChannel = null;
        try {
            // Opens the installed APK read-only; both the channel and the file are closed in
            // finally, and any IOException leaves the result null.
            apk = new RandomAccessFile(sourceDir, "r");
            apkChannel = apk.getChannel();
            res = ChannelReader.readChannelId(apkChannel);
        } catch (IOException ignored) {
        } finally {
            if (apkChannel != null) {
                try {
                    apkChannel.close();
                } catch (IOException ignored) {
                }
            }
            if (apk != null) {
                try {
                    apk.close();
                } catch (IOException ignored) {
                }
            }
        }
        return res;
    }

    public final int getScreenWidth() {
        Display display = ((WindowManager) this.app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics reports the full display size, without subtracting window decor.
        display.getRealMetrics(dm);

        return dm.widthPixels;
    }

    public final int getScreenHeight() {
        Display display = ((WindowManager) this.app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getRealMetrics(dm);

        // Same lookup as getScreenWidth, returning the height instead.
        return dm.heightPixels;
    }
}
