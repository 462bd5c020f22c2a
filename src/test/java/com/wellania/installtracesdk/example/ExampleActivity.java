/*
 * Calls init, getWakeUp with the launch Intent, and getInstall from onCreate, in that order. The
 * server address comes from the example.server system property, and ExampleRun waits on
 * installAnswered to know the install listener has been called.
 */
package com.wellania.installtracesdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.wellania.installtracesdk.AppData;
import com.wellania.installtracesdk.Configuration;
import com.wellania.installtracesdk.InstallTrace;
import com.wellania.installtracesdk.listener.AppInstallListener;

/**
 * A host app's launcher Activity: starts the SDK and prints what its listeners receive.
 */
public class ExampleActivity extends Activity {
    /**
     * Set by either callback, so ExampleRun's loop ends on an error as well as on success. It is
     * volatile because another loop polls it.
     */
    static volatile boolean installAnswered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app key comes from the manifest meta-data com.installtrace.APP_KEY.
        InstallTrace.init(this, new Configuration().setOwnServer(System.getProperty("example.server")));
        // Prints only when the Intent's link is one the SDK accepts. A launch without a link
        // prints nothing here.
        InstallTrace.getWakeUp(getIntent(), data -> System.out.println("wake-up params: " + data.getParams()));
        InstallTrace.getInstall(new AppInstallListener() {
            @Override
            public void onInstallFinish(AppData appData) {
                System.out.println("install params: " + appData.getParams());
                installAnswered = true;
            }

            @Override
            public void onError(int code, String e) {
                System.out.println("install error: " + code + " " + e);
                installAnswered = true;
            }
        });
    }
}
