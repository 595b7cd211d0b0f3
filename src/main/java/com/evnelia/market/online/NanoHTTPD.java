/*
 * Serves HTTP/1.0 on a loopback port. The constructor binds the socket and starts a daemon thread
 * that accepts connections, and each socket gets its own thread running handle. handle parses the
 * request line, the query string, the headers and, for a POST with a length, a url-encoded body
 * into Properties. It passes them to the subclass's serve and writes the resulting Response
 * through send. Each handle call ends by closing its socket, so one connection carries one
 * request. stop closes the server socket, which makes the blocked accept throw and ends the listen
 * loop, then waits for that thread.
 */
package com.evnelia.market.online;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Properties;

/**
 * A small HTTP server. It listens on a loopback port from construction until stop(), reads each request
 * (request line, headers, query string and a url-encoded form body) on its own thread and writes
 * back the Response that serve() gives. Subclasses decide what to serve; wwwroot is not used.
 */
public abstract class NanoHTTPD {
	public static final String HTTP_OK = "200 OK";
	public static final String HTTP_BADREQUEST = "400 Bad Request";
	public static final String HTTP_NOTFOUND = "404 Not Found";
	public static final String HTTP_INTERNALERROR = "500 Internal Server Error";
	public static final String MIME_PLAINTEXT = "text/plain";
	public static final String MIME_HTML = "text/html";

	private final ServerSocket mServerSocket;
	private final Thread mListenThread;

	public NanoHTTPD(int port, File wwwroot) throws IOException {
		// The socket is created unbound so that setReuseAddress takes effect before bind; the
		// option's effect is not defined once the socket is bound.
		mServerSocket = new ServerSocket();
		mServerSocket.setReuseAddress(true);
		// The PC reaches this port through the USB link's forward to the phone's loopback.
		mServerSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		// Accepting runs on its own thread so the constructor returns at once. The server is live
		// as soon as construction succeeds, and a failed bind surfaces as the constructor's
		// IOException, for example a BindException when the port is held.
		mListenThread = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket socket = mServerSocket.accept();
						new Thread(new Runnable() {
							public void run() {
								handle(socket);
							}
						}).start();
					}
				} catch (IOException e) {
					// The socket was closed by stop().
				}
			}
		});
		// A daemon thread, so a server that is never stopped does not keep the JVM alive.
		mListenThread.setDaemon(true);
		mListenThread.start();
	}

	/**
	 * Answers one request. uri is the decoded path without the query; parms holds the query and
	 * form parameters; header holds the request headers under lower-case names.
	 */
	public abstract Response serve(String uri, String method, Properties header,
			Properties parms, Properties files);

	public void stop() {
		try {
			mServerSocket.close();
			// join returns once the accept loop has left through its catch; request threads that
			// are already running are not waited for.
			mListenThread.join();
		} catch (IOException e) {
		} catch (InterruptedException e) {
		}
	}

	/**
	 * status goes verbatim after "HTTP/1.0 " in the status line, so it must hold both the code and
	 * the reason, as the HTTP_ constants do. A null mimeType leaves out Content-Type, and null
	 * data sends the headers alone; send closes data once it is written.
	 */
	public class Response {
		String status;
		String mimeType;
		InputStream data;

		public Response(String status, String mimeType, InputStream data) {
			this.status = status;
			this.mimeType = mimeType;
			this.data = data;
		}

		public Response(String status, String mimeType, String txt) {
			this.status = status;
			this.mimeType = mimeType;
			try {
				// Text is sent as UTF-8 bytes; the fallback uses the platform charset and is
				// reached only if UTF-8 were unsupported.
				this.data = new ByteArrayInputStream(txt.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				this.data = new ByteArrayInputStream(txt.getBytes());
			}
		}
	}

	private void handle(Socket socket) {
		try {
			// One reader serves both the headers and the body, so body characters it has already
			// buffered while reading headers are still read from it below.
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			String requestLine = in.readLine();
			// A null line (the client closed before sending) or a line with no space gives fewer
			// than two parts and a 400 reply; any third part, the HTTP version, is ignored.
			String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
			if (parts.length < 2) {
				send(socket, new Response(HTTP_BADREQUEST, MIME_PLAINTEXT, "Bad request"));
				return;
			}
			String method = parts[0];
			String uri = parts[1];
			Properties header = new Properties();
			Properties parms = new Properties();
			Properties files = new Properties();
			// The query is split off before the path is decoded, so an encoded '?' (%3F) stays
			// part of uri. Example: "/files/a%20b.html?x=1" gives parms x=1 and uri "/files/a
			// b.html".
			int query = uri.indexOf('?');
			if (query >= 0) {
				decodeParms(uri.substring(query + 1), parms);
				uri = uri.substring(0, query);
			}
			uri = URLDecoder.decode(uri, "UTF-8");
			String line;
			// Headers end at the first empty line or at end of stream, and a line with no colon,
			// or with the colon first, is skipped. Names are lower-cased so serve can look up
			// "content-length" whatever case the client used, and a repeated header keeps its last
			// value.
			while ((line = in.readLine()) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					header.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
				}
			}
			String length = header.getProperty("content-length");
			// Only POST bodies are read, and with no Content-Length none is read. A non-numeric or
			// negative length throws, and the catch below then closes the connection without a
			// reply.
			if ("POST".equalsIgnoreCase(method) && length != null) {
				char[] body = new char[Integer.parseInt(length)];
				int read = 0;
				int n;
				// A read may return fewer chars than asked, so the loop runs until the length is
				// filled or the stream ends; only the chars actually read are decoded.
				while (read < body.length && (n = in.read(body, read, body.length - read)) > 0) {
					read += n;
				}
				// A missing Content-Type is taken as a form, and startsWith admits a trailing
				// parameter such as "; charset=UTF-8". Other types leave the body unparsed.
				String type = header.getProperty("content-type", "application/x-www-form-urlencoded");
				if (type.startsWith("application/x-www-form-urlencoded")) {
					decodeParms(new String(body, 0, read), parms);
				}
			}
			Response response = serve(uri, method, header, parms, files);
			// A subclass that returns null still makes the client get a 500 reply rather than a
			// bare closed socket.
			if (response == null) {
				response = new Response(HTTP_INTERNALERROR, MIME_PLAINTEXT, "No response");
			}
			send(socket, response);
		} catch (Exception e) {
			// A broken request or connection only ends this exchange.
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private void decodeParms(String query, Properties parms) throws UnsupportedEncodingException {
		// Empty pairs, as in "a=1&&b=2" or after a trailing '&', are skipped. Only the first '='
		// splits, so "k=a=b" maps k to "a=b"; a bare key maps to "", and a later duplicate
		// overwrites an earlier one. URLDecoder turns '+' into a space and throws on a bad escape
		// such as "%G1", which ends the exchange in handle.
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			if (eq >= 0) {
				parms.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} else {
				parms.put(URLDecoder.decode(pair, "UTF-8"), "");
			}
		}
	}

	private void send(Socket socket, Response response) throws IOException {
		OutputStream out = socket.getOutputStream();
		StringBuilder head = new StringBuilder();
		// No Content-Length is sent; "Connection: close" and the socket being closed after send
		// mark where the body ends for the client.
		head.append("HTTP/1.0 ").append(response.status).append("\r\n");
		if (response.mimeType != null) {
			head.append("Content-Type: ").append(response.mimeType).append("\r\n");
		}
		head.append("Connection: close\r\n\r\n");
		out.write(head.toString().getBytes("UTF-8"));
		if (response.data != null) {
			byte[] buffer = new byte[8192];
			int n;
			try {
				// The body is copied in 8 KiB chunks so a large stream is never held whole, and
				// data is closed even when a write fails.
				while ((n = response.data.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				response.data.close();
			}
		}
		out.flush();
	}
}
