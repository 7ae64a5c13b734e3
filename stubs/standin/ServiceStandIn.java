package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import com.service.Password;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * A stand-in for the maker's REST service, not the service: an HTTPS server on loopback that
 * keeps users, devices with their service data, permissions with their key stores and a
 * certificate per user in memory, seeded from a data file, and serves the endpoints that
 * com.service and com.connection call. It issues signed tokens, checks the bearer token of every
 * authenticated call (missing or unknown: 401; expired: 400 with internal code 14) and answers
 * other errors with 400 and error, internalCode and message.
 */
public class ServiceStandIn implements AutoCloseable {
	public static final File DATA = new File("stubs/standin/service-data.json");
	public static final long TOKEN_LIFETIME_MS = 24L * 60 * 60 * 1000;

	private final HttpsServer server;
	private final byte[] secret = new byte[32];
	private final Map<String, JSONObject> users = new LinkedHashMap<>();
	private final Map<String, JSONObject> devices = new LinkedHashMap<>();
	private final List<JSONObject> permissions = new ArrayList<>();
	private final Map<String, Long> tokens = new LinkedHashMap<>();
	private int nextIdx = 1;

	/** A request that ends in an error status. */
	private static final class Refused extends Exception {
		final int status;
		final String body;

		Refused(int status, int internalCode, String message) {
			super(message, null, false, false);
			this.status = status;
			this.body = new JSONObject().put("error", Integer.toString(status)).put("internalCode", Integer.toString(internalCode))
					.put("message", message).toString();
		}
	}

	public ServiceStandIn(String host, int port, File data) throws Exception {
		Certificate.ensure();
		new SecureRandom().nextBytes(secret);
		JSONObject seed = new JSONObject(Files.readString(data.toPath()));
		for (Object o : seed.getJSONArray("users")) {
			JSONObject u = (JSONObject) o;
			u.put("authKey", new Password(u.getString("password"), u.getString("username")).getAuthenticationKey());
			u.put("certificate", Certificate.forUser(u.getString("username")));
			users.put(u.getString("username"), u);
		}
		for (Object o : seed.getJSONArray("devices")) {
			devices.put(((JSONObject) o).getString("deviceId"), (JSONObject) o);
		}
		for (Object o : seed.getJSONArray("permissions")) {
			permissions.add(((JSONObject) o).put("idx", nextIdx++));
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(Certificate.KEY_STORE)) {
			ks.load(in, Certificate.PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, Certificate.PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(host, port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/api/", this::handle);
		server.start();
	}

	/** The URL to hand to ServiceConnection.setHomeUrl. */
	public String getHomeUrl() {
		return "https://localhost:" + server.getAddress().getPort() + "/api/";
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/** Every token issued so far is expired from now on. */
	public synchronized void expireTokens() {
		tokens.replaceAll((token, exp) -> 0L);
	}

	/** Whether the password is a token this service issued to the user and still valid. */
	public synchronized boolean isValidToken(String username, String token) {
		try {
			return username.equals(check(token));
		} catch (Refused e) {
			return false;
		}
	}

	private String token(String username, String role, String device) throws Exception {
		long exp = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
		String body = part(new JSONObject().put("typ", "JWT").put("algo", "HS256").toString()) + "."
				+ part(new JSONObject().put("sub", username).put("exp", Long.toString(exp)).put("role", role).put("device", device).toString());
		String token = body + "." + sign(body);
		tokens.put(token, exp);
		return token;
	}

	private static String part(String json) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
	}

	private String sign(String body) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret, "HmacSHA256"));
		return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(body.getBytes(StandardCharsets.US_ASCII)));
	}

	/** The user a bearer token stands for. */
	private String check(String token) throws Refused {
		Long exp = null == token ? null : tokens.get(token);
		if (null == exp) {
			throw new Refused(401, 0, "unknown token");
		}
		try {
			String[] p = token.split("\\.");
			if (!sign(p[0] + "." + p[1]).equals(p[2])) {
				throw new Refused(401, 0, "bad signature");
			}
			if (exp < System.currentTimeMillis()) {
				throw new Refused(400, 14, "token expired");
			}
			return new JSONObject(new String(Base64.getUrlDecoder().decode(p[1]), StandardCharsets.UTF_8)).getString("sub");
		} catch (Refused e) {
			throw e;
		} catch (Exception e) {
			throw new Refused(401, 0, "bad token");
		}
	}

	/** The values of the '*' segments, or null where the path has another form. */
	private static List<String> match(String pattern, String[] path) {
		String[] p = pattern.split("/", -1);
		if (p.length != path.length) {
			return null;
		}
		List<String> out = new ArrayList<>();
		for (int i = 0; i < p.length; i++) {
			if ("*".equals(p[i])) {
				out.add(path[i]);
			} else if (!p[i].equals(path[i])) {
				return null;
			}
		}
		return out;
	}

	private synchronized void handle(HttpExchange x) throws IOException {
		int status = 200;
		String out;
		try {
			out = route(x, x.getRequestMethod(), x.getRequestURI().getRawPath().substring("/api/".length()).split("/", -1));
		} catch (Refused e) {
			status = e.status;
			out = e.body;
		} catch (Exception e) {
			status = 400;
			out = new Refused(400, 2, String.valueOf(e.getMessage())).body;
		}
		byte[] body = out.getBytes(StandardCharsets.UTF_8);
		x.sendResponseHeaders(status, body.length);
		try (OutputStream os = x.getResponseBody()) {
			os.write(body);
		}
	}

	private String route(HttpExchange x, String method, String[] path) throws Exception {
		List<String> v;
		if ("GET".equals(method) && null != (v = match("user/username/*/auth/*/jwt", path))) {
			JSONObject user = users.get(v.get(0));
			if (null == user || !user.getString("authKey").equals(v.get(1))) {
				throw new Refused(400, 4, "wrong user name or authentication key");
			}
			return token(v.get(0), "", "");
		}
		String auth = x.getRequestHeaders().getFirst("Authorization");
		String caller = check(null == auth ? null : auth.replaceFirst("^Bearer ", ""));
		String body = "GET".equals(method) || "DELETE".equals(method) ? "" : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

		if ("GET".equals(method) && null != (v = match("user/username/*", path))) {
			return new JSONObject().put("clientId", found(users.get(v.get(0))).getString("clientId")).toString();
		}
		if ("GET".equals(method) && null != (v = match("certificate/username/*", path))) {
			return new JSONObject().put("certificate", found(users.get(v.get(0))).getString("certificate")).toString();
		}
		if ("GET".equals(method) && null != (v = match("device/deviceId/*/service-data", path))) {
			return serviceData(found(devices.get(v.get(0)))).toString();
		}
		if ("PUT".equals(method) && null != match("device/service-data", path)) {
			JSONObject in = new JSONObject(body);
			JSONObject device = found(devices.get(in.getString("deviceId")));
			for (String key : new String[] { "name", "filename", "store-on-server", "address" }) {
				device.put(key, in.get(key));
			}
			return "";
		}
		if ("GET".equals(method) && null != (v = match("device/roleOnDevice/*/status/*", path))) {
			List<String> w = v;
			JSONArray out = new JSONArray();
			for (JSONObject p : select(p -> caller.equals(p.getString("username")) && any(w.get(0), p.getString("role-on-device")))) {
				JSONObject device = devices.get(p.getString("deviceId"));
				if (null != device && any(w.get(1), device.getString("status"))) {
					out.put(serviceData(device).put("deviceId", device.getString("deviceId")));
				}
			}
			return out.toString();
		}
		if ("DELETE".equals(method) && null != (v = match("device/deviceId/*", path))) {
			return null == devices.remove(v.get(0)) ? "0" : "1";
		}
		if ("GET".equals(method) && null != (v = match("permission/username/*/deviceId/*/getKeyStore/*", path))) {
			JSONObject p = new JSONObject(found(permission(v.get(0), v.get(1))).toString());
			if (!Boolean.parseBoolean(v.get(2))) {
				p.put("keyStore", JSONObject.NULL);
			}
			return p.toString();
		}
		if ("GET".equals(method) && null != (v = match("permission/deviceId/*/auth/*/jwt", path))) {
			JSONObject p = found(permission(caller, v.get(0)));
			if (!users.get(caller).getString("authKey").equals(v.get(1))) {
				throw new Refused(400, 4, "wrong authentication data");
			}
			return token(caller, p.getString("role-on-device"), v.get(0));
		}
		if ("POST".equals(method) && (null != match("permission/", path) || null != match("permission/auth/*", path))) {
			JSONObject in = new JSONObject(body);
			JSONObject device = found(devices.get(in.getString("deviceId")));
			v = match("permission/auth/*", path);
			if (null != v && !device.getString("initialKey").equals(v.get(0))) {
				throw new Refused(400, 24, "wrong device initial key");
			}
			if (null != permission(in.getString("username"), in.getString("deviceId"))) {
				throw new Refused(400, 7, "permission exists");
			}
			permissions.add(in.put("idx", nextIdx++));
			return "";
		}
		if ("PUT".equals(method) && null != match("permission/", path)) {
			JSONObject in = new JSONObject(body);
			JSONObject p = found(permission(in.getString("username"), in.getString("deviceId")));
			for (String key : new String[] { "nick", "role-on-device", "status", "userId", "keyStore" }) {
				p.put(key, in.get(key));
			}
			return "";
		}
		if ("DELETE".equals(method) && (null != (v = match("permission/username/*/deviceId/*", path)) || null != (v = match("permission/*/deviceId/*", path)))) {
			JSONObject p = permission(v.get(0), v.get(1));
			return permissions.remove(p) ? "1" : "0";
		}
		if ("GET".equals(method) && null != (v = match("permission//roleOnDevice/*/status/*/offset/*/limit/*", path))) {
			List<String> w = v;
			return page(select(p -> caller.equals(p.getString("username")) && any(w.get(0), p.getString("role-on-device")) && any(w.get(1), p.getString("status"))));
		}
		if ("GET".equals(method) && null != (v = match("permission/status/*/keyType/*/algo/*/offset/*/limit/*", path))) {
			List<String> w = v;
			return page(select(p -> caller.equals(p.getString("username")) && any(w.get(0), p.getString("status")) && p.optJSONObject("keyStore") != null
					&& any(w.get(1), p.getJSONObject("keyStore").getString("keyType")) && any(w.get(2), p.getJSONObject("keyStore").getString("keyEncryptionAlgo"))));
		}
		if ("GET".equals(method) && null != (v = match("permission/overview/username/*/deviceId/*/roleOnDevice/*/status/*/offset/*/limit/*", path))) {
			List<String> w = v;
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject p : select(p -> any(w.get(0), p.getString("username")) && any(w.get(1), p.getString("deviceId"))
					&& any(w.get(2), p.getString("role-on-device")) && any(w.get(3), p.getString("status")))) {
				JSONObject device = found(devices.get(p.getString("deviceId")));
				out.add(new JSONObject().put("username", p.getString("username")).put("nick", p.getString("nick")).put("device-name", device.getString("name"))
						.put("image-filename", device.getString("filename")).put("status", p.getString("status"))
						.put("role-on-device", p.getString("role-on-device")).put("deviceId", p.getString("deviceId")).put("userId", p.getString("userId"))
						.put("store-on-server", Boolean.toString(device.getBoolean("store-on-server"))));
			}
			return page(out);
		}
		throw new Refused(400, 2, "no such endpoint: " + method + " " + String.join("/", path));
	}

	private static boolean any(String wanted, String value) {
		return "ANY".equals(wanted) || wanted.equals(value);
	}

	private static JSONObject found(JSONObject o) throws Refused {
		if (null == o) {
			throw new Refused(400, 6, "not found");
		}
		return o;
	}

	private JSONObject permission(String username, String deviceId) {
		List<JSONObject> p = select(o -> username.equals(o.getString("username")) && deviceId.equals(o.getString("deviceId")));
		return p.isEmpty() ? null : p.get(0);
	}

	private List<JSONObject> select(Predicate<JSONObject> filter) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject p : permissions) {
			if (filter.test(p)) {
				out.add(p);
			}
		}
		return out;
	}

	/** A page of items: the clients read "items" as a string holding the array. */
	private static String page(List<JSONObject> items) {
		return new JSONObject().put("total_count", items.size()).put("items", new JSONArray(items).toString()).toString();
	}

	private static JSONObject serviceData(JSONObject device) {
		return new JSONObject().put("name", device.getString("name")).put("filename", device.getString("filename"))
				.put("store-on-server", Boolean.toString(device.getBoolean("store-on-server"))).put("address", device.getJSONObject("address"));
	}
}
