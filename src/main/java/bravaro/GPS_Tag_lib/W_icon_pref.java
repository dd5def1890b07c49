/*
 * A preference with a custom layout whose onBindView draws the stored drawable into the iconpref
 * view every time the list binds the row.
 */
package bravaro.GPS_Tag_lib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Preference entry drawn with layout preference_icon: an icon (setIcon) left of the title and
 * summary.
 */
public class W_icon_pref extends Preference {

	/**
	 * Null until setIcon is called, which leaves the ImageView empty.
	 */
	private Drawable mIcon;

	public W_icon_pref(Context context) {
		this(context, null);
	}

	public W_icon_pref(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.preference_icon);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		((ImageView) view.findViewById(R.id.iconpref)).setImageDrawable(mIcon);
	}

	/**
	 * Replaces the icon and redraws the entry.
	 */
	@Override
	public void setIcon(Drawable icon) {
		mIcon = icon;
		// notifyChanged makes the list bind the row again, so onBindView draws the new icon.
		notifyChanged();
	}

}
