/*
 * Callback contract: onInstallFinish delivers AppData, onError a code and message.
 */
package com.wellania.installtracesdk.listener;

import com.wellania.installtracesdk.AppData;

public interface AppInstallListener {

    void onInstallFinish(AppData appData);

    void onError(int code, String e);
}
