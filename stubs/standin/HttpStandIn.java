// What the HTTP stand-ins for the sign-in and platform servers share: a server on a loopback
// port, reading a request's body and parameters, and answering.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

abstract class HttpStandIn {
	protected final StandInData m_data;
	protected final HttpServer m_server;

	interface Handler {
		void handle(HttpExchange exchange) throws Exception;
	}

	HttpStandIn(StandInData data, int port) throws IOException {
		m_data = data;
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
	}

	// a failing handler answers 500
	protected void handle(String path, final Handler handler) {
		m_server.createContext(path, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					handler.handle(exchange);
				} catch (Exception e) {
					e.printStackTrace();
					answer(exchange, 500, "text/plain", e.toString());
				}
			}
		});
	}

	public int getPort() {
		return m_server.getAddress().getPort();
	}

	public void stop() {
		m_server.stop(0);
	}

	static String body(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	// the parameters of the query string and of a form body
	static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		addParams(params, exchange.getRequestURI().getRawQuery());
		addParams(params, body(exchange));
		return params;
	}

	private static void addParams(Map<String, String> params, String text) throws UnsupportedEncodingException {
		if (text == null || text.isEmpty())
			return;
		for (String pair : text.split("&")) {
			int pos = pair.indexOf('=');
			String name = pos < 0 ? pair : pair.substring(0, pos);
			String value = pos < 0 ? "" : pair.substring(pos + 1);
			try {
				value = URLDecoder.decode(value, "UTF-8");
			} catch (IllegalArgumentException e) {
				// the app sends some values unencoded; such a value is kept as it came
			}
			params.put(name, value);
		}
	}

	static void answer(HttpExchange exchange, int status, String type, String text) throws IOException {
		answer(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
	}

	static void answer(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
