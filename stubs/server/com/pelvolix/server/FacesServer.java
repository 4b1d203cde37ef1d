/*
 * Replacement for the app's web service, which keeps the faces bought on each device. It serves
 * save-faces and get-faces on loopback, on a free port, and keeps the faces in memory. Tests and
 * the start begin it; the app reaches it through the setting "pelvolix.faces.server".
 */
package com.pelvolix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacesServer {

	private static final String PATH = "/PelvoLix/api/service/device/";
	private final Map<String, Set<String>> facesByDevice = new HashMap<String, Set<String>>();
	private final HttpServer server;

	public FacesServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(PATH, this::handle);
		server.start();
	}

	/** The address to give the setting. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String operation = exchange.getRequestURI().getPath().substring(PATH.length());
		String method = exchange.getRequestMethod();
		String answer;
		try {
			if (operation.equals("save-faces") && method.equals("POST")) {
				answer = save(new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
						StandardCharsets.UTF_8)));
			} else if (operation.startsWith("get-faces/") && method.equals("GET")) {
				answer = get(operation.substring("get-faces/".length()));
			} else {
				answer = status("NOT_FOUND");
			}
		} catch (JSONException e) {
			answer = status("BAD_REQUEST");
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized String save(JSONObject request) throws JSONException {
		String deviceId = request.optString("deviceId");
		if (deviceId.isEmpty()) {
			return status("BAD_REQUEST");
		}
		JSONArray faces = request.optJSONArray("faces");
		Set<String> kept = facesByDevice.computeIfAbsent(deviceId, id -> new LinkedHashSet<String>());
		for (int i = 0; faces != null && i < faces.length(); i++) {
			kept.add(faces.getJSONObject(i).getString("faceId"));
		}
		return status("SUCCESS");
	}

	private synchronized String get(String deviceId) throws JSONException {
		JSONArray faces = new JSONArray();
		for (String faceId : facesByDevice.getOrDefault(deviceId, new LinkedHashSet<String>())) {
			faces.put(new JSONObject().put("faceId", faceId));
		}
		return new JSONObject().put("status", "SUCCESS")
				.put("object", new JSONObject().put("faces", faces)).toString();
	}

	private static String status(String status) {
		return "{\"status\":\"" + status + "\"}";
	}
}
