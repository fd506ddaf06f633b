package com.bradador.bts.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the remote media hosts the app's http tracks point at (host JVM only). Serves the
 * files of stubs/media/ (working directory: the project) on 127.0.0.1, at the port of the system
 * property stub.port (default 8089): /tone.mp3, /live.pls and /live.m3u (whose entries name this
 * server's /live), /7.html (the live stream's status page), and /live, a live stream that sends the
 * tone over and over for about a minute.
 */
public final class MediaServer {
	public static final int DEFAULT_PORT = 8089;
	private static final File MEDIA = new File("stubs/media");
	private static final int LIVE_REPEATS = 60;

	private final HttpServer server;
	private final ExecutorService executor;

	private MediaServer(HttpServer server, ExecutorService executor) {
		this.server = server;
		this.executor = executor;
	}

	/** The port the stub.port system property names, or 8089. */
	public static int configuredPort() {
		return Integer.getInteger("stub.port", DEFAULT_PORT);
	}

	/** Starts serving on 127.0.0.1 at the given port (0: any free port). */
	public static MediaServer start(int port) throws IOException {
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange, server.getAddress().getPort());
			}
		});
		ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "stub-media-server");
				thread.setDaemon(true);
				return thread;
			}
		});
		server.setExecutor(executor);
		server.start();
		return new MediaServer(server, executor);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private static void serve(HttpExchange exchange, int port) throws IOException {
		try {
			String name = exchange.getRequestURI().getPath().substring(1);
			byte[] body;
			String type;
			if (name.equals("live")) {
				byte[] tone = Files.readAllBytes(new File(MEDIA, "tone.mp3").toPath());
				body = new byte[tone.length * LIVE_REPEATS];
				for (int i = 0; i < LIVE_REPEATS; i++)
					System.arraycopy(tone, 0, body, i * tone.length, tone.length);
				type = "audio/mpeg";
			} else {
				File file = new File(MEDIA, name);
				type = typeOf(name);
				if (name.isEmpty() || name.contains("/") || type == null || !file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
					return;
				}
				body = Files.readAllBytes(file.toPath());
				if (name.endsWith(".pls") || name.endsWith(".m3u"))
					body = new String(body, StandardCharsets.UTF_8)
							.replace("127.0.0.1:" + DEFAULT_PORT + "/", "127.0.0.1:" + port + "/")
							.getBytes(StandardCharsets.UTF_8);
			}
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		} finally {
			exchange.close();
		}
	}

	private static String typeOf(String name) {
		if (name.endsWith(".mp3"))
			return "audio/mpeg";
		if (name.endsWith(".pls"))
			return "audio/x-scpls";
		if (name.endsWith(".m3u"))
			return "audio/x-mpegurl";
		if (name.endsWith(".html"))
			return "text/html";
		return null;
	}

	/** Runs the server until the process is stopped. */
	public static void main(String[] args) throws IOException {
		MediaServer server = start(configuredPort());
		System.out.println("Stub media server on http://127.0.0.1:" + server.getPort() + "/ serving "
				+ MEDIA.getAbsolutePath());
	}
}
