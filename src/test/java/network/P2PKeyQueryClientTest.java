package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

public class P2PKeyQueryClientTest {
    @Test
    public void formIsPostedAndTheJsonAnswerReturned() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String[] seen = new String[2];
        server.createContext("/keyquery.php", exchange -> {
            seen[0] = exchange.getRequestMethod();
            seen[1] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = "{\"status\":0,\"key1\":\"abc\",\"type\":1,\"ExpireDate\":99}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(seen[1].startsWith("key1=") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/keyquery.php";
        try {
            JSONObject answer = new P2PKeyQueryClient().request(url, "POST", "key1=ID&odm=1");
            assertEquals("POST", seen[0]);
            assertEquals("key1=ID&odm=1", seen[1]);
            assertEquals("abc", answer.getString("key1"));
            assertEquals(99, answer.getInt("ExpireDate"));
            assertNull(new P2PKeyQueryClient().request(url, "POST", "odm=1"));
        } finally {
            server.stop(0);
        }
        assertNull(new P2PKeyQueryClient().request(url, "POST", "key1=ID&odm=1"));
    }
}
