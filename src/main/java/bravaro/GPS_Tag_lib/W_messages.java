/*
 * Activity that shows a messages fragment and sends new text messages through the background
 * service. onCreate binds to the service only if it is already running, resets the new-message
 * counter and wires up the send button. A click starts a worker thread that calls the service's
 * send method and, on success, stores the message through addMessage. The worker then reports the
 * result to a Handler on the UI thread, with what=1 for success and what=0 for failure. The
 * connected flag, set by the ServiceConnection callbacks, gates sending, and onDestroy releases
 * the binding.
 */
package bravaro.GPS_Tag_lib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;

import bravaro.GPS_Tag_lib.content_providers.MessagesCP;
import bravaro.GPS_Tag_lib.content_providers.TagSharedPrefs;
import bravaro.GPS_Tag_lib.fragments.Messages;
import bravaro.GPS_Tag_lib.services.W_service;
import bravaro.GPS_Tag_lib.services.base.IServiceBinder;
import bravaro.GPS_Tag_lib.utility.Utils;

public class W_messages extends FragmentActivity 
{
	protected Messages frameMsg;	
	private ContentResolver contentResolver;
	private Button button_send;
	private TextView new_msg;
	/**
	 * Remote interface of the service, assigned in onServiceConnected; the send path uses it only
	 * while connected is true.
	 */
	IServiceBinder w_service;
	/**
	 * True between onServiceConnected and onServiceDisconnected or onDestroy; it is also read from
	 * the send worker thread.
	 */
	boolean connected = false;
	// Set while bound to the service (from onCreate to onDestroy), connected or not
	boolean bound = false;
	/**
	 * Progress dialog shown while a send is in progress; the worker thread dismisses it before it
	 * posts the result.
	 */
	private ProgressDialog dialog;
	/**
	 * Recreated on every send click; it receives the worker's outcome.
	 */
	private Handler handler;
	public void ShowToast(String msg)
	{
		Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();
	}		
	/**
	 * Shows the details of one message, taken entirely from the arguments Bundle so the fragment
	 * manager can re-create it with the same values.
	 */
	public static class InfDialogFragment extends DialogFragment 
	{
		DateFormat dateFormat;
		DateFormat timeFormat;		
		/**
		 * Sender 0 means inbox; any other value means outbox with delivery details. Type 0 with
		 * length -1 is a position message, type 0 with any other length is a text message, and any
		 * other type is an image whose path is image.
		 */
		static InfDialogFragment newInstance(int sender, long time, int delivery_status, long delivery_time, int type,
				int length, String image) 
		{
	    	InfDialogFragment idf= new InfDialogFragment();
	        Bundle args = new Bundle();
	        
	        args.putInt("sender", sender);
	        args.putLong("time", time);
	        args.putInt("delivery_status", delivery_status);
	        args.putLong("delivery_time", delivery_time);
	        args.putInt("type", type);
	        args.putInt("length", length);
	        args.putString("image", image);
	        
	        idf.setArguments(args);
	        return idf;
	    }
	    @Override
	    public void onCreate(Bundle savedInstanceState) 
	    {
	        super.onCreate(savedInstanceState);
	        // Date and time formats follow the user's system settings; onCreateView uses both for
	        // time and for delivery_time.
	        dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
	        timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());	        
	        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Dialog);
	    }
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	    {
	    	View v = inflater.inflate(R.layout.message_dialog, container, false);
            Bundle args_ = getArguments(); 
            TextView type_c = (TextView)v.findViewById(R.id.type_c);
            TextView time_c = (TextView)v.findViewById(R.id.time_c);
            TextView content_type = (TextView)v.findViewById(R.id.content_type);
            time_c.setText(" "+dateFormat.format(new Date(args_.getLong("time")))+" "+timeFormat.format(new Date(args_.getLong("time"))));
            // Sender 0 shows inbox and leaves the delivery rows hidden. Otherwise the outbox rows
            // appear: delivery_status 0 shows not delivered, and any other value also reveals the
            // delivery time row.
            if(args_.getInt("sender")==0)
            	type_c.setText(" "+getString(R.string.inbox));
            else
            {
            	type_c.setText(" "+getString(R.string.outbox));
            	LinearLayout delivery_status_ll = (LinearLayout)v.findViewById(R.id.delivery_status_ll);
            	delivery_status_ll.setVisibility(View.VISIBLE);
            	TextView delivery_status = (TextView)v.findViewById(R.id.delivery_status);
            	if(args_.getInt("delivery_status")==0)
            		delivery_status.setText(" "+getString(R.string.not_delivered)); 
            	else
            	{
            		delivery_status.setText(" "+getString(R.string.delivered));
                	LinearLayout delivery_time_ll = (LinearLayout)v.findViewById(R.id.delivery_time_ll);
                	delivery_time_ll.setVisibility(View.VISIBLE);
                	TextView delivery_time = (TextView)v.findViewById(R.id.delivery_time);
                	delivery_time.setText(" "+dateFormat.format(new Date(args_.getLong("delivery_time")))+" "+timeFormat.format(new Date(args_.getLong("delivery_time"))));
            	}
            }
            // The length is formatted with grouping, so 1234 appears as 1,234 in an English
            // locale; only images reveal the path row.
            if(args_.getInt("type")==0)
            {
            	if(args_.getInt("length")!=-1)
            	{
                	content_type.setText(" "+getString(R.string.text_sm));           	
                	LinearLayout message_length_ll = (LinearLayout)v.findViewById(R.id.message_length_ll);
                	message_length_ll.setVisibility(View.VISIBLE);
                	TextView message_length = (TextView)v.findViewById(R.id.message_length);
                	message_length.setText(" "+new DecimalFormat().format(args_.getInt("length"))+" "+getString(R.string.symbols));
            	}
            	else
            		content_type.setText(" "+getString(R.string.position_sm));
            }
            else
            {
            	content_type.setText(" "+getString(R.string.image_sm));
            	LinearLayout image_path_ll = (LinearLayout)v.findViewById(R.id.image_path_ll);
            	image_path_ll.setVisibility(View.VISIBLE);
            	TextView image_path = (TextView)v.findViewById(R.id.image_path);
            	image_path.setText(" "+args_.getString("image"));          	
            }
            Button close_dialog = (Button)v.findViewById(R.id.close_dialog);
            close_dialog.setOnClickListener(new View.OnClickListener() 
            {				
				@Override
				public void onClick(View v) 
				{
					getDialog().dismiss();
				}
			});            
	        return v;
	    }
	}
	/**
	 * Builds the detail dialog from the given fields and shows it through the support fragment
	 * manager under the tag dialog.
	 */
	public void showDialogInfo(int sender, long time, int delivery_status, long delivery_time, int type,
			int length, String image)
    {    	
        DialogFragment newFragment = InfDialogFragment.newInstance(sender, time, delivery_status, delivery_time, type, length, image);
        newFragment.show(getSupportFragmentManager(), "dialog");
    }
	/**
	 * The callbacks only update w_service and connected; the send path checks connected before it
	 * uses w_service.
	 */
	private ServiceConnection mConnection = new ServiceConnection() 
    {
  	   public void onServiceConnected(ComponentName className, IBinder iservice) 
       {
  	       w_service = IServiceBinder.Stub.asInterface(iservice);  		   
  		   connected = true;
 	   }
  	   public void onServiceDisconnected(ComponentName className) 
       {
  	       connected = false;
 	   }    	   
    };
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Binding happens only in onCreate and only while the service was running; the binding is
		// released whether or not it is connected now.
		if(bound)
		{			
			unbindService(mConnection);
			bound = false;
			connected = false;		
		}
	}
	@Override
	protected void onPause() 
	{
		super.onPause();
		TagSharedPrefs statistics_s = TagSharedPrefs.getSharedPrefs(getContentResolver(), TagSharedPrefs.Type.STATISTICS);
      	if(statistics_s.getInt("newMsgsCount", 0)!=0)
      	{
      		TagSharedPrefs.TagEditor edit = statistics_s.edit();
      		edit.putInt("newMsgsCount", 0);
      		edit.commit();      		
      	}		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.messages_menu, menu);
		return true;
		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Only remove_all is handled here; other items go to the superclass. The item counts as
		// handled once the confirmation dialog is shown, before the user answers.
		boolean result=false;
		if(item.getItemId() == R.id.remove_all)
		{
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(getString(R.string.remove_all_dialog));
				alert.setCancelable(false);
				
				alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						W_log.d("Removing all messages from messages menu");
						// A null selection deletes every row of the messages provider; after that,
						// the files in the cache and images folders on external storage are
						// deleted one at a time.
						contentResolver.delete(MessagesCP.CONTENT_URI, null, null);
						
						File cacheDir = new File("/sdcard/."+getString(R.string.app_name)+"/cache");						
		        	    File[] files=cacheDir.listFiles();
		                // listFiles returns null when the folder does not exist or cannot be read,
		                // and then nothing is deleted.
		                if(files!=null)
		                {                       
		                    for(File f:files)
		                    	f.delete();
							W_log.d("Cleared files cash");
		                }
			        	    cacheDir = new File("/sdcard/."+getString(R.string.app_name)+"/images");						
			        	    files=cacheDir.listFiles();
			                if(files!=null)
			                {                       
			                    for(File f:files)
			                    	f.delete();
								W_log.d("Cleared files images");
			                }
					}
				});
				alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) { }
				});				
				alert.create();
				alert.show();
				result = true;
		}
		else
			result = super.onOptionsItemSelected(item);   	    			
		return result; 	
	}	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Binds only when the service is already running. bindService's result is stored in bound
		// so onDestroy unbinds only a binding that was actually made.
		if(Utils.isServiceRunning(this))
		{
			if(connected != true)
			{				
				Intent intent = new Intent(this, W_service.class);
				bound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			}
		}
		
		setContentView(R.layout.messages);		
     	TagSharedPrefs statistics_s = TagSharedPrefs.getSharedPrefs(getContentResolver(), TagSharedPrefs.Type.STATISTICS);
     	if(statistics_s.getInt("newMsgsCount", 0)!=0)
     	{
     		TagSharedPrefs.TagEditor edit = statistics_s.edit();
     		edit.putInt("newMsgsCount", 0);
     		edit.commit();      		
     	} 
		contentResolver = getContentResolver();		
        frameMsg = (Messages) getSupportFragmentManager().findFragmentById(R.id.msg_fragment);
		button_send = (Button)findViewById(R.id.button_send);
		new_msg = (TextView)findViewById(R.id.new_msg);
		// Without a running service the send button and input field start disabled; the click
		// handler checks again because the service state can change after onCreate.
		if(!Utils.isServiceRunning(this))
		{
			button_send.setEnabled(false);
			new_msg.setEnabled(false);			
		}     	
		button_send.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View arg0) 
			{
				if(Utils.isServiceRunning(W_messages.this))
				{
					// Created on the UI thread, so the toast and the clearing of the input run
					// there. what 1 means the message was queued; any other value shows the error
					// toast.
					handler = new Handler()
				    {
				        public void handleMessage(Message msg) 
				        {	
				        	Toast result;
				            if (msg.what==1)
				            {
								String msg_t = new_msg.getText().toString();
								String msg_short;
								// The toast quotes at most 20 characters. A 19-character text is
								// shown whole, while a 20- or 25-character text shows its first 20
								// characters followed by ....
								if(msg_t.length()<20)
									msg_short = msg_t.substring(0, msg_t.length());
								else
									msg_short = msg_t.substring(0, 20)+"...";
				            	result = Toast.makeText(W_messages.this,String.format(getString(R.string.msg_queued), msg_short),Toast.LENGTH_LONG);
								W_log.d("Message with text \""+msg_short+"\" queued for sending");
								new_msg.setText("");
				            	
				            }	
				            else
				            {
				            	result = Toast.makeText(W_messages.this,getString(R.string.msg_send_error),Toast.LENGTH_LONG);
								W_log.d("Error sending message!");
				            }	
				            result.show();
				        }
				    };
		         	// Indeterminate progress dialog; every path of the worker dismisses it before
		         	// it posts the outcome.
		         	dialog = ProgressDialog.show(W_messages.this, "", getString(R.string.preparing_send), true);
		         	Thread thr = new Thread(new Runnable() 
				    {
						public void run() 
						{
							try 
							{
								// Waits 100 ms before checking the connection; an interrupt is
								// logged and the send goes ahead.
								Thread.sleep(100);		
							} 
							catch (InterruptedException e) 
							{
								W_log.d(e);
								e.printStackTrace();
							}							
					          	Message result = new Message();
					          	
					          	// When the service is not connected nothing is sent and the error
					          	// result is posted.
					          	if(connected)
					          	{	          	
					          		String msg = new_msg.getText().toString();
									W_log.d("Sending text message="+msg);
									// The same timestamp goes to the service and becomes the
									// stored row's time, which addMessage uses to match rows.
									long time_m = System.currentTimeMillis();
									boolean sent = true;
									try 
									{
										w_service.ISendPacket(msg, time_m, 1);
									} 
									catch (RemoteException e) 
									{
										// Nothing was queued: no row is stored and the send
										// error is reported.
										W_log.d(e);
										e.printStackTrace();
										sent = false;
									}
									// Stored as sender 1 (shown as outbox), type 0 (text), not
									// delivered and with no image; what=1 is posted only if both
									// the remote call and the store succeed.
									if(sent && addMessage(1, msg, time_m, false, 0, null, 0, null, 0))
									{
										dialog.dismiss();
					                	result.what=1;
			                            handler.sendMessage(result);  
									}
						        	else
						        	{
										dialog.dismiss();
					                	result.what=0;
			                            handler.sendMessage(result);
						        	}
					          	}
					          	else
					          	{
									dialog.dismiss();
				                	result.what=0;
		                            handler.sendMessage(result);
					          	}
						    }								
				    	});
					    thr.start();						
				}
				else
				{
					// With no running service only an informational dialog is shown and nothing is
					// sent.
					AlertDialog.Builder alert = new AlertDialog.Builder(W_messages.this);
					alert.setTitle("Service not started");
					W_log.d("Service not started! Please start this and try again.");
					alert.setCancelable(false);
					alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
					{					
						public void onClick(DialogInterface dialog, int whichButton) { }
					});	
					alert.create();
					alert.show();
				}
			}
		});
		
    }
	// Updates the message with the same time, or inserts it if there is none
	protected boolean addMessage(int sender, String text, long time, boolean delivery_status, int type, String image, long delivery_time, 
			String image_name, long image_size) 
	{
		ContentValues values = new ContentValues();
		values.put("sender", sender);
		values.put("text", text);
		values.put("time", time);
		values.put("delivery_status", delivery_status);		
		values.put("type", type);
		values.put("image", image);		
		values.put("delivery_time", delivery_time);
		values.put("image_name", image_name);
		values.put("image_size", image_size);
		
		// Rows are matched on time alone: time 12345 gives the selection time = '12345'. Every row
		// with that time is updated, and an insert happens only when none matched.
		String where = "time = '"+time+"'";
		boolean result;
		try
		{
			int rows_updated = contentResolver.update(MessagesCP.CONTENT_URI, values, where, null);
			if(rows_updated == 0)
			{
				Uri uri = contentResolver.insert(MessagesCP.CONTENT_URI, values);
				if(uri!=null)
					result = true;
				else
					result = false;			
			}
			else
				result = true;
		}
		catch(Exception ex)
		{
			W_log.d(ex);
			// Any exception from the provider is logged and makes the method return false;
			// otherwise the result is true for an update or for an insert that returned a URI.
			result = false;
		}
		return result;
	}	
}
