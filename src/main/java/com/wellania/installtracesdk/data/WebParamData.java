/*
 * Plain mutable holder for a parameter, an app key and an install ID; toString prints all three
 * quoted.
 */
package com.wellania.installtracesdk.data;

public final class WebParamData {
    /**
     * 参数
     */
    public String param;

    public String appKey;

    public String installId;

    @Override
    public final String toString() {
        return "WebParamData{" +
                "param='" + param + '\'' +
                ", appKey='" + appKey + '\'' +
                ", installId='" + installId + '\'' +
                '}';
    }
}
