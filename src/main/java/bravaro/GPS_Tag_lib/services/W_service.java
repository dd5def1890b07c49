/*
 * Runs as an Android background service that turns location updates into text packets and delivers
 * them over a TCP connection to a tracking server. Location listeners filter each update in
 * parseLocation and pass the formatted line to Send_packet, which queues it in msg_list.
 * Connect_to_server opens the socket, logs in and ping-checks it, then starts two workers:
 * Get_answers stores server reply lines in answer_list, and Send_packets sends the head of
 * msg_list and polls answer_list for the matching reply. The sender asks the main-thread handler
 * to tear down (0), reconnect (1) or rebalance the queue (2). Black_box moves surplus messages
 * into W_black_box while offline and pulls them back once online.
 */
package bravaro.GPS_Tag_lib.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import bravaro.GPS_Tag_lib.Constants;
import bravaro.GPS_Tag_lib.R;
import bravaro.GPS_Tag_lib.W_black_box;
import bravaro.GPS_Tag_lib.W_exception;
import bravaro.GPS_Tag_lib.W_log;
import bravaro.GPS_Tag_lib.W_main;
import bravaro.GPS_Tag_lib.W_message;
import bravaro.GPS_Tag_lib.W_messages;
import bravaro.GPS_Tag_lib.W_schedule_service;
import bravaro.GPS_Tag_lib.W_settings;
import bravaro.GPS_Tag_lib.content_providers.CustomParamsDb;
import bravaro.GPS_Tag_lib.content_providers.MessagesCP;
import bravaro.GPS_Tag_lib.content_providers.TagSharedPrefs;
import bravaro.GPS_Tag_lib.content_providers.base.ParamConfig;
import bravaro.GPS_Tag_lib.services.base.IServiceBinder;
import bravaro.GPS_Tag_lib.utility.LocationHelper;
import bravaro.GPS_Tag_lib.utility.Utils;

/**
 * onCreate loads settings. In always mode it also runs onStartCommand at once; in timeout mode the
 * AlarmManager starts it. The service then runs until onDestroy or Destroy_location_and_power
 * stops tracking. Most fields are read and written both by the main thread and by the two worker
 * threads.
 */
public class W_service extends Service {

	/**
	 * Outgoing queue, sent from index 0. Location listeners and the binder append to it,
	 * Send_packets removes sent heads, and Black_box moves entries to and from the black box. Each
	 * compound read-then-remove step runs inside synchronized (msg_list).
	 */
	private Vector<W_message> msg_list = new Vector<W_message>();

	/**
	 * 60000 ms is the quiet period in gps_and_wireless mode. Network-provider updates are
	 * requested only after this much time passes with no accepted GPS position, and every accepted
	 * GPS position restarts the countdown.
	 */
	private long TIMEOUT_LOC = 60000; // TIMEOUT for wireless networks
	// location
	private long connection_unlock_time_ms;
	private LocationManager lm = null;
	private LocationListener ll;
	private LocationListener ll_ = null;
	/**
	 * Written by the GPS status listener or the GNSS callback. It is reported in packets and
	 * statistics only when the position came from the GPS provider; other providers report 0.
	 */
	private int sats_count = 0;
	private GpsStatus.Listener sl;
	private GnssStatus.Callback gnss_sl;
	/**
	 * Every connect attempt replaces this socket. Each worker thread copies the reference when it
	 * starts, so a worker keeps using the socket it was started with.
	 */
	private Socket client = null;
	private Thread get_answers = null;
	private Get_answers get_answers_r = null;
	private Thread send_packets = null;
	private Send_packets send_packets_r = null;
	private W_black_box black_box = new W_black_box(this);
	/**
	 * Reloaded from the "unit_id" setting on every connect attempt. It goes into the login packet
	 * and into the expected login reply computed by gpsTagVerify.
	 */
	private String id;
	/**
	 * Created in onStartCommand on the thread that runs it. The worker threads post codes to it: 0
	 * destroys the connection, 1 reconnects when online, 2 runs Black_box. It is nulled in
	 * Destroy_location_and_power, and every sender checks for null first.
	 */
	private Handler handler;
	private ContentResolver contentResolver;
	private TagSharedPrefs settings = null;
	private TagSharedPrefs statistics = null;
	/**
	 * Set when the login or ping step of Connect_to_server fails, and cleared only by a successful
	 * handshake. While it is set, Server_connected reports false, Send_packet does not rely on the
	 * sender thread, and Black_box neither pulls from the black box nor attempts a connection
	 * through Connect_to_server before the unlock time.
	 */
	private boolean connection_locked = false;
	/**
	 * True only when the "location_mode" setting is "gps_and_wireless". The GPS listener then
	 * switches the network listener ll_ on and off.
	 */
	private boolean w_n = false;
	private Handler wireless_networks = null;
	private Runnable run_w_n = null;
	private boolean check_internet = false;
	/**
	 * Counts accepted positions in timeout mode. The third one stops location tracking and the
	 * connection until the next alarm start.
	 */
	private int msgs_timeout_count = 0;
	private Handler kill_after_timeout = null;
	private Runnable thread_kill_after = null;
	/**
	 * PendingIntent that restarts this service from the alarm. It is kept only in timeout mode;
	 * onCreate nulls it in always mode, so onDestroy and onLowMemory have nothing to cancel.
	 */
	private PendingIntent start_serv = null;
	/**
	 * While false, Send_packet only appends to the queue and attempts no connection.
	 * Destroy_location_and_power clears it, and onStartCommand sets it once tracking starts.
	 */
	private boolean SERVICE_RUNNING = false;
	private boolean show_notification = true;
	private boolean show_service_status = true;
	private boolean use_custom_messages = false;
	/**
	 * Bit mask that Send_notification tests against each notification's flag constant. It is read
	 * from "types_of_notifications" in onCreate with a default of 126.
	 */
	private int notification_flags = 0;
	private boolean use_sound_and_vibrate = false;
	private boolean data_roaming = false;
	private boolean timeout_mode = false;

	private NotificationManager nm;
	private PowerManager pm;

	private boolean send_provider_name = false;
	private boolean send_accuracy = false;
	private boolean send_battery_level = false;
	private boolean send_plugged_to_charger = false;

	// Контент провайдер пользовательских параметров
	private CustomParamsDb customParamsDb;

	private boolean battery_receiver_is_registered = false;

	/**
	 * Registered only when battery level or charger state is to be sent. The level is converted to
	 * a percentage of the reported scale; for example level 45 with scale 50 gives 45 / 50 * 100 =
	 * 90.0.
	 */
	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			batteryLevel = level / (float) scale * 100;
			chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		}
	};

	/**
	 * Stays -1 until the first battery broadcast arrives. It is stored with each saved location
	 * and appended to custom packets as "b:2:".
	 */
	private float batteryLevel = -1;
	private float chargePlug = 0;

	private PowerManager.WakeLock wl;

	/**
	 * Always appends the packet; the branches only decide what else happens. When a live, unlocked
	 * sender thread exists, it picks the packet up by itself. Otherwise Black_box runs to
	 * reconnect, spill the queue to storage or refill it.
	 */
	public void Send_packet(W_message packet) {
		if (SERVICE_RUNNING == false) {
			msg_list.add(packet);
		} else {
			if (Have_internet()) {
				boolean res_con = true;
				// A new connection is attempted only when the sender thread is gone and the ping
				// in Server_connected fails, which can take up to 10 s.
				if ((send_packets == null || !send_packets.isAlive())
						&& !Server_connected())
					res_con = Connect_to_server();
				if (res_con && send_packets != null && send_packets.isAlive()
						&& !connection_locked) {
					msg_list.add(packet);
				} else {
					msg_list.add(packet);
					Black_box();
				}
			} else {
				msg_list.add(packet);
				Black_box();
			}
		}
	}

	/**
	 * Static, so it is shared by every instance. onCreate sets it from the "debug_mode" setting.
	 */
	public static boolean debug_mode = true;

	public static void Set_debug(boolean debug) {
		debug_mode = debug;
	}

	/**
	 * Shows nothing unless notifications are enabled and the given flag bit is set in
	 * notification_flags. Every call uses notification id 7, so a newer event replaces the
	 * previous one in the status bar.
	 */
	private void Send_notification(String short_n, String full_n,
			String intent_act, int flag) {
		if (show_notification) {
			if ((notification_flags & flag) != 0) {

				nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				Intent intent;
				// The string "main" opens W_main when tapped; any other value opens W_messages.
				if (intent_act.compareTo("main") == 0)
					intent = new Intent(this, W_main.class);
				else
					intent = new Intent(this, W_messages.class);
				PendingIntent pintent = PendingIntent.getActivity(this, 0,
						intent, 0);

				Notification ntf = new NotificationCompat.Builder(this)
						.setSmallIcon(R.drawable.notify)
						.setContentTitle(
								getString(R.string.app_name) + " " + short_n)
						.setContentText(full_n).setContentIntent(pintent)
						.build();

				if (use_sound_and_vibrate == true)
					ntf.defaults = Notification.DEFAULT_ALL;
				ntf.flags = Notification.FLAG_AUTO_CANCEL;
				nm.notify(7, ntf);
			}
		}
	}

	/**
	 * Builds the ongoing status notification from the "last_time" statistic. show=true promotes
	 * the service to the foreground with id 48, and show=false removes it. Both do nothing when
	 * show_service_status is off.
	 */
	private void Show_status_notification(boolean show) {
		if (show_service_status == true) {
			nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			java.text.DateFormat dateFormat = android.text.format.DateFormat
					.getDateFormat(this);
			java.text.DateFormat timeFormat = android.text.format.DateFormat
					.getTimeFormat(this);

			String nft;
			if (statistics == null) {
				statistics = TagSharedPrefs
						.getSharedPrefs(getContentResolver(),
								TagSharedPrefs.Type.STATISTICS);
			}
			// A value of 0 means no position has been recorded yet, which selects the no-position
			// text.
			long last_pos_time = statistics.getLong("last_time", 0);
			if (last_pos_time != 0)
				nft = getString(R.string.last_pos_at) + " "
						+ dateFormat.format(new Date(last_pos_time)) + " "
						+ timeFormat.format(new Date(last_pos_time));
			else
				nft = getString(R.string.no_pos_data);

			Intent intent = new Intent(this, W_main.class);
			intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			PendingIntent pintent = PendingIntent.getActivity(this, 0, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);

			Notification status = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.status_bar)
					.setContentTitle(
							String.format(
									getString(R.string.service_works_short),
									getString(R.string.app_name)))
					.setContentText(nft).setContentIntent(pintent).build();

			status.flags = Notification.FLAG_ONGOING_EVENT;

			// parseLocation calls this again after every accepted position, which refreshes the
			// foreground notification's "last position" text.
			if (show == true)
				startForeground(48, status);
			else
				stopForeground(true);
		}
	}

	/**
	 * Copies the black box message count into the "bb_size" statistic and broadcasts
	 * STATISTIC_CHANGED so that listening screens re-read the statistics.
	 */
	private void Write_bb_size() {
		statistics = TagSharedPrefs.getSharedPrefs(getContentResolver(),
				TagSharedPrefs.Type.STATISTICS);
		TagSharedPrefs.TagEditor edit = statistics.edit();
		edit.putLong("bb_size", black_box.Get_msgs_col());
		edit.commit();
		sendBroadcast(new Intent(Constants.STATISTIC_CHANGED));
	}

	/**
	 * Moves the entire in-memory queue into the black box. This runs before location tracking is
	 * torn down and when a provider is disabled without a live server. If any insert returns -1,
	 * nothing is removed from msg_list.
	 */
	private void Back_up_array() {
		if (msg_list.size() > 0) {
			ArrayList<W_message> tmp = new ArrayList<W_message>();
			// Messages leave the list only once the black box holds them
			synchronized (msg_list) {
				// The copy is built newest first, so tmp.get(0) is the last message queued.
				for (int i = msg_list.size() - 1; i >= 0; i--) {
					tmp.add(msg_list.get(i));
				}
				W_log.d("Backuping array list size="
						+ String.valueOf(tmp.size()));

				// Add_messages returns one value per message; this code treats any -1 as a failed
				// write.
				long[] res = black_box.Add_messages(tmp);
				boolean res1 = true;
				for (int i = 0; i < res.length; i++)
					if (res[i] == -1)
						res1 = false;

				W_log.d("Result backuping ", String.valueOf(res1));

				if (res1 == true)
					msg_list.removeAll(tmp);
			}

			Write_bb_size();
		}
	}

	/**
	 * Synchronized on the service instance together with Connect_to_server and Destroy_connection,
	 * so connecting, tearing down and rebalancing never overlap. It runs in three independent
	 * steps: reconnect, spill to storage, refill from storage.
	 */
	private synchronized void Black_box() {
		// A connection is attempted while online if there is anything to send, or whenever
		// "always_online" is true, which is the default.
		if (Have_internet()
				&& (msg_list.size() > 0
						|| black_box.Get_msgs_col() > 0 || settings.getBoolean("always_online", true) == true)
				&& !Server_connected()) {
			Connect_to_server();
		}

		// The queue spills only after it reaches 20 entries with no usable connection. The oldest
		// 10 stay in memory; for example, with 25 queued, indices 24 down to 10 go to storage,
		// which is 15 messages, and 10 remain.
		if (msg_list.size() >= 20 && (!Have_internet() || connection_locked == true)) {
			W_log.d("Writting msgs to black box. Current list size="
					+ String.valueOf(msg_list.size()) + ". Black box size="
					+ String.valueOf(black_box.Get_msgs_col()));

			ArrayList<W_message> tmp = new ArrayList<W_message>();
			// The sender thread removes sent messages from the head of the list: it waits while
			// the tail is copied, written and, once the black box holds it, removed.
			synchronized (msg_list) {
				for (int i = msg_list.size() - 1; i >= 10; i--) {
					tmp.add(msg_list.get(i));
				}
				long[] res = black_box.Add_messages(tmp);
				boolean res1 = true;
				for (int i = 0; i < res.length; i++)
					if (res[i] == -1)
						res1 = false;
				if (res1 == true)
					msg_list.removeAll(tmp);
				W_log.d(String.valueOf(tmp.size()) + " messages "
						+ String.valueOf(res1) + " writen to black box."
						+ " Current list size="
						+ String.valueOf(msg_list.size()) + ". Black box size="
						+ String.valueOf(black_box.Get_msgs_col()));
			}
			Write_bb_size();
		}

		// Refills only when fewer than 5 are queued and the link is usable. It asks the black box
		// for 5 messages and appends them after anything still queued.
		if (msg_list.size() < 5 && Have_internet() && connection_locked == false
				&& black_box.Get_msgs_col() > 0) {
			W_log.d("Getting messages from black box. Current list size="
					+ String.valueOf(msg_list.size()) + ". Black box size="
					+ String.valueOf(black_box.Get_msgs_col()));

			ArrayList<W_message> tmp = black_box.Get_messages(5L);
			if (tmp != null) {
				for (int i = 0; i < tmp.size(); i++)
					msg_list.add(tmp.get(i));
				W_log.d(String.valueOf(tmp.size())
						+ " messages added to msgs list."
						+ " Current list size=" + String.valueOf(msg_list.size())
						+ ". Black box size="
						+ String.valueOf(black_box.Get_msgs_col()));
				tmp.clear();
				Write_bb_size();
			}
		}

	}

	/**
	 * Maps a command to the exact reply line it expects and polls answer_list every 100 ms for it.
	 * It returns "OK" on a match, "err_01" for an unknown command, "err_02" after 10 s, "err_03"
	 * if internet is lost, and "err_04" for a rejected login. It blocks the calling thread for the
	 * whole wait.
	 */
	private String Get_server_answer(String command) {
		String answ, answ_check = null, initial_answ = null;

		// For commands containing "AI", the command is itself the expected reply. Image
		// acknowledgements such as "#AI#3;1" are matched that way.
		if (command.compareTo("P") == 0)
			answ = "#AP#";
		else if (command.compareTo("VL") == 0) {
			// The expected login reply carries the value computed from id and the current
			// verification nonce, so only a server using the same formula produces a matching
			// "#AVL#" line.
			answ_check = gpsTagVerify(id, verification);
			answ = "#AVL#" + answ_check;
			initial_answ = "#AVL#";
		} else if (command.compareTo("SD") == 0)
			answ = "#ASD#1";
		else if (command.compareTo("D") == 0)
			answ = "#AD#1";
		else if (command.compareTo("M") == 0)
			answ = "#AM#1";
		else if (command.contains("AI") == true)
			answ = command;
		else
			return "err_01";

		// Ten-second deadline. The loop also ends early once Have_internet reports no connection.
		long deadline = System.currentTimeMillis() + 10000;
		W_log.d("Waiting for the answer", "answer=" + answ);
		while (answer_list.contains(answ) != true) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				W_log.d("Error from thread wait." + e1.toString());
				W_log.d(e1);
				e1.printStackTrace();
			}
			if (deadline < System.currentTimeMillis()) {
				answ = "err_02";
				break;
			}
			if (Have_internet() == false) {
				answ = "err_03";
				break;
			}
		}

		// Vector.remove takes out one occurrence, so each reply line satisfies exactly one wait.
		if (answer_list.contains(answ)) {
			answer_list.remove(answ);
			answ = "OK";
		} else {
			// A rejected login never equals the expected "#AVL#<value>" line, so it is detected
			// only after the wait ends, up to 10 s later. The "#AVL#0" or "#AVL#01" line is then
			// consumed and turned into "err_04".
			if (initial_answ != null && initial_answ.equals("#AVL#"))
				if (answer_list.contains("#AVL#01")
						|| answer_list.contains("#AVL#0")) {
					answer_list.remove("#AVL#01");
					answer_list.remove("#AVL#0");
					answ = "err_04";
				}
		}
		W_log.d("Get answer \"" + answ + "\" from command \"comm" + command
				+ "\"");
		return answ;
	}

	/**
	 * Reply lines that are neither incoming messages nor reports. Get_answers appends to it and
	 * Get_server_answer consumes from it. Connect_to_server clears it at the start of each
	 * connection, so replies from an earlier socket cannot satisfy new waits.
	 */
	private Vector<String> answer_list = new Vector<String>();

	/**
	 * Sends a "#P#" ping and waits up to 10 s for "#AP#". It returns true only if the reply
	 * arrives and both worker threads are alive. Any call, including from the main-thread handler,
	 * can therefore block for that long.
	 */
	private boolean Server_connected() {
		boolean res = false;

		PrintWriter out_p;
		// Without a socket, or while locked, no ping is sent and the result is false.
		if (client != null && connection_locked == false && client.isClosed() == false
				&& client.isInputShutdown() == false
				&& client.isInputShutdown() == false) {
			try {
				out_p = new PrintWriter(client.getOutputStream());
				out_p.write("#P#" + "\r\n");
				out_p.flush();
				if (Get_server_answer("P").compareTo("OK") == 0 && send_packets != null && get_answers != null
						&& send_packets.isAlive() == true && get_answers.isAlive() == true)
					res = true;
			} catch (IOException e) {
				W_log.d("Error IO exp", e.toString());
				W_log.d(e);
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Stops the sender, then the reader, then closes the socket. The sender can be waiting in
	 * Get_server_answer for a line only the reader delivers, so stopping the reader first would
	 * leave it waiting the full 10 s instead of its 5 s grace period.
	 */
	private synchronized void Destroy_connection() {
		W_log.d("Start destroing connection");
		// Each worker is asked to stop through Kill() and polled every 100 ms for up to 5 s. It is
		// then interrupted and abandoned, so it may still finish its current step afterwards.
		if (send_packets != null) {
			if (send_packets.isAlive()) {
				send_packets_r.Kill();
				long tm = System.currentTimeMillis() + 5000;
				while (send_packets.isAlive() == true) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						W_log.d(e);
						e.printStackTrace();
					}
					if (System.currentTimeMillis() > tm) {
						send_packets.interrupt();
						W_log.d("Killing send packets after timeout");
						break;
					}
				}
				send_packets_r = null;
			}
			send_packets = null;
		}

		// Same shutdown sequence for the reader, which checks its kill flag at least every 100 ms
		// while no input is ready.
		if (get_answers != null) {
			if (get_answers.isAlive()) {
				get_answers_r.Kill();
				long tm = System.currentTimeMillis() + 5000;
				while (get_answers.isAlive() == true) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						W_log.d(e);
						e.printStackTrace();
					}
					if (System.currentTimeMillis() > tm) {
						get_answers.interrupt();
						W_log.d("Killing send packets after timeout");
						break;
					}
				}
				get_answers_r = null;
			}
			get_answers = null;
		}

		// A socket that is already closed is not closed again and the field keeps it. The next
		// Connect_to_server replaces it.
		if (client != null && client.isClosed() == false
				&& client.isInputShutdown() == false
				&& client.isInputShutdown() == false) {
			try {
				client.close();
			} catch (IOException e) {
				W_log.d("Error IO exp", e.toString());
				W_log.d(e);
				e.printStackTrace();
			}
			client = null;
		}
		W_log.d("Connection destroyed");
	}

	/**
	 * Random nonce chosen per connection. It is sent in the login packet and fed to gpsTagVerify
	 * to compute the reply the server must return.
	 */
	short verification;

	/**
	 * Keeps the low 16 bits of a random int as a short, and makes values at or below zero positive
	 * by negation; for example, -1234 becomes 1234.
	 */
	private short generateRnd() {
		Random random = new Random();
		short tmp = (short) (random.nextInt() & 0xffff);
		if (tmp <= 0)
			tmp = (short) (-tmp);
		return tmp;
	}

	/**
	 * Folds the id characters into a sum and a product, each character cut to a signed byte first
	 * (char 200 becomes -56). It then mixes them with the nonce and the starting constant buf,
	 * masking to 32 bits. Example: id "1" and rnd 1 give sum and product 49; 49 ^ (1 << 16) =
	 * 65585; then ^ 2 gives 65587, which is XORed into buf.
	 */
	public String gpsTagVerify(String id, short rnd) {
		W_log.d("Verifying params", " id - " + id + " rnd - " + rnd);

		final long buf = 0xf4d3a109L;
		long res = buf;

		int uid_sum = 0;
		long uid_mul = 1;
		int ulen;

		short curr_symb;
		ulen = id.length();

		// Shift binds tighter than XOR in the expression below, so only rnd is shifted left 16
		// bits before the XORs.
		for (int i = 0; i < ulen; i++) {
			curr_symb = (byte) id.charAt(i);
			uid_sum += curr_symb;
			uid_mul = (uid_mul * curr_symb) & 0xffffffffL;
		}
		// The 0xffffffffL mask keeps the result an unsigned 32-bit value, which is returned as
		// decimal text.
		res = (res ^ ((uid_sum | uid_mul) ^ ((long) rnd) << 16) ^ (rnd + 1)) & 0xffffffffL;

		W_log.d("Verification result is " + res);
		return String.valueOf(res);
	}

	/**
	 * Reader worker. Incoming text and report lines are stored as received messages; every other
	 * line goes to answer_list for Get_server_answer. It polls ready() every 100 ms so that Kill()
	 * is noticed even when the server sends nothing.
	 */
	private class Get_answers implements Runnable {
		private boolean nead_kill = false;

		public void Kill() {
			nead_kill = true;
		}

		@Override
		public void run() {
			Thread.setDefaultUncaughtExceptionHandler(new W_exception());

			W_log.d("New", "Get_answers");

			Socket client_s = client;
			BufferedReader reader;

			try {
				reader = new BufferedReader(new InputStreamReader(
						client_s.getInputStream()));
				// An IOException ends the loop silently. Send_packets then sees replies time out
				// and falls back to Server_connected or a reconnect request.
				while (nead_kill != true) {
					if (reader.ready() == true) {
						String answ = reader.readLine();
						if (answ != null
								&& (answ.contains("#M#") || answ
										.contains("#R#"))) {
							// The stored text is the part after the last '#'; for example,
							// "#M#hello" splits into "", "M", "hello" and stores "hello".
							String answ_mas[] = answ.split("#");
							boolean isTextMessage = answ.contains("#M#");
							ContentValues values = new ContentValues();
							values.put("sender", 0);
							values.put("text", answ_mas[answ_mas.length - 1]);
							values.put("time", System.currentTimeMillis());
							values.put("delivery_status", false);
							// Type 0 marks a text message and type 2 a report. Reports produce a
							// notification with empty text.
							values.put("type", (isTextMessage) ? 0 : 2);
							values.put("image", "");
							values.put("delivery_time", 0);
							values.put("image_name", "");
							values.put("image_size", 0);

							contentResolver
									.insert(MessagesCP.CONTENT_URI, values);

							Send_notification(
									getString(R.string.received_msg),
									isTextMessage ? answ_mas[answ_mas.length - 1]
											: "", "msgs",
									W_settings.flag_receive_new_msg);

							// The unread counter is only incremented when statistics was already
							// loaded. It is then re-read so the increment starts from the stored
							// value.
							if (statistics != null) {
								statistics = TagSharedPrefs.getSharedPrefs(
										getContentResolver(),
										TagSharedPrefs.Type.STATISTICS);
								TagSharedPrefs.TagEditor edit = statistics
										.edit();
								edit.putInt("newMsgsCount",
										statistics.getInt("newMsgsCount", 0) + 1);
								edit.commit();
								sendBroadcast(new Intent(Constants.STATISTIC_CHANGED));
							}
						} else {
							answer_list.add(answ);
						}
						W_log.d("New answer added, current answer_list:",
								answer_list.toString().replace('#', '=')
										.replace('A', '|'));
					} else
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							W_log.d("Error from thread wait. " + e.toString());
							W_log.d(e);
							e.printStackTrace();
						}
				}
				W_log.d("Thread Get answers killed");
			} catch (IOException e) {
				W_log.d("Error IO exp", e.toString());
				W_log.d(e);
				e.printStackTrace();
				Kill();
			}
		}
	}

	/**
	 * Refuses while offline or during a timed lock. Otherwise it tears down any previous
	 * connection and opens the socket, starts the reader, sends the login packet, then a ping, and
	 * only then starts the sender. It returns true only when all of these succeed. Failures lock
	 * the connection and may raise a notification.
	 */
	private synchronized boolean Connect_to_server() {
		boolean Connected = false;

		// The unlock time is moved forward only for a rejected login. For other lock causes it
		// keeps its earlier value (0 after onCreate), so the next attempt proceeds at once.
		if (Have_internet() == false
				|| (connection_locked == true && System
						.currentTimeMillis() <= connection_unlock_time_ms)) {
			return Connected;
		}

		try {
			Destroy_connection();

			// With no settings loaded, nothing is attempted and the method returns false.
			if (settings != null) {
				String host = "";
				// The host is taken from the settings unless the MD5 of the package name equals
				// this stored digest, in which case a fixed host is used. The port is always the
				// "server_port" setting, 20460 by default.
				if (Utils.md5(this.getPackageName()).equals("63d13a54c4be897990c82354318e017a")) {
					host = "203.0.113.2";
				} else {
					host = settings.getString("server_addres",
							"203.0.113.1");
				}

				SocketAddress sockaddr = new InetSocketAddress(host,
						settings.getInt("server_port", 20460));
				W_log.d("Connecting on " + host
						+ ":"
						+ settings.getInt("server_port", 20460));
				client = new Socket();
				// Ten-second connect timeout; failure lands in the IOException handler with a
				// "could not connect" notification.
				client.connect(sockaddr, 10000);
				client.setKeepAlive(true);

				// The reader must run before the login is written, because replies reach
				// Get_server_answer only through answer_list.
				if (client.isConnected()) {
					W_log.d("Client socket connected");
					// Clearing answer_list here keeps replies left from the previous socket from
					// matching the new handshake.
					answer_list.clear();
					get_answers_r = new Get_answers();
					get_answers = new Thread(get_answers_r);
					get_answers.start();
					String answer;
					String pass, log_packet;
					id = settings.getString("unit_id", "");
					if (settings.getBoolean("use_password", false))
						pass = settings.getString("unit_password", "");
					else
						pass = "NA";

					verification = generateRnd();
					// Login line format: "#VL#<nonce>;<id>;<password>", with "NA" when no password
					// is configured. For example, nonce 1234 and id "77" give "#VL#1234;77;NA".
					log_packet = "#VL#" + verification + ";" + id + ";" + pass;

					PrintWriter out;
					out = new PrintWriter(client.getOutputStream());

					out.write(log_packet + "\r\n");
					out.flush();

					answer = Get_server_answer("VL");
					// Any login failure locks the connection. Only "err_04" also sets a ten-minute
					// unlock time (600000 ms) and shows the id/password notification; timeouts and
					// lost internet show the generic connection error.
					if (answer.compareTo("OK") != 0) {
						connection_locked = true;
						W_log.d("Locking connection from connect check login and password");
						if (answer.equals("err_04")) {
							Send_notification(
									getString(R.string.con_error_short),
									getString(R.string.error_id_pass), "main",
									W_settings.flag_error_check_id_pass);
							connection_unlock_time_ms = System.currentTimeMillis() + 600000L;
						} else {
							Send_notification(
									getString(R.string.con_error_short),
									getString(R.string.con_error_long),
									"main",
									W_settings.flag_connection_error);
						}
					} else {
						// A ping after a good login confirms the link before the sender thread is
						// trusted with the queue.
						log_packet = "#P#";
						out.write(log_packet + "\r\n");
						out.flush();

						if (Get_server_answer("P").compareTo("OK") != 0) {
							connection_locked = true;
							W_log.d("Locking connection from connect ping");
							Send_notification(
									getString(R.string.con_error_short),
									getString(R.string.con_error_long), "main",
									W_settings.flag_connection_error);
						} else {
							// Only this path clears the lock and starts Send_packets. Send_packet
							// and Black_box check this thread's liveness.
							connection_locked = false;
							send_packets_r = new Send_packets();
							send_packets = new Thread(send_packets_r);
							send_packets.start();
							Connected = true;
						}
					}
				} else {
					Send_notification(getString(R.string.con_error_short),
							getString(R.string.con_error_long), "main",
							W_settings.flag_connection_error);
				}
			}
		} catch (UnknownHostException e) {
			W_log.d("Unknown Host Error", e.toString());
			W_log.d(e);
			Send_notification(getString(R.string.con_error_short),
					getString(R.string.con_error_long), "main",
					W_settings.flag_connection_error);
			e.printStackTrace();
		} catch (IOException e) {
			W_log.d("Error IO exp", e.toString());
			W_log.d(e);
			Send_notification(getString(R.string.con_error_short),
					getString(R.string.could_not_connect), "main",
					W_settings.flag_connection_error);
			e.printStackTrace();
		}
		return Connected;
	}

	/**
	 * Sender worker. Under the msg_list lock, each pass handles only the head message: it writes
	 * the message, waits for the reply and removes the message on success. Because the lock is
	 * held during the wait, Black_box and Back_up_array block until the exchange ends. When idle
	 * it sleeps in 1 s steps, and after 30 s idle it asks the handler to reconnect or disconnect.
	 */
	private class Send_packets implements Runnable {
		private boolean nead_kill = false;

		public void Kill() {
			nead_kill = true;
		}

		@Override
		public void run() {
			Thread.setDefaultUncaughtExceptionHandler(new W_exception());
			boolean cheked = true;

			W_log.d("New", "Send_packets");
			Socket client_s = client;
			OutputStream out_s;
			PrintWriter out_p;
			// Idle deadline. It is reset whenever the queue drains and after each keep-alive
			// request.
			long timeout = System.currentTimeMillis() + 30000;
			try {
				out_s = client_s.getOutputStream();
				out_p = new PrintWriter(out_s);

				while (nead_kill == false) {
					// The size is checked before taking the lock, so a queue emptied by another
					// thread in between would make get(0) fail inside the block.
					if (msg_list.size() > 0)
						synchronized (msg_list) {
							if (cheked == true) {
								W_log.d("Send Packets - wake up");
								cheked = false;
							}
							// "SD" and "D" heads already hold complete protocol lines built by
							// parseLocation, so they are written as is.
							if (msg_list.get(0).getType()
									.compareTo("SD") == 0
									|| msg_list.get(0).getType()
											.compareTo("D") == 0) {
								out_p.write(msg_list.get(0).getMsg() + "\r\n");
								out_p.flush();
								W_log.d("Sending",
										msg_list.get(0).toString());
								// On "OK" the sent counter is incremented. Messages containing
								// "SOS" or "sys:3:status_change" are also marked delivered in
								// MessagesCP, matching rows on their time value.
								if (Get_server_answer(
										msg_list.get(0).getType()).compareTo(
										"OK") == 0) {
									Set_counter_msgs(
											msg_list.get(0).getType(), true);
									if (msg_list.get(0).getMsg().contains("SOS")
											|| msg_list.get(0).getMsg()
													.contains("sys:3:status_change")) {
										ContentValues values = new ContentValues();
										values.put("delivery_status", true);
										values.put("delivery_time",
												System.currentTimeMillis());
										String where = "time"
												+ " = '"
												+ msg_list.get(0).getTime() + "'";
										contentResolver.update(
												MessagesCP.CONTENT_URI, values,
												where, null);
										Send_notification(
												getString(R.string.delivered_short),
												getString(R.string.delivered_long_custom_msg),
												"msgs",
												W_settings.flag_delivered_custom_msg);
									}
									msg_list.remove(0);
								} else {
									// A failed reply with a live server counts as an attempt; the
									// head is dropped and counted lost once incCount() returns
									// more than 2. With no live server the head stays, and the
									// handler is asked to reconnect while online, or the thread
									// stops.
									if (Server_connected()) {
										if (msg_list.get(0).incCount() > 2) {
											W_log.d("Cannot send message"
													+ msg_list.get(0)
															.toString());
											Set_counter_msgs(msg_list.get(0)
													.getType(), false);
											msg_list.remove(0);
										}
									} else if (!nead_kill
											&& Have_internet() == true) {
										Message msg = new Message();
										msg.what = 1;
										if (handler != null)
											handler.sendMessage(msg);
									} else {
										nead_kill = true;
									}
								}
							} else if (msg_list.get(0).getType()
									.compareTo("M") == 0) {
								out_p.write(msg_list.get(0).getMsg() + "\r\n");
								out_p.flush();
								W_log.d("Sending",
										msg_list.get(0).toString());

								if (Get_server_answer(
										msg_list.get(0).getType()).compareTo(
										"OK") == 0) {
									Set_counter_msgs(
											msg_list.get(0).getType(), true);
									ContentValues values = new ContentValues();
									values.put("delivery_status", true);
									values.put("delivery_time",
											System.currentTimeMillis());
									String where = "time"
											+ " = '"
											+ msg_list.get(0).getTime() + "'";
									contentResolver.update(
											MessagesCP.CONTENT_URI, values,
											where, null);
									msg_list.remove(0);
									Send_notification(
											getString(R.string.delivered_short),
											getString(R.string.delivered_long),
											"msgs",
											W_settings.flag_delivered_msg);
								} else {
									if (Server_connected()) {
										if (msg_list.get(0).incCount() > 2) {
											W_log.d("Cannot send message"
													+ msg_list.get(0)
															.toString());
											Set_counter_msgs(msg_list.get(0)
													.getType(), false);
											msg_list.remove(0);
										}
									} else if (!nead_kill
											&& Have_internet() == true) {
										Message msg = new Message();
										msg.what = 1;
										if (handler != null)
											handler.sendMessage(msg);
									}
								}
							} else if (msg_list.get(0).getType()
									.compareTo("I") == 0) {
								// "I" heads hold a file path. A missing file is dropped without
								// touching any counter.
								W_log.d("Sending image",
										msg_list.get(0).toString());
								File check = new File(msg_list.get(0).getMsg());
								if (!check.exists()) {
									msg_list.remove(0);
									W_log.d("File not exists!");
									continue;
								}
								BufferedInputStream buf;
								buf = new BufferedInputStream(new FileInputStream(msg_list.get(0).getMsg()));
								byte[] buf_tmp;
								// The file goes out in chunks of "img_packet_size" bytes, default
								// 50000, sized from available(). For example, 120000 bytes gives
								// p_col 2 and p_last 20000, so chunks 0, 1 and 2 carry 50000,
								// 50000 and 20000 bytes. An exact multiple ends with a 0-byte
								// chunk.
								int paket_size = settings.getInt("img_packet_size",
										50000);
								int p_size = buf.available();
								int p_col = p_size / paket_size;
								int p_last = p_size - p_col * paket_size;
								int nt;
								String message, date, time;

								Date date_msg = new Date(
										msg_list.get(0).getTime());
								SimpleDateFormat formatter = new SimpleDateFormat(
										"s", Locale.US);
								formatter.setTimeZone(TimeZone
										.getTimeZone("UTC"));
								formatter.applyPattern("ddMMyy");
								date = formatter.format(date_msg);
								formatter.applyPattern("HHmmss");
								time = formatter.format(date_msg);

								// Only the last path segment is sent as the file name.
								String img_name[] = msg_list.get(0).getMsg()
										.split("/");

								for (int i = 0; i <= p_col; i++) {
									message = "";
									if (i != p_col) {
										buf_tmp = new byte[paket_size];
										nt = paket_size;
									} else {
										buf_tmp = new byte[p_last];
										nt = p_last;
									}

									// Header line: "#I#<bytes>;<index>;<last
									// index>;<ddMMyy>;<HHmmss>;<name>", with the date and time
									// taken in UTC from the message time. The header is flushed
									// through the writer before the raw bytes go to the underlying
									// stream, so it arrives first.
									message += "#I#" + nt + ";" + String.valueOf(i) + ";"
											+ String.valueOf(p_col) + ";" + date
											+ ";" + time + ";"
											+ img_name[img_name.length - 1];
									W_log.d("Sending", message);
									out_p.write(message + "\r\n");
									out_p.flush();
									// A single read call fills the chunk buffer; the code relies
									// on it returning nt bytes from the buffered file stream.
									buf.read(buf_tmp, 0, nt);
									out_s.write(buf_tmp);
									out_s.flush();

									if (nead_kill == true) {
										buf.close();
										return;
									}

									// Each chunk waits up to 10 s for "#AI#<index>;1". If that
									// does not arrive, it waits another 10 s for "#AI#<index>;0".
									// A "0" reply counts an attempt, requests a reconnect and
									// stops the thread. Either way the chunk loop ends early.
									if (Get_server_answer(
											"#AI#" + String.valueOf(i) + ";1")
											.compareTo("OK") != 0) {
										if (Get_server_answer(
												"#AI#" + String.valueOf(i) + ";0")
												.compareTo("OK") == 0) {
											if (msg_list.get(0).incCount() > 2) {
												W_log.d("Cannot send message"
														+ msg_list.get(0)
																.toString());
												Set_counter_msgs(msg_list.get(0)
														.getType(), false);
												msg_list.remove(0);
											}
											Message msg = new Message();
											msg.what = 1;
											if (handler != null)
												handler.sendMessage(msg);
											this.Kill();
										}
										// After breaking out, the code still waits for the final
										// "#AI#1" confirmation below.
										break;
									}

								}
								buf.close();

								// Подтверждение окончания посылки файла
								if (Get_server_answer("#AI#1")
										.compareTo("OK") != 0) {
									// A missing final confirmation with a live server counts an
									// attempt, and the image is resent from the start on the next
									// pass. Without a server it asks for a reconnect while online
									// and skips to the next pass.
									if (Server_connected()) {
										if (msg_list.get(0).incCount() > 2) {
											W_log.d("Cannot send message"
													+ msg_list.get(0)
															.toString());
											Set_counter_msgs(msg_list.get(0)
													.getType(), false);
											msg_list.remove(0);
										}
									} else {
										if (!nead_kill
												&& Have_internet() == true) {
											Message msg = new Message();
											msg.what = 1;
											if (handler != null)
												handler.sendMessage(msg);
											this.Kill();
										}
										continue;
									}
								} else {
									// On confirmation the image is counted and marked delivered by
									// time. A notification names the file before it leaves the
									// queue.
									Set_counter_msgs(
											msg_list.get(0).getType(), true);
									ContentValues values = new ContentValues();
									values.put("delivery_status", true);
									values.put("delivery_time",
											System.currentTimeMillis());
									String where = "time"
											+ " = '"
											+ msg_list.get(0).getTime() + "'";
									contentResolver.update(
											MessagesCP.CONTENT_URI, values,
											where, null);
									String img_name_[] = msg_list.get(0)
											.getMsg().split("/");
									Send_notification(
											getString(R.string.delivered_short),
											String.format(
													getString(R.string.delivered_long_i),
													img_name_[img_name_.length - 1]),
											"msgs",
											W_settings.flag_delivered_img);
									msg_list.remove(0);
								}
							}

							// When work has just drained the queue, code 2 makes the main thread
							// run Black_box, which pulls stored messages back from the black box.
							// The thread then returns to idle with a fresh 30 s deadline.
							if (msg_list.size() < 1 && cheked != true
									&& nead_kill != true) {
								Message msg = new Message();
								msg.what = 2;
								if (handler != null)
									handler.sendMessage(msg);
								if (msg_list.size() < 1) {
									W_log.d("Send Packets", "Sleep");
									cheked = true;
									timeout = System.currentTimeMillis() + 30000;
								}
							}
						}
					// Checks the kill flag at least once a second while idle.
					if (cheked == true) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							W_log.d("Error from thread wait. " + e.toString());
							W_log.d(e);
							e.printStackTrace();
						}

						// After 30 s idle, settings are re-read. With "always_online" it asks for
						// a ping or reconnect (code 1) every 30 s; otherwise code 0 closes the
						// connection, which also stops this thread.
						if (System.currentTimeMillis() > timeout) {
							settings = TagSharedPrefs.getSharedPrefs(
									getContentResolver(),
									TagSharedPrefs.Type.SETTINGS);
							Message msg = new Message();
							if (settings.getBoolean("always_online", true) == true) {
								msg.what = 1;
								timeout = System.currentTimeMillis() + 30000;
							} else
							msg.what = 0;
							if (handler != null)
								handler.sendMessage(msg);
						}
					}
				}
				W_log.d("Thread Send packets killed");
			} catch (IOException e) {
				W_log.d("Error IO exp", e.toString());
				W_log.d(e);
				e.printStackTrace();
				// A write failure requests a full teardown through the handler before the thread
				// exits.
				Message msg = new Message();
				msg.what = 0;
				if (handler != null)
					handler.sendMessage(msg);
				this.Kill();
			}
		}
	}

	/**
	 * Cell identity fields. -1 means unknown. mPhoneStateListener fills them, and parseLocation
	 * appends them to one custom packet and then resets them.
	 */
	private int mnc = -1;
	private int mcc = -1;
	private int cid = -1;
	private int lac = -1;

	/**
	 * Registered by startListenLbs and removed by stopListenLbs. It only handles GSM-type
	 * locations.
	 */
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCellLocationChanged(CellLocation location) {
			if (location != null) {
				if (location instanceof GsmCellLocation) {
					TelephonyManager tel = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

					String networkOperator = tel.getNetworkOperator();

					// The operator string starts with a three-digit country code followed by the
					// network code; for example, "12345" gives mcc 123 and mnc 45.
					if (networkOperator != null && networkOperator.length() > 3) {
						int Cid = ((GsmCellLocation) location).getCid();
						int Lac = ((GsmCellLocation) location).getLac();

						// Area and cell values of -1 or above 65535 are ignored, so the previous
						// values stay.
						if (Lac != -1 && Lac <= 65535) {
							if (Cid != -1 && Cid <= 65535) {
								lac = Lac;
								cid = Cid;
								mcc = Integer.parseInt(networkOperator.substring(0, 3));
								mnc = Integer.parseInt(networkOperator.substring(3));
								W_log.d(String.format(
										"Cell location changed mnc=%d, mcc=%d, cid=%d, lac=%d",
										mnc, mcc, cid, lac));
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Returns the packet line for an accepted position, or null when it is rejected or when
	 * statistics was never loaded. Every position is first stored via LocationHelper. Only GPS
	 * positions, with "filtering" on, then pass the movement filter. The accepted position becomes
	 * the baseline in statistics before the line is formatted as "#D#" or "#SD#".
	 */
	public String parseLocation(Location location, String provider) {
		String message = null;
		double lat0_, lon0_, lon_minutes, lat_minutes, lat_loc, lon_loc;
		String lat1_, lon1_, lat_str, lon_str, date, time;
		int height_loc, course_change, course_loc;
		float change_speed, speed_loc;
		long time_loc;
		float[] dist = new float[1];

		speed_loc = 0;
		course_loc = 0;
		time_loc = location.getTime();

		// With "use_device_time" the phone clock replaces the provider time, in both the filter
		// and the packet.
		if (settings.getBoolean("use_device_time", false)) {
			time_loc = System.currentTimeMillis();
		}

		if (statistics != null) {
			statistics = TagSharedPrefs.getSharedPrefs(getContentResolver(),
					TagSharedPrefs.Type.STATISTICS);
			TagSharedPrefs.TagEditor edit = statistics.edit();

			// Saved before any filtering, so rejected positions are still recorded through
			// LocationHelper.
			LocationHelper.saveLastAppLocation(statistics, location, provider.compareTo(LocationManager.GPS_PROVIDER) == 0 ? sats_count : 0, batteryLevel);

			// Network positions arrive with provider "base" and skip this filter entirely.
			if (provider.compareTo(LocationManager.GPS_PROVIDER) == 0
					&& settings.getBoolean("filtering", true) == true) {

				if (location.hasAccuracy()) {
					if (location.getAccuracy() > settings.getFloat(
							"max_accuracy", 30)) {
						return null;
					}
				}

				if (location.hasSpeed()) {
					// Converts m/s to km/h; for example, 10 m/s gives 36 km/h, which is then
					// checked against "max_speed" (default 200).
					speed_loc = location.getSpeed() * 3600 / 1000;
					if (speed_loc > settings.getFloat("max_speed", 200)) {
						return null;
					}
				}

				boolean nead_save = false;

				if (location.hasBearing())
					course_loc = (int) location.getBearing();

				// A turn counts only while both the current and the last speed are above zero. For
				// example, course 350 after 10 is a 20-degree change, which exceeds the default
				// 15.
				course_change = courseDiff(course_loc,
						statistics.getInt("last_course", 0));
				if (speed_loc > 0
						&& statistics.getFloat("last_speed", 0) > 0
						&& course_change > settings.getInt("change_course", 15))
					nead_save = true;

				if (nead_save == false) {
					change_speed = speed_loc
							- statistics.getFloat("last_speed", 0);
					if (change_speed < 0)
						change_speed = -change_speed;
					if (change_speed > settings.getFloat("change_speed", 10))
						nead_save = true;

					if (nead_save == false) {
						// "min_time" is in seconds and the times are in ms; with the default 30, a
						// position more than 30000 ms after the last accepted one is kept.
						if ((time_loc - statistics.getLong("last_time", 0)) > (settings
								.getLong("min_time", 30) * 1000))
							nead_save = true;

						if (nead_save == false) {
							// Last resort: a position less than "min_dist" metres (default 500)
							// from the last accepted one is dropped.
							Location.distanceBetween(statistics.getFloat(
									"last_lat", 0),
									statistics.getFloat("last_lon", 0),
									location.getLatitude(),
									location.getLongitude(), dist);
							if (dist[0] < settings.getFloat("min_dist", 500))
								return null;
						}
					}
				}
			}

			lat_loc = location.getLatitude();
			lon_loc = location.getLongitude();
			// Out-of-range coordinates are rejected for every provider, after the filter.
			if (lat_loc > 90 || lat_loc < -90 || lon_loc > 180
					|| lon_loc < -180)
				return null;

			if (location.hasSpeed())
				speed_loc = location.getSpeed() * 3600 / 1000;

			if (location.hasBearing())
				course_loc = (int) location.getBearing();

			height_loc = 0;
			if (location.hasAltitude())
				height_loc = (int) location.getAltitude();

			// These last_* values are the baseline the next position's filter compares against.
			// They are written only for accepted positions.
			edit.putFloat("last_lat", Float.valueOf(String.valueOf(lat_loc)));
			edit.putFloat("last_lon", Float.valueOf(String.valueOf(lon_loc)));
			edit.putLong("last_time", time_loc);
			edit.putFloat("last_speed", speed_loc);
			edit.putInt("last_height", height_loc);
			edit.putInt("last_course", course_loc);
			edit.putInt("last_sats", provider.compareTo(LocationManager.GPS_PROVIDER) == 0 ? sats_count : 0);
			edit.putFloat("last_accuracy", location.getAccuracy());
			W_log.d(String.format(
					"Writing messages counter, prev value is %d, new value is %d",
					statistics.getLong("listener_count", 0),
					statistics.getLong("listener_count", 0) + 1));
			edit.putLong("listener_count",
					statistics.getLong("listener_count", 0) + 1);
			edit.commit();
			sendBroadcast(new Intent(Constants.STATISTIC_CHANGED));

			Show_status_notification(true);

			Date date_msg = new Date(time_loc);
			SimpleDateFormat formatter = new SimpleDateFormat("s", Locale.US);
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			formatter.applyPattern("ddMMyy");
			date = formatter.format(date_msg);

			formatter.applyPattern("HHmmss");
			time = formatter.format(date_msg);

			// Degrees and decimal minutes; for example, latitude 55.7558 gives 55 degrees and
			// 0.7558 * 60 = 45.348 minutes, formatted "5545.348000;N". A negative value takes "S".
			lat0_ = (int) (lat_loc);
			lat1_ = "N";
			if (lat_loc < 0)
				lat1_ = "S";
			lat_minutes = (Math.abs(lat_loc) - Math.abs(lat0_)) * 60;
			lat_str = String.format(Locale.US, "%02d%09.6f;%s", (int) Math.abs(lat0_), lat_minutes, lat1_);

			lat_str = lat_str.replace(',', '.');

			// Longitude uses three degree digits; for example, 37.6173 gives "03737.038000;E". A
			// negative value takes "W".
			lon0_ = (int) (lon_loc);
			lon1_ = "E";
			if (lon_loc < 0)
				lon1_ = "W";
			lon_minutes = (Math.abs(lon_loc) - Math.abs(lon0_)) * 60;

			lon_str = String.format(Locale.US, "%03d%09.6f;%s", (int) Math.abs(lon0_), lon_minutes, lon1_);

			lon_str = lon_str.replace(',', '.');
			String speed = String.valueOf(speed_loc);

			String course = String.valueOf(course_loc);
			String heightS = String.valueOf(height_loc);
			String sSats = provider
					.compareTo(LocationManager.GPS_PROVIDER) == 0 ? String
					.valueOf(sats_count) : "0";

			// Custom format: the standard fields, five "NA" fields, then comma-separated extras
			// written as name:type:value.
			if (use_custom_messages) {
				message = "#D#" + date + ";" + time + ";" + lat_str + ";"
						+ lon_str + ";" + speed + ";" + course + ";" + heightS
						+ ";" + sSats +
						";NA;NA;NA;NA;NA;";
				String paramsForSend = getParamsForSend();
				if (paramsForSend != null) {
					message += paramsForSend;
				}
				if (send_provider_name) {
					message += ",p:3:" + location.getProvider();
				}
				if (send_accuracy) {
					message += ",a:2:" + location.getAccuracy();
				}
				if (send_battery_level) {
					message += ",b:2:" + batteryLevel;
				}
				if (send_plugged_to_charger) {
					message += ",cp:1:" + chargePlug;
				}
				// Cell data is sent only when all four values are known, and is cleared right
				// after, so one cell change appears in at most one packet.
				if (mcc != -1 && mnc != -1 && cid != -1 && lac != -1) {
					message += ",mcc:1:" + mcc;
					message += ",mnc:1:" + mnc;
					message += ",cell_id:1:" + cid;
					message += ",lac:1:" + lac;

					lac = -1;
					cid = -1;
					mnc = -1;
					mcc = -1;
				}
			} else {
				// Standard format: date, time, latitude, longitude, speed, course, height and
				// satellite count only.
				message = "#SD#" + date + ";" + time + ";" + lat_str + ";"
						+ lon_str + ";" + speed + ";" + course + ";" + heightS
						+ ";" + sSats;
			}
		}
		return message;
	}

	// Smallest angle between two courses, in degrees
	private static int courseDiff(int c1, int c2) {
		// With both courses in 0..359, the sum stays non-negative. For example, 350 and 10 give
		// (340 + 360) % 360 = 340; that is above 180, so the result is 20.
		return ((c1 - c2 + 360) % 360 > 180) ? 360 - (c1 - c2 + 360) % 360
				: (c1 - c2 + 360) % 360;
	}

	/**
	 * Installs the handler, then either arms the next alarm-driven run (timeout mode) or starts
	 * continuous tracking once (always mode). Both paths take a partial wake lock, start the
	 * location listeners, the connectivity receiver, the optional battery receiver and cell
	 * listening, and refresh the widget.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {

		contentResolver = getContentResolver();
		// Created on the thread that runs onStartCommand; worker threads use it to run connection
		// work there.
		handler = new Handler() {
			@Override
            public void handleMessage(Message msg) {
				if (msg.what == 0) {
					Destroy_connection();
				} else if (msg.what == 1) {
					if (Have_internet() == true) {
						if (Server_connected() == false
								&& connection_locked != true) {
							Connect_to_server();
						}
					} else {
						Destroy_connection();
					}
				} else if (msg.what == 2) {
					Black_box();
				}
			}
		};

		W_log.d("Starting command with start id " + String.valueOf(startId));

		settings = TagSharedPrefs.getSharedPrefs(getContentResolver(),
				TagSharedPrefs.Type.SETTINGS);
		statistics = TagSharedPrefs.getSharedPrefs(getContentResolver(),
				TagSharedPrefs.Type.STATISTICS);

		if (settings.getString("mode_of_service", "always_mode").compareTo(
				"always_mode") != 0) {
			// "mode_timeout" is in minutes; the default 10 gives 600000 ms until the alarm starts
			// the service again.
			long timeout = (settings.getLong("mode_timeout", 10) * 1000 * 60);

			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// setExact on API 19 and later keeps the alarm from being deferred; older systems only
			// offer set.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeout, start_serv);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeout, start_serv);
			} else {
				alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeout, start_serv);
			}

			timeout_mode = true;
			W_log.d("Start get position by timeout");
			msgs_timeout_count = 0;
			// Tracking in timeout mode ends after 120 s, or earlier after three accepted positions
			// in the location listeners.
			kill_after_timeout = new Handler();
			thread_kill_after = new Runnable() {
				public void run() {
					W_log.d("Destroing after timeout");
					Destroy_location_and_power();
					Destroy_connection();
				}
			};
			kill_after_timeout
					.postDelayed(thread_kill_after, 120000L);

			pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
			wl.acquire();
			W_log.d("CPU successfully locked on timeout mode and a wake lock is held - "
					+ wl.isHeld());
			SERVICE_RUNNING = true;
		} else {
			// onCreate sets the service up with start id 0, so later start commands find it running
			if (startId > 0)
				return START_STICKY;
			else {
				// Reached only with startId 0, which onCreate passes.
				timeout_mode = false;
				pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
				wl.acquire();
				W_log.d("CPU successfully locked on continue mode and a wake lock is held - "
						+ wl.isHeld());
				SERVICE_RUNNING = true;
			}
		}

		// Listeners start only after SERVICE_RUNNING is true, so the first positions go through
		// the connecting path of Send_packet.
		Set_location_listeners();
		W_log.d("Create service and set location listeners");

		IntentFilter intent_internet = new IntentFilter();
		intent_internet.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(Internet_change, intent_internet);
		check_internet = true;

		// The send_* flags are read only in onCreate, so the battery receiver follows the settings
		// present at creation.
		if (send_battery_level || send_plugged_to_charger) {
			IntentFilter intent_battery = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			registerReceiver(batteryReceiver, intent_battery);
			battery_receiver_is_registered = true;
		}

		updateWidgetState();
		startListenLbs();
		return START_STICKY;
	}

	/**
	 * Cell changes are delivered to mPhoneStateListener, which fills the mcc, mnc, cid and lac
	 * fields.
	 */
	private void startListenLbs() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION);
		}
	}

	private void stopListenLbs() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	/**
	 * Joins, with commas, the strings of every parameter config that sends always and yields text.
	 * It returns null when none does. Each config is given its list index.
	 */
	private String getParamsForSend() {
		String data = null;
		List<ParamConfig> paramConfigs = customParamsDb.getParamsConfigList();
		for (int i = 0; i < paramConfigs.size(); i++) {
			ParamConfig paramConfig = paramConfigs.get(i);
			String paramsForSend = paramConfig.getParamsForSend(i, false);
			if (paramConfig.isSendingAlways() && paramsForSend != null) {
				if (data == null) {
					data = paramsForSend;
				} else {
					data += "," + paramsForSend;
				}
			}
		}
		return data;
	}


	/**
	 * Loads the settings into fields, cancels any pending restart alarm, and records
	 * service_running in statistics before showing the status notification. In always mode it
	 * starts tracking directly through onStartCommand with startId 0; in timeout mode it only logs
	 * and waits for a start command.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Creation always starts unlocked with no unlock time, including the re-creation from
		// onLowMemory.
		connection_locked = false;
		connection_unlock_time_ms = 0;

		customParamsDb = CustomParamsDb.getInstance(this);

		settings = TagSharedPrefs.getSharedPrefs(getContentResolver(), TagSharedPrefs.Type.SETTINGS);
		show_notification = settings.getBoolean("show_notification", true);
		show_service_status = settings.getBoolean("show_service_status", true);
		// With the default 126 set, every type whose flag bit falls within it is shown.
		notification_flags = settings.getInt("types_of_notifications", 126);
		data_roaming = settings.getBoolean("data_roaming", false);
		use_sound_and_vibrate = settings.getBoolean("use_sound_and_vibrate", false);
		use_custom_messages = settings.getBoolean("use_custom_messages", true);
		if (use_custom_messages) {
			send_provider_name = settings.getBoolean("send_provider_name", false);
			send_accuracy = settings.getBoolean("send_accuracy", false);
			send_battery_level = settings.getBoolean("send_battery_level", false);
			send_plugged_to_charger = settings.getBoolean("send_plugged_to_charger", false);
		}

		Set_debug(settings.getBoolean("debug_mode", true));

		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			W_log.d("Version=" + pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			W_log.d(e);
			e.printStackTrace();
		}

		long timeout = (settings.getLong("mode_timeout", 10) * 1000 * 60);

		// goes in each X minutes timeout:
		Intent myIntent = new Intent(this, W_service.class);
		// Request code 0 and an identical intent yield the same PendingIntent each time, so the
		// cancel below removes an alarm set by an earlier instance.
		start_serv = PendingIntent.getService(this, 0, myIntent, 0);

		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(start_serv);
		if (settings.getString("mode_of_service", "always_mode").compareTo(
				"always_mode") != 0) {
			W_log.d("Run service in timeout mode with timeout "
					+ String.valueOf(timeout));
		} else {
			// Without a PendingIntent, onDestroy and onLowMemory skip alarm cancelling in always
			// mode.
			start_serv = null;
			onStartCommand(new Intent(this, W_service.class), 0, 0);
		}

		statistics = TagSharedPrefs.getSharedPrefs(getContentResolver(),
				TagSharedPrefs.Type.STATISTICS);
		TagSharedPrefs.TagEditor edit = statistics.edit();
		edit.putBoolean("service_running", true);
		edit.commit();
		sendBroadcast(new Intent(Constants.STATISTIC_CHANGED));

		Show_status_notification(true);
	}

	/**
	 * Asks W_schedule_service, with action type 4, to refresh widget state. Called on start and on
	 * destroy.
	 */
	public void updateWidgetState() {
		Intent updateWidgets = new Intent(this, W_schedule_service.class);
		updateWidgets.putExtra("TYPE_ACTION", 4);
		startService(updateWidgets);
	}

	/**
	 * Returns the binder whose ISendPacket queues packets from other components.
	 */
	@Override
	public IBinder onBind(Intent intent) {

		W_log.d("Bind service from application");
		return mBinder;
	}

	/**
	 * Online: Black_box reconnects and rebalances the queue. Offline: the connection is torn down
	 * at once instead of waiting for replies to time out.
	 */
	private final BroadcastReceiver Internet_change = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				if (Have_internet() == true) {
					W_log.d("A status of internet connection was changed. Have internet says that it's on");
					Black_box();
				} else {
					W_log.d("A status of internet connection was changed. Have internet says that it's off");
					Destroy_connection();
				}

			}
		}

	};

	/**
	 * Returning true makes the system call onRebind, rather than onBind, on the next bind.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		W_log.d("Unbind service from application");
		super.onUnbind(intent);
		return true;
	}

	@Override
	public void onRebind(Intent intent) {
		W_log.d("Rebinding service from application");
		super.onRebind(intent);
	}

	/**
	 * Stops all tracking but leaves the socket to Destroy_connection. The queue is backed up
	 * first, before the listeners go. Dropping the handler makes later worker messages no-ops.
	 * Clearing SERVICE_RUNNING makes Send_packet only queue from then on.
	 */
	private void Destroy_location_and_power() {
		// Runs while the queue is still intact, before any listener is removed.
		Back_up_array();
		W_log.d(String.format(
				"---lm is null - %b, ll - %b, ll_ - %b",
				(lm == null), (ll == null), (ll_ == null)));
		if (lm != null) {
			if (ll != null) {
				lm.removeUpdates(ll);
			}
			if (ll_ != null) {
				lm.removeUpdates(ll_);
			}
			if (sl != null) {
				lm.removeGpsStatusListener(sl);
			}
			if (gnss_sl != null) {
				lm.unregisterGnssStatusCallback(gnss_sl);
			}
			lm = null;
			ll_ = null;
			ll = null;
			sl = null;
			gnss_sl = null;
		}
		// Removing pending messages here stops queued reconnect or teardown requests from running
		// after shutdown.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}

		if (check_internet) {
			unregisterReceiver(Internet_change);
			check_internet = false;
		}

		if ((send_battery_level || send_plugged_to_charger) && battery_receiver_is_registered) {
			try {
				battery_receiver_is_registered = false;
				unregisterReceiver(batteryReceiver);
			} catch (IllegalArgumentException e) {
				W_log.d(e);
			}
		}
		// Only the references are dropped. A run_w_n still posted does nothing, because lm is
		// already null.
		if (wireless_networks != null) {
			wireless_networks = null;
		}
		if (run_w_n != null) {
			run_w_n = null;
		}

		W_log.d("Destroy service, remove location listeners and backup msgs from memory");

		// Cancels the 120-second stop so it cannot run again after an early shutdown.
		if (kill_after_timeout != null && thread_kill_after != null) {
			kill_after_timeout.removeCallbacks(thread_kill_after);
			thread_kill_after = null;
			kill_after_timeout = null;
		}
		if (wl != null) {
			wl.release();
			W_log.d("CPU successfully unlocked and a wake lock is held - "
					+ wl.isHeld());
			wl = null;
		}
		if (pm != null) {
			pm = null;
		}

		// Set last, so any Send_packet call during teardown still takes the running path.
		SERVICE_RUNNING = false;
	}

	/**
	 * In timeout mode the pending restart alarm is cancelled, so the service stays off. The
	 * connection is closed before tracking is stopped. Listeners are told through statistics and
	 * the widget that the service is no longer running.
	 */
	@Override
	public void onDestroy() {
		settings = TagSharedPrefs.getSharedPrefs(getContentResolver(),
				TagSharedPrefs.Type.SETTINGS);
		if (settings.getString("mode_of_service", "always_mode").compareTo(
				"always_mode") != 0) {
			if (start_serv != null) {
				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(start_serv);
				start_serv = null;
				W_log.d("removing timeout at starting mode");
			}
		}

		// The connection is closed before the queue is backed up, so the sender thread no longer
		// removes entries while Back_up_array copies them.
		Destroy_connection();
		stopListenLbs();
		Destroy_location_and_power();

		statistics = TagSharedPrefs.getSharedPrefs(getContentResolver(),
				TagSharedPrefs.Type.STATISTICS);
		TagSharedPrefs.TagEditor edit = statistics.edit();
		edit.putBoolean("service_running", false);
		edit.commit();
		sendBroadcast(new Intent(Constants.STATISTIC_CHANGED));
		W_log.d("Destroy service call");

		Show_status_notification(false);
		updateWidgetState();
		super.onDestroy();
	}

	/**
	 * Tears everything down like onDestroy, without the statistics update, then calls onCreate to
	 * restart in place. In always mode this runs onStartCommand again with startId 0.
	 */
	@Override
	public void onLowMemory() {
		settings = TagSharedPrefs.getSharedPrefs(getContentResolver(),
				TagSharedPrefs.Type.SETTINGS);
		if (settings.getString("mode_of_service", "always_mode").compareTo(
				"always_mode") != 0) {
			if (start_serv != null) {
				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(start_serv);
				start_serv = null;
				W_log.d("removing timeout at starting mode");
			}
		}

		Destroy_connection();
		Destroy_location_and_power();
		W_log.d("Low memory service");
		super.onLowMemory();

		// The restart cancels and, in always mode, re-creates tracking from fresh settings.
		onCreate();
	}

	/**
	 * Three modes from "location_mode": "wireless" uses only the network provider,
	 * "gps_and_wireless" uses GPS with the network as a delayed fallback, and anything else uses
	 * GPS only. Network positions are parsed with provider "base", so they skip filtering and
	 * report 0 satellites.
	 */
	private void Set_location_listeners() {
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		String loc_mod = "";
		if (settings != null) {
			loc_mod = settings.getString("location_mode", "gps");
		}
		// The default "gps" applies when the setting is missing; an empty string, used when
		// settings are null, also selects GPS.
		if (loc_mod.compareTo("wireless") == 0) {
			W_log.d("Starting only wireless location mode");
			ll_ = new LocationListener() {
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
					W_log.d("Location Listener (NETWORK) - status changed");
				}

				@Override
				public void onProviderEnabled(String provider) {
					W_log.d("Location Listener (NETWORK) - provider enabled");
				}

				@Override
				public void onProviderDisabled(String provider) {
					W_log.d("Location Listener (NETWORK) - provider disabled");
					if (Server_connected() == false)
						Back_up_array();
				}

				@Override
				public void onLocationChanged(Location location) {
					if (lm != null) {
						W_log.d("--- On location changed BASE");
						// Passing "base" instead of the real provider name is what makes
						// parseLocation skip the movement filter.
						String msg_tmp = parseLocation(location, "base");
						if (msg_tmp != null) {
							if (use_custom_messages) {
								Send_packet(new W_message("D", msg_tmp));
							} else {
								Send_packet(new W_message("SD", msg_tmp));
							}

							// Only accepted positions count toward the three that end a
							// timeout-mode run.
							if (timeout_mode && ++msgs_timeout_count >= 3) {
								W_log.d("Destroing after GET MSGS=3");
								Destroy_location_and_power();
								Destroy_connection();
							}
						}
					}
				}
			};
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1, 0, ll_);
		} else {
			W_log.d("Starting only gps or gps+wireless location mode");

			// In GPS-only mode ll_ stays null and the GPS listener's fallback branches are
			// skipped.
			w_n = loc_mod.compareTo("gps_and_wireless") == 0;
			if (w_n == true) {
				ll_ = new LocationListener() {
					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {
						W_log.d("Location Listener (NETWORK) - status changed");
					}

					@Override
					public void onProviderEnabled(String provider) {
						W_log.d("Location Listener (NETWORK) - provider enabled");
					}

					@Override
					public void onProviderDisabled(String provider) {
						W_log.d("Location Listener (NETWORK) - provider disabled");
						if (Server_connected() == false)
							Back_up_array();
					}

					@Override
					public void onLocationChanged(Location location) {
						if (lm != null) {
							W_log.d("--- On location changed BASE");
							String msg_tmp = parseLocation(location, "base");
							if (msg_tmp != null) {
								if (use_custom_messages) {
									Send_packet(new W_message("D", msg_tmp));
								} else {
									Send_packet(new W_message("SD", msg_tmp));
								}

								if (timeout_mode && ++msgs_timeout_count >= 3) {
									W_log.d("Destroing after GET MSGS=3");
									Destroy_location_and_power();
									Destroy_connection();
								}
							}
						}
					}
				};
				// Network updates are not requested at startup. They begin only if no accepted GPS
				// position arrives within TIMEOUT_LOC.
				wireless_networks = new Handler();
				run_w_n = new Runnable() {
					public void run() {
						W_log.d("Started wireless networks RUNNABLE.");
						if (lm != null && ll_ != null) {
							lm.requestLocationUpdates(
									LocationManager.NETWORK_PROVIDER, 1, 0,
									ll_);
						}
					}
				};
				wireless_networks.postDelayed(run_w_n, TIMEOUT_LOC);
			}

			ll = new LocationListener() {
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
					W_log.d("Location Listener - status changed");
				}

				@Override
				public void onProviderEnabled(String provider) {
					W_log.d("Location Listener - Provider Enabled");
					// When GPS returns, network updates stop and the fallback timer is armed once
					// more.
					if (w_n == true && lm != null) {
						lm.removeUpdates(ll_);
						if (wireless_networks != null && run_w_n != null)
							wireless_networks.postDelayed(run_w_n, TIMEOUT_LOC);
					}
				}

				@Override
				public void onProviderDisabled(String provider) {
					W_log.d("Location Listener - Provider Disabled");
					if (Server_connected() == false)
						Back_up_array();
					// With GPS disabled, network updates start at once rather than after the
					// delay.
					if (w_n == true && lm != null)
						lm.requestLocationUpdates(
								LocationManager.NETWORK_PROVIDER, 1, 0, ll_);
				}

				@Override
				public void onLocationChanged(Location location) {
					if (lm != null) {
						W_log.d("--- On location changed GPS");
						String msg_tmp = parseLocation(location, LocationManager.GPS_PROVIDER);
						if (msg_tmp != null) {
							W_log.d("--- On location changed GPS NOT NULL");
							if (use_custom_messages) {
								Send_packet(new W_message("D", msg_tmp));
							} else {
								Send_packet(new W_message("SD", msg_tmp));
							}

							// Each accepted GPS position stops network updates and restarts the
							// 60-second countdown, so the network is used only after a minute
							// without GPS.
							if (w_n == true && lm != null
									&& wireless_networks != null && run_w_n != null) {
								lm.removeUpdates(ll_);
								wireless_networks.removeCallbacks(run_w_n);
								wireless_networks.postDelayed(run_w_n, TIMEOUT_LOC);
								W_log.d("Rebinded wireless networks RUNNABLE after next TIMEOUT_LOC.");
							}

							if (timeout_mode && ++msgs_timeout_count >= 3) {
								W_log.d("Destroing after GET MSGS=3");
								Destroy_location_and_power();
								Destroy_connection();
							}
						}
					}
				}
			};
			// A minimum time of 1 ms and a distance of 0 m deliver every update; thinning happens
			// in parseLocation.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 0, ll);
			sl = new GpsStatus.Listener() {
				public void onGpsStatusChanged(int event) {
					if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
						if (lm != null) {
							// Counts the satellites for which usedInFix is true, from a fresh
							// status snapshot.
							GpsStatus gpsS = lm.getGpsStatus(null);
							if (gpsS != null) {
								Iterable<GpsSatellite> sats = gpsS
										.getSatellites();
								if (sats != null) {
									Iterator<GpsSatellite> satI = sats
											.iterator();
									int count = 0;
									while (satI.hasNext()) {
										GpsSatellite gpssatellite = satI.next();
										if (gpssatellite.usedInFix())
											count++;
									}
									sats_count = count;
								}
							}
						}
					}
				}
			};
			// The two listener fields are exclusive: exactly one is non-null, and
			// Destroy_location_and_power removes whichever is set.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				lm.addGpsStatusListener(sl);
			} else {
				// From Android 7 the satellites come from GnssStatus (newer systems refuse GpsStatus listeners)
				sl = null;
				gnss_sl = new GnssStatus.Callback() {
					@Override
					public void onSatelliteStatusChanged(GnssStatus status) {
						// Same count as the older listener: satellites with usedInFix true.
						int count = 0;
						for (int i = 0; i < status.getSatelliteCount(); i++)
							if (status.usedInFix(i))
								count++;
						sats_count = count;
					}
				};
				lm.registerGnssStatusCallback(gnss_sl);
			}
		}
	}

	/**
	 * True only for a connected active network. While roaming, the "data_roaming" setting decides,
	 * and it is false by default.
	 */
	private boolean Have_internet() {
		boolean res = false;

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnected())
			if (ni.isRoaming() == true)
				res = data_roaming;
			else
				res = true;
		return res;
	}

	/**
	 * Maps message type to its sent or lost counter: "SD" and "D" to messages, "M" to texts, "I"
	 * to images. Other types change nothing but still commit and broadcast.
	 */
	private void Set_counter_msgs(String type, boolean result) {
		statistics = TagSharedPrefs.getSharedPrefs(getContentResolver(),
				TagSharedPrefs.Type.STATISTICS);
		TagSharedPrefs.TagEditor edit = statistics.edit();
		if (type.compareTo("SD") == 0 || type.compareTo("D") == 0) {
			if (result == true)
				edit.putLong("send_msg_count",
						statistics.getLong("send_msg_count", 0) + 1);
			else
				edit.putLong("lost_msg_count",
						statistics.getLong("lost_msg_count", 0) + 1);
		} else if (type.compareTo("M") == 0) {
			if (result == true)
				edit.putLong("send_text_count",
						statistics.getLong("send_text_count", 0) + 1);
			else
				edit.putLong("lost_text_count",
						statistics.getLong("lost_text_count", 0) + 1);
		} else if (type.compareTo("I") == 0) {
			if (result == true)
				edit.putLong("send_img_count",
						statistics.getLong("send_img_count", 0) + 1);
			else
				edit.putLong("lost_img_count",
						statistics.getLong("lost_img_count", 0) + 1);
		}
		edit.commit();
		sendBroadcast(new Intent(Constants.STATISTIC_CHANGED));
	}

	/**
	 * Binder entry for other components. type 0 queues an image path, type 1 a text line prefixed
	 * "#M#", and type 2 a data line; other values are ignored. The time value is later used to
	 * find the MessagesCP row to mark delivered.
	 */
	private IServiceBinder.Stub mBinder = new IServiceBinder.Stub() {
		@Override
		public void ISendPacket(String data, long time, int type)
				throws RemoteException {
			if (type == 0) {
				Send_packet(new W_message(time, "I", data));
			} else if (type == 1) {
				Send_packet(new W_message(time, "M", "#M#" + data));
			} else if (type == 2) {
				Send_packet(new W_message(time, "D", data));
			}

		}
	};

}
