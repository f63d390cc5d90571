package com.jallador.m2active.client.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.MarketBillingStandIn;
import com.jallador.m2active.client.core.ResponseCache;
import com.jallador.m2active.client.download.DownloadTarget;
import com.jallador.m2active.example.ClientStart;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import script.lua.runtime.vm.LuaState;
import script.lua.runtime.vm.LuaTable;
import storebackend.StoreBackend;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTaskTest {

	private StoreBackend backend;
	private HttpServer server;
	private String base;
	/** What the server last received. */
	private String method;
	private String query;
	private String body;
	private com.sun.net.httpserver.Headers headers;

	/**
	 * Answers /echo with the request's body and type; other paths with "type body" from replies,
	 * octet-streams one byte a char. /short announces one byte more than it sends.
	 */
	private final Map<String, String[]> replies = new TreeMap<String, String[]>();

	@Before
	public void setUp() throws Exception {
		backend = ClientStart.startHost(new MarketBillingStandIn(RuntimeEnvironment.getApplication()));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
		backend.stop();
	}

	private void handle(HttpExchange exchange) throws IOException {
		method = exchange.getRequestMethod();
		query = exchange.getRequestURI().getRawQuery();
		headers = exchange.getRequestHeaders();
		body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String path = exchange.getRequestURI().getPath();
		String[] reply = path.equals("/echo") ? new String[] { headers.getFirst("Content-Type"), body } : replies.get(path);
		int status = 200;
		if (path.equals("/auth") && headers.getFirst("X-M2Auth") == null) {
			exchange.getResponseHeaders().set("X-M2Auth-Authenticate", "M2Auth realm=\"m2active\", nonce=\"n1\"");
			status = 401;
		} else if (method.equals("HEAD")) {
			status = 405;
		}
		exchange.getResponseHeaders().set("Content-Type", reply[0]);
		exchange.getResponseHeaders().add("Set-Cookie", "session=s1; Path=/");
		byte[] out = reply[1].getBytes(reply[0].equals("application/octet-stream") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, method.equals("HEAD") ? -1 : path.equals("/short") ? out.length + 1 : out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	private static ApiRequest run(ApiRequest request) {
		new HttpRequestTask(request).run();
		return request;
	}

	/** A table's contents with sorted keys, for comparing. */
	private static String dump(Object value) {
		if (!(value instanceof LuaTable)) {
			return String.valueOf(value);
		}
		Map<String, String> sorted = new TreeMap<String, String>();
		for (Object key : ((LuaTable) value).keys()) {
			sorted.put(LuaState.tostring(key), dump(((LuaTable) value).get(key)));
		}
		return sorted.toString();
	}

	private static LuaTable table(Object... values) {
		LuaTable table = new LuaTable();
		for (int i = 0; i < values.length; i += 2) {
			table.set(values[i], values[i + 1]);
		}
		return table;
	}

	@Test
	public void sentRequestHandsBackItsParsedResult() throws Exception {
		replies.put("/json", new String[] { "application/json", "{\"a\":[1,2,null,3],\"b\":{\"c\":\"d\"},\"n\":null,\"t\":true}" });
		final ApiRequest request = new ApiRequest(base + "/json");
		final int[] finished = { -1 };
		request.setCallback((r, status) -> finished[0] = status);
		request.send();
		ClientStart.runUntil(() -> finished[0] >= 0);
		assertEquals(0, finished[0]);
		assertEquals(200, request.getStatusCode());
		assertEquals("{a={1=1.0, 2=2.0, 4=3.0}, b={c=d}, t=true}", dump(request.getLuaResult()));
	}

	@Test
	public void queryParametersArriveIntact() throws Exception {
		replies.put("/q", new String[] { "text/plain", "ok" });
		ApiRequest request = new ApiRequest(base + "/q");
		request.addQueryParameter("q", "a&b=c+d%e f");
		request.addQueryParameter("r", "ü!");
		run(request);
		String[] pairs = query.split("&");
		assertEquals(2, pairs.length);
		assertEquals("q=a&b=c+d%e f", URLDecoder.decode(pairs[0].replaceFirst("=", "\u0000"), "UTF-8").replace('\u0000', '='));
		assertEquals("r=ü!", URLDecoder.decode(pairs[1], "UTF-8"));
	}

	@Test
	public void luaBodiesArriveAsJsonAndXmlAndComeBackAsTables() throws Exception {
		LuaTable json = table("name", "Ann", "list", table(1, "x", 2, 2.5), "inner", table("ok", true));
		ApiStructuredRequest request = new ApiStructuredRequest(base + "/echo");
		request.setBody(json);
		run(request);
		assertEquals("POST", method);
		assertEquals("application/json; charset=UTF-8", headers.getFirst("Content-Type"));
		assertEquals(dump(json), dump(request.getLuaResult()));

		LuaTable xml = table("person", table("name", "Ann", "xmlelementvalue", "hi",
				"tag", table(1, table("xmlelementvalue", "a"), 2, table("xmlelementvalue", "b", "k", "v"))));
		request = new ApiStructuredRequest(base + "/echo");
		request.setBodyType(2);
		request.setBody(xml);
		run(request);
		assertTrue(body, body.endsWith("<person name=\"Ann\">hi<tag>a</tag><tag k=\"v\">b</tag></person>"));
		assertEquals(dump(xml), dump(request.getLuaResult()));
	}

	@Test
	public void formAndMultipartBodiesCarryTheirFields() throws Exception {
		replies.put("/form", new String[] { "text/plain", "ok" });
		ApiStructuredRequest request = new ApiStructuredRequest(base + "/form");
		request.setBodyType(3);
		request.addFormField(new ApiRequest.Parameter("a", "1 2", null, null));
		request.addFormField(new ApiRequest.Parameter("b", "x&y", null, null));
		run(request);
		assertEquals("application/x-www-form-urlencoded; charset=UTF-8", headers.getFirst("Content-Type"));
		assertEquals("a=1+2&b=x%26y", body);

		File file = File.createTempFile("upload", ".txt");
		Files.write(file.toPath(), "file-content".getBytes(StandardCharsets.UTF_8));
		request = new ApiStructuredRequest(base + "/form");
		request.setBodyType(4);
		request.addFormField(new ApiRequest.Parameter("a", "1 2", null, null));
		request.addFormField(new ApiRequest.Parameter("doc", null, new ApiRequest.FilePart(file, "text/plain"), null));
		run(request);
		assertTrue(headers.getFirst("Content-Type").startsWith("multipart/form-data; boundary="));
		assertTrue(body, body.contains("name=\"a\"") && body.contains("1 2"));
		assertTrue(body, body.contains("name=\"doc\"; filename=\"" + file.getName() + "\"") && body.contains("file-content"));
		assertEquals(1f, request.getProgress(), 0f);
	}

	@Test
	public void stringBodyHeadersAuthUserAgentAndCookiesAreSent() throws Exception {
		replies.put("/h", new String[] { "text/plain", "ok" });
		ApiStructuredRequest request = new ApiStructuredRequest(base + "/h");
		request.setBody("{\"raw\":1}");
		request.setContentType("application/json");
		request.setHeader("X-Custom", "v");
		request.setCredentials("user", "pw");
		run(request);
		assertEquals("{\"raw\":1}", body);
		assertEquals("application/json; charset=UTF-8", headers.getFirst("Content-Type"));
		assertEquals("v", headers.getFirst("X-Custom"));
		assertEquals("Basic dXNlcjpwdw==", headers.getFirst("Authorization"));
		assertTrue(headers.getFirst("User-Agent"), headers.getFirst("User-Agent").startsWith(
				RuntimeEnvironment.getApplication().getPackageName() + "/M2ActiveClient/1.0/0.0/Android "));
		run(request);
		assertNull(headers.getFirst("Authorization"));
		assertEquals("session=s1", headers.getFirst("Cookie"));
	}

	@Test
	public void repliesLandWhereTheirTypeGoes() throws Exception {
		replies.put("/text", new String[] { "text/plain; charset=UTF-8", "hello" });
		replies.put("/bin", new String[] { "application/octet-stream", "abc" });
		replies.put("/img", new String[] { "image/png", "png-bytes" });
		assertEquals("hello", run(new ApiRequest(base + "/text")).getResult());
		assertArrayEquals("abc".getBytes(), run(new ApiRequest(base + "/bin")).getBinaryResult().getBytes());
		replies.put("/raw", new String[] { "application/octet-stream", "\u0000\u00ff\u0080" });
		assertArrayEquals(new byte[] { 0, -1, -128 }, run(new ApiRequest(base + "/raw")).getBinaryResult().getBytes());
		String key = base.substring(7) + "/img";
		assertEquals(key, run(new ApiRequest(base + "/img")).getResult());
		assertArrayEquals("png-bytes".getBytes(), ResponseCache.getInstance().get(key));

		File target = File.createTempFile("download", ".bin");
		ApiRequest download = new ApiRequest(base + "/bin");
		download.setDownloadTarget(new DownloadTarget(target.getPath()));
		run(download);
		assertEquals("abc", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
		assertEquals(1f, download.getProgress(), 0f);
	}

	@Test
	public void challengeIsAnsweredOnceWithTheM2AuthHeader() throws Exception {
		replies.put("/auth", new String[] { "text/plain", "granted" });
		ApiRequest request = run(new ApiRequest(base + "/auth"));
		assertEquals(200, request.getStatusCode());
		assertEquals("granted", request.getResult());
		assertTrue(headers.getFirst("X-M2Auth"),
				headers.getFirst("X-M2Auth").matches("M2Auth realm=\"m2active\", nonce=\"n1\", token=\"[0-9A-F]{32}\""));
	}

	@Test
	public void failuresSetTheirErrorCodes() throws Exception {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		assertEquals(5, run(new ApiRequest("http://127.0.0.1:" + closedPort + "/")).getError());

		replies.put("/bad", new String[] { "application/json", "{oops" });
		assertEquals(9, run(new ApiRequest(base + "/bad")).getError());
		replies.put("/short", new String[] { "image/png", "png" });
		assertEquals(5, run(new ApiRequest(base + "/short")).getError());

		ApiRequest patch = new ApiRequest(base + "/bad");
		patch.setMethod("PATCH");
		assertEquals(7, run(patch).getError());

		method = null;
		ApiStructuredRequest unencodable = new ApiStructuredRequest(base + "/bad");
		unencodable.setBody("{}");
		unencodable.setBodyType(0);
		assertEquals(8, run(unencodable).getError());
		assertNull(method);

		replies.put("/head", new String[] { "text/plain", "" });
		ApiRequest head = new ApiRequest(base + "/head");
		head.setMethod("HEAD");
		run(head);
		assertEquals(405, head.getStatusCode());
		assertEquals(3, head.getError());
	}
}
