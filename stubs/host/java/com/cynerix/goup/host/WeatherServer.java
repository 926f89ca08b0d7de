// Stand-in for the weather web service the app asks (a YQL endpoint): one query gives the place id
// for a position, another the current condition of a place. It runs on the JDK's HTTP server on
// 127.0.0.1 and answers from the places and conditions it is given; a query it has no answer for
// gets an empty result, as the service gave.
package com.cynerix.goup.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WeatherServer {
	/** The system property the app reads for the service's address. */
	public static final String PROPERTY = "goup.weather.url";
	private static final Pattern PLACE = Pattern.compile("select woeid from geo\\.places where text='\\((-?[0-9.]+),(-?[0-9.]+)\\)'");
	private static final Pattern CONDITION = Pattern.compile("select item\\.condition from weather\\.forecast where woeid=(\\d+) AND u='([cf])'");

	private final HttpServer server;
	private final Map<Integer, double[]> places = new HashMap<Integer, double[]>();
	private final Map<Integer, int[]> conditions = new HashMap<Integer, int[]>();
	/** Each query asked, decoded. */
	public final List<String> queries = new ArrayList<String>();

	/** Starts the service and points the app at it. */
	public WeatherServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/v1/public/yql", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			byte[] body = answer(query == null ? "" : query).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.setProperty(PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/public/yql");
	}

	/** A place with its id around a position (within 0.01 degrees). */
	public WeatherServer place(int woeid, double latitude, double longitude) {
		places.put(woeid, new double[] {latitude, longitude});
		return this;
	}

	/** The current condition of a place: its condition code and temperature in Celsius. */
	public WeatherServer condition(int woeid, int code, int celsius) {
		conditions.put(woeid, new int[] {code, celsius});
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized String answer(String rawQuery) {
		String q = null;
		boolean json = false;
		for (String param : rawQuery.split("&")) {
			String[] pair = param.split("=", 2);
			String value = pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "";
			if (pair[0].equals("q"))
				q = value;
			else if (pair[0].equals("format"))
				json = value.equals("json");
		}
		// A query without format=json gets this JSON error here, whereas YQL itself answered such
		// a query in XML, its default format.
		if (q == null || !json)
			return "{\"error\":{\"description\":\"No definition found for the query\"}}";
		queries.add(q);
		// Only these two statements, spelled exactly as the patterns give them, get an answer; YQL
		// ran any statement, so other wording gets count 0 here.
		Matcher place = PLACE.matcher(q);
		if (place.matches()) {
			double latitude = Double.parseDouble(place.group(1)), longitude = Double.parseDouble(place.group(2));
			for (Map.Entry<Integer, double[]> entry : places.entrySet())
				if (Math.abs(entry.getValue()[0] - latitude) < 0.01 && Math.abs(entry.getValue()[1] - longitude) < 0.01)
					return "{\"query\":{\"count\":1,\"results\":{\"place\":{\"woeid\":\"" + entry.getKey() + "\"}}}}";
		}
		Matcher condition = CONDITION.matcher(q);
		if (condition.matches() && conditions.containsKey(Integer.parseInt(condition.group(1)))) {
			int[] now = conditions.get(Integer.parseInt(condition.group(1)));
			int temp = condition.group(2).equals("f") ? now[1] * 9 / 5 + 32 : now[1];
			return "{\"query\":{\"count\":1,\"results\":{\"channel\":{\"item\":{\"condition\":{\"code\":\"" + now[0]
					+ "\",\"temp\":\"" + temp + "\"}}}}}}";
		}
		return "{\"query\":{\"count\":0,\"results\":null}}";
	}
}
