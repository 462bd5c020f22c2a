/*
 * Carries a status code, a message, an install ID and a parameter string, and renders them as a
 * JSON object or as a readable string.
 */
package com.wellania.installtracesdk.data;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public final class ParamsResult {
    /**
     * 返回结果
     */
    public int status;
    public String message;

    /**
     * 安装传递参数
     */
    public String params;

    /**
     * 生成 的 installId
     */
    public String installId;

    /**
     * Leaves installId and params null.
     */
    public ParamsResult(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public ParamsResult(int status, String message, String installId, String params) {
        this.status = status;
        this.message = message;
        this.installId = installId;
        this.params = params;
    }

    /**
     * JSONObject.put with a null value removes the key, so null fields are left out of the JSON;
     * any exception returns null instead of a string.
     */
    public final String toJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("status", this.status);
            o.put("message", this.message);
            o.put("installId", this.installId);
            o.put("params", this.params);
            return o.toString();
        } catch (Exception e) {
            return null;
        }
    }

    @NonNull
    @Override
    public final String toString() {
        return "ParamsResult{" +
                "status=" + status +
                ", message='" + message + '\'' +
                ", params='" + params + '\'' +
                ", installId='" + installId + '\'' +
                '}';
    }
}
