package bravaro.GPS_Tag_lib.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import bravaro.GPS_Tag_lib.R;
import bravaro.GPS_Tag_lib.W_log;

/**
 * Shows scaled-down thumbnails of image files. Thumbnails are decoded on a worker thread and kept
 * in memory and as JPEG files in "/sdcard/.<app_name>/cache" (the folder W_messages empties).
 * The image view's tag must hold the path; a view reused for another path meanwhile is left alone.
 */
public class ImageLoader {

	/** Thumbnails are decoded down to the last power-of-two scale keeping both sides at least this. */
	private static final int REQUIRED_SIZE = 100;

	private static final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private final File cacheDir;

	public ImageLoader(Context context) {
		cacheDir = new File("/sdcard/." + context.getString(R.string.app_name) + "/cache");
	}

	public void DisplayImage(final String path, final ImageView imageView) {
		Bitmap bitmap = memoryCache.get(path);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(R.drawable.load_image);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap thumb = getBitmap(path);
				if (thumb != null) {
					memoryCache.put(path, thumb);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (path.equals(imageView.getTag())) {
							imageView.setImageBitmap(thumb);
						}
					}
				});
			}
		});
	}

	/**
	 * Drops the thumbnails kept in memory; the next DisplayImage loads them again.
	 */
	public void clearCache() {
		memoryCache.clear();
	}

	private Bitmap getBitmap(String path) {
		File cached = new File(cacheDir, String.valueOf(path.hashCode()));
		if (cached.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(cached.getPath());
			if (bitmap != null) {
				return bitmap;
			}
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int scale = 1;
		while (options.outWidth / scale / 2 >= REQUIRED_SIZE && options.outHeight / scale / 2 >= REQUIRED_SIZE) {
			scale *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap != null) {
			try {
				cacheDir.mkdirs();
				FileOutputStream out = new FileOutputStream(cached);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
			} catch (IOException e) {
				W_log.d(e);
			}
		}
		return bitmap;
	}

}
