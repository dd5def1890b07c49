/*
 * Full-screen splash activity whose background thread advances a progress bar for about two
 * seconds and then starts the next activity. If the MD5 of the package name equals a fixed value,
 * it opens OrangeMain until the "orange_is_signed" setting is true, and W_main after that. Every
 * other package goes straight to W_main.
 */
package bravaro.GPS_Tag_lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import bravaro.GPS_Tag_lib.content_providers.TagSharedPrefs;
import bravaro.GPS_Tag_lib.orange.ui.OrangeMain;
import bravaro.GPS_Tag_lib.utility.Utils;

public class W_splash_screen extends Activity
{
	protected int _splashTime = 2000;
	private Handler handler;
	private ProgressBar progressBar;
	int progressStep;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash_screen);

		progressBar = ((ProgressBar) findViewById(R.id.progressBar1));
		handler = new Handler();

		// 10000 / 2000 = 5, and the loop ticks every 100 ms for 2000 ms. That makes 20 ticks of 5
		// each, adding 100 in total.
		progressStep = 10000 / _splashTime;

		final Thread splashTread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					int waited = 0;
					while (_active && (waited < _splashTime))
					{
						sleep(100);
						// Progress is updated through the Handler because the view may only be
						// touched on the main thread.
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								progressBar.setProgress(progressBar.getProgress()
										+ progressStep);
							}
						});
						if (_active)
						{
							waited += 100;
						}
					}
				} 
				catch (InterruptedException e)
				{
					W_log.d(e);
				} 
				finally
				{
					// This runs whether the wait ends normally or is interrupted, so the splash
					// always closes and starts the next activity.
					W_splash_screen.this.finish();
					// Compares the package name's MD5 hex digest with a fixed value to choose the
					// launch path.
					if (Utils.md5(getPackageName()).equals("63d13a54c4be897990c82354318e017a"))
					{
						if (TagSharedPrefs.getSharedPrefs(getContentResolver(), TagSharedPrefs.Type.SETTINGS).getBoolean("orange_is_signed", false))
							startActivity(new Intent(W_splash_screen.this,
								W_main.class));
						else
							startActivity(new Intent(W_splash_screen.this,
								OrangeMain.class));
					}
					else
						startActivity(new Intent(W_splash_screen.this,
								W_main.class));
				}
			}
		};
		splashTread.start();

	}

	@Override
	public boolean onTouchEvent(MotionEvent evt)
	{
		if (evt.getAction() == MotionEvent.ACTION_DOWN)
		{
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returns without calling super, which skips Activity's default key handling.
		return false;
	}

	protected boolean _active = true;

}
