/*
 * Tests W_map with a last known position seeded in the STATISTICS store, along with its balloons,
 * the route button, RoadProvider's parsing and URL building, and UnitConverter. Each map test
 * builds the activity with an optional position or route extra. It then reads the map view's first
 * overlay as the marker list and draws the view to count the circles, paths and lines drawn.
 * Legacy graphics mode is what makes the canvas shadow a ShadowLegacyCanvas with that drawing
 * history. The route test runs a RouteServer while the app asks for directions off the UI thread,
 * so the helpers idle the main looper until the answer shows.
 */
package bravaro.GPS_Tag_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLegacyCanvas;

import bravaro.GPS_Tag_lib.content_providers.TagSharedPrefs;
import bravaro.GPS_Tag_lib.mapUtility.route.Road;
import bravaro.GPS_Tag_lib.mapUtility.route.RoadProvider;
import bravaro.GPS_Tag_lib.utility.UnitConverter;
import route.RouteServer;

/** The map screen, its balloons and the route from the route service stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MapTest {
	private Application app;
	private TagSharedPrefs statistics;

	/**
	 * Before each test the last fix is 55.75, 37.61 at 36 km/h, course 90, height 120 m and
	 * accuracy 50 m. The map shows these as marker 0 and in the speed field.
	 */
	@Before
	public void lastPosition() {
		app = RuntimeEnvironment.getApplication();
		statistics = TagSharedPrefs.getSharedPrefs(app.getContentResolver(), TagSharedPrefs.Type.STATISTICS);
		statistics.edit().putFloat("last_lat", 55.75f).putFloat("last_lon", 37.61f).putFloat("last_speed", 36f)
				.putInt("last_course", 90).putInt("last_height", 120).putFloat("last_accuracy", 50f).putLong("last_time", 1000000L).commit();
	}

	/**
	 * A null extra builds the plain map, which shows only the last position.
	 */
	private W_map map(String extra, String value) {
		Intent intent = new Intent(app, W_map.class);
		if (extra != null)
			intent.putExtra(extra, value);
		return Robolectric.buildActivity(W_map.class, intent).setup().get();
	}

	/**
	 * Returns null when the map has no overlays, which is how an unreadable position or route
	 * shows up.
	 */
	private static ItemizedOverlay<?> markers(W_map map) {
		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		return mapView.getOverlays().isEmpty() ? null : (ItemizedOverlay<?>) mapView.getOverlays().get(0);
	}

	/**
	 * Draws the map once into a bitmap the size of the view, so the returned shadow's counts cover
	 * a single draw. Each check calls this afresh.
	 */
	private static ShadowLegacyCanvas draw(W_map map) {
		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		Canvas canvas = new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888));
		mapView.draw(canvas);
		return (ShadowLegacyCanvas) shadowOf(canvas);
	}

	private static String text(W_map map, int id) {
		TextView view = (TextView) map.findViewById(id);
		return view == null ? null : view.getText().toString();
	}

	/**
	 * A down and an up 50 ms apart at the same pixel form one tap. The pixel is the point's
	 * projection plus dx, dy, so an offset tests the marker's hit area.
	 */
	private static void tap(MapView mapView, GeoPoint point, int dx, int dy) {
		Point p = mapView.getProjection().toPixels(point, null);
		long t = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x + dx, p.y + dy, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x + dx, p.y + dy, 0));
	}

	/** Taps "calculate route": the tap returns before the route service answers; waits for the answer. */
	private static void calculateRoute(W_map map) throws InterruptedException {
		// Right after the click the description view must still be missing, which shows the
		// request did not run during the click.
		map.findViewById(R.id.calculate_rout).performClick();
		assertNull("asked off the UI thread", map.findViewById(R.id.map_route_description));
		// Waits up to 300 rounds of 50 ms, about 15 s, idling the looper each time so the posted
		// answer can add its views.
		for (int i = 0; i < 300 && map.findViewById(R.id.map_route_description) == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void statisticChanged() {
		app.sendBroadcast(new Intent(Constants.STATISTIC_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mapShowsLastPositionMessagePositionAndRouteMessage() {
		W_map map = map(null, null);
		// 36 comes from last_speed, shown in km/h since the US metrics setting is off here.
		assertEquals("36 km/h", text(map, R.id.speed_on_map));
		ItemizedOverlay<?> markers = markers(map);
		assertEquals(1, markers.size());
		// Latitudes are in E6: 55.75 × 1e6 = 55750000.
		assertEquals(55750000, markers.getItem(0).getPoint().getLatitudeE6());
		// The snippet is built from last_speed, last_height and last_accuracy, one per line.
		assertEquals("Speed: 36 km/h\nHeight: 120 m\nAccuracy: 50 m", markers.getItem(0).getSnippet());
		ShadowLegacyCanvas canvas = draw(map);
		// Two circles are drawn for the 50 m accuracy, the filled area and its border, with a
		// radius above 0.
		assertEquals("accuracy circle and its border", 2, canvas.getCirclePaintHistoryCount());
		assertTrue(canvas.getDrawnCircle(0).radius > 0);

		statistics.edit().putFloat("last_speed", 72f).putFloat("last_lat", 56f).commit();
		// The STATISTIC_CHANGED broadcast makes the open map reread the store, so the speed text
		// and marker 0 follow the new values: 72 km/h and 56 × 1e6.
		statisticChanged();
		assertEquals("72 km/h", text(map, R.id.speed_on_map));
		assertEquals(56000000, markers(map).getItem(0).getPoint().getLatitudeE6());

		// a messages-list position row: both markers, the dashed line, the route button
		map = map("position", "55.80#37.70#Home#Note");
		markers = markers(map);
		assertEquals(2, markers.size());
		assertEquals("Home", markers.getItem(1).getTitle());
		assertEquals("Note", markers.getItem(1).getSnippet());
		// The tolerance of 1 allows for rounding when 55.80 is turned into E6.
		assertEquals(55800000, markers.getItem(1).getPoint().getLatitudeE6(), 1);
		// One path is drawn, the dashed line between the last position and the message.
		assertEquals(1, draw(map).getPathPaintHistoryCount());
		assertNotNull(map.findViewById(R.id.calculate_rout));

		// a route row: the position and each route point, joined by one path
		map = map("route", "[{\"lat\":55.8,\"lon\":37.7,\"n\":\"A\",\"c\":\"first\"},{\"lat\":55.9,\"lon\":37.8,\"n\":\"B\",\"c\":\"second\"}]");
		markers = markers(map);
		assertEquals(3, markers.size());
		assertEquals("B", markers.getItem(2).getTitle());
		assertEquals("second", markers.getItem(2).getSnippet());
		assertEquals(1, draw(map).getPathPaintHistoryCount());
		// A route row offers no route button.
		assertNull(map.findViewById(R.id.calculate_rout));

		// a position of three fields and a route that is not JSON leave the map empty
		map = map("position", "55.80#37.70#Home");
		assertNull(markers(map));
		assertNull(map.findViewById(R.id.calculate_rout));
		assertNull(markers(map("route", "55.8|37.7|A|B")));
	}

	@Test
	public void tappedMarkerShowsItsBalloon() throws Exception {
		W_map map = map("position", "55.80#37.70#Home#Note");
		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		// A tap 5 px right and down of the marker still hits it and opens its balloon with the
		// title and snippet.
		tap(mapView, markers(map).getItem(1).getPoint(), 5, 5);
		TextView title = (TextView) mapView.findViewById(R.id.balloon_item_title);
		assertEquals("Home", title.getText().toString());
		assertEquals("Note", ((TextView) mapView.findViewById(R.id.balloon_item_snippet)).getText().toString());
		assertTrue(title.isShown());

		// Closing hides the balloon but keeps its view, so a tap on marker 0 shows the same title
		// view with that marker's title.
		mapView.findViewById(R.id.balloon_close).performClick();
		assertFalse(title.isShown());
		tap(mapView, markers(map).getItem(0).getPoint(), 0, 0);
		assertTrue(title.isShown());
		assertEquals(markers(map).getItem(0).getTitle(), title.getText().toString());

		// A tap far from every marker removes the balloon view from the map view, so findViewById
		// returns null rather than a hidden view.
		tap(mapView, new GeoPoint(0, 0), 0, 0);
		assertNull("a tap beside the markers hides it", mapView.findViewById(R.id.balloon_item_title));
		tap(mapView, markers(map).getItem(1).getPoint(), 5, 5);
		assertNotNull(mapView.findViewById(R.id.balloon_item_title));
		// A statistics change also removes an open balloon, before the map redraws.
		statisticChanged();
		assertNull("hideBalloon before the redraw", mapView.findViewById(R.id.balloon_item_title));
	}

	@Test
	public void routeButtonDrawsTheRouteOfTheRouteService() throws Exception {
		// The server is closed in finally, so a failed assertion does not leave it running for
		// later tests.
		RouteServer server = new RouteServer("maps.googleapis.com", 443);
		server.start();
		try {
			W_map map = map("position", "55.80#37.70#Home#Note");
			calculateRoute(map);
			// The description is the start and end as five-decimal coordinates, then distance and
			// time as answered. The first action is the first step with its own distance and time.
			assertEquals("55.75000, 37.61000 - 55.80000, 37.70000\n11.2 km, 13 mins", text(map, R.id.map_route_description));
			assertEquals("Head north\n5.6 km, 7 mins", text(map, R.id.map_route_first_action));
			// Once a route is shown, the button is gone.
			assertNull(map.findViewById(R.id.calculate_rout));
			ItemizedOverlay<?> markers = markers(map);
			// The turn step adds a third marker, placed at the destination's latitude.
			assertEquals("position, message and the turn", 3, markers.size());
			assertEquals("Turn right to the east", markers.getItem(2).getTitle());
			assertEquals(55800000, markers.getItem(2).getPoint().getLatitudeE6());
			// Two lines are drawn, one for each stretch of the way.
			assertEquals("the way's two stretches", 2, draw(map).getLinePaintHistoryCount());

			// With US units, 36 km/h is shown as 22.4 mph (36 ÷ 1.609 ≈ 22.37), and the route's
			// distances come back in miles.
			TagSharedPrefs.getSharedPrefs(app.getContentResolver(), TagSharedPrefs.Type.SETTINGS).edit().putBoolean("use_us_metrics", true).commit();
			map = map("position", "55.70#37.60#Work#Note");
			assertEquals("22.4 mph", text(map, R.id.speed_on_map));
			calculateRoute(map);
			assertEquals("55.75000, 37.61000 - 55.70000, 37.60000\n3.8 mi, 7 mins", text(map, R.id.map_route_description));
			assertEquals("Head south\n3.5 mi, 7 mins", text(map, R.id.map_route_first_action));

			// unreadable coordinates ask for 0,0 to 0,0: no route
			map = map("position", "x#y#Here#Note");
			calculateRoute(map);
			assertEquals(app.getString(R.string.unable_calc_route), text(map, R.id.map_route_description));
			assertNotNull(map.findViewById(R.id.calculate_rout));

			// west of Greenwich and south of the equator: the first action and the turn still show
			statistics.edit().putFloat("last_lat", -33.45f).putFloat("last_lon", -70.60f).commit();
			map = map("position", "-33.40#-70.70#Plaza#Note");
			calculateRoute(map);
			assertEquals("Head north\n3.5 mi, 7 mins", text(map, R.id.map_route_first_action));
			assertEquals(3, markers(map).size());
			assertEquals(-70600000, markers(map).getItem(2).getPoint().getLongitudeE6(), 1);
		} finally {
			server.close();
		}
	}

	@Test
	public void getRouteReadsTheDirectionsAnswer() {
		// A minimal directions answer. The name joins the start and end addresses, the description
		// joins the leg's distance and duration, and the step's HTML tags are stripped.
		Road road = RoadProvider.getRoute("{\"status\":\"OK\",\"routes\":[{\"overview_polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"},"
				+ "\"legs\":[{\"start_address\":\"A\",\"end_address\":\"B\",\"distance\":{\"text\":\"5 km\"},\"duration\":{\"text\":\"6 mins\"},"
				+ "\"steps\":[{\"html_instructions\":\"Head <b>north</b>\",\"distance\":{\"text\":\"1 km\"},\"duration\":{\"text\":\"1 min\"},"
				+ "\"start_location\":{\"lat\":38.5,\"lng\":-120.2}}]}]}]}");
		assertEquals("A - B", road.mName);
		assertEquals("5 km, 6 mins", road.mDescription);
		// The encoded overview polyline yields three route points, and the second and third are
		// checked in E6.
		assertEquals(3, road.mRoute.size());
		assertEquals(40700000, road.mRoute.get(1).getLatitudeE6());
		assertEquals(-126453000, road.mRoute.get(2).getLongitudeE6());
		assertEquals("Head north", road.mPoints[0].mName);
		assertEquals("1 km, 1 min", road.mPoints[0].mDescription);
		// A step keeps its start_location, so its longitude is -120.2 as given.
		assertEquals(-120.2, road.mPoints[0].mLongitude, 1e-9);
		// A non-OK status and a body that is not JSON both give null rather than an empty Road.
		assertNull(RoadProvider.getRoute("{\"status\":\"ZERO_RESULTS\",\"routes\":[]}"));
		assertNull(RoadProvider.getRoute("<html>"));
		// getUrl prints each coordinate with six decimals, adds the language, and sets
		// units=imperial when the last flag is true.
		assertEquals("https://maps.googleapis.com/maps/api/directions/json?origin=1.500000,-2.000000&destination=3.000000,4.250000&language=en&units=imperial",
				RoadProvider.getUrl(1.5, -2, 3, 4.25, "en", true));
	}

	@Test
	public void unitConverterGivesMetricOrUsUnits() {
		// Arguments are the context, the source unit, the US flag, the value and whether to append
		// the unit. 100 km/h gives 62.1 mph (× 0.6214), 10 m gives 32.8 ft (× 3.2808), and without
		// the unit, 10 m prints as plain 10.
		assertEquals("36.5 km/h", UnitConverter.getFormattedValueWithUnit(app, UnitConverter.Units.kilometersPerHour, false, 36.5f, true));
		assertEquals("62.1 mph", UnitConverter.getFormattedValueWithUnit(app, UnitConverter.Units.kilometersPerHour, true, 100f, true));
		assertEquals("32.8 ft", UnitConverter.getFormattedValueWithUnit(app, UnitConverter.Units.meter, true, 10f, true));
		assertEquals("10", UnitConverter.getFormattedValueWithUnit(app, UnitConverter.Units.meter, false, 10f, false));
	}
}
