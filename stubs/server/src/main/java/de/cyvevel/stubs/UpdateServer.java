package de.cyvevel.stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the update server that the Updater's URLs name, which can't be reached from here.
 * Serves the files of one folder on 127.0.0.1: GET gives the body, HEAD only the Content-Length,
 * a missing file 404. The updater reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT); the request's path is mapped into the folder whatever host the URL names.
 */
public class UpdateServer {

	public static HttpServer start(final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(folder, exchange.getRequestURI().getPath());
				if (!file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
				} else if ("HEAD".equals(exchange.getRequestMethod())) {
					exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
					exchange.sendResponseHeaders(200, -1);
				} else {
					exchange.sendResponseHeaders(200, file.length());
					Files.copy(file.toPath(), exchange.getResponseBody());
				}
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	/**
	 * Serves the folder args[0] on a free port and prints the port.
	 */
	public static void main(String[] args) throws IOException {
		System.out.println(start(new File(args[0])).getAddress().getPort());
	}
}
