// Stand-in for the app's server, which can't be had here: it answers each request of the app's protocol
// for real, with the cash machines kept in memory (loaded from a points file when given one), and prints
// one line for each request it answers.
// Run on its own: java -cp target/classes server.StubServer [port] [points file]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class StubServer {
	private static final String BASE = "/services/v1/mbpt/";
	private static final double NEAR_KM = 10;

	/** A cash machine; banco is null for a plain multibanco. */
	public static final class Point {
		public final int id;
		public final double lat;
		public final double lng;
		public final String banco;

		Point(int id, double lat, double lng, String banco) {
			this.id = id;
			this.lat = lat;
			this.lng = lng;
			this.banco = banco;
		}
	}

	public final List<Point> points = new ArrayList<Point>();
	/** "pointId device_id" of each report of a missing machine. */
	public final List<String> reports = new ArrayList<String>();
	/** The bodies of the suggestions and of the error reports received. */
	public final List<String> suggestions = new ArrayList<String>();
	public final List<String> errors = new ArrayList<String>();
	private HttpServer http;

	/** Loads the lines "id,lat,lng,banco" of a points file (banco empty for a plain multibanco). */
	public StubServer(String pointsFile) throws IOException {
		if (pointsFile == null) {
			return;
		}
		for (String line : Files.readAllLines(Paths.get(pointsFile))) {
			String[] f = line.split(",", -1);
			if (f.length == 4 && !line.startsWith("#")) {
				points.add(new Point(Integer.parseInt(f[0].trim()), Double.parseDouble(f[1]), Double.parseDouble(f[2]),
						f[3].trim().isEmpty() ? null : f[3].trim()));
			}
		}
	}

	/** Listens on localhost (port 0: a free one) and answers the port it got. */
	public int start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
		http.createContext("/", this::handle);
		http.start();
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		// The app posts its bodies as JSON, in UTF-8.
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 200;
		String reply;
		String[] p = path.startsWith(BASE) ? path.substring(BASE.length()).split("/") : new String[] {""};
		try {
			synchronized (this) {
				reply = answer(ex.getRequestMethod(), p, body);
			}
		} catch (RuntimeException e) {
			status = 400;
			reply = "bad request: " + e;
		}
		if (reply == null) {
			status = 404;
			reply = "not found";
		}
		System.out.println("stub server: " + ex.getRequestMethod() + " " + path + " -> " + status + " "
				+ (reply.length() > 60 ? reply.substring(0, 60) + "..." : reply));
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private String answer(String method, String[] p, String body) {
		if (method.equals("GET") && p[0].equals("getNearPoints") && p.length == 3) {
			return encrypt(near(Double.parseDouble(p[1]), Double.parseDouble(p[2]), null));
		}
		if (method.equals("GET") && p[0].equals("getNearPointsFiltros") && p.length == 4) {
			return encrypt(near(Double.parseDouble(p[1]), Double.parseDouble(p[2]), p[3]));
		}
		if (method.equals("GET") && p[0].equals("NotaPoint") && p.length == 4 && p[2].equals("device_id")) {
			for (Point point : points) {
				if (String.valueOf(point.id).equals(p[1])) {
					reports.add(p[1] + " " + p[3]);
					return "ok";
				}
			}
			return "unknown point";
		}
		if (method.equals("POST") && p[0].equals("insertPoint")) {
			String notas = field(body, "notas");
			int id = 1;
			for (Point point : points) {
				id = Math.max(id, point.id + 1);
			}
			points.add(new Point(id, Double.parseDouble(field(body, "lat")), Double.parseDouble(field(body, "log")),
					notas.equals("Multibanco") ? null : notas.toUpperCase(Locale.ROOT)));
			return "ok";
		}
		if (method.equals("POST") && p[0].equals("sugestao")) {
			suggestions.add(body);
			return "ok";
		}
		if (method.equals("POST") && p[0].equals("sendError")) {
			errors.add(body);
			return "ok";
		}
		return null;
	}

	/** The points within NEAR_KM of (lat, lng), nearest first, of one bank or of all, as the app's JSON. */
	private String near(final double lat, final double lng, String banco) {
		List<Point> found = new ArrayList<Point>();
		for (Point point : points) {
			if (km(lat, lng, point) <= NEAR_KM && (banco == null || banco.equals(point.banco))) {
				found.add(point);
			}
		}
		found.sort(Comparator.comparingDouble(point -> km(lat, lng, point)));
		StringBuilder json = new StringBuilder("{\"points\":[");
		for (Point point : found) {
			json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
					.append(String.format(Locale.ROOT, "{\"id\":%d,\"balcao\":%b,\"lat\":\"%s\",\"log\":\"%s\"%s}",
							point.id, point.banco != null, point.lat, point.lng,
							point.banco == null ? "" : ",\"banco\":\"" + point.banco + "\""));
		}
		return json.append("]}").toString();
	}

	private static double km(double lat, double lng, Point point) {
		double dLat = Math.toRadians(point.lat - lat);
		double dLng = Math.toRadians(point.lng - lng);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(point.lat)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	/** A value of a flat JSON object: a number, or a string without escapes. */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|[-+.0-9eE]+)").matcher(json);
		if (!m.find()) {
			throw new IllegalArgumentException("no " + name);
		}
		return m.group(2) != null ? m.group(2) : m.group(1);
	}

	/** The reply's encoding: the text padded with spaces to whole 8-byte blocks, DES/ECB, then Base64. */
	private static String encrypt(String text) {
		try {
			byte[] plain = text.getBytes(StandardCharsets.UTF_8);
			byte[] padded = Arrays.copyOf(plain, (plain.length + 7) / 8 * 8);
			Arrays.fill(padded, plain.length, padded.length, (byte) ' ');
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
					.generateSecret(new DESKeySpec("Yoursecr".getBytes(StandardCharsets.UTF_8))));
			return Base64.getEncoder().encodeToString(cipher.doFinal(padded));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		StubServer server = new StubServer(args.length > 1 ? args[1] : null);
		int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("stub server: " + server.points.size() + " points, listening on http://localhost:" + port + "/");
	}
}
