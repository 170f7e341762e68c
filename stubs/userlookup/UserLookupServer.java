// Stand-in for the sign-in service's user lookup: GET /user/me.json?access_token=T on 127.0.0.1 answers
// the account registered for T as {"id","name","avatar"}, and 404 for an unknown token.
package userlookup;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLookupServer {

	private final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
	private final HttpServer server;

	public UserLookupServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/user/me.json", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			String token = query != null && query.startsWith("access_token=") ? query.substring(13) : "";
			String account = accounts.get(token);
			byte[] body = (account != null ? account : "{\"error\":\"unknown access_token\"}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(account != null ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	public void register(String token, String id, String name, String avatar) throws JSONException {
		accounts.put(token, new JSONObject().put("id", id).put("name", name).put("avatar", avatar).toString());
	}

	// The lookup's address, without the query.
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/user/me.json";
	}

	public void stop() {
		server.stop(0);
	}
}
