/*
 * Checks that ParamParser.parseParams returns null rather than throwing for text that is not
 * Base64, Base64 that is not JSON, and JSON that has a and d but no m.
 */
package com.wellania.installtracesdk.params;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class ParamParserTest {

    /**
     * Standard Base64, the same encoder TraceTestSupport.payload uses.
     */
    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void payloadThatIsNotBase64JsonWithADAndMGivesNull() {
        assertNull(ParamParser.parseParams("%%%not base64%%%"));
        assertNull(ParamParser.parseParams(base64("plain words")));
        assertNull(ParamParser.parseParams(base64("{\"a\":\"key1\",\"d\":\"x=1\"}")));
    }
}
