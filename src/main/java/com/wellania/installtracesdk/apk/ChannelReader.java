/*
 * Reads an install ID stored in an APK's signing block. The block is found and split into ID-keyed
 * byte buffers, one fixed entry is decoded as UTF-8 JSON, and its installtrace_installId string is
 * returned. Every failure returns null rather than throwing.
 */
package com.wellania.installtracesdk.apk;

import com.wellania.installtracesdk.InstallTraceException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChannelReader {
    /**
     * 从指定Apk文件读取安装信息
     *
     * @param apkChannel apk文件
     * @return installtrace_installId 的值，读取失败时为 null
     */
    public static String readChannelId(FileChannel apkChannel) {
        Map<Integer, ByteBuffer> pairs;
        try {
            // An InstallTraceException or IOException while locating or splitting the block ends
            // the read with null.
            pairs = SigningBlockParser.parsePairs(SigningBlockParser.findSigningBlock(apkChannel).first);
        } catch (InstallTraceException | IOException e) {
            return null;
        }
        // 签名块中对应的键值ID
        final ByteBuffer buffer = pairs.get(1903654775);
        if (buffer == null) {
            return null;
        }
        String channelInfo;
        try {
            channelInfo = new String(copyBytes(buffer), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Can't happen under JDK or Android: UTF-8 is guaranteed to be available.
            return null;
        }

        try {
            JSONObject json = new JSONObject(channelInfo);
            // getString throws JSONException when the key is absent, so a missing ID also returns
            // null.
            return json.getString("installtrace_installId");
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Copies only the bytes between position and limit of the backing array and leaves the
     * buffer's position untouched; e.g. arrayOffset 10, position 2, limit 7 copies array indexes
     * 12 to 16.
     */
    public static byte[] copyBytes(ByteBuffer buffer) {
        final byte[] bytes = buffer.array();
        final int arrayOffset = buffer.arrayOffset();
        return Arrays.copyOfRange(bytes, arrayOffset + buffer.position(), arrayOffset + buffer.limit());
    }
}
