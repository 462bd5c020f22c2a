/*
 * Reads the battery charge level for the install request. On API 24 and later it reads the level
 * directly from BatteryManager. On older versions it registers for the sticky battery broadcast
 * and waits at most one second for it to arrive.
 */
package com.wellania.installtracesdk.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class BatteryMonitor {

    /**
     * Holds the last level read. It stays at its previous value, initially 0, if the broadcast
     * does not arrive in time.
     */
    public int level = 0;

    /**
     * A CountDownLatch cannot be reset. Once the first broadcast has counted it down, later calls
     * on older versions no longer wait.
     */
    public final CountDownLatch levelLatch = new CountDownLatch(1);

    public static final BatteryMonitor instance = new BatteryMonitor();

    /**
     * 获取电池的相对等级
     */
    public final int readBatteryLevel() {
        Context appContext = SdkState.instance.app.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            BatteryManager bm = (BatteryManager) appContext.getSystemService(Context.BATTERY_SERVICE);
            level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } else {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            // ACTION_BATTERY_CHANGED is sticky, so this receiver is normally called soon after it
            // registers. It unregisters itself after the first delivery.
            appContext.registerReceiver(new BroadcastReceiver() {
                public final void onReceive(Context context, Intent intent) {
                    level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    levelLatch.countDown();
                    appContext.unregisterReceiver(this);
                }
            }, filter);
            try {
                levelLatch.await(1, TimeUnit.SECONDS);
            } catch (Exception e) {
                Log.e("installtracesdk", "battery countdown error:" + e.getMessage());
            }
        }
        return level;
    }
}
