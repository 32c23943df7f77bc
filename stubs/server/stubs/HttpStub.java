/*
 * Shared part of the service replacements in stubs/: an HTTP server on this machine that hands
 * each request to its service as method, path segments, query and body, and sends JSON or bytes.
 */
package stubs;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public abstract class HttpStub {
	/** What one request asks for. */
	protected static class Request {
		String method;
		List<String> path;
		Map<String, String> query;
		String body;
		String cookie;

		String param(String name) {
			return query.get(name);
		}
	}

	/** What the service answers. */
	protected static class Response {
		final int status;
		final String contentType;
		final byte[] body;
		final Map<String, String> headers = new HashMap<String, String>();

		Response(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		static Response json(int status, JsonElement json) {
			return new Response(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
		}

		static Response text(int status, String contentType, String text) {
			return new Response(status, contentType + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private final HttpServer server;
	private final String base;

	/** Serves the paths under base, for example "/api/v1/". */
	protected HttpStub(int port, String base) throws IOException {
		this.base = base;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::exchange);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** Answers one request; base is already taken off the path. */
	protected abstract Response handle(Request request) throws Exception;

	/** Answers paths outside base; none by default. */
	protected Response handleOther(Request request) throws Exception {
		return null;
	}

	private void exchange(HttpExchange exchange) throws IOException {
		Response response;
		try {
			Request request = new Request();
			request.method = exchange.getRequestMethod();
			request.query = parseQuery(exchange.getRequestURI().getRawQuery());
			request.body = readAll(exchange.getRequestBody());
			request.cookie = exchange.getRequestHeaders().getFirst("Cookie");
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith(base)) {
				request.path = segments(path.substring(base.length()));
				response = handle(request);
			} else {
				request.path = segments(path);
				response = handleOther(request);
			}
			if (response == null) {
				response = Response.text(404, "text/plain", "not found");
			}
		} catch (Exception e) {
			response = Response.text(500, "text/plain", String.valueOf(e));
		}
		exchange.getResponseHeaders().set("Content-Type", response.contentType);
		for (Map.Entry<String, String> header : response.headers.entrySet()) {
			exchange.getResponseHeaders().add(header.getKey(), header.getValue());
		}
		exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(response.body);
		}
	}

	private static List<String> segments(String path) {
		List<String> result = new ArrayList<String>();
		for (String segment : Arrays.asList(path.split("/"))) {
			if (!segment.isEmpty()) result.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
		}
		return result;
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> result = new HashMap<String, String>();
		if (query == null) return result;
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			result.put(name, value);
		}
		return result;
	}

	static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		return bytes.toString(StandardCharsets.UTF_8);
	}
}
