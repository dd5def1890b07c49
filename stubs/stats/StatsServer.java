// Stand-in for the settings statistics server (the https post of Utils.collectParams), written for
// this project's runs and tests.
package stats;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import account.AccountServer;

/**
 * Statistics server: stores the settings that an app posts to /save (form fields, with "app" and
 * "platform") and answers {"error":0,"id":...}, one id per app and unit_id, the same id again when
 * that unit sends once more. Serves https with the JVM's default SSL context (key store from
 * javax.net.ssl.keyStore).
 */
public class StatsServer {
	private final HttpsServer server;
	private final Map<String, Map<String, String>> records = new LinkedHashMap<String, Map<String, String>>();
	private final List<String> ids = new ArrayList<String>();

	/** Binds the address that host resolves to (test-hosts) and port. */
	public StatsServer(String host, int port) throws IOException, NoSuchAlgorithmException {
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/save", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				AccountServer.respond(exchange, save(AccountServer.parse(exchange.getRequestBody())));
			}
		});
	}

	public void start() {
		server.start();
	}

	public void close() {
		server.stop(0);
	}

	/** The settings stored under each id, in the order the ids were given. */
	public synchronized Map<String, Map<String, String>> records() {
		return new LinkedHashMap<String, Map<String, String>>(records);
	}

	private synchronized String save(Map<String, String> params) {
		String key = params.get("app") + "/" + params.get("unit_id");
		if (!ids.contains(key)) {
			ids.add(key);
		}
		String id = String.valueOf(ids.indexOf(key) + 1);
		records.put(id, params);
		System.out.println("stats server: id " + id + " <- " + params);
		return "{\"error\":0,\"id\":\"" + id + "\"}";
	}
}
