/*
 * A full-screen portrait activity that shows a camera preview on a SurfaceView and takes a JPEG
 * picture when the button is pressed, optionally after autofocus. The surface callbacks own the
 * camera's lifecycle: surfaceCreated opens it, surfaceChanged orients it and starts the preview,
 * and surfaceDestroyed stops and releases it. The previewIsRunning flag is shared by these
 * callbacks and takePicture. The JPEG callback writes the image to a hidden images folder named
 * after the app. It returns the path in the "picture" extra with an OK or CANCELED result, then
 * finishes.
 */
package bravaro.GPS_Tag_lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

public class W_camera extends Activity implements SurfaceHolder.Callback {  
    private SurfaceView svCameraView;  
    private CheckBox chkAutofocus;  
    private ImageButton btnCaptI;  
   
    private Camera camera;  
    /**
     * Set false by takePicture and surfaceDestroyed, and true after each startPreview;
     * surfaceChanged reads it to decide whether stopPreview must run first.
     */
    private boolean previewIsRunning = false;  
    private SurfaceHolder surfaceHolder;  
    /** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Make activity transparent
		getWindow().setFormat(PixelFormat.TRANSPARENT);
		//Make full screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.camera);  
        svCameraView = (SurfaceView) findViewById(R.id.svCameraView);  
        surfaceHolder = svCameraView.getHolder();  
        surfaceHolder.addCallback(this);  
        
        chkAutofocus = (CheckBox) findViewById(R.id.chkAutofocus);  
        
        btnCaptI = (ImageButton) findViewById(R.id.imageButton1);  
        btnCaptI.setOnClickListener(new View.OnClickListener() {  
           public void onClick(View v) {  
              // camera stays null until surfaceCreated has run, so presses before then do nothing.
              if(camera!=null){  
                 if(chkAutofocus.isChecked()){  
                    camera.autoFocus(new Camera.AutoFocusCallback(){  
                          // The picture is taken whether or not focusing succeeded, since success
                          // is not checked.
                          public void onAutoFocus(boolean success, Camera camera) {
                        	  takePicture();
                          }  
                    });
                 }  
                 else
                 takePicture();  
              }
           }  
        });

		W_log.d("Camera activity started");
     }


    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {  
       public void onShutter() { 
    	   
       }  
    };  

    // Saves the JPEG to external storage and returns its path as the activity result.
    private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {  
       public void onPictureTaken(byte[] data, Camera camera) {
    		// The preview is restarted because taking a picture stops it.
    		camera.startPreview();  
    		previewIsRunning = true;

			ProgressDialog mProgressDialog = ProgressDialog.show(W_camera.this, "", getString(R.string.preparing_send), true);

			File f = new File("/sdcard/."+getString(R.string.app_name)+"/images");
			if (!f.exists())
				f.mkdirs();
			// The file name is the current time in milliseconds; for example, a clock of 1234567
			// gives images/1234567.jpg.
			String name = String.format("/sdcard/."+getString(R.string.app_name)+"/images/%d.jpg",
					System.currentTimeMillis());
			// A write failure is logged and the result below is RESULT_CANCELED, so no missing file
			// is sent.
			boolean saved = false;
			try {
				FileOutputStream out = new FileOutputStream(name);
				try {
					out.write(data);
				} finally {
					out.close();
				}
				saved = true;
			} catch (FileNotFoundException e) {
				W_log.d(e);
				e.printStackTrace();
			} catch (IOException e) {
				W_log.d(e);
				e.printStackTrace();
			}


			Intent int_data = new Intent();
			// The path is attached whatever the outcome, so only the result code tells the caller
			// whether the file exists.
			int_data.putExtra("picture", name);

			setResult(saved ? RESULT_OK : RESULT_CANCELED,int_data);

			mProgressDialog.dismiss();

			W_log.d("Camera activity result " + (saved ? "OK" : "CANCELED") + ". Path for picture=" + name);

			W_camera.this.finish();
       }  
    };  

    private void takePicture() {  
       // Only a JPEG callback is passed, so no raw data is requested. The preview is marked
       // stopped at once because capture halts it.
       camera.takePicture(shutterCallback, null, jpegCallback);  
       previewIsRunning=false;  
    }  

   @Override
   public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
       if(previewIsRunning) camera.stopPreview();
       try {
          Camera.Parameters parameters = camera.getParameters();
           // From API level 8, the preview is rotated 90 degrees through setDisplayOrientation;
           // older levels set the orientation and rotation parameters instead.
           if(Build.VERSION.SDK_INT>=8)
               setDisplayOrientation(camera, 90);
           else {
               Camera.Parameters p = camera.getParameters();
               p.set("orientation", "landscape");
               p.set("rotation", 90);
               camera.setParameters(p);
           }
           camera.setParameters(parameters);

           camera.setPreviewDisplay(surfaceHolder);
       } catch (Exception ex) {
           W_log.d(ex);
           ex.printStackTrace();
       }
       // The preview starts even if the setup above threw, because the catch only logs.
       camera.startPreview(); 
       previewIsRunning = true;  
   }  

   @Override
   public void surfaceCreated(SurfaceHolder surfaceHolder) {

       // Camera.open() gives the first back-facing camera.
       camera = Camera.open();
   }  

   @Override
   public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
       camera.stopPreview();  
       previewIsRunning = false;  
       camera.release();  
   }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Any configuration change forces portrait, which matches the 90-degree preview rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // Calls Camera.setDisplayOrientation via reflection, as it is missing on older API levels.
    protected void setDisplayOrientation(Camera camera, int angle){
        Method downPolymorphic;
        try
        {
            // On levels without this method, getMethod throws NoSuchMethodException rather than
            // returning null, and the catch logs it.
            downPolymorphic = camera.getClass().getMethod("setDisplayOrientation", new Class[] { int.class });
            if (downPolymorphic != null)
                downPolymorphic.invoke(camera, new Object[] { angle });
        }
        catch (Exception e1)
        {
            W_log.d(e1);
            e1.printStackTrace();
        }
    }
	
}
