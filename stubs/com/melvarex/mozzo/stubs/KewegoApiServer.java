// Stand-in for the Kewego video API, which cannot be had here: a small HTTP server on 127.0.0.1
// that answers the two calls MozzoIAC_Video makes, and serves the videos of a folder.
//   GET /app/getToken/?appKey=KEY&APIFormat=json           -> a new token for that app key
//   GET /iphone/getStreamURL/?appToken=TOKEN&sig=SIG&...    -> the address of SIG.mp4, for a token it issued
//   GET /videos/NAME                                        -> the file NAME of the folder
// Answers are {"kewego_response":{"message":{...}}}, or {"kewego_response":{"error":"..."}} when refused.
// Start it with: java -cp target/classes com.melvarex.mozzo.stubs.KewegoApiServer PORT FOLDER
package com.melvarex.mozzo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class KewegoApiServer {

	private final HttpServer server;
	private final File folder;
	private final Set<String> tokens = new HashSet<String>();

	/** Port 0 takes a free port. */
	public KewegoApiServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/app/getToken/", exchange -> {
			String appKey = query(exchange).get("appKey");
			if (appKey == null || appKey.isEmpty()) {
				answer(exchange, error("missing appKey"));
				return;
			}
			String token;
			synchronized (tokens) {
				token = Integer.toHexString((appKey + ":" + tokens.size()).hashCode()) + tokens.size();
				tokens.add(token);
			}
			answer(exchange, message("appToken", token));
		});
		server.createContext("/iphone/getStreamURL/", exchange -> {
			Map<String, String> query = query(exchange);
			String sig = query.get("sig");
			boolean known;
			synchronized (tokens) {
				known = tokens.contains(query.get("appToken"));
			}
			if (!known) {
				answer(exchange, error("unknown appToken"));
			} else if (sig == null || !sig.matches("[\\w-]+") || !new File(folder, sig + ".mp4").isFile()) {
				answer(exchange, error("unknown video"));
			} else {
				answer(exchange, message("videoStream", "http://127.0.0.1:" + getPort() + "/videos/" + sig + ".mp4"));
			}
		});
		server.createContext("/videos/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring("/videos/".length());
			File file = new File(folder, name);
			if (name.contains("/") || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "video/mp4");
			send(exchange, Files.readAllBytes(file.toPath()));
		});
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> result = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					result.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return result;
	}

	private static String message(String key, String value) {
		return "{\"kewego_response\":{\"message\":{\"" + key + "\":\"" + value.replace("\"", "\\\"") + "\"}}}";
	}

	private static String error(String text) {
		return "{\"kewego_response\":{\"error\":\"" + text + "\"}}";
	}

	private static void answer(HttpExchange exchange, String json) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		send(exchange, json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		KewegoApiServer server = new KewegoApiServer(Integer.parseInt(args[0]), new File(args[1]));
		server.start();
		System.out.println("Kewego API stand-in on http://127.0.0.1:" + server.getPort() + "/, videos from " + args[1]);
	}
}
