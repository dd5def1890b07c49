/*
 * Builds the info balloon shown over a map item: the constructor wraps an inflated balloon_overlay
 * layout in an inner LinearLayout, setupView binds the title, snippet and close views, and setData
 * fills them from an OverlayItem. The close button and setData share the inner layout's
 * visibility. Close sets it GONE and the next setData makes it visible again, so the frame itself
 * stays attached while the balloon content comes and goes.
 */
package bravaro.GPS_Tag_lib.mapUtility;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;

import bravaro.GPS_Tag_lib.R;

/**
 * View for the map balloon (shown when marker is clicked).
 */
public class BalloonOverlayView<Item extends OverlayItem> extends
		FrameLayout {

	private LinearLayout layout;
	private TextView title;
	private TextView snippet;

	public BalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context);
		// A bottom padding of balloonBottomOffset pixels keeps the content that far above the
		// frame's lower edge; left and right get 10 pixels each.
		setPadding(10, 0, 10, balloonBottomOffset);
		layout = new LinearLayout(context);
		layout.setVisibility(VISIBLE);
		
		// setupView runs from the constructor, so an override in a subclass runs before that
		// subclass's own field initializers and must not rely on them.
		setupView(context, layout);
		
		FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;
		addView(layout, params);

	}

	/**
	 * Inflate the layout for the balloon view.	
	 */
	protected void setupView(Context context, final ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// With a non-null root, inflate attaches the layout to parent and returns parent, so the
		// lookups below search the whole inner layout.
		View v = inflater.inflate(R.layout.balloon_overlay, parent);
		
		title = (TextView) v.findViewById(R.id.balloon_item_title);
		snippet = (TextView) v.findViewById(R.id.balloon_item_snippet);
		ImageView close = (ImageView)v.findViewById(R.id.balloon_close);
		close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides only the inner layout, not this frame; setData is what shows it again.
				parent.setVisibility(View.GONE);
				
			}
		});
	}

	/**
	 * Sets new data to make it viiible.
	 * 
	 * @param item
	 *            - overlay item for which balloon is shown.
	 */
	public void setData(Item item) {
		layout.setVisibility(VISIBLE);
		setBalloonData(item, layout);
	}

	/**
	 * Sets data to balloon.
	 */
	protected void setBalloonData(Item item, ViewGroup parent) {
		if (item.getTitle() != null) {
			title.setVisibility(View.VISIBLE);
			title.setText(item.getTitle());
		} else {
			// A missing title or snippet clears the text left from the previous item and uses
			// INVISIBLE, so the view still keeps its space in the layout.
			title.setText("");
			title.setVisibility(View.INVISIBLE);
		}
		if (item.getSnippet() != null) {
			snippet.setVisibility(View.VISIBLE);
			snippet.setText(item.getSnippet());
		} else {
			snippet.setText("");
			snippet.setVisibility(View.INVISIBLE);
		}
	}
}
