package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the maker's update and ad database server, which cannot be had here. It answers
 * every GET with the file of the same path (the query left out) in its folder, so a run decides
 * the answers: cgi-bin/asupdate.pl for the update check, config.adfilt.org for the database.
 * A missing file answers 404. The JDK's HTTP server does the serving.
 *
 * Usage: java updateserver.UpdateServer FOLDER [PORT]   (port 80 by default)
 */
public final class UpdateServer
{
	public static HttpServer start(final File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", (HttpExchange ex) -> {
			File f = new File(folder, ex.getRequestURI().getPath());
			byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : "not found".getBytes();
			ex.getResponseHeaders().set("Content-Type", "text/plain");
			ex.sendResponseHeaders(f.isFile() ? 200 : 404, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 80);
	}
}
