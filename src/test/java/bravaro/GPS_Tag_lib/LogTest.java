/*
 * Checks the app's logging against Robolectric's emulated external storage. W_log.d and the
 * W_exception crash handler both append to a file named after today's date, and
 * W_log.clearLogFiles removes files older than a week. W_log.getLogsZip then packs what is left,
 * and W_main.Set_debug(false) stops W_log.d from writing.
 */
package bravaro.GPS_Tag_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Daily log files, their weekly clean-up and zip, and the crash handler's log line. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {

	@Test
	public void logsAreWrittenClearedAfterAWeekAndZipped() throws Exception {
		// The log folder is under external storage, so storage is reported as mounted before
		// anything is written or read.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File logs = new File(Environment.getExternalStorageDirectory(), "." + TagApplication.APPLICATION_NAME + "/logs");
		File today = new File(logs, new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date()) + ".txt");

		W_log.d("first line");
		// The default handler is null while W_exception handles the exception and is put back
		// right after, so the handler the runner had is what later tests see.
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(null);
		new W_exception().uncaughtException(Thread.currentThread(), new IllegalStateException("crashed here"));
		Thread.setDefaultUncaughtExceptionHandler(previous);
		String text = new String(Files.readAllBytes(today.toPath()), "UTF-8");
		// A logged line carries the calling class and method before a further field, so the prefix
		// names this test and method.
		assertTrue(text.contains("[LogTest:logsAreWrittenClearedAfterAWeekAndZipped:"));
		// Each entry ends in CRLF, not a bare newline.
		assertTrue(text.contains("first line\r\n"));
		assertTrue(text.contains("java.lang.IllegalStateException: crashed here"));

		File old = new File(logs, "01.01.2020.txt");
		assertTrue(old.createNewFile());
		// Eight days back is one day past the week that clearLogFiles keeps. 8*24*3600 is 691200
		// and fits in int; the final 1000L makes the product long.
		assertTrue(old.setLastModified(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L));
		W_log.clearLogFiles();
		assertFalse(old.exists());

		ZipFile zip = new ZipFile(W_log.getLogsZip());
		// Only today's file survives the clean-up, so the zip has exactly one entry, named like
		// that file.
		assertEquals(1, zip.size());
		assertTrue(zip.getEntry(today.getName()) != null);
		zip.close();

		// Debug is switched back on before the assertion, so later code still logs even if the
		// check fails.
		W_main.Set_debug(false);
		W_log.d("not written");
		W_main.Set_debug(true);
		assertFalse(new String(Files.readAllBytes(today.toPath()), "UTF-8").contains("not written"));
	}
}
