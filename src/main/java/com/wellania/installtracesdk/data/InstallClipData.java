/*
 * Turns clipboard content into a record of the first clip item, kept only when it carries the
 * -installtrace-ps- marker; HTML is preferred over plain text.
 */
package com.wellania.installtracesdk.data;

import android.content.ClipData;
import android.text.TextUtils;

public final class InstallClipData {
    public int clipType;
    public String plainText, htmlText;

    public static InstallClipData parse(ClipData clipData) {
        if (clipData == null) {
            return null;
        }

        InstallClipData cd = new InstallClipData();

        String html = "";
        String text = "";

        if (clipData.getItemCount() > 0) {
            ClipData.Item item = clipData.getItemAt(0);
            if (item != null) {
                html = item.getHtmlText();
                text = (item.getText() == null ? null : item.getText().toString());
            }
        }

        // HTML wins whenever it is non-empty, so marked plain text under unmarked HTML leaves
        // clipType 0; marked HTML gives type 2 and marked plain text type 1.
        if (!TextUtils.isEmpty(html)) {
            if (html.contains("-installtrace-ps-")) {
                cd.clipType = 2;
                cd.htmlText = html;
            }
        } else {
            if (!TextUtils.isEmpty(text) && text.contains("-installtrace-ps-")) {
                cd.clipType = 1;
                cd.plainText = text;
            }
        }

        // Any non-null input yields a non-null result; e.g. an empty clip returns clipType 0 with
        // both texts null.
        return cd;
    }

    @Override
    public final String toString() {
        return "InstallClipData{" +
                "plainText='" + plainText + '\'' +
                ", htmlText='" + htmlText + '\'' +
                ", clipType=" + clipType +
                '}';
    }
}
