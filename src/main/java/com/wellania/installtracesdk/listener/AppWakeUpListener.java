/*
 * Callback contract that receives AppData once a wake-up finishes.
 */
package com.wellania.installtracesdk.listener;

import com.wellania.installtracesdk.AppData;

public interface AppWakeUpListener {
    void onWakeUpFinish(AppData data);
}
