package m.client.push.library.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushNetworkManagerTest {

	@Test
	public void postsAUtf8FormAndThrowsIOExceptionWhenTheServerIsGone() throws Exception {
		final String[] received = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			received[0] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] reply = "{\"HEADER\":{}}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/rcv_get_service.ctl";

		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("CNAME", "가 b");
		params.put("DEVICE_TYPE", null);
		params.put("CUID", "u&1");
		PushNetworkManager manager = new PushNetworkManager();
		manager.setTimeout(5000);
		try {
			assertEquals("{\"HEADER\":{}}", manager.post(url, params, null));
			assertEquals("CNAME=%EA%B0%80+b&CUID=u%261", received[0]);
		} finally {
			server.stop(0);
		}

		// ReceiverService reports an IOException as result code 300.
		try {
			manager.post(url, params, null);
			fail();
		} catch (IOException expected) {
		}
	}
}
