/*
 * Plain holder for one named route point with its coordinates, description and icon URL.
 */
package bravaro.GPS_Tag_lib.mapUtility.route;

/**
 * Wrapper class for route points.
 */
public class Point {
	public String mDescription;
	public String mName;
	public double mLatitude;
	public double mLongitude;
	public String mIconUrl;
}
