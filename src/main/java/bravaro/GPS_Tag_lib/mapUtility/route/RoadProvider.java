package bravaro.GPS_Tag_lib.mapUtility.route;

import android.text.Html;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import bravaro.GPS_Tag_lib.W_log;

/**
 * Builds a driving directions request (Google Directions JSON web service) and turns its answer
 * into a Road: the leg's addresses as name, its distance and duration as description, the
 * overview polyline as route and one point per step.
 */
public class RoadProvider {

	private static final String DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/json";

	public static String getUrl(double fromLat, double fromLon, double toLat, double toLon, String lang, boolean isUsMetrics) {
		return String.format(Locale.US, "%s?origin=%f,%f&destination=%f,%f&language=%s&units=%s",
				DIRECTIONS_URL, fromLat, fromLon, toLat, toLon, lang, isUsMetrics ? "imperial" : "metric");
	}

	/**
	 * Returns the first route of the answer, or null when the answer has none or is not valid.
	 */
	public static Road getRoute(String json) {
		try {
			JSONObject answer = new JSONObject(json);
			if (!"OK".equals(answer.optString("status")))
				return null;
			JSONObject route = answer.getJSONArray("routes").getJSONObject(0);
			JSONObject leg = route.getJSONArray("legs").getJSONObject(0);

			Road road = new Road();
			road.mName = leg.getString("start_address") + " - " + leg.getString("end_address");
			road.mDescription = distanceAndDuration(leg);
			road.mRoute = decodePolyline(route.getJSONObject("overview_polyline").getString("points"));

			JSONArray steps = leg.getJSONArray("steps");
			road.mPoints = new Point[steps.length()];
			for (int i = 0; i < steps.length(); i++) {
				JSONObject step = steps.getJSONObject(i);
				JSONObject start = step.getJSONObject("start_location");
				Point point = new Point();
				point.mName = Html.fromHtml(step.getString("html_instructions")).toString().trim();
				point.mDescription = distanceAndDuration(step);
				point.mLatitude = start.getDouble("lat");
				point.mLongitude = start.getDouble("lng");
				road.mPoints[i] = point;
			}
			return road;
		} catch (JSONException e) {
			W_log.d(e);
			return null;
		}
	}

	private static String distanceAndDuration(JSONObject object) throws JSONException {
		return object.getJSONObject("distance").getString("text") + ", "
				+ object.getJSONObject("duration").getString("text");
	}

	/**
	 * Decodes the encoded polyline format: per point the latitude and longitude differences in
	 * 1e-5 degrees, zig-zag signed, in 5 bit chunks offset by 63 with 0x20 marking a following
	 * chunk.
	 */
	private static List<GeoPoint> decodePolyline(String encoded) {
		List<GeoPoint> points = new ArrayList<GeoPoint>();
		int index = 0;
		int lat = 0;
		int lon = 0;
		while (index < encoded.length()) {
			int[] delta = new int[2];
			for (int k = 0; k < 2; k++) {
				int shift = 0;
				int result = 0;
				int b;
				do {
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += delta[0];
			lon += delta[1];
			points.add(new GeoPoint(lat * 10, lon * 10));
		}
		return points;
	}
}
