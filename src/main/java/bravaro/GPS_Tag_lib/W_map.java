/*
 * Shows a map of the device's last recorded position, read from the statistics store, as an arrow
 * rotated to its course with an info balloon and an accuracy circle. If the activity starts with a
 * "position" or "route" extra, it instead shows that target together with the device position. Two
 * points are joined by a dashed arrow line, and a route list is joined by a dashed polyline. In
 * position mode a button asks a road service for a route on a background thread, and the answer is
 * drawn as a solid track with step markers. A broadcast receiver redraws whichever mode is active,
 * chosen by the show_msg_pos, show_route and isShowRoute flags.
 */
package bravaro.GPS_Tag_lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import bravaro.GPS_Tag_lib.content_providers.TagSharedPrefs;
import bravaro.GPS_Tag_lib.mapUtility.BalloonItemizedOverlay;
import bravaro.GPS_Tag_lib.mapUtility.route.Road;
import bravaro.GPS_Tag_lib.mapUtility.route.RoadProvider;
import bravaro.GPS_Tag_lib.utility.UnitConverter;

public class W_map extends MapActivity {

	/**
	 * Locale date and time formats set in onCreate; together they build each balloon title from
	 * last_time.
	 */
	DateFormat dateFormat;
	DateFormat timeFormat;
	/**
	 * Store of the latest fix (last_lat, last_lon, last_course, last_speed and so on); the
	 * receiver fetches it again on every broadcast.
	 */
	private TagSharedPrefs statistics;
	/**
	 * Meters per degree of longitude. It is computed only once in onCreate, so later changes to
	 * last_lat do not update it.
	 */
	private float longitudeLineDistance;
	private MapView mapView;
	boolean isUsMetrics;
	/**
	 * True when started with either extra. It is cleared once a computed road is drawn.
	 */
	private boolean show_msg_pos = false;
	/**
	 * Set only when drawMsgPos gets a non-null road. After that, broadcasts request the route
	 * again instead of redrawing the plain target.
	 */
	private boolean show_route = false;
	/**
	 * Set after the "route" JSON parses. It makes draw join every item in list order instead of
	 * just two points.
	 */
	private boolean isShowRoute = false;
	private TextView	speed_on_map = null;

	/**
	 * mapView is nulled here so a route answer that arrives late stops at its null check instead
	 * of redrawing a closed screen.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		this.unregisterReceiver(statisticChangedCallback);
		mapView.removeAllViews();
		mapView = null;
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		statistics = TagSharedPrefs.getSharedPrefs(getContentResolver(), TagSharedPrefs.Type.STATISTICS);
		isUsMetrics = TagSharedPrefs.getSharedPrefs(getContentResolver(), TagSharedPrefs.Type.SETTINGS).getBoolean("use_us_metrics", false);
		dateFormat = android.text.format.DateFormat.getDateFormat(this);
		timeFormat = android.text.format.DateFormat.getTimeFormat(this);
		setContentView(R.layout.map);

		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);

		// Either extra switches the activity to message mode. Its contents are parsed later, in
		// drawMsgPos.
		if((getIntent().getStringExtra("position") != null) || (getIntent().getStringExtra("route")!=null)) {
			show_msg_pos = true;
		}

		///get single degree of longitude in meters
		float[] result = new float[1];
		// This measures one degree of longitude in meters at the latitude of the last position
		// (about 56 km at 60 degrees, 111 km at the equator). The draw code and drawLastPos divide
		// an accuracy in meters by it to get degrees.
		float lastLat = statistics.getFloat("last_lat", 0);
		Location.distanceBetween(lastLat, 55.151317, lastLat, 56.151317,
				result);
		longitudeLineDistance = result[0];

		///draw map view
		if (show_msg_pos){
			// A null road means no route has been computed yet, so drawMsgPos sets up the route
			// button.
			drawMsgPos(null);
		}
		else {
			drawLastPos();
		}
		
		speed_on_map = (TextView) findViewById(R.id.speed_on_map);
		speed_on_map.setPadding(0, 0, 4, 0);
		speed_on_map.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		speed_on_map.setTextColor(getResources().getColor(R.color.map_speed));
		// Speed is stored in km/h and converted by UnitConverter when US units are chosen.
		speed_on_map.setText(UnitConverter.getFormattedValueWithUnit(this, UnitConverter.Units.kilometersPerHour, isUsMetrics, statistics.getFloat("last_speed", 0), true));

		// Registered after mapView and speed_on_map are set, because the callback uses both.
		registerReceiver(statisticChangedCallback, new IntentFilter(Constants.STATISTIC_CHANGED));
	}

	/**
	 * On each statistics change: fetch the store again, close balloons, update the speed label,
	 * then redraw by mode. show_msg_pos is tested first. Once a road has been drawn it is false,
	 * so the show_route branch asks the service again with a null view.
	 */
	private BroadcastReceiver statisticChangedCallback = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			statistics = TagSharedPrefs.getSharedPrefs(getContentResolver(), TagSharedPrefs.Type.STATISTICS);

			// Balloons are closed before the redraw clears and rebuilds the overlay list.
			for (Overlay overlay : mapView.getOverlays())
				if (overlay instanceof BalloonItemizedOverlay)
					((BalloonItemizedOverlay<?>) overlay).hideBalloon();

			if(speed_on_map!=null) speed_on_map.setText(UnitConverter.getFormattedValueWithUnit(W_map.this, UnitConverter.Units.kilometersPerHour, isUsMetrics, statistics.getFloat("last_speed", 0), true));
			if (show_msg_pos){
				drawMsgPos(null);
			}
			else if (show_route){
				CalculateRoute(null);
			}
			else {
				drawLastPos();
			}
		}
	};

	/**
	 * Item list for the itemized-overlay base, which reads it through createItem and size. draw
	 * paints lines or an accuracy circle under the markers, depending on the activity's mode
	 * flags.
	 */
	private class TagMarkerOverlay extends BalloonItemizedOverlay<OverlayItem> {

		private ArrayList<OverlayItem> m_overlays = new ArrayList<OverlayItem>();
		/**
		 * Set only through the second constructor, and drawn only while show_route is true.
		 */
		private Road road = null;

		public TagMarkerOverlay(Drawable defaultMarker, MapView mapView) {
			super(boundCenter(defaultMarker), mapView);
		}

		public TagMarkerOverlay(Drawable defaultMarker, MapView mapView, Road road) {
			super(boundCenter(defaultMarker), mapView);
			this.road = road;
		}

		public void addOverlay(OverlayItem overlay, Drawable marker) {
			m_overlays.add(overlay);
			// Called after every add so the base class picks up the new count from size and the
			// items from createItem.
			this.populate();
			// populate() need to be called immediately after adding list of
			// overlays
			boundCenter(marker);
		}

		@Override
		protected OverlayItem createItem(int i) {
			return m_overlays.get(i);
		}

		/**
		 * Builds an 8x8 chevron from (0,-4) and (0,4) to a tip at (8,0). PathDashPathEffect stamps
		 * it every 8 px with phase 4, rotated with the line, so the track looks like a chain of
		 * arrows pointing from first point to last.
		 */
		private Path makePathDash() {
			final float x0 = 4;
			final float adv = 4;
			final float side = 4;

			Path p = new Path();
			p.moveTo(x0, 0);
			p.lineTo(0, -side);
			p.lineTo(adv, -side);
			p.lineTo(x0 + adv, 0);
			p.lineTo(adv, side);
			p.lineTo(0, side);
			return p;
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {

			// Projection turns E6 geo points into screen pixels for the current zoom and pan, so
			// shapes are projected again on every draw.
			Projection projection = mapView.getProjection();
			if (show_msg_pos){
				// Route mode: one path through all items in list order. Item 0 is the device
				// position, so the line starts there and follows the JSON order.
				if (isShowRoute) {
					Paint paint = new Paint();
					PathDashPathEffect pathDashPathEffect = new PathDashPathEffect(makePathDash(), 8, 4, PathDashPathEffect.Style.ROTATE);
					paint.setPathEffect(pathDashPathEffect);

					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(getResources().getColor(R.color.map_track));
					paint.setStrokeWidth(6);
					paint.setAntiAlias(true);
					paint.setAlpha(100);
					Path path = new Path();
					Iterator<OverlayItem> pointIterator = m_overlays.iterator();
					while (pointIterator.hasNext()) {
						OverlayItem overlayItem = pointIterator.next();
						GeoPoint geoPoint = overlayItem.getPoint();

						Point point = new Point();
						projection.toPixels(geoPoint, point);

						// The first point starts the path; every later point adds a segment to it.
						if (path.isEmpty())
							path.moveTo(point.x, point.y);
						else
							path.lineTo(point.x, point.y);
					}
					canvas.drawPath(path, paint);
				} 
				else {
					// Without exactly two items only the markers are drawn. The early return
					// prevents super.draw from running twice.
					if (m_overlays.size() != 2) {
						super.draw(canvas, mapView, false);
						return;
					}
					// Index 0 is the device position and index 1 the target, the order in which
					// drawMsgPos adds them.
					GeoPoint geo_point1 = m_overlays.get(0).getPoint();
					GeoPoint geo_point2 = m_overlays.get(1).getPoint();

					Point point1 = new Point();
					Point point2 = new Point();
					projection.toPixels(geo_point1, point1);
					projection.toPixels(geo_point2, point2);

					Paint mPaint = new Paint();
					PathDashPathEffect pdpe = new PathDashPathEffect(makePathDash(), 8, 4, PathDashPathEffect.Style.ROTATE);
					mPaint.setPathEffect(pdpe);

					mPaint.setStyle(Paint.Style.STROKE);
					mPaint.setColor(getResources().getColor(R.color.map_track));
					mPaint.setStrokeWidth(6);
					mPaint.setAntiAlias(true);
					mPaint.setAlpha(100);

					Path path = new Path();
					path.moveTo(point1.x, point1.y);
					path.lineTo(point2.x, point2.y);
					canvas.drawPath(path, mPaint);
				}
			} 
			else if (show_route) {
				// Computed route: a solid 4 px line with no dash effect. Consecutive projected
				// points are joined. The first point only seeds x1 and y1, and an empty mRoute
				// draws nothing.
				if (road != null) {
					// draw route
					List<GeoPoint> mPoints = null;
					if (road.mRoute.size() > 0) {
						mPoints = road.mRoute;
					}

					Point point;
					int x1 = -1;
					int y1 = -1;
					int x2 = -1;
					int y2 = -1;

					Paint paint = new Paint();
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(getResources().getColor(R.color.map_track));
					paint.setStrokeWidth(4);
					paint.setAntiAlias(true);
					paint.setAlpha(100);

					if (null != mPoints) {
						for (int i = 0; i < mPoints.size(); i++) {

							point = new Point();
							mapView.getProjection().toPixels(mPoints.get(i), point);
							x2 = point.x;
							y2 = point.y;
							if (i > 0) {
								canvas.drawLine(x1, y1, x2, y2, paint);
							}
							x1 = x2;
							y1 = y2;
						}
					}
				}
			} 

			else {
				// Last-position mode: item 0 is the device position, and a circle around it shows
				// the fix accuracy.
				GeoPoint geo_point = m_overlays.get(0).getPoint();
				Point point1 = new Point();
				projection.toPixels(geo_point, point1);

				Paint mPaint = new Paint();
				float accuracy = statistics.getFloat("last_accuracy", 0);
				// This point sits accuracy meters west of the position at the same latitude. For
				// example, at 60 degrees 50 m / ~56000 m gives about 0.0009 degrees, so the
				// longitude drops by about 900 in E6 units.
				final GeoPoint leftGeo = new GeoPoint(geo_point.getLatitudeE6(),
						(int) ((geo_point.getLongitudeE6() / 1E06 - accuracy / longitudeLineDistance) * 1E06));
				Point point2 = new Point();
				projection.toPixels(leftGeo, point2);
				// Radius in pixels is the horizontal gap to leftGeo, so it scales with zoom. Zero
				// accuracy gives radius 0.
				int radius = point1.x - point2.x;
				mPaint.setColor(getResources().getColor(R.color.map_circle_accuracy));
				mPaint.setStyle(Paint.Style.FILL);
				// The same radius is painted twice: first a fill, then a 3 px border in a second
				// color.
				canvas.drawCircle(point1.x, point1.y, radius, mPaint);
				mPaint.setColor(getResources().getColor(R.color.map_circle_accuracy_border));
				mPaint.setStrokeWidth(3);
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setAntiAlias(true);
				canvas.drawCircle(point1.x, point1.y, radius, mPaint);
			}
			// Markers are painted after the lines and circles, so they stay on top.
			super.draw(canvas, mapView, false);
		}

		public int size() {
			return m_overlays.size();
		}

		/**
		 * Reports the balloon tap as handled and does nothing else.
		 */
		@Override
		protected boolean onBalloonTap(int index, OverlayItem item) {
			return true;
		}
	}

	/**
	 * Rebuilds every overlay from scratch. road is null on first draw, on broadcasts and after a
	 * failed request. It is the parsed road after a successful route request.
	 */
	private void drawMsgPos(Road road) {

		MapController mapController = mapView.getController();

		List<Overlay> layers = mapView.getOverlays();
		// Cleared so repeated calls from broadcasts don't stack overlays.
		if (layers.size() != 0) {
			layers.clear();
		}

		/* add rotated pointer */

		Bitmap bm  = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_marker);
		Bitmap bmResult = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas tempCanvas = new Canvas(bmResult);

		// Rotates the canvas by last_course degrees around the bitmap center before the arrow is
		// drawn, so the arrow points along the heading.
		tempCanvas.rotate(statistics.getInt("last_course", 0), bm.getWidth()/2, bm.getHeight()/2);
		tempCanvas.drawBitmap(bm, 0, 0, null);
		
		Drawable marker = new BitmapDrawable(getResources(), bmResult);
		marker.setBounds(0, 0, marker.getMinimumHeight(), marker.getMinimumWidth());

		TagMarkerOverlay tagMarkerOverlay = new TagMarkerOverlay(marker, mapView, road);
		// Degrees become E6 integers, e.g. 12.5 gives 12500000.
		GeoPoint geo_pos = new GeoPoint((int) (statistics.getFloat("last_lat", 0) * 1E06), (int) (statistics.getFloat("last_lon", 0) * 1E06));
		OverlayItem overlayItem = new OverlayItem(geo_pos, 
				dateFormat.format(new Date(statistics.getLong("last_time", 0))) + " " + timeFormat.format(new Date(statistics.getLong("last_time", 0))),
				getString(R.string.speed_kph) + ": " + UnitConverter.getFormattedValueWithUnit(this, UnitConverter.Units.kilometersPerHour, isUsMetrics, statistics.getFloat("last_speed", 0), true) + 
				"\n" + getString(R.string.height_m)+ ": " + UnitConverter.getFormattedValueWithUnit(this, UnitConverter.Units.meter, isUsMetrics, statistics.getInt("last_height", 0), true) + 
				"\n" + getString(R.string.accuracy_m) 		+ ": " + UnitConverter.getFormattedValueWithUnit(this, UnitConverter.Units.meter, isUsMetrics, statistics.getFloat("last_accuracy", 0), true)
				);

		// The device item is added first, because draw expects it at index 0.
		tagMarkerOverlay.addOverlay(overlayItem, marker);

		marker = getResources().getDrawable(R.drawable.msg_marker);
		marker.setBounds(0, 0, marker.getMinimumHeight(), marker.getMinimumWidth());

		if (getIntent().getStringExtra("position") != null){

			// Expected form is "lat#lon#title#snippet", e.g. "10.5#20.25#Title#Text". Any other
			// field count returns before the overlay is added or the map is invalidated.
			String[] pos_text = getIntent().getStringExtra("position").split("#");
			/*	first number - latitude, second number - longitude, string - first line description, second line (that shown on map) */
			if(pos_text.length!=4) return;
			int lat=0, lon=0;
			// Trial parse only: if either coordinate is not a number, both are reset to 0, so the
			// target falls back to (0,0).
			try {
				Float.valueOf(pos_text[0]);
				Float.valueOf(pos_text[1]);
			} catch (NumberFormatException e ) {
				W_log.d(e);
				pos_text[0] = "0";
				pos_text[1] = "0";
			}

			lat = (int) (Float.valueOf(pos_text[0]) * 1E06);
			lon = (int) (Float.valueOf(pos_text[1]) * 1E06);
			GeoPoint geo_pos2 = new GeoPoint(lat,lon);
			OverlayItem overlayItem2 = new OverlayItem(geo_pos2, pos_text[2], pos_text[3]);
			overlayItem2.setMarker(marker);

			tagMarkerOverlay.addOverlay(overlayItem2, marker);
			int lat1 = geo_pos.getLatitudeE6();
			int lat2 = geo_pos2.getLatitudeE6();
			int lon1 = geo_pos.getLongitudeE6();
			int lon2 = geo_pos2.getLongitudeE6();
			// Zooms to the E6 spans between device and target, then centers on their midpoint. For
			// example, latitudes 10000000 and 12000000 give span 2000000 and center 11000000.
			mapController.zoomToSpan(Math.max(lat1, lat2) - Math.min(lat1, lat2), Math.max(lon1, lon2) - Math.min(lon1, lon2));

			mapController.animateTo(new GeoPoint((Math.max(lat1, lat2) - Math.min(lat1, lat2)) / 2 + Math.min(lat1, lat2), (Math.max(lon1, lon2) - Math.min(lon1, lon2)) / 2 + Math.min(lon1, lon2)));
			layers.add(tagMarkerOverlay);

			
			// The button is inflated from map_route only the first time. Later redraws find it by
			// id and just attach the listener again.
			if (road == null){

				ViewGroup vg = (ViewGroup) findViewById(R.id.mainlayout);
				Button calculate_route = (Button) vg.findViewById(R.id.calculate_rout);
				if(calculate_route == null){
					LayoutInflater inflater = (LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
					View v = inflater.inflate(R.layout.map_route, vg); 
					calculate_route = (Button) v.findViewById(R.id.calculate_rout);
				}


				calculate_route.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {              		
						// Starts the background request. The map is invalidated at once, and the
						// answer redraws it later.
						CalculateRoute(v);
						mapView.postInvalidate();
					}
				});
			}
			else {
				// From now on draw uses the road branch, and broadcasts recompute the route.
				show_msg_pos = false;
				show_route = true;
				for(int i=0;i<road.mPoints.length;i++){
					
					// Missing (null) points are skipped.
					if( road.mPoints[i] == null ) 	continue;

					// Point 0 is shown as text in ll_transp_route instead of as a marker. Its view
					// is found by id and reused on later redraws.
					if(i == 0){
						LinearLayout ll = (LinearLayout)findViewById(R.id.ll_transp_route);
						TextView tv = (TextView)findViewById(R.id.map_route_first_action);
						if(tv==null){
							tv = new TextView(this);
							ll.addView(tv, ll.getChildCount());
						}
						tv.setId(R.id.map_route_first_action);
						tv.setText(road.mPoints[i].mName + "\n" + road.mPoints[i].mDescription);
						tv.setBackgroundColor(getResources().getColor(R.color.map_background_current_point));
						tv.setTextColor(Color.WHITE);
						tv.setShadowLayer(1, 1, 0, Color.BLACK);
						tv.setPadding(5, 2, 5, 2); //ltrb
					}
					else {
						GeoPoint geo_position = new GeoPoint(
								(int) (road.mPoints[i].mLatitude * 1E6),
								(int) (road.mPoints[i].mLongitude * 1E6));

						marker = getResources().getDrawable(R.drawable.marker_route_point);
						marker.setBounds(0, 0, marker.getMinimumHeight(), marker.getMinimumWidth());

						OverlayItem overlay_i = new OverlayItem(geo_position, road.mPoints[i].mName, road.mPoints[i].mDescription);
						overlay_i.setMarker(marker);
						tagMarkerOverlay.addOverlay(overlay_i, marker);
					}

				}
			}
		}
		else if (getIntent().getStringExtra("route")!=null){
			// JSON array of objects with "lat", "lon", "n" (title) and "c" (snippet). Entries that
			// are not objects are skipped.
			String routeString = getIntent().getStringExtra("route");
			if (routeString != null) {
				// The bounding box starts at the device position, so the zoom always includes it.
				int lat_max=geo_pos.getLatitudeE6(),lon_max=geo_pos.getLongitudeE6();
				int lat_min=geo_pos.getLatitudeE6(),lon_min=geo_pos.getLongitudeE6();
				try {
					JSONArray routeArray = new JSONArray(routeString);
					JSONObject object;
					for (int i = 0; i < routeArray.length(); i++) {
						object = routeArray.optJSONObject(i);
						if (object != null) {
							marker = getResources().getDrawable(R.drawable.msg_marker);
							marker.setBounds(0, 0, marker.getMinimumHeight(), marker.getMinimumWidth());
							
							// A missing coordinate gives NaN from optDouble, and the int cast
							// turns that into 0.
							GeoPoint geo_pos2 = new GeoPoint((int) (object.optDouble("lat") * 1E6),(int) (object.optDouble("lon") * 1E6));		

							OverlayItem overlayItem2 = new OverlayItem(geo_pos2, object.optString("n"), object.optString("c") );
							overlayItem2.setMarker(marker);
							
							tagMarkerOverlay.addOverlay(overlayItem2, marker);
							lat_max = Math.max(lat_max, geo_pos2.getLatitudeE6()); lon_max = Math.max(lon_max, geo_pos2.getLongitudeE6());
							lat_min = Math.min(lat_min,geo_pos2.getLatitudeE6());  lon_min = Math.min(lon_min, geo_pos2.getLongitudeE6());
						}
					}
					isShowRoute = true;
					// The span and midpoint of the bounding box frame every parsed point.
					mapController.zoomToSpan(lat_max - lat_min, lon_max - lon_min);
					mapController.animateTo(new GeoPoint((lat_max-lat_min)/2 + lat_min,(lon_max-lon_min)/2 + lon_min));
					layers.add(tagMarkerOverlay);
					
				} 
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
			
		mapView.postInvalidate();
	}
	
	
	/**
	 * Requires the "position" extra. show_route is only set in the "position" branch of
	 * drawMsgPos, so broadcasts reach here only in that case. The HTTP request runs on its own
	 * thread, and its answer is shown on the UI thread.
	 */
	private void CalculateRoute(final View v_){
		// The start is the stored last fix, and the end is the first two "#" fields of the
		// position extra.
		String[] pos_text = getIntent().getStringExtra("position").split("#");
		double from_lat = 0.0;
		double from_lon = 0.0;
		double to_lat = 0.0;
		double to_lon = 0.0;

		try {
			from_lat = statistics.getFloat("last_lat", 0);
			from_lon = statistics.getFloat("last_lon", 0);
			to_lat   = Double.valueOf(pos_text[0]);
			to_lon   = Double.valueOf(pos_text[1]);
		} catch (NumberFormatException e ) {
			from_lat = 0.0;
			from_lon = 0.0;
			to_lat   = 0.0;
			to_lon   = 0.0;
			W_log.d(e);
		}
		
        // RoadProvider builds the request URL from both ends, the request language string and the
        // unit choice.
        final String url = RoadProvider.getUrl(from_lat, from_lon, to_lat, to_lon, getString(R.string.map_request_lang), isUsMetrics);
        
        // Both the connection and the wait for data time out after 7 seconds.
        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 7000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT) 
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 7000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        final HttpClient client = new DefaultHttpClient(httpParameters);
        final HttpPost httppost = new HttpPost(url);

        // The request runs off the UI thread; every view change is posted back through
        // runOnUiThread.
        new Thread(new Runnable() {
          public void run() {
            try { 
              httppost.setHeader("Accept-Language", getString(R.string.map_request_lang) +";q=0.8,en-US;q=0.6,en;q=0.4");
              httppost.setHeader("Accept-Charset","utf-8;q=0.7,*;q=0.3");
              HttpResponse response=client.execute(httppost);
              HttpEntity entity = response.getEntity();
              InputStream is = entity.getContent();

              // Reads the body line by line into one string, adding a newline after each line.
              BufferedReader reader = new BufferedReader( new InputStreamReader(is, "utf-8"), 8);
              StringBuilder sb = new StringBuilder();
              sb.append(reader.readLine() + "\n");
              String line;
              while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
              }

              is.close();
              reader.close();
              String result=sb.toString();

              // RoadProvider parses the text into a Road, which supplies the name, description,
              // points and track used below.
              final Road mRoad = (is != null) ? RoadProvider.getRoute(result) : null;

              runOnUiThread(new Runnable() {
                public void run() {
                  // The screen may have closed while the route service answered.
                  if (mapView == null) return;
                  LinearLayout ll;
                  TextView tv;
                  // When the button was clicked, a new description view goes into the button's
                  // parent. On a broadcast, the existing layout and view are looked up by id.
                  if(v_ != null){
                	  ll = (LinearLayout) v_.getParent();  
                	  tv = new TextView(v_.getContext());
                	  tv.setId(R.id.map_route_description);
                	  tv.setTextColor(Color.WHITE);
                	  tv.setShadowLayer(1, 1, 0, Color.BLACK);
                	  tv.setPadding(5, 2, 5, 2); //ltrb
                	  ll.addView(tv);
                  }
                  else {
                	  ll = (LinearLayout) findViewById(R.id.ll_transp_route);  
                	  tv = (TextView)findViewById(R.id.map_route_description);
                  }
                  // On failure, only the first child of the layout and the description view are kept.
                  if((mRoad == null)||(mRoad.mName == null)||(mRoad.mDescription == null)){
                	  tv.setText(getString(R.string.unable_calc_route));
                	  if(ll.getChildCount()>1)
                		  for(int count = ll.getChildCount();count>1;count--)  if(ll.getChildAt(count-1) != tv) ll.removeViewAt(count-1);
                  }
                  else {
                	  // On success the text shows the route name and description. The button is
                	  // removed only when this call came from a click.
                	  tv.setText(mRoad.mName + "\n" + mRoad.mDescription );
                	  if (v_ != null) ll.removeView(v_);
                  }

                  for (Overlay overlay : mapView.getOverlays()) {
                	  if (overlay instanceof BalloonItemizedOverlay){
                		  ((BalloonItemizedOverlay<?>) overlay).hideBalloon();
                	  }
                  }
                  // Redraws with the new road, or with null after a failure, which rebuilds the
                  // message view and its button.
                  drawMsgPos(mRoad);
                }
              });
            } 
            catch(IOException e) {
            	W_log.d(e);
            }
            finally {
            	// Closes the connection, and with it the answer's stream when reading failed.
            	client.getConnectionManager().shutdown();
            }
          }
        }).start();
	}
	

	/**
	 * Opens the URL and returns its stream. If the URL is malformed or cannot be read, it logs the
	 * error and returns null.
	 */
	private InputStream getConnection(String url) {
		InputStream is = null;
		try {
			URLConnection conn = new URL(url).openConnection();
			is = conn.getInputStream();
		} catch (MalformedURLException e) {
			W_log.d(e);
			e.printStackTrace();
		} catch (IOException e) {
			W_log.d(e);
			e.printStackTrace();
		}
		return is;
	}

	/**
	 * Shows only the device position: a rotated arrow with its balloon. The accuracy circle is
	 * drawn in TagMarkerOverlay.draw.
	 */
	private void drawLastPos() {
			MapController mapController = mapView.getController();
			List<Overlay> layers = mapView.getOverlays();
			if (layers.size() != 0) {
				layers.clear();
			}

			Bitmap bm  = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_marker);
			Bitmap bmResult = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas tempCanvas = new Canvas(bmResult);

			tempCanvas.rotate(statistics.getInt("last_course", 0), bm.getWidth()/2, bm.getHeight()/2);
			tempCanvas.drawBitmap(bm, 0, 0, null);
			
			Drawable marker = new BitmapDrawable(getResources(), bmResult);

			TagMarkerOverlay tagMarkerOverlay = new TagMarkerOverlay(marker, mapView);
			GeoPoint geo_pos = new GeoPoint((int) (statistics.getFloat("last_lat", 0) * 1E06), (int) (statistics.getFloat("last_lon", 0) * 1E06));
			OverlayItem overlayItem = new OverlayItem(geo_pos, 
					dateFormat.format(new Date(statistics.getLong("last_time", 0))) + " " + timeFormat.format(new Date(statistics.getLong("last_time", 0))),
					getString(R.string.speed_kph) + ": " + UnitConverter.getFormattedValueWithUnit(this, UnitConverter.Units.kilometersPerHour, isUsMetrics, statistics.getFloat("last_speed", 0), true) + 
					"\n" + getString(R.string.height_m)+ ": " + UnitConverter.getFormattedValueWithUnit(this, UnitConverter.Units.meter, isUsMetrics, statistics.getInt("last_height", 0), true) + 
					"\n" + getString(R.string.accuracy_m) 		+ ": " + UnitConverter.getFormattedValueWithUnit(this, UnitConverter.Units.meter, isUsMetrics, statistics.getFloat("last_accuracy", 0), true)
			);
			tagMarkerOverlay.addOverlay(overlayItem, marker);
			float accuracy = statistics.getFloat("last_accuracy", 0);
			// leftGeo lies accuracy meters west at the same latitude. Doubling the offsets gives a
			// span two accuracies wide. The latitude span is always 0, and zero accuracy gives two
			// zero spans.
			final GeoPoint leftGeo = new GeoPoint(geo_pos.getLatitudeE6(), 
					(int) ((geo_pos.getLongitudeE6() / 1E06 - accuracy / longitudeLineDistance)* 1E06));
			mapController.zoomToSpan((geo_pos.getLatitudeE6() - leftGeo.getLatitudeE6()) * 2,
					(geo_pos.getLongitudeE6()-leftGeo.getLongitudeE6()) * 2);

			// Centers on the stored last position.
			mapController.animateTo(new GeoPoint((int) (statistics.getFloat("last_lat", 0) * 1E06), (int) (statistics.getFloat("last_lon", 0) * 1E06)));
			layers.add(tagMarkerOverlay);
	}

	/**
	 * MapActivity requires this method; it returns false.
	 */
	protected boolean isRouteDisplayed() {
		return false;
		
	}
}
