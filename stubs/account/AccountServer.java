// Stand-in for the account server of the Orange screens (the https requests of OrangeUtils:
// register, reset, login, login_override), written for this project's runs and tests.
package account;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

import bravaro.GPS_Tag_lib.orange.OrangeUtils;

/**
 * Account server: keeps accounts (login, password, e-mail) and their units (id, name, type, imei)
 * and answers the app's form posts to /ajax.html with a JSON "code":
 * 0 done ("login" on register and login), 103 wrong login or password, 105 the imei belongs to a
 * unit of another account, 106 the account is full with one unit, 110 full with several (listed in
 * "units" by unit id), 107 login taken, 109 no such login and e-mail; 4 (with "text") a hash that
 * OrangeUtils.checkHash refuses.
 * Serves https with the JVM's default SSL context (key store from javax.net.ssl.keyStore).
 */
public class AccountServer {
	private final HttpsServer server;
	private final int unitsPerAccount;
	private final Map<String, String[]> accounts = new HashMap<String, String[]>();
	private final Map<String, String[]> units = new LinkedHashMap<String, String[]>();
	private final List<String> mails = new ArrayList<String>();
	private int lastUnitId;

	/** Binds the address that host resolves to (test-hosts) and port; an account may hold unitsPerAccount units. */
	public AccountServer(String host, int port, int unitsPerAccount) throws IOException, NoSuchAlgorithmException {
		this.unitsPerAccount = unitsPerAccount;
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/ajax.html", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String answer;
				try {
					answer = answer(parse(exchange.getRequestBody())).toString();
				} catch (JSONException e) {
					answer = "{}";
				}
				respond(exchange, answer);
			}
		});
	}

	public void start() {
		server.start();
	}

	public void close() {
		server.stop(0);
	}

	/** Copy of the mails sent so far, "e-mail: login password" per reset. */
	public synchronized List<String> mails() {
		return new ArrayList<String>(mails);
	}

	private synchronized JSONObject answer(Map<String, String> p) throws JSONException {
		JSONObject answer = new JSONObject();
		String action = p.get("action");
		String login = p.get("name");
		String imei = p.get("imei");
		String[] account = accounts.get(login);
		String unit = unitOf(imei);
		if (!OrangeUtils.checkHash(p.get("hash"), imei)) {
			return answer.put("code", 4).put("text", "Invalid hash");
		}
		if ("register".equals(action)) {
			if (account != null) {
				answer.put("code", 107);
			} else if (unit != null) {
				answer.put("code", 105);
			} else {
				accounts.put(login, new String[] {p.get("passw"), p.get("email")});
				addUnit(login, p.get("type"), imei);
				answer.put("code", 0).put("login", login);
			}
		} else if ("reset".equals(action)) {
			if (account == null || !account[1].equalsIgnoreCase(p.get("email"))) {
				answer.put("code", 109);
			} else {
				account[0] = UUID.randomUUID().toString().substring(0, 8);
				mails.add(account[1] + ": " + login + " " + account[0]);
				answer.put("code", 0);
			}
		} else {
			List<String> own = unitsOf(login);
			if (account == null || !account[0].equals(p.get("passw"))) {
				answer.put("code", 103);
			} else if (unit != null && !units.get(unit)[0].equals(login)) {
				answer.put("code", 105);
			} else if (unit != null || own.size() < unitsPerAccount) {
				if (unit == null) {
					addUnit(login, p.get("type"), imei);
				}
				answer.put("code", 0).put("login", login);
			} else if ("login".equals(action)) {
				answer.put("code", own.size() == 1 ? 106 : 110);
				if (own.size() > 1) {
					JSONObject list = new JSONObject();
					for (String id : own) {
						String[] u = units.get(id);
						list.put(id, new JSONObject().put("name", u[1]).put("type", u[2]).put("imei", u[3]));
					}
					answer.put("units", list);
				}
			} else {
				// override: the chosen unit (or the only one) takes the new imei
				String replaced = p.get("to_override") != null ? p.get("to_override") : own.get(0);
				units.get(replaced)[3] = imei;
				answer.put("code", 0).put("login", login);
			}
		}
		System.out.println("account server: " + action + " " + login + " " + imei + " -> " + answer);
		return answer;
	}

	private void addUnit(String login, String type, String imei) {
		units.put(String.valueOf(++lastUnitId), new String[] {login, login, type, imei});
	}

	private String unitOf(String imei) {
		for (Map.Entry<String, String[]> unit : units.entrySet()) {
			if (unit.getValue()[3].equals(imei)) {
				return unit.getKey();
			}
		}
		return null;
	}

	private List<String> unitsOf(String login) {
		List<String> own = new ArrayList<String>();
		for (Map.Entry<String, String[]> unit : units.entrySet()) {
			if (unit.getValue()[0].equals(login)) {
				own.add(unit.getKey());
			}
		}
		return own;
	}

	/** Sends text as the JSON answer of the exchange. */
	public static void respond(HttpExchange exchange, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public static Map<String, String> parse(InputStream in) throws IOException {
		ByteArrayOutputStream form = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			form.write(buffer, 0, count);
		}
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : form.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}
}
