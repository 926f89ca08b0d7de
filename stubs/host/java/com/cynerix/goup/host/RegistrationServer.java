// Stand-in for the registration web form server: it takes the form the app posts, on the JDK's HTTP
// server on 127.0.0.1, and answers "Thank You" when every field it is given as required is filled,
// else a page that names the missing fields.
package com.cynerix.goup.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RegistrationServer {
	/** The system property the app reads for the form's address. */
	public static final String PROPERTY = "goup.registration.url";

	private final HttpServer server;
	private final List<String> required;
	/** Each form posted, field by field. */
	public final List<Map<String, String>> forms = new ArrayList<Map<String, String>>();

	/** Starts the server for a form with these required fields and points the app at it. */
	public RegistrationServer(String... required) throws IOException {
		this.required = Arrays.asList(required);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/public/webform/process/", exchange -> {
			String posted = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			byte[] body = answer(posted).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.setProperty(PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/public/webform/process/");
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized String answer(String posted) {
		Map<String, String> form = new HashMap<String, String>();
		for (String param : posted.split("&")) {
			String[] pair = param.split("=", 2);
			if (pair.length == 2)
				form.put(URLDecoder.decode(pair[0], StandardCharsets.ISO_8859_1),
						URLDecoder.decode(pair[1], StandardCharsets.ISO_8859_1));
		}
		forms.add(form);
		List<String> missing = new ArrayList<String>();
		for (String field : required)
			if (form.get(field) == null || form.get(field).isEmpty())
				missing.add(field);
		if (missing.isEmpty())
			return "<html><body><h1>Thank You</h1></body></html>";
		return "<html><body><h1>Please fill in the required fields</h1><p>" + missing + "</p></body></html>";
	}
}
