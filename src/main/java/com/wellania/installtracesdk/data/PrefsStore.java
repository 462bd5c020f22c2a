/*
 * Wraps the SDK's private shared preferences file. It offers string writes and an init state that
 * is stored as a small JSON object with state and message fields.
 */
package com.wellania.installtracesdk.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONObject;

public final class PrefsStore {
    /**
     * Created when the class loads, so SdkState must already hold an application context;
     * otherwise the constructor's IllegalArgumentException makes class initialization fail.
     */
    public static final PrefsStore instance = new PrefsStore();

    public static PrefsStore getInstance() {
        return instance;
    }

    public final SharedPreferences prefs;

    public PrefsStore() {
        final Context ctx = SdkState.getInstance().getAppContext();
        if (ctx == null) {
            throw new IllegalArgumentException("请先初始化后再调用SharedPreferences");
        }
        prefs = ctx.getSharedPreferences("install_trace_preference", Context.MODE_PRIVATE);
    }

    public final InitStatus getInitState() {
        String stateStr = prefs.getString("IT_init_state", "");
        InitStatus state = null;
        try {
            if (!TextUtils.isEmpty(stateStr)) {
                JSONObject js = new JSONObject(stateStr);
                int code = js.getInt("state");
                String message = js.getString("message");
                state = new InitStatus(code, message);
            }
        } catch (Exception e) {
            // ignore
        }
        // A missing, empty or malformed stored value, or one that lacks either field, falls back
        // to UNINITIALIZED.
        if (state == null) {
            state = InitStatus.UNINITIALIZED;
        }
        return state;
    }

    public final void setInitState(InitStatus state) {
        String stateStr = "";
        try {
            JSONObject js = new JSONObject();
            js.put("state", state.code);
            js.put("message", state.message);
            stateStr = js.toString();
        } catch (Exception e) {
            // ignore
        }
        // If serialization fails, an empty string is stored, and getInitState reads that back as
        // UNINITIALIZED.
        putString("IT_init_state", stateStr);
    }

    public final void putString(String key, String value) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // apply updates the in-memory values at once and writes to disk asynchronously, without
        // reporting failure.
        editor.apply();
    }
}
