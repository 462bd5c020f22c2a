/*
 * Feeds fixed bodies to HttpResponseParser.parseResponse over a real HttpURLConnection, using
 * TraceServer's answer field. The status and message in a JSON body are passed through as given. A
 * success without a data object and a body that is not JSON both come back with status -2.
 */
package com.wellania.installtracesdk.data;

import static org.junit.Assert.assertEquals;

import com.wellania.installtracesdk.TraceTestSupport.TraceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class HttpResponseParserTest {

    private static ParamsResult parse(TraceServer server, String answer) throws Exception {
        // With answer set, the server skips its echo and sends this text with status 200.
        server.answer = answer;
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url()).openConnection();
        try {
            return HttpResponseParser.parseResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    @Test
    public void bodyStatusAndMalformedBodies() throws Exception {
        try (TraceServer server = new TraceServer()) {
            ParamsResult refused = parse(server, "{\"status\":403,\"message\":\"expired\"}");
            assertEquals(403, refused.status);
            assertEquals("expired", refused.message);

            // Status 200 without a data object counts as malformed, just like text that is not
            // JSON.
            assertEquals(-2, parse(server, "{\"status\":200,\"message\":\"success\"}").status);
            assertEquals(-2, parse(server, "not json").status);
        }
    }
}
