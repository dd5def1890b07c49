/*
 * A debug logger that works only when both W_main.debug_mode and W_service.debug_mode are true. It
 * sends each message to logcat and appends it to a daily text file in a hidden logs folder on
 * external storage. Each line starts with a timestamp and a "[Class:method:line]: " tag that names
 * the caller, found by walking the stack. clearLogFiles deletes files older than a week, and
 * getLogsZip packs the folder into logs.zip. Paths use TagApplication.APPLICATION_NAME, so they
 * depend on TagApplication.onCreate having set it.
 */
package bravaro.GPS_Tag_lib;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import bravaro.GPS_Tag_lib.services.W_service;

public final class W_log {

	/**
	 * The line prefix holds the zone offset, then day/month/year and the time down to
	 * milliseconds.
	 */
	private static final SimpleDateFormat formatter = new SimpleDateFormat ("Z dd/MM/yyyy HH:mm:ss:SSS",Locale.US);
	/**
	 * Gives the daily file name, so all messages from one day go to the same dd.MM.yyyy.txt file.
	 */
	private static final SimpleDateFormat formatter_file = new SimpleDateFormat ("dd.MM.yyyy", Locale.US);

	public static void d(Throwable e)
	{
		if (W_main.debug_mode && W_service.debug_mode) 
		{
			// The stack trace is rendered to a string and logged as the second part of a two-part
			// message.
			Writer result = new StringWriter();
			PrintWriter printWriter = new PrintWriter(result);
			e.printStackTrace(printWriter);
			String stacktrace = result.toString();
			printWriter.close();
			d("Expr by W_log Trowable ", stacktrace);
		}

	}

	public static void d(String msg) {
		if (W_main.debug_mode && W_service.debug_mode) 
		{
			Log.d(getLocation(), msg);
			WriteToLog(formatter.format(new Date(System.currentTimeMillis())) + getLocation()+msg);
		}
	}

	public static void d(String msg, String msg2) {
		if (W_main.debug_mode && W_service.debug_mode) 
		{
			Log.d(getLocation(), msg + " " + msg2);
			WriteToLog(formatter.format(new Date(System.currentTimeMillis())) +  getLocation() +msg + " " + msg2);
		}
	}
	
	/**
	 * Writes only when external storage is mounted and otherwise drops the message. Exceptions are
	 * printed, not rethrown, so logging never fails the caller.
	 */
	public static void WriteToLog(String sss) {

		try
		{
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				File f = new File(Environment.getExternalStorageDirectory().getPath()+"/."+
						TagApplication.APPLICATION_NAME+"/logs");
				if (f.exists()==false) {
					f.mkdirs();
				}	
				File fil = new File(Environment.getExternalStorageDirectory().getPath()+"/."+
						TagApplication.APPLICATION_NAME+"/logs/"+
						formatter_file.format(new Date(System.currentTimeMillis()))+".txt");
				if (fil.exists()) 
					fil.createNewFile();
				// Append mode keeps the earlier lines of the same day.
				FileWriter sw = new FileWriter(fil, true);
				try {
					sw.write(sss + "\r\n");
				} finally {
					sw.close();
				}
			}
		}
		catch (Exception e)
		{
            e.printStackTrace();
		}
	}

	public static void clearLogFiles()
	{
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			File f = new File(Environment.getExternalStorageDirectory().getPath()+"/."+
					TagApplication.APPLICATION_NAME+"/logs");
			if (!f.exists())
				f.mkdirs();
			File[] files = f.listFiles();
			if (files!=null) {
				for (File fil : files) {
					// 604800000 ms is 7 × 24 × 3600 × 1000, one week, compared with each file's
					// last-modified time.
					if ((System.currentTimeMillis() - fil.lastModified()) > 604800000)// a week
					{
						// This goes through d, so with debugging on the deletion result is itself
						// written to today's log file.
						d("File \"" + fil.getAbsolutePath() + "\" must be deleted. Result=" + fil.delete());
					}
				}
			}
		}
	}

	/**
	 * Returns the zip's absolute path, or null when storage is not mounted, the folder can't be
	 * listed, or packing throws.
	 */
	public static String getLogsZip() {
		String path = null;
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			return path;
		}
		File f = new File(Environment.getExternalStorageDirectory().getPath()+"/."+
				TagApplication.APPLICATION_NAME+"/logs");
		if (!f.exists())
			f.mkdirs();
		File[] files = f.listFiles();
		if (files==null)
			return path;

		int BUFFER = 2048;
		File PackLog = new File(Environment.getExternalStorageDirectory().getPath()+"/."+
				TagApplication.APPLICATION_NAME+"/logs/"
				+"logs.zip");
		if (PackLog.exists())
		{
			try {
				PackLog.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		BufferedInputStream origin = null;
		ZipOutputStream out = null;
		try {
			// A FileOutputStream opened without append truncates any earlier logs.zip.
			FileOutputStream dest = new FileOutputStream(PackLog);
			out = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[] = new byte[BUFFER];

			for(File fil : files) {
				// logs.zip sits in the same folder, so it is skipped to keep it from packing
				// itself.
				if (!fil.getName().equals(PackLog.getName())){
					FileInputStream fi = new FileInputStream(fil);
					origin = new BufferedInputStream(fi, BUFFER);

					ZipEntry entry = new ZipEntry(fil.getName());
					out.putNextEntry(entry);
					int count;

					// Copies in 2048-byte chunks, and read returns -1 at end of file.
					while ((count = origin.read(data, 0, BUFFER)) != -1) {
						out.write(data, 0, count);
					}

					origin.close();
				}
			}

			out.close();
			path =PackLog.getAbsolutePath();
		} catch(Exception e) {
			// A failed packing returns null and leaves no file open
			try {
				if (origin != null)
					origin.close();
				if (out != null)
					out.close();
			} catch (IOException e1) {
			}
		}
		return path;
	}


	// Returns "[Class:method:line]: " of the first caller outside this class.
	private static String getLocation() {
		final String className = W_log.class.getName();
		final StackTraceElement[] traces = Thread.currentThread().getStackTrace();
		boolean found = false;

		for (int i = 0; i < traces.length; i++) {
			StackTraceElement trace = traces[i];
			try {
				if (found) {
					if (!trace.getClassName().startsWith(className)) {
						// A class that can't be loaded is ignored, and the scan moves on to the
						// next frame.
						Class<?> clazz = Class.forName(trace.getClassName());
						return "[" + getClassName(clazz) + ":" + trace.getMethodName() + ":" + trace.getLineNumber()
								+ "]: ";
					}
				} else if (trace.getClassName().startsWith(className)) {
					found = true;
					continue;
				}
			} catch (ClassNotFoundException e) {
			}
		}

		// Reached when no frame outside W_log follows a W_log frame.
		return "[]: ";
	}

	private static String getClassName(Class<?> clazz) {
		if (clazz != null) {
			// Anonymous classes have an empty simple name, so the enclosing class's name is used
			// instead; reaching null yields "".
			if (!TextUtils.isEmpty(clazz.getSimpleName())) {
				return clazz.getSimpleName();
			}

			return getClassName(clazz.getEnclosingClass());
		}

		return "";
	}

}
