/*
 * Shows the image file named by the intent's "path" extra, stretched to fill a full-screen
 * ImageView.
 */
package bravaro.GPS_Tag_lib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

public class W_fullscrimg extends Activity{
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_scr_img);
        
        final ImageView img = (ImageView) this.findViewById(R.id.full_scr_image);
        img.setScaleType(ImageView.ScaleType.FIT_XY);
		String path = this.getIntent().getStringExtra("path");
		
		// decodeFile returns null for an unreadable path, which leaves the view empty.
		Bitmap tmp = BitmapFactory.decodeFile(path);
    	img.setImageBitmap(tmp);
    }
	
}
