/*
 * A small stand-in for the PubNub server, which can't be had here. It keeps channels and their
 * messages with timetokens and answers, on loopback, what the PubNub Java SDK sends: subscribe (a
 * v2 long poll), publish, leave and time. The SDK reaches it as its HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT); curl can call it directly.
 * Run it on its own: java stubs/PubnubServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PubnubServer {
	private static final long HOLD_MILLIS = 280_000;
	private static final Pattern STRING = Pattern.compile("\"([^\"\\\\\\x00-\\x1f]|\\\\([\"\\\\/bfnrt]|u[0-9a-fA-F]{4}))*\"");
	private static final Pattern LITERAL = Pattern.compile("true|false|null|-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");

	/** Each message as {timetoken, channel, JSON text}, in publish order. */
	private final List<String[]> messages = new ArrayList<>();
	/** The channels of each subscriber's held long poll, by the subscriber's uuid. */
	private final Map<String, List<String>> polls = new HashMap<>();
	private long lastToken;
	private final HttpServer server;

	public static void main(String[] args) throws IOException {
		System.out.println("PubNub stand-in on port " + start(Integer.parseInt(args[0])).port());
	}

	/** Starts the stand-in on loopback; port 0 takes a free one. */
	public static PubnubServer start(int port) throws IOException {
		return new PubnubServer(port);
	}

	private PubnubServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Whether a subscriber holds a long poll on the channel, past its first (timetoken 0) request. */
	public synchronized boolean listening(String channel) {
		return polls.values().stream().anyMatch(channels -> channels.contains(channel));
	}

	private synchronized long nextToken() {
		lastToken = Math.max(lastToken + 1, System.currentTimeMillis() * 10000);
		return lastToken;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getRawPath().replaceFirst("^/", "").split("/");
		for (int i = 0; i < path.length; i++) {
			path[i] = URLDecoder.decode(path[i].replace("+", "%2B"), StandardCharsets.UTF_8);
		}
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		int status = 200;
		String body;
		try {
			if (path.length == 2 && path[0].equals("time")) {
				body = "[" + nextToken() + "]";
			} else if (path.length == 7 && path[0].equals("publish")) {
				String message = path[6];
				if (value(message, 0) != message.length()) {
					status = 400;
					body = "[0,\"Invalid JSON\",\"" + nextToken() + "\"]";
				} else {
					body = "[1,\"Sent\",\"" + publish(path[4], message) + "\"]";
				}
			} else if (path.length == 5 && path[0].equals("v2") && path[1].equals("subscribe")) {
				// Only uuid and tt are read; other query parameters such as channel-group or
				// filter-expr are ignored here, whereas PubNub applies them.
				body = subscribe(query.getOrDefault("uuid", ""), Arrays.asList(path[3].split(",")),
						Long.parseLong(query.getOrDefault("tt", "0")));
			} else if (path.length == 7 && path[1].equals("presence") && path[6].equals("leave")) {
				// This drops the uuid's whole held poll whatever channels the path names, whereas
				// PubNub's leave covers only the named channels.
				leave(query.getOrDefault("uuid", ""));
				body = "{\"status\":200,\"message\":\"OK\",\"action\":\"leave\",\"service\":\"Presence\"}";
			} else {
				status = 404;
				body = "{\"status\":404,\"error\":true,\"message\":\"Not Found\"}";
			}
		} catch (InterruptedException | NumberFormatException e) {
			status = 400;
			body = "{\"status\":400,\"error\":true,\"message\":\"" + e.getClass().getSimpleName() + "\"}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		} catch (IOException gone) {
			// The subscriber dropped its long poll (it unsubscribed or timed out).
		}
	}

	private synchronized long publish(String channel, String json) {
		long token = nextToken();
		messages.add(new String[]{String.valueOf(token), channel, json});
		notifyAll();
		return token;
	}

	private synchronized void leave(String uuid) {
		polls.remove(uuid);
		notifyAll();
	}

	/**
	 * Timetoken 0 answers at once with the current timetoken. Any other waits until a message
	 * newer than it is published on one of the channels, the subscriber leaves, or the hold
	 * runs out, and answers with those messages and the newest timetoken.
	 */
	private synchronized String subscribe(String uuid, List<String> channels, long since) throws InterruptedException {
		long token = since == 0 ? nextToken() : since;
		StringBuilder found = new StringBuilder();
		if (since != 0) {
			polls.put(uuid, channels);
			long deadline = System.currentTimeMillis() + HOLD_MILLIS;
			long left;
			while (polls.get(uuid) == channels && (left = deadline - System.currentTimeMillis()) > 0) {
				for (String[] m : messages) {
					if (Long.parseLong(m[0]) > since && channels.contains(m[1])) {
						found.append(found.length() == 0 ? "" : ",").append("{\"a\":\"1\",\"f\":0,\"c\":\"")
								.append(m[1]).append("\",\"d\":").append(m[2]).append(",\"p\":{\"t\":\"")
								.append(m[0]).append("\",\"r\":1}}");
						token = Long.parseLong(m[0]);
					}
				}
				if (found.length() > 0) {
					break;
				}
				wait(left);
			}
			polls.remove(uuid, channels);
		}
		return "{\"t\":{\"t\":\"" + token + "\",\"r\":1},\"m\":[" + found + "]}";
	}

	/** The index just past the JSON value at i, or -1 where there is none. */
	private static int value(String s, int i) {
		i = space(s, i);
		if (i >= s.length()) {
			return -1;
		}
		char open = s.charAt(i);
		if (open == '{' || open == '[') {
			char close = open == '{' ? '}' : ']';
			i = space(s, i + 1);
			if (i < s.length() && s.charAt(i) == close) {
				return i + 1;
			}
			while (true) {
				if (open == '{') {
					i = match(STRING, s, space(s, i));
					if (i < 0 || (i = space(s, i)) >= s.length() || s.charAt(i++) != ':') {
						return -1;
					}
				}
				i = value(s, i);
				if (i < 0 || (i = space(s, i)) >= s.length()) {
					return -1;
				}
				if (s.charAt(i) == close) {
					return space(s, i + 1);
				}
				if (s.charAt(i++) != ',') {
					return -1;
				}
			}
		}
		i = match(open == '"' ? STRING : LITERAL, s, i);
		return i < 0 ? i : space(s, i);
	}

	private static int match(Pattern pattern, String s, int i) {
		Matcher m = pattern.matcher(s).region(i, s.length());
		return m.lookingAt() ? m.end() : -1;
	}

	private static int space(String s, int i) {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
		return i;
	}
}
