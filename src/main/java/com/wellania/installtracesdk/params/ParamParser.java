/*
 * Decodes a Base64 string of UTF-8 JSON into a WebParamData, logging and returning null on any
 * failure.
 */
package com.wellania.installtracesdk.params;

import android.util.Base64;
import android.util.Log;

import com.wellania.installtracesdk.data.WebParamData;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class ParamParser {
    
    public static WebParamData parseParams(String param) {
        try {
            byte[] decoded = Base64.decode(param, Base64.DEFAULT);
            JSONObject jsonObject = new JSONObject(new String(decoded, StandardCharsets.UTF_8));
            WebParamData webParamData = new WebParamData();
            // getString throws when any of the three keys is missing, so partial JSON fails as a
            // whole.
            webParamData.appKey = jsonObject.getString("a");
            webParamData.param = jsonObject.getString("d");
            webParamData.installId = jsonObject.getString("m");
            return webParamData;
        } catch (Exception e) {
            Log.e("installtracesdk", "解析参数失败:" + e.getMessage());
            return null;
        }
    }
}
