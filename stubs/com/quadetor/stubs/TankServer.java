/*
 * Every request on either listener goes through handle, which trims the outer slashes from the
 * path, reads the body, and, under the server's own lock, checks any Basic credentials before
 * answer routes on the first path segment, or on the second when the first is tank. Routes that
 * need a user call need, so a missing login and a wrong one both end as Unauthorized and a 401,
 * while any other exception, such as an unknown route or too short a path, gives a 400 with the
 * exception text. start must come first: it builds one server per JVM, reading the vehicle file
 * and its makes once, and later calls only clear users, uploads and the user key counter, so files
 * already in the outbox stay. Make numbers in make_list and brand are one-based positions in
 * first-seen order.
 */
package com.quadetor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's "tank" server, on 127.0.0.1 ports 80 (HTTP) and 443 (HTTPS, with the
 * key that the build makes into target/tank.p12). It keeps users, their uploaded points and trip
 * types, serves the vehicle list of stubs/vehicles.csv, and answers every URL the app calls the way
 * its callers parse it. A CSV export is "mailed" by writing it into the outbox folder
 * (target/outbox). A request with credentials that don't match a user, or with credentials over
 * plain HTTP, gets 401.
 */
public class TankServer {

	private static TankServer running;

	/** User name to user. */
	public final Map<String, User> users = new LinkedHashMap<String, User>();
	public final File outbox = new File(System.getProperty("tank.outbox", "target/outbox"));
	/** The number of points in each upload received, in order. */
	public final List<Integer> uploads = new ArrayList<Integer>();
	private final List<String[]> vehicles = new ArrayList<String[]>();
	private final List<String> makes = new ArrayList<String>();
	private final AtomicInteger nextUserPk = new AtomicInteger(1);

	public static class User {
		public final int pk;
		public final String name, password, email;
		public final int vehicle;
		/** The points this user uploaded, as sent. */
		public final List<JSONObject> points = new ArrayList<JSONObject>();

		User(int pk, String name, String password, String email, int vehicle) {
			this.pk = pk;
			this.name = name;
			this.password = password;
			this.email = email;
			this.vehicle = vehicle;
		}
	}

	/** Starts the server once for this JVM, or empties the running one. */
	public static synchronized TankServer start() throws Exception {
		if (running == null) {
			running = new TankServer();
			running.listen();
		}
		synchronized (running) {
			running.users.clear();
			running.uploads.clear();
			running.nextUserPk.set(1);
		}
		return running;
	}

	private TankServer() throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/vehicles.csv"))) {
			if (line.startsWith("#") || line.trim().isEmpty()) continue;
			String[] v = line.split(",");
			vehicles.add(v);
			if (!makes.contains(v[1])) makes.add(v[1]);
		}
	}

	public synchronized User addUser(String name, String password, String email, int vehicle) {
		User user = new User(nextUserPk.getAndIncrement(), name, password, email, vehicle);
		users.put(name, user);
		return user;
	}

	private void listen() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", this::handle);
		http.start();

		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("tank.keystore", "target/tank.p12"))) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(factory.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", this::handle);
		https.start();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().replaceAll("^/|/$", "").split("/");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 200;
		String reply;
		try {
			synchronized (this) {
				User user = null;
				String auth = exchange.getRequestHeaders().getFirst("Authorization");
				if (auth != null) {
					if (!(exchange instanceof HttpsExchange)) throw new Unauthorized();
					String[] pair = new String(Base64.getDecoder().decode(auth.replace("Basic ", "")), StandardCharsets.UTF_8).split(":", 2);
					user = users.get(pair[0]);
					if (user == null || pair.length < 2 || !user.password.equals(pair[1])) {
						throw new Unauthorized();
					}
				}
				reply = answer(path, body, user);
			}
		} catch (Unauthorized e) {
			status = 401;
			reply = "Unauthorized";
		} catch (Exception e) {
			status = 400;
			reply = "Bad request: " + e;
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static class Unauthorized extends RuntimeException {
	}

	private static User need(User user) {
		if (user == null) throw new Unauthorized();
		return user;
	}

	private String answer(String[] path, String body, User user) throws Exception {
		String route = path[0].equals("tank") && path.length > 1 ? path[1] : path[0];
		switch (route) {
			case "create_user": return createUser(form(body));
			case "driver_info": {
				need(user);
				JSONObject fields = new JSONObject().put("profile_user_name", user.name)
						.put("profile_owner", user.pk).put("profile_vehicle", user.vehicle);
				return new JSONArray().put(new JSONObject().put("pk", user.pk).put("fields", fields)).toString();
			}
			case "vehicle_json": {
				JSONArray list = new JSONArray();
				for (String[] v : vehicles) {
					if (v[0].equals(path[2])) list.put(vehicle(v, true));
				}
				return list.toString();
			}
			case "max_trip": {
				int max = 0;
				for (JSONObject point : need(user).points) max = Math.max(max, point.getInt("trip_no"));
				return Integer.toString(max);
			}
			case "make_list": {
				JSONArray list = new JSONArray();
				for (int i = 0; i < makes.size(); i++) {
					list.put(new JSONObject().put("pk", i + 1).put("fields", new JSONObject().put("vehicle_make", makes.get(i))));
				}
				return list.toString();
			}
			case "brand": {
				JSONArray list = new JSONArray();
				String make = makes.get(Integer.parseInt(path[1]) - 1);
				for (String[] v : vehicles) {
					if (v[1].equals(make) && v[2].equals(path[2])) list.put(vehicle(v, false));
				}
				return list.toString();
			}
			case "obd_bulk": {
				JSONArray points = new JSONArray(body);
				for (int i = 0; i < points.length(); i++) need(user).points.add(points.getJSONObject(i));
				uploads.add(points.length());
				return "\"return_ok_200\"";
			}
			case "update_trip_type": {
				for (JSONObject point : need(user).points) {
					if (point.getString("trip_no").equals(path[2])) point.put("trip_type", path[3]);
				}
				return "OK";
			}
			case "get_data_csv": return mail(need(user));
			case "accounts": return "<html><body>Enter your email to reset your password.</body></html>";
			default: throw new IllegalArgumentException("no such page");
		}
	}

	private String createUser(Map<String, String> form) {
		for (String field : new String[] {"vehicle_pk", "usrn", "passw", "email"}) {
			if (form.get(field) == null || form.get(field).isEmpty()) return "556";
		}
		if (users.containsKey(form.get("usrn"))) return "667";
		addUser(form.get("usrn"), form.get("passw"), form.get("email"), Integer.parseInt(form.get("vehicle_pk")));
		return "444";
	}

	private String mail(User user) throws IOException {
		outbox.mkdirs();
		File csv = new File(outbox, user.email + ".csv");
		try (PrintWriter out = new PrintWriter(csv, "UTF-8")) {
			String[] columns = {"point_uuid", "trip_no", "trip_type", "date_created", "mph", "rpm", "miles", "fuel_used", "fuel_cost", "lat", "long"};
			out.println(String.join(",", columns));
			for (JSONObject point : user.points) {
				List<String> row = new ArrayList<String>();
				for (String column : columns) row.add(point.optString(column));
				out.println(String.join(",", row));
			}
		}
		return "{\"status\": 200, \"mailed_to\": \"" + user.email + "\"}";
	}

	private JSONObject vehicle(String[] v, boolean details) throws Exception {
		JSONObject fields = new JSONObject().put("vehicle_model", v[3]).put("transmission", v[4])
				.put("cylinders", v[5]).put("displacement", v[6]);
		if (details) {
			fields.put("vehicle_year", v[2]).put("driveline", v[7]).put("mpg_c", v[8]).put("mpg_h", v[9]);
		}
		return new JSONObject().put("pk", Integer.parseInt(v[0])).put("fields", fields);
	}

	private static Map<String, String> form(String body) throws Exception {
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		return form;
	}
}
