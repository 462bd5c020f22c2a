/*
 * Finds an install ID for the install request by checking three sources in order. These are the
 * clip data set through InstallTrace.setTraceData, a clip saved to preferences earlier, and the
 * live system clipboard, which can only be read while an Activity window has focus. init records
 * the calling Activity or registers a lifecycle tracker. readFocusedClip saves any clip of type 1
 * or 2 as JSON under IT_clip_data so a later run can reuse it. The ID is taken from the text after
 * the -installtrace-ps- marker and parsed by ParamParser.
 */
package com.wellania.installtracesdk.data;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.wellania.installtracesdk.lifecycle.ActivityResumeTracker;
import com.wellania.installtracesdk.params.ParamParser;

import org.json.JSONException;
import org.json.JSONObject;

public final class ClipboardReader {
    public static final ClipboardReader instance = new ClipboardReader();

    /**
     * Counted down in init when the starting Activity already yields an ID. Otherwise
     * readClipboard waits up to one second on it before reading the clipboard itself.
     */
    public final CountDownLatch clipLatch = new CountDownLatch(1);
    public final ActivityResumeTracker activityTracker = new ActivityResumeTracker();

    public final SdkState appState = SdkState.getInstance();
    public final PrefsStore installStore = PrefsStore.getInstance();

    public ClipboardManager clipboardManager;
    /**
     * Held weakly so a finished Activity is not kept alive. readFocusedClip returns null when this
     * is unset or cleared.
     */
    public WeakReference<Activity> activityRef = null;

    /**
     * 初始化剪切板
     */
    public final void init(Context context) {
        // Any failure here is swallowed. If it happens before the manager is assigned, later reads
        // return null.
        if (appState.config.isEnableClipboard()) {
            try {
                clipboardManager = (ClipboardManager) SdkState.instance.app.getApplicationContext()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                // Only an Activity context can be read at once, because focus is checked on its
                // window. An Application context registers activityTracker instead.
                if (context instanceof Activity) {
                    activityRef = new WeakReference<>((Activity) context);
                    String data = readFocusedClip();
                    if (!TextUtils.isEmpty(data))
                        clipLatch.countDown();
                } else
                    appState.app.registerActivityLifecycleCallbacks(activityTracker);
            } catch (Throwable ignore) {}
        }
    }

    /**
     * 读取剪切板
     */
    public final String readClipboard() {
        ClipData traceData = appState.clipData;
        InstallClipData clipData;
        // The assignment inside the condition parses the host-supplied clip only when it is
        // non-null. A clip of another type falls through to the stored and live clipboard.
        if (traceData != null && isTraceData(clipData = InstallClipData.parse(traceData)))
            return extractTraceId(clipData);
        else {
            // Keys missing from the saved JSON leave their fields unset. Malformed JSON sets
            // clipData to null, which isTraceData rejects.
            String json = installStore.prefs.getString("IT_clip_data", "");
            if (!TextUtils.isEmpty(json)) {
                try {
                    clipData = new InstallClipData();
                    JSONObject object = new JSONObject(json);
                    if (object.has("pbText"))
                        clipData.plainText = object.optString("pbText");
                    if (object.has("pbHtml"))
                        clipData.htmlText = object.optString("pbHtml");
                    if (object.has("pbType"))
                        clipData.clipType = object.optInt("pbType");
                } catch (JSONException e) {
                    clipData = null;
                }
                // A saved clip of type 1 or 2 ends the search even when it lacks the marker, in
                // which case the result is "".
                if (isTraceData(clipData))
                    return extractTraceId(clipData);
            }
            try {
                // The read happens whether the wait ends early or times out after one second.
                clipLatch.await(1, TimeUnit.SECONDS);
                String clipboardTraceId = readFocusedClip();
                // After a successful read, the clipboard is overwritten with an empty HTML clip
                // and then cleared, so the same ID is not picked up again. readFocusedClip has
                // already saved it to preferences.
                if (!TextUtils.isEmpty(clipboardTraceId)) {
                    try {
                        if (clipboardManager != null) {
                            clipboardManager.setPrimaryClip(ClipData.newHtmlText("", "", null));
                            clipboardManager.setText(null);
                        }
                    } catch (Exception ignored) {}
                }
                return clipboardTraceId;
            } catch (Exception e) {
                Log.e("installtracesdk", "ClipData countDown error:" + e.getMessage());
            }
        }
        return null;
    }
    /**
     * 读取当前获得焦点的 Activity 的剪切板
     */
    public final String readFocusedClip() {
        if (clipboardManager == null) {
            Log.e("installtracesdk", "clipboardManager is NULL");
            return null;
        }
        if (activityRef == null)
            return null;
        Activity activity = activityRef.get();
        // Without window focus the clipboard is not read at all.
        boolean hasFocus = activity != null && activity.hasWindowFocus();
        if (hasFocus) {
            ClipData clipData = clipboardManager.getPrimaryClip();
            InstallClipData clipBoardData = InstallClipData.parse(clipData);
            if (isTraceData(clipBoardData)) {
                JSONObject json = new JSONObject();
                try {
                    json.put("pbText", clipBoardData.plainText);
                    json.put("pbHtml", clipBoardData.htmlText);
                    json.put("pbType", clipBoardData.clipType);
                } catch (JSONException ignored) {}
                // The saved copy lets readClipboard find the clip on a later run without reading
                // the clipboard again.
                installStore.putString("IT_clip_data", json.toString());
                return extractTraceId(clipBoardData);
            }
        }
        return null;
    }

    public final boolean isTraceData(InstallClipData clipData) {
        // 1: 纯文本, 2: 网页文本
        return clipData != null &&
                (clipData.clipType == 1 ||
                 clipData.clipType == 2);
    }

    /**
     * 解析剪切板内容中的 installId
     */
    public final String extractTraceId(InstallClipData clipData) {
        if (clipData == null)
            return null;
        String traceId;
        // Type 1 uses the plain text. Any other type takes the id attribute of the first anchor
        // tag in the HTML, so '<a id="v"' gives "v", and no match gives "".
        if (clipData.clipType == 1) {
            traceId = clipData.plainText;
        } else {
            String htmlText = clipData.htmlText;
            Pattern pattern = Pattern.compile("<a\\s*id=\"(.+?)\"", Pattern.MULTILINE);
            Matcher matcher = pattern.matcher(htmlText);
            if (matcher.find()) {
                traceId = matcher.group(1);
            } else {
                traceId = "";
            }
        }
        // Text without the marker gives "". The substring starts after the marker, e.g.
        // "Open -installtrace-ps-XYZ" gives "XYZ".
        if (!traceId.contains("-installtrace-ps-")) {
            return "";
        }
        int markerLength = "-installtrace-ps-".length();
        WebParamData paramData = ParamParser.parseParams(
                traceId.substring(traceId.indexOf("-installtrace-ps-") + markerLength));
        // A failed parse returns "" rather than null.
        return paramData != null ? paramData.installId : "";
    }

}
