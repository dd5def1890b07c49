// Stand-in for the driving directions service that RoadProvider asks (Directions JSON answers),
// written for this project's runs and tests.
package route;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;

import account.AccountServer;

/**
 * Directions service over https: answers /maps/api/directions/json?origin=LAT,LON
 * &destination=LAT,LON&units=metric|imperial with a route computed from the two points. The way
 * runs first along the meridian of the origin to the destination's latitude, then along that
 * latitude to the destination: one step per stretch, with its great-circle distance and a time at
 * 50 km/h, the texts in km/m or mi/ft. Equal points give ZERO_RESULTS. The certificate is the
 * JVM's default key store (javax.net.ssl.keyStore).
 */
public class RouteServer {
	private static final double EARTH_RADIUS_M = 6371000;
	private static final double SPEED_M_PER_S = 50 / 3.6;

	private final HttpsServer server;

	/** Binds the port on the address that host resolves to. */
	public RouteServer(String host, int port) throws IOException, NoSuchAlgorithmException {
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/maps/api/directions/json", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// Any query is served: no API key is checked here, while the Directions API
				// refuses a request without a key with REQUEST_DENIED.
				AccountServer.respond(exchange, directions(query(exchange.getRequestURI().getRawQuery())));
			}
		});
	}

	public void start() {
		server.start();
		System.out.println("Route service on " + server.getAddress());
	}

	public void close() {
		server.stop(0);
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	private static String directions(Map<String, String> params) {
		double[] from = latLon(params.get("origin"));
		double[] to = latLon(params.get("destination"));
		if (from[0] == to[0] && from[1] == to[1])
			return "{\"routes\":[],\"status\":\"ZERO_RESULTS\"}";
		boolean imperial = "imperial".equals(params.get("units"));

		double[] corner = { to[0], from[1] };
		StringBuilder steps = new StringBuilder();
		double total = 0;
		String previous = null;
		double[][] ends = { from, corner, to };
		for (int i = 0; i < 2; i++) {
			double[] a = ends[i];
			double[] b = ends[i + 1];
			if (a[0] == b[0] && a[1] == b[1])
				continue;
			String heading = i == 0 ? (b[0] > a[0] ? "north" : "south") : (b[1] > a[1] ? "east" : "west");
			String instruction = previous == null ? "Head <b>" + heading + "</b>"
					: "Turn <b>" + (isRightTurn(previous, heading) ? "right" : "left") + "</b> to the <b>" + heading + "</b>";
			previous = heading;
			double meters = distance(a, b);
			total += meters;
			if (steps.length() > 0)
				steps.append(',');
			steps.append("{\"html_instructions\":\"").append(instruction).append("\",")
					.append(amounts(meters, imperial)).append(",\"start_location\":").append(location(a)).append('}');
		}
		// The answer holds only these members; Directions API answers also carry members such as
		// the route bounds and, per step, an end location, a polyline and a travel mode.
		return "{\"routes\":[{\"legs\":[{\"start_address\":\"" + address(from) + "\",\"end_address\":\"" + address(to) + "\","
				+ amounts(total, imperial) + ",\"steps\":[" + steps + "]}],\"overview_polyline\":{\"points\":\""
				+ polyline(ends) + "\"}}],\"status\":\"OK\"}";
	}

	/** "LAT,LON" as { lat, lon }. */
	private static double[] latLon(String text) {
		String[] parts = text.split(",");
		// Origin and destination must be "LAT,LON" here; the Directions API also accepts addresses
		// and place names, which make this parse throw instead of giving a status.
		return new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]) };
	}

	private static boolean isRightTurn(String from, String to) {
		return ("north".equals(from) && "east".equals(to)) || ("south".equals(from) && "west".equals(to));
	}

	/** Great-circle distance in meters (haversine). */
	private static double distance(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]);
		double dLon = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(h));
	}

	/** The "distance" and "duration" members: their texts in the units. */
	private static String amounts(double meters, boolean imperial) {
		String distance;
		if (imperial) {
			double miles = meters / 1609.344;
			distance = miles < 0.1 ? Math.round(meters * 3.28084) + " ft" : String.format(Locale.US, "%.1f mi", miles);
		} else {
			distance = meters < 1000 ? Math.round(meters) + " m" : String.format(Locale.US, "%.1f km", meters / 1000);
		}
		long seconds = Math.round(meters / SPEED_M_PER_S);
		long minutes = Math.max(1, Math.round(seconds / 60.0));
		String duration = minutes % 60 == 0 ? "" : minutes % 60 + (minutes % 60 == 1 ? " min" : " mins");
		if (minutes >= 60)
			duration = (minutes / 60 + (minutes >= 120 ? " hours " : " hour ") + duration).trim();
		// Only the text of each amount is written; the Directions API also gives a numeric value
		// (meters for distance, seconds for duration) beside each text, which this stub leaves
		// out.
		return "\"distance\":{\"text\":\"" + distance + "\"},\"duration\":{\"text\":\"" + duration + "\"}";
	}

	private static String location(double[] p) {
		return String.format(Locale.US, "{\"lat\":%.6f,\"lng\":%.6f}", p[0], p[1]);
	}

	private static String address(double[] p) {
		return String.format(Locale.US, "%.5f, %.5f", p[0], p[1]);
	}

	/** Encoded polyline of the points: 1e-5 degree differences, zig-zag signed, 5 bit chunks + 63. */
	private static String polyline(double[][] points) {
		StringBuilder encoded = new StringBuilder();
		long lastLat = 0;
		long lastLon = 0;
		for (double[] p : points) {
			long lat = Math.round(p[0] * 1E5);
			long lon = Math.round(p[1] * 1E5);
			for (long delta : new long[] { lat - lastLat, lon - lastLon }) {
				long value = delta < 0 ? ~(delta << 1) : delta << 1;
				while (value >= 0x20) {
					encoded.append((char) ((0x20 | (value & 0x1f)) + 63));
					value >>= 5;
				}
				encoded.append((char) (value + 63));
			}
			lastLat = lat;
			lastLon = lon;
		}
		return encoded.toString();
	}
}
