/*
 * Plain holder for a route: its name and description, the geo points of its path, its marked
 * points, and a drawing color and width.
 */
package bravaro.GPS_Tag_lib.mapUtility.route;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper class for route.
 */
public class Road {
	public String mDescription;
	public String mName;
	public List<GeoPoint> mRoute = new ArrayList<GeoPoint>();
	public Point[] mPoints = new Point[] {};
	public int mColor;
	public int mWidth;

}
