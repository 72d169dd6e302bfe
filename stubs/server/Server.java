// Stand-in for the app's server (HTTP.java and the app's literal URLs); see Server.java.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

/**
 * Stands in for the app's server (HTTP.java and the literal URLs of the app, under all their host
 * names): one in-memory server with its files under target/server, listening on 127.0.0.1:80 for
 * http and the websocket push and on 127.0.0.1:443 for https. The host names reach it through
 * stubs/hosts (-Djdk.net.hosts.file); the https certificate is stubs/keystore.p12, which the JVM
 * trusts through -Djavax.net.ssl.trustStore. Every host name serves every path, as the app spreads
 * its calls over several of them. The endpoints live in Users, Orders and Content; each request is
 * logged to target/server/requests.log.
 */
public class Server {
	public static final String HOST = "http://www.photobook.example";
	static final File DIR = new File("target/server");
	static final Object LOCK = new Object();
	static final Gson GSON = new Gson();
	static final SecureRandom RANDOM = new SecureRandom();
	static final AtomicLong IDS = new AtomicLong(10000);

	/** Handles one request; runs under LOCK. */
	interface Route {
		NanoHTTPD.Response serve(Req req) throws Exception;
	}

	static final Map<String, Route> ROUTES = new HashMap<String, Route>();
	/** Open push sockets per userId. */
	static final Map<String, List<Push>> SOCKETS = new HashMap<String, List<Push>>();

	/**
	 * Starts the server once per JVM (a system property marks it, so that copies of this class in
	 * other class loaders see it too). Needs ports 80 and 443.
	 */
	public static synchronized void start() {
		if (System.getProperty("server.started") != null) {
			return;
		}
		try {
			deleteAll(DIR);
			DIR.mkdirs();
			Users.register(ROUTES);
			Orders.register(ROUTES);
			Content.register(ROUTES);
			Orders.startShop();
			new Http(80).start(0, true);
			Http https = new Http(443);
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			char[] password = System.getProperty("server.keystorePassword", "valtafen").toCharArray();
			FileInputStream in = new FileInputStream(System.getProperty("server.keystore", "stubs/keystore.p12"));
			try {
				keyStore.load(in, password);
			} finally {
				in.close();
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, password);
			https.makeSecure(NanoHTTPD.makeSSLSocketFactory(keyStore, keys), null);
			https.start(0, true);
			System.setProperty("server.started", "true");
			// the class loader that serves (tests run in several Robolectric sandboxes, each with its own copy of this class)
			System.getProperties().put("server.loader", Server.class.getClassLoader());
		} catch (Exception e) {
			throw new IllegalStateException("server could not start on 127.0.0.1:80/443", e);
		}
	}

	static class Http extends NanoWSD {
		Http(int port) {
			super("127.0.0.1", port);
		}

		@Override
		protected WebSocket openWebSocket(IHTTPSession session) {
			return new Push(session);
		}

		@Override
		protected Response serveHttp(IHTTPSession session) {
			String uri = session.getUri();
			Route route = ROUTES.get(uri);
			// "/a/b/c.zip" is served by "/a/b/*" or "/a/*": folders of files
			for (int slash = uri.lastIndexOf('/'); route == null && slash >= 0; slash = uri.lastIndexOf('/', slash - 1)) {
				route = ROUTES.get(uri.substring(0, slash + 1) + "*");
			}
			if (route == null) {
				return notFound();
			}
			Map<String, String> files = new HashMap<String, String>();
			try {
				if (session.getMethod() == Method.POST) {
					session.parseBody(files);
				}
				Req req = new Req(session, files);
				synchronized (LOCK) {
					// the access log: scheme, host name, method, path and parameters of each request
					append(new File(DIR, "requests.log"), (getListeningPort() == 443 ? "https " : "http ")
							+ session.getHeaders().get("host") + " " + session.getMethod() + " " + uri + " " + req.params);
					return route.serve(req);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
			}
		}
	}

	/** A request: its parameters (query, form or multipart) and uploaded files. */
	static class Req {
		final NanoHTTPD.IHTTPSession session;
		final Map<String, List<String>> params;
		final Map<String, String> files;

		Req(NanoHTTPD.IHTTPSession session, Map<String, String> files) {
			this.session = session;
			this.params = session.getParameters();
			this.files = files;
			// NanoHTTPD keeps every multipart part that has a Content-Type (httpmime's StringBody
			// too) as a file without a file name: such a part's text is its value
			for (Map.Entry<String, List<String>> param : params.entrySet()) {
				String temp = files.get(param.getKey());
				if (temp != null && param.getValue().size() == 1 && param.getValue().get(0) == null) {
					try {
						param.setValue(java.util.Collections.singletonList(new String(Files.readAllBytes(new File(temp).toPath()), StandardCharsets.UTF_8)));
					} catch (IOException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}

		String get(String name) {
			List<String> values = params.get(name);
			return values == null || values.isEmpty() ? null : values.get(0);
		}

		List<String> all(String name) {
			List<String> values = params.get(name);
			return values == null ? new ArrayList<String>() : values;
		}

		boolean has(String name) {
			String value = get(name);
			return value != null && value.length() > 0;
		}

		int getInt(String name, int fallback) {
			try {
				return Integer.parseInt(get(name).trim());
			} catch (RuntimeException e) {
				return fallback;
			}
		}

		String uri() {
			return session.getUri();
		}

		/** Moves the uploaded part to target, or returns false when the part is missing. */
		boolean saveFile(String part, File target) throws IOException {
			String temp = files.get(part);
			if (temp == null) {
				return false;
			}
			target.getParentFile().mkdirs();
			Files.copy(new File(temp).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
	}

	/** The websocket /ws/events/push?userId=: sends the user's unacknowledged events. */
	static class Push extends NanoWSD.WebSocket {
		final String userId;

		Push(NanoHTTPD.IHTTPSession session) {
			super(session);
			List<String> ids = session.getParameters().get("userId");
			userId = ids == null || ids.isEmpty() ? "" : ids.get(0);
		}

		@Override
		protected void onOpen() {
			synchronized (LOCK) {
				List<Push> list = SOCKETS.get(userId);
				if (list == null) {
					SOCKETS.put(userId, list = new ArrayList<Push>());
				}
				list.add(this);
				Users.sendPending(userId);
			}
		}

		@Override
		protected void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
			synchronized (LOCK) {
				List<Push> list = SOCKETS.get(userId);
				if (list != null) {
					list.remove(this);
				}
			}
		}

		@Override
		protected void onMessage(NanoWSD.WebSocketFrame message) {
			synchronized (LOCK) {
				JsonObject json;
				try {
					json = GSON.fromJson(message.getTextPayload(), JsonObject.class);
				} catch (RuntimeException e) {
					return;
				}
				if (json == null) {
					return;
				}
				if (json.has("eventId")) {
					Users.ack(userId, json.get("eventId").getAsString());
				} else if (json.has("userId")) {
					Users.sendPending(userId);
				}
			}
		}

		@Override
		protected void onPong(NanoWSD.WebSocketFrame pong) {
		}

		@Override
		protected void onException(IOException exception) {
		}
	}

	/** Sends text to every open socket of the user; false when none is open. */
	static boolean push(String userId, String text) {
		List<Push> list = SOCKETS.get(userId);
		boolean sent = false;
		if (list != null) {
			for (Push socket : new ArrayList<Push>(list)) {
				try {
					socket.send(text);
					sent = true;
				} catch (IOException e) {
					list.remove(socket);
				}
			}
		}
		return sent;
	}

	// ---- replies

	/** A JSON object from name/value pairs; null values are left out. */
	static JsonObject obj(Object... pairs) {
		JsonObject json = new JsonObject();
		for (int i = 0; i < pairs.length; i += 2) {
			Object value = pairs[i + 1];
			if (value != null) {
				json.add((String) pairs[i], value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
			}
		}
		return json;
	}

	static NanoHTTPD.Response json(JsonObject json) {
		return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json; charset=UTF-8", json.toString());
	}

	/** A success reply: code 200 plus the given pairs. */
	static NanoHTTPD.Response ok(Object... pairs) {
		JsonObject json = obj(pairs);
		json.addProperty("code", 200);
		return json(json);
	}

	/** A refusal the app reads: HTTP 200 with a code other than 200 and a msg. */
	static NanoHTTPD.Response error(int code, String msg) {
		return json(obj("code", code, "msg", msg));
	}

	static NanoHTTPD.Response html(String title, String body) {
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
				+ escape(title) + "</title></head><body><h3>" + escape(title) + "</h3>" + body + "</body></html>";
		return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html; charset=UTF-8", page);
	}

	static NanoHTTPD.Response bytes(String mime, byte[] data) {
		return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, mime, new ByteArrayInputStream(data), data.length);
	}

	static NanoHTTPD.Response file(File file) throws IOException {
		if (!file.isFile()) {
			return notFound();
		}
		return bytes(NanoHTTPD.getMimeTypeForFile(file.getName()), Files.readAllBytes(file.toPath()));
	}

	static NanoHTTPD.Response notFound() {
		return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "not found");
	}

	static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String nextId() {
		return String.valueOf(IDS.incrementAndGet());
	}

	static String randomHex(int bytes) {
		byte[] data = new byte[bytes];
		RANDOM.nextBytes(data);
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	static void append(File file, String line) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
				java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
	}

	static void deleteAll(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAll(child);
			}
		}
		file.delete();
	}

	private Server() {
	}
}
