/*
 * Turns the HTTP response of the install request into a ParamsResult. A non-200 HTTP code becomes
 * the result directly with the server's reason text. Otherwise the body is read as UTF-8 and
 * parsed as JSON for status and message, plus installId and params from its data object when
 * status is 200.
 */
package com.wellania.installtracesdk.data;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import lombok.SneakyThrows;

import org.json.JSONObject;

public final class HttpResponseParser {

    /**
     * 解析返回数据
     *
     * @param connection connection
     */
    @SneakyThrows
    public static ParamsResult parseResponse(HttpURLConnection connection) {
        // @SneakyThrows lets IOException from the connection escape undeclared; InstallRequestTask
        // catches it with its generic handler.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return new ParamsResult(connection.getResponseCode(), connection.getResponseMessage());
        }
        InputStream inputStream = connection.getInputStream();
        ParamsResult result;
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
        String resultData = "";
        String readLine;
        // Lines are joined without separators, so line breaks in the body are dropped, which JSON
        // parsing does not need.
        while ((readLine = reader.readLine()) != null) {
            resultData = resultData + readLine;
        }
        reader.close();
        try {
            JSONObject json = new JSONObject(resultData);
            int status = json.getInt("status");
            String message = json.getString("message");
            result = new ParamsResult(status, message);
            if (status == 200) {
                JSONObject data = json.getJSONObject("data");
                result.installId = data.getString("installId");
                result.params = data.getString("params");
            }
        } catch (Exception e) {
            // Bad JSON or any missing key gives status -2. A body with status 200 but no installId
            // or params therefore also counts as a failure.
            result = new ParamsResult(-2, "解析返回参数失败");
        }
        return result;
    }
}
