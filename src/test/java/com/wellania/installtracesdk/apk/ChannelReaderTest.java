/*
 * Checks ChannelReader.readChannelId on three files: an APK whose signing block holds the channel
 * pair, one with the same JSON under another pair id, and an ordinary zip with no signing block.
 * Only the first yields a channel id; the other two yield null instead of an exception.
 */
package com.wellania.installtracesdk.apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wellania.installtracesdk.TraceTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ChannelReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Opens the file read-only and closes it after the one read.
     */
    private static String read(File apk) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            return ChannelReader.readChannelId(file.getChannel());
        }
    }

    @Test
    public void readsTheChannelIdOrNull() throws Exception {
        File withId = TraceTestSupport.writeApk(
                tmp.newFile("a.apk"), TraceTestSupport.CHANNEL_ID, "{\"installtrace_installId\":\"ch-7\"}");
        assertEquals("ch-7", read(withId));

        File otherId = TraceTestSupport.writeApk(
                tmp.newFile("b.apk"), 0x7109871a, "{\"installtrace_installId\":\"ch-7\"}");
        assertNull(read(otherId));

        // An ordinary zip built with ZipOutputStream, with no signing block before its central
        // directory.
        File plainZip = tmp.newFile("c.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(plainZip))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[]{1, 2, 3});
            zip.closeEntry();
        }
        assertNull(read(plainZip));
    }
}
