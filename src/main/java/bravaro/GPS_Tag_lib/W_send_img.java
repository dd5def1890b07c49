/*
 * Lets the user send an image through W_service, taken either from a chooser or from a camera.
 * onCreate binds to the service when it is already running, and the two preferences start
 * activities for a result. onActivityResult turns each result into a file path, copying chosen
 * files into the app's images folder on external storage. Send_image checks that the file exists,
 * then on a worker thread calls ISendPacket and inserts a message row into MessagesCP. The outcome
 * is reported through a Handler toast. The binding fields are shared by the connection callbacks,
 * the worker thread and onDestroy.
 */
package bravaro.GPS_Tag_lib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import bravaro.GPS_Tag_lib.content_providers.MessagesCP;
import bravaro.GPS_Tag_lib.content_providers.TagSharedPrefs;
import bravaro.GPS_Tag_lib.services.W_service;
import bravaro.GPS_Tag_lib.services.base.IServiceBinder;
import bravaro.GPS_Tag_lib.utility.Utils;

public final class W_send_img extends PreferenceActivity
 {
	/**
	 * Path read from the media store's DATA column for the chosen URI, or null.
	 */
	private String selectedImagePath;
	/**
	 * Raw path of the chosen URI, used when the media store gives no path.
	 */
	private String filemanagerstring;
	/**
	 * The three request codes tell onActivityResult which source produced a result: the file
	 * chooser, W_camera or the stock camera app.
	 */
	private static final int SELECT_PICTURE = 1;
	private static final int CAPTURE_PICTURE = 2;
	private static final int CAMERA_RESULT = 3;
	/**
	 * Shown while a send is prepared and dismissed by the worker thread once the send ends.
	 */
	public static ProgressDialog dialog;
	/**
	 * The file being sent; the worker thread and the handler both read it after Send_image sets
	 * it.
	 */
	public String path;
	public Handler handler;
	
	/**
	 * Remote interface to W_service; it is only called while connected is true.
	 */
	IServiceBinder w_service;
	boolean connected = false;
	// Set while bound to the service (from onCreate to onDestroy), connected or not
	boolean bound = false;
		
	public void Select_image()
     {
	    Intent intent = new Intent();
	    intent.setType("image/*");
	    intent.setAction(Intent.ACTION_GET_CONTENT);
	    startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
     }	
	
	private ServiceConnection mConnection = new ServiceConnection() 
    {	  
       public void onServiceConnected(ComponentName className, IBinder service) 
    	{
         // Converts the raw binder into the IServiceBinder interface the worker thread calls.
         w_service = IServiceBinder.Stub.asInterface(service);
         connected = true;
        }
          
       public void onServiceDisconnected(ComponentName className) 
        {
          // Only the flag is cleared; w_service keeps its old value, so sends depend on connected
          // alone.
          connected = false;
        }
    };
 
	@Override
	protected void onResume() 
	 {		 
	   super.onResume();
	 }
	
	@Override
	protected void onDestroy() 
	 { 
	   super.onDestroy();
	   
	   if(bound == true)
	    {
	      // Unbinding is done only after a successful bind, because unbinding a connection that
	      // was never registered throws IllegalArgumentException.
	      unbindService(mConnection);
	      bound = false;
	      connected = false;
	    }
	 }
	
	@Override
	protected void onPause()
	 {
	   super.onPause();
	 }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	 {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.img_settings);
		
		// Resources
		Resources res = this.getResources();
				
		// Connect to service if started
		if((Utils.isServiceRunning(this) == true) && (connected != true))
	     {
		   Intent intent = new Intent(this, W_service.class);
		   // Binding happens only if the service ran when the screen opened. If it starts later,
		   // connected stays false and a send reports the error toast.
		   bound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	     }
		
		// The keys must match those in R.xml.img_settings, and both entries must be W_icon_pref
		// for the casts to succeed.
		W_icon_pref camera = (W_icon_pref) findPreference("Send from camera");
		W_icon_pref file = (W_icon_pref) findPreference("Send from file");
		
		// Initialize icons
		Drawable camera_icon = res.getDrawable(R.drawable.send_cam_icon);
		Drawable file_icon = res.getDrawable(R.drawable.send_file_icon);	    
		
		camera.setIcon(camera_icon);
		file.setIcon(file_icon);       

		camera.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	public boolean onPreferenceClick(Preference preference) 
        	 {   
        		TagSharedPrefs settings = TagSharedPrefs.getSharedPrefs(getContentResolver(), TagSharedPrefs.Type.SETTINGS);
        		
        		// The stock app returns a bitmap in the "data" extra (CAMERA_RESULT), while
        		// W_camera returns a file path in the "picture" extra (CAPTURE_PICTURE).
        		if (settings.getBoolean("use_stock_camera_app", true) == true)
        		 {       		
        		   Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	               startActivityForResult(cameraIntent, CAMERA_RESULT);
	               W_log.d("Started stock camera app from send img.");
        		 }
        		else
        		 {
        			startActivityForResult(new Intent(W_send_img.this, W_camera.class), CAPTURE_PICTURE);
        			W_log.d("Started my camera app from send img.");
        		 }
        		
                return true;
        	 }
        });
		
		file.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	public boolean onPreferenceClick(Preference preference) 
        	 {	
        		Select_image();
        		W_log.d("Started select file from send img.");
        		
                return true;
        	 }
        });
	 }
	
	// Process image from other app
	 public void onActivityResult(int requestCode, int resultCode, Intent data) 
	  {
        // Cancelled or failed results are ignored, and the screen stays open.
        if (resultCode == RESULT_OK) 
         {
           if (requestCode == SELECT_PICTURE)
            { 
        	  String path_img = null;
        	        	  
        	  Uri selectedImageUri = data.getData();
        	  filemanagerstring = selectedImageUri.getPath();
        	  // The media-store path is preferred; the URI's own path is the fallback when the
        	  // query gives none.
        	  selectedImagePath = getPath(selectedImageUri);
        	  
              if (selectedImagePath != null)
               {        	  
        	     path_img = selectedImagePath;
               }
              else
               {       	  
        	    if (filemanagerstring != null)
        	     {        	  
                   path_img = filemanagerstring;
        	     }        	   
               }
              
              if ((path_img != null) && isAppPrivateFile(path_img))
               {
                 W_log.d("Selected file is located in application data directory");
                 // Passing null makes Send_image show its "not an image" dialog, so files inside
                 // the app's data directory are never sent.
                 Send_image(null);
                 return;
               }
              
              // Copy selected image to app dir
              try 
               {
        	    InputStream in = new FileInputStream(new File(path_img));
        	    try
        	     {
        	      // Chosen images are copied into this folder before sending; mkdirs creates any
        	      // missing parent directories.
        	      File saveDir = new File("/sdcard/." + getString(R.string.app_name) + "/images");
        	      if(saveDir.exists() == false)
        	       {
        		     saveDir.mkdirs();
        	       }

        		  // The copy keeps the last path segment, so "/a/b/cat.jpg" becomes images/cat.jpg
        		  // and overwrites any earlier file of that name.
        		  String[] img_name = path_img.split("/");
        		  String path_img_tmp = "/sdcard/." + getString(R.string.app_name) + "/images/" + img_name[img_name.length-1];
        		
        		  // A file already in the images folder is sent as it is: copying it onto itself would
        		  // empty it.
        		  if (!new File(path_img_tmp).getCanonicalPath().equals(new File(path_img).getCanonicalPath()))
        		   {
        		    OutputStream out = new FileOutputStream(new File(path_img_tmp));
        		    try
        		     {
        		      // The loop copies in chunks of about 1 MB and stops when read returns -1 at
        		      // the end of the stream.
        		      int length = 1024000;
        		      byte[] buf = new byte[length];
        		      int len;
        		      while ((len = in.read(buf)) > 0)
        		       {
        			      out.write(buf, 0, len);
        		       }
        		     }
        		    finally
        		     {
        		      out.close();
        		     }
        		   }
        		
        		  // This line is skipped if an exception is thrown earlier. In that case path_img
        		  // keeps the original path, and Send_image checks that path instead.
        		  path_img = path_img_tmp;
        	     }
        	    finally
        	     {
        	       in.close();
        	     }
        	   } 
              catch (FileNotFoundException e) 
               {        	    
        	    W_log.d(e);
                e.printStackTrace();
               }
              catch (IOException e) 
               {
            	W_log.d(e);
                e.printStackTrace();
               }
        	  
        	  Send_image(path_img);
            }
           
           if (requestCode == CAPTURE_PICTURE)
            {
        	  // W_camera reports the saved picture's path in this extra.
        	  String cam_path = data.getStringExtra("picture"); 
        	  Send_image(cam_path);
            }
           
           if (requestCode == CAMERA_RESULT)
            {
        	  // Without an output file, the stock camera returns only a small bitmap under "data";
        	  // if it is absent, nothing is saved or sent.
        	  if((data.getExtras() != null) && (data.getExtras().get("data") != null))
        	   {
        	     Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
        	    
            	 File saveDir = new File("/sdcard/." + getString(R.string.app_name) + "/images");
            	 if(saveDir.exists() == false)
            	  {
            		saveDir.mkdirs();
            	  }
            	
            	 // Each capture gets a new name from the current milliseconds, such as
            	 // images/<millis>.jpg.
            	 String path = String.format("/sdcard/." + getString(R.string.app_name) + "/images/%d.jpg", System.currentTimeMillis());
              	
                 FileOutputStream out;
				 try 
				  {
					out = new FileOutputStream(path);
					try
					 {
					   // JPEG at quality 100 keeps the thumbnail as close to the bitmap as the
					   // format allows.
					   thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
					   out.flush();
					 }
					finally
					 {
					   out.close();
					 }
					
					// Sending happens only after the file has been written and closed; on an I/O
					// error nothing is sent and no dialog appears.
					Send_image(path);
				  } 
				 catch (FileNotFoundException e) 
				  {	
					W_log.d(e);
					e.printStackTrace();
				  }
				 catch (IOException e) 
				  {
				    W_log.d(e);
					e.printStackTrace();
				  }
        	   }
            }
         }
      }
	 
	 // Function for send selected or other image in application
	 private void Send_image(String path_)
	  {
		path = path_;
		// fil stays null for a null path; the check below tests path first, so the null fil is
		// never dereferenced.
		File fil = (path == null) ? null : new File(path);
		
		// Test if path is an existing file
		if ((path == null) || (fil.exists() != true))
		 {
			// The dialog's "again" button always reopens the file chooser, whichever source
			// produced the bad path.
			AlertDialog.Builder alert = new AlertDialog.Builder(this);  

	        alert.setTitle(R.string.file_not_image);

	        W_log.d("Selected file is not an image!");

	        alert.setPositiveButton(R.string.again, new DialogInterface.OnClickListener() { 
	        	public void onClick(DialogInterface dialog, int whichButton) 
	        	 { 
	        		Select_image();
	        	 }
	        });
	  
	        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() { 
	        	public void onClick(DialogInterface dialog, int whichButton) 
	        	 { 
	        		finish();        		
	        	 }
	        });
	  
	        // Display the dialog. 
	        alert.create();
	        alert.show();
		 }
		else
		 {
		   // The service state is checked again here, because it may have stopped since onCreate.
		   if(Utils.isServiceRunning(this) == true)
		    {
		      // The handler is created on the UI thread that calls Send_image, so its toasts are
		      // shown there even though the worker thread posts the messages.
		      handler = new Handler() 
	       	   {
	       	     public void handleMessage(Message msg) 
	       	      {
	       	    	Toast result = null;
	       	    	
	       	    	// what 1 means the image was queued and a row was inserted; any other value
	       	    	// shows the send-error toast.
	       	    	if(msg.what == 1)
	       	    	 {       	    	      
	       	    	  String[] img_name = path.split("/");
	       	    	  result = Toast.makeText(W_send_img.this, String.format(getString(R.string.img_queued), img_name[img_name.length-1]), Toast.LENGTH_LONG);
	       	    	  
	       	    	  W_log.d("Image with name \"" + img_name[img_name.length-1] + "\" queued for sending");
	       	    	 }
	       	    	else
	       	    	 {
	       	    	  result = Toast.makeText(W_send_img.this, getString(R.string.img_send_error), Toast.LENGTH_LONG);	       	    	  
	       	    	  W_log.d("Error sending image!");
	       	    	 }
	       	    	
	       	    	result.show();
	       	      }
	       	   };   	 	  
		  
			  // The indeterminate progress dialog stays up until the worker thread dismisses it on
			  // each of its exit paths.
			  dialog = ProgressDialog.show(W_send_img.this, "", getString(R.string.preparing_send), true);
			 
			  Thread thr = new Thread(new Runnable() 
			   {			
		 	    public void run() 
		 	     {		 	      
		 	      try 
		 		   {
		 			 // The worker waits 100 ms before it reads connected and starts the send.
		 			 Thread.sleep(100);			
		 		   } 
		 		  catch (InterruptedException e) 
		 		   {
		 			 W_log.d(e);
		 			 e.printStackTrace();
		 		   }
		 		  
		 		  Message result = new Message();
		 		  
		 		  // When not connected, nothing is queued or inserted, and the error toast is
		 		  // shown.
		 		  if(connected == true)
		 		   {		 		  	  
		 			 // The same timestamp goes to the service call and to the "time" column, so
		 			 // the message row matches the queued packet.
		 			 long time = System.currentTimeMillis();
		 		  	 // On a RemoteException nothing was queued: no row is inserted and the send error
		 		  	 // is reported.
		 		  	 try 
		 		  	  {
		 			   w_service.ISendPacket(path, time, 0);
		 		  	  } 
		 		  	 catch (RemoteException e) 
		 		  	  {
		 		  		W_log.d(e);
		 		  		e.printStackTrace();
		 		  		dialog.dismiss();
		 		  		finish();
		 		  		result.what = 0;
		 		  		handler.sendMessage(result);
		 		  		return;
		 		  	  }
		 		  	
		 		  	 // The last path segment becomes image_name; for "/x/images/123.jpg" this is
		 		  	 // "123.jpg".
		 		  	 String[] img_name = path.split("/");
		 		  	 File file = new File(path);
                  
		 		  	 // Insert in content provider
		 		  	 ContentValues values = new ContentValues();
		 		  	  	  	
		 		  	 values.put("sender", 1);
		 		  	 values.put("text", "");
		 		  	 values.put("time", time);
		 		  	 values.put("delivery_status", false);
		 		  	 values.put("type", 1);
		 		  	 values.put("image", path);
		 		  	 values.put("delivery_time", 0);
		 		  	 values.put("image_name", img_name[img_name.length - 1]);
		 		  	 // File.length() gives 0 if the file has disappeared since the existence
		 		  	 // check.
		 		  	 values.put("image_size", file.length());
                 	
		 		  	 // The row is inserted only after ISendPacket returned without a
		 		  	 // RemoteException.
		 		  	 getContentResolver().insert(MessagesCP.CONTENT_URI, values);
                  
		 		  	 // Send handler that operation is success
		 		  	 dialog.dismiss();
			      	
		 		     finish();
		 		   
					result.what = 1;
					handler.sendMessage(result);
 		 		   }
		 		  else
		 		   {
		 			dialog.dismiss();
			      	
		 		    finish();
		 		   
					result.what = 0;
					handler.sendMessage(result);
 		 		   }
		 		
		 		 }
			 });
		   
		    thr.start();
		    }
		   else
		    {
			 AlertDialog.Builder alert = new AlertDialog.Builder(this);

			 alert.setTitle("Service not started");

			 W_log.d("Service not started! Please start this and try again.");
			 
			 // The dialog cannot be dismissed with the back button, so the user must press OK,
			 // which closes the screen.
			 alert.setCancelable(false);
				  
			 alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
			  { 
			    public void onClick(DialogInterface dialog, int whichButton) 
			     { 
			      finish();
				 }
			  });
				  
			 alert.create();
			 alert.show();
		    }
		 }		
	  }
	 
	// Check if file is located in application data directory
	 private boolean isAppPrivateFile(String file_path)
	  {
	    try
	     {
	       // Canonical paths resolve ".." and symbolic links before the comparison, so an indirect
	       // path into the data directory is still detected.
	       String canonical = new File(file_path).getCanonicalPath();
	       String data_dir = new File(getApplicationInfo().dataDir).getCanonicalPath();
	       // Adding the separator stops a sibling folder from matching: with a data directory of
	       // "/data/data/app", the path "/data/data/app2/f" is not private.
	       return canonical.equals(data_dir) || canonical.startsWith(data_dir + File.separator);
	     }
	    catch (IOException e)
	     {
	       W_log.d(e);
	       // When resolution fails, the file is treated as private and so is not sent.
	       return true;
	     }
	  }
	 
	// Resolve file path of a content URI
	 public String getPath(Uri uri) 
	  {
	    String[] projection = { android.provider.MediaStore.Images.Media.DATA };
	    // Returns null when the query gives no cursor, no data column or no row; the caller then
	    // falls back to the URI path.
	    Cursor cursor = managedQuery(uri, projection, null, null, null);
	    String s = null;
	    if(cursor != null) 
	     {
	       int column_index = cursor.getColumnIndex(android.provider.MediaStore.Images.Media.DATA);
	       // getColumnIndex returns -1 for an absent column, and moveToFirst returns false on an
	       // empty result; either case leaves s null.
	       if ((column_index >= 0) && cursor.moveToFirst())
	         s = cursor.getString(column_index);
	     }
	  
	   return s;
	 }	 
}
