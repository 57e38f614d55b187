package com.melralin.ebiet.g.ade.mp3.ebietgade;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The local HTTP server on 127.0.0.1 that stands in for the remote hosts: it serves the files
 * under stubs/feeds on the port the track arrays name.
 */
final class LocalServer implements AutoCloseable {
	/**
	 * Fixed, so expected URLs can be built from it; if the port is taken, start fails with a
	 * BindException.
	 */
	static final int PORT = 8734;

	private final HttpServer server;

	private LocalServer(HttpServer server) {
		this.server = server;
	}

	static LocalServer start() throws IOException {
		Path root = Paths.get("stubs", "feeds").toAbsolutePath();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", exchange -> {
			// substring(1) drops the leading slash so resolve treats the rest as relative, e.g.
			// /feed.xml becomes root/feed.xml, while /../x normalizes outside root and is refused
			// below.
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			if (!file.startsWith(root) || !Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = Files.readAllBytes(file);
				// probeContentType may return null, in which case no Content-Type header is sent.
				String type = Files.probeContentType(file);
				if (type != null) {
					exchange.getResponseHeaders().set("Content-Type", type);
				}
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			// Needed on the 404 branch too, which never opens the body stream.
			exchange.close();
		});
		server.start();
		return new LocalServer(server);
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
