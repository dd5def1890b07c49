// Stand-in for the tracking server the app reports to (the TCP protocol of W_service),
// written for this project's runs and tests.
package tracking;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracking server: accepts units over TCP, checks their login (password and
 * verification), answers each packet, stores received images in a folder and
 * sends a text (#M#) or a route (#R#) to the last unit that logged in.
 * Packets are lines ending with "\r\n"; an image chunk line is followed by its bytes.
 */
public class TrackingServer {
	private final ServerSocket serverSocket;
	private final File imageDir;
	private final Map<String, String> units = new ConcurrentHashMap<String, String>();
	private final List<String> received = new ArrayList<String>();
	private final List<File> images = Collections.synchronizedList(new ArrayList<File>());
	private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<Socket>());
	private volatile OutputStream unit;

	/** Binds the port (0 = any free port); images go to a new temporary folder. */
	public TrackingServer(int port) throws IOException {
		serverSocket = new ServerSocket(port);
		imageDir = Files.createTempDirectory("tracking-images").toFile();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Registers a unit; an empty password accepts any password (the unit sends "NA" without one). */
	public void addUnit(String id, String password) {
		units.put(id, password == null ? "" : password);
	}

	/** Starts accepting units, each served on its own thread. */
	public void start() {
		System.out.println("Tracking server on port " + getPort() + ", images in " + imageDir);
		daemon(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket socket = serverSocket.accept();
						sockets.add(socket);
						daemon(new Runnable() {
							public void run() {
								serve(socket);
							}
						});
					}
				} catch (IOException e) {
					// closed
				}
			}
		});
	}

	/** Sends a text message to the unit; false when no unit is logged in or the write fails. */
	public boolean sendText(String text) {
		return toUnit("#M#" + text);
	}

	/** Sends a route, a JSON array of {"lat","lon","n","c"} objects on one line without '#'. */
	public boolean sendRoute(String json) {
		return toUnit("#R#" + json);
	}

	/** Copy of the packets received so far, in order (image chunk lines without their bytes). */
	public List<String> received() {
		synchronized (received) {
			return new ArrayList<String>(received);
		}
	}

	/** Copy of the image files stored so far. */
	public List<File> images() {
		synchronized (images) {
			return new ArrayList<File>(images);
		}
	}

	/** First received packet starting with prefix, waiting up to timeoutMs for it; null if none. */
	public String waitFor(String prefix, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (received) {
			while (true) {
				for (String packet : received) {
					if (packet.startsWith(prefix))
						return packet;
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return null;
				received.wait(left);
			}
		}
	}

	public void close() throws IOException {
		serverSocket.close();
		synchronized (sockets) {
			for (Socket socket : sockets)
				socket.close();
		}
	}

	private void serve(Socket socket) {
		OutputStream out = null;
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			boolean loggedIn = false;
			ByteArrayOutputStream image = new ByteArrayOutputStream();
			String line;
			while ((line = readLine(in)) != null) {
				String answer = null;
				if (line.startsWith("#VL#")) {
					// #VL#rnd;id;pass
					String[] f = line.substring(4).split(";", -1);
					String password = f.length == 3 ? units.get(f[1]) : null;
					if (password == null) {
						answer = "#AVL#01";
					} else if (!password.isEmpty() && !password.equals(f[2])) {
						answer = "#AVL#0";
					} else {
						answer = "#AVL#" + verification(f[1], Short.parseShort(f[0]));
						loggedIn = true;
						unit = out;
					}
				} else if (!loggedIn) {
					// no answers before a successful login
				} else if (line.startsWith("#P#")) {
					answer = "#AP#";
				} else if (line.startsWith("#SD#")) {
					answer = "#ASD#1";
				} else if (line.startsWith("#D#")) {
					answer = "#AD#1";
				} else if (line.startsWith("#M#")) {
					answer = "#AM#1";
				} else if (line.startsWith("#I#")) {
					// #I#size;index;lastIndex;ddMMyy;HHmmss;name, then size bytes
					String[] f = line.substring(3).split(";", 6);
					byte[] chunk = new byte[Integer.parseInt(f[0])];
					in.readFully(chunk);
					int index = Integer.parseInt(f[1]);
					if (index == 0)
						image.reset();
					image.write(chunk);
					answer = "#AI#" + index + ";1";
					if (index == Integer.parseInt(f[2])) {
						File file = new File(imageDir, new File(f[5]).getName());
						FileOutputStream fos = new FileOutputStream(file);
						try {
							image.writeTo(fos);
						} finally {
							fos.close();
						}
						images.add(file);
						answer += "\r\n#AI#1";
					}
				}
				System.out.println(line);
				synchronized (received) {
					received.add(line);
					received.notifyAll();
				}
				if (answer != null)
					write(out, answer);
			}
		} catch (IOException e) {
			// connection closed
		} finally {
			if (unit == out)
				unit = null;
			sockets.remove(socket);
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private boolean toUnit(String packet) {
		OutputStream out = unit;
		if (out == null)
			return false;
		try {
			write(out, packet);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void write(OutputStream out, String packet) throws IOException {
		synchronized (out) {
			out.write((packet + "\r\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
	}

	/** One line up to "\n" without its "\r\n" (UTF-8), or null at the end of the stream. */
	private static String readLine(DataInputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n')
			line.write(b);
		if (b == -1 && line.size() == 0)
			return null;
		String s = new String(line.toByteArray(), StandardCharsets.UTF_8);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	/** The answer the unit expects to its random number (as W_service.gpsTagVerify). */
	private static String verification(String id, short rnd) {
		long res = 0xf4d3a109L;
		int uid_sum = 0;
		long uid_mul = 1;
		for (int i = 0; i < id.length(); i++) {
			short curr_symb = (byte) id.charAt(i);
			uid_sum += curr_symb;
			uid_mul = (uid_mul * curr_symb) & 0xffffffffL;
		}
		res = (res ^ ((uid_sum | uid_mul) ^ ((long) rnd) << 16) ^ (rnd + 1)) & 0xffffffffL;
		return String.valueOf(res);
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "tracking-server");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Usage: TrackingServer port [id=password | id]...
	 * Each line typed on stdin is sent to the logged-in unit as it is (e.g. "#M#hello" or "#R#[...]").
	 */
	public static void main(String[] args) throws Exception {
		TrackingServer server = new TrackingServer(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (eq < 0)
				server.addUnit(args[i], "");
			else
				server.addUnit(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		server.start();
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = stdin.readLine()) != null) {
			if (!server.toUnit(line))
				System.out.println("no unit logged in");
		}
		Thread.currentThread().join();
	}
}
