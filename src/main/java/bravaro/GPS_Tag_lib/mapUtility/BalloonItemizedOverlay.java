package bravaro.GPS_Tag_lib.mapUtility;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * Itemized overlay that shows a balloon (BalloonOverlayView) with the title and snippet of the
 * tapped item above its marker. A tap elsewhere on the map hides the balloon.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends
		ItemizedOverlay<Item> {

	private final MapView mapView;
	private final Drawable defaultMarker;
	private BalloonOverlayView<Item> balloonView;
	private int currentIndex;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.defaultMarker = defaultMarker;
		this.mapView = mapView;
	}

	/**
	 * Called when the balloon of the item is tapped. Returns true when handled; otherwise the
	 * balloon is hidden.
	 */
	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}

	@Override
	protected final boolean onTap(int index) {
		currentIndex = index;
		Item item = getItem(index);
		if (balloonView == null) {
			balloonView = new BalloonOverlayView<Item>(mapView.getContext(), 0);
			balloonView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!onBalloonTap(currentIndex, getItem(currentIndex)))
						hideBalloon();
				}
			});
		}
		balloonView.setData(item);

		// The balloon's bottom sits on the top edge of the item's marker.
		Drawable marker = item.getMarker() != null ? item.getMarker() : defaultMarker;
		MapView.LayoutParams params = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), marker.getBounds().top);
		if (balloonView.getParent() == null)
			mapView.addView(balloonView, params);
		else
			balloonView.setLayoutParams(params);
		return true;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		if (super.onTap(p, mapView))
			return true;
		hideBalloon();
		return false;
	}

	/**
	 * Removes the balloon from the map, if shown.
	 */
	public void hideBalloon() {
		if (balloonView != null && balloonView.getParent() != null)
			mapView.removeView(balloonView);
	}
}
