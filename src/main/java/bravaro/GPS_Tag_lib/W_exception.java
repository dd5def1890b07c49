/*
 * Logs an uncaught exception with its thread name and stack through W_log, then passes it on to
 * the handler captured at construction, if there is one.
 */
package bravaro.GPS_Tag_lib;

/**
 * Default uncaught exception handler: writes the crash to the log through W_log, then hands it on
 * to the handler that was the default before (not to another W_exception, so a crash is logged
 * once however often the handler is installed).
 */
public class W_exception implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler previous;

	public W_exception() {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Taking over the previous handler of an installed W_exception keeps the chain one level
		// deep.
		previous = (current instanceof W_exception) ? ((W_exception) current).previous : current;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		W_log.d("Uncaught exception in thread " + thread.getName());
		W_log.d(ex);
		// With no earlier handler, logging is all that happens.
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}

}
