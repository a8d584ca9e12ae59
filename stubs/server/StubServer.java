/*
 * Stand-in for the publisher's web servers (the terms text and the update catalogue), which
 * cannot be reached from here. A small HTTP proxy on this machine: the emulator's JVM is pointed
 * at it with -Dhttp.proxyHost/-Dhttp.proxyPort, and it answers each request with the file kept
 * under stubs/www/<host>/<path> (the query is left out), or 404.
 *
 * Run: java stubs/server/StubServer.java <port> stubs/www
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StubServer {
	public static void main(String[] args) throws IOException {
		final File root = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", (HttpExchange exchange) -> {
			URI uri = exchange.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
			File file = new File(new File(root, String.valueOf(host)), uri.getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null && body.length > 0 ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null) {
					out.write(body);
				}
			}
		});
		server.start();
	}
}
