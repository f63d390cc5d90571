/*
 * Stand-in for the app's store backend: a small HTTP server on 127.0.0.1. /start and /startrestore
 * issue a nonce for the client's acit; /bought and /restore take receipts only with a nonce that
 * was issued to that acit, and record the items they carry.
 */
package storebackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class StoreBackend {

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	/** The acit that each nonce was issued to. */
	private final Map<Long, String> nonces = new ConcurrentHashMap<Long, String>();
	private final Map<String, Set<String>> items = new ConcurrentHashMap<String, Set<String>>();
	/** Statuses that a path answers with instead of doing its work. */
	private final Map<String, Integer> forced = new ConcurrentHashMap<String, Integer>();

	public StoreBackend(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		for (String path : new String[] { "/start", "/bought", "/startrestore", "/restore" }) {
			server.createContext(path, this::handle);
		}
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public void answer(String path, int status) {
		forced.put(path, status);
	}

	public Set<String> items(String acit) {
		return items.getOrDefault(acit, new TreeSet<String>());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status;
		JSONObject reply = new JSONObject();
		try {
			JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String acit = body.getString("acit");
			if (forced.containsKey(path)) {
				status = forced.get(path);
			} else if (path.equals("/start") || path.equals("/startrestore")) {
				long nonce = random.nextLong() & Long.MAX_VALUE;
				nonces.put(nonce, acit);
				reply.put("nonce", nonce);
				status = 201;
			} else if (path.equals("/bought")) {
				status = take(acit, body.getString("receipt")) ? 200 : 401;
			} else {
				JSONArray purchases = body.getJSONArray("purchases");
				status = 200;
				for (int i = 0; i < purchases.length() && status == 200; i++) {
					status = take(acit, purchases.getJSONObject(i).getString("receipt")) ? 200 : 401;
				}
			}
		} catch (JSONException e) {
			status = 400;
		}
		System.out.println("backend " + path + " -> " + status);
		byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	/** Records the receipt's items when its nonce was issued to acit; a nonce serves once. */
	private boolean take(String acit, String receipt) throws JSONException {
		JSONObject signedData = new JSONObject(new JSONObject(receipt).getString("signedData"));
		if (!acit.equals(nonces.remove(signedData.getLong("nonce")))) {
			return false;
		}
		JSONArray orders = signedData.getJSONArray("orders");
		for (int i = 0; i < orders.length(); i++) {
			items.computeIfAbsent(acit, k -> new TreeSet<String>()).add(orders.getJSONObject(i).getString("productId"));
		}
		return true;
	}
}
