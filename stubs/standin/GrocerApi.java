// Stand-in for the grocer's API (utils.Constants.API_BASE_URL): weekly ads, stores, coupons and card registration.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GrocerApi implements HttpHandler {

	private static final String JSON = "application/json";

	/** Card number -> account (alt id, coupons token, e-mail, clipped and redeemed coupon ids); kept while the server runs. */
	private final JSONObject cards;
	private final Random random = new Random();

	GrocerApi() throws IOException {
		try {
			cards = new JSONObject(StandInServer.data("grocer-cards.json"));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = StandInServer.params(ex);
		try {
			synchronized (this) {
				if (path.equals("/weeklyad")) {
					weeklyAds(ex, p.getOrDefault("h", ""));
				} else if (path.startsWith("/stores")) {
					stores(ex, path, p);
				} else if (path.startsWith("/coupons")) {
					coupons(ex, path, p);
				} else if (path.startsWith("/registration/")) {
					registration(ex, path.substring("/registration/".length()), p);
				} else if (path.startsWith("/images/") && path.endsWith(".png")) {
					// Any path under /images/ ending in .png gets the same generated 600×476
					// picture with one red box, regardless of the brand in its name.
					StandInServer.send(ex, 200, "image/png", FlyerService.png(600, 476, new int[] { 40, 40, 520, 396 }));
				} else {
					StandInServer.send(ex, 404, "text/plain", "no such call");
				}
			}
		} catch (JSONException e) {
			StandInServer.send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	/** The ads with the hash of their list; only {"ok"} when the client's hash is still current. */
	private void weeklyAds(HttpExchange ex, String clientHash) throws IOException, JSONException {
		String ads = StandInServer.data("grocer-ads.json");
		String hash = md5(ads);
		JSONObject reply = new JSONObject();
		if (hash.equals(clientHash)) {
			reply.put("ok", true);
		} else {
			reply.put("h", hash).put("ads", new JSONArray(ads));
		}
		StandInServer.send(ex, 200, JSON, reply.toString());
	}

	private void stores(HttpExchange ex, String path, Map<String, String> p) throws IOException, JSONException {
		JSONArray all = new JSONArray(StandInServer.data("grocer-stores.json"));
		if (path.equals("/stores")) {
			// Stores within 60 miles of the point that offer every asked service, nearest first.
			double lat = Double.parseDouble(p.get("lat")), lng = Double.parseDouble(p.get("lng"));
			List<String> wanted = p.getOrDefault("services", "").isEmpty() ? List.of() : Arrays.asList(p.get("services").split(","));
			JSONArray found = new JSONArray();
			for (int i = 0; i < all.length(); i++) {
				JSONObject s = all.getJSONObject(i);
				double miles = miles(lat, lng, s.getDouble("latitude"), s.getDouble("longitude"));
				if (miles <= 60 && strings(s.getJSONArray("services")).containsAll(wanted)) {
					s.put("distance", Math.round(miles * 10) / 10.0);
					int at = found.length();
					while (at > 0 && found.getJSONObject(at - 1).getDouble("distance") > s.getDouble("distance")) {
						found.put(at, found.getJSONObject(at - 1));
						at--;
					}
					found.put(at, s);
				}
			}
			StandInServer.send(ex, 200, JSON, found.toString());
			return;
		}
		if (path.equals("/stores/names")) {
			String q = p.getOrDefault("q", "").trim().toLowerCase();
			JSONArray names = new JSONArray();
			for (int i = 0; i < all.length() && !q.isEmpty(); i++) {
				JSONObject s = all.getJSONObject(i);
				if ((s.getString("store") + " " + s.getString("city") + " " + s.getString("zip")).toLowerCase().contains(q)) {
					names.put(s.getString("store"));
				}
			}
			StandInServer.send(ex, 200, JSON, names.toString());
			return;
		}
		JSONObject store = null;
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("id").equals(p.get("store"))) {
				store = all.getJSONObject(i);
			}
		}
		if (store == null) {
			StandInServer.send(ex, 404, "text/plain", "no such store");
		} else if (path.equals("/stores/aisle411")) {
			StandInServer.send(ex, 200, JSON, new JSONObject().put("retailer_store_id", store.getString("aisle411")).toString());
		} else if (path.equals("/stores/map")) {
			File folder = new File("stubs/standin/data/maps", store.getString("aisle411"));
			File[] parts = folder.listFiles();
			if (parts == null) {
				StandInServer.send(ex, 404, "text/plain", "no map for this store");
				return;
			}
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (ZipOutputStream out = new ZipOutputStream(zip)) {
				for (File part : parts) {
					out.putNextEntry(new ZipEntry(part.getName()));
					out.write(Files.readAllBytes(part.toPath()));
				}
			}
			StandInServer.send(ex, 200, "application/zip", zip.toByteArray());
		} else {
			StandInServer.send(ex, 404, "text/plain", "no such call");
		}
	}

	private void coupons(HttpExchange ex, String path, Map<String, String> p) throws IOException, JSONException {
		JSONObject account = null;
		String token = p.getOrDefault("a", "");
		for (Iterator<String> it = cards.keys(); it.hasNext();) {
			JSONObject card = cards.getJSONObject(it.next());
			if (!card.isNull("token") && token.equals(card.getString("token"))) {
				account = card;
			}
		}
		if (account == null && !(path.equals("/coupons") && token.isEmpty())) {
			StandInServer.send(ex, 401, "text/plain", "unknown access token");
			return;
		}
		JSONArray all = new JSONArray(StandInServer.data("grocer-coupons.json"));
		if (path.equals("/coupons/clip")) {
			boolean known = false;
			for (int i = 0; i < all.length(); i++) {
				known |= all.getJSONObject(i).getString("id").equals(p.get("id"));
			}
			if (!known) {
				StandInServer.send(ex, 404, "text/plain", "no such coupon");
				return;
			}
			if (!strings(account.getJSONArray("clipped")).contains(p.get("id"))) {
				account.getJSONArray("clipped").put(p.get("id"));
			}
			path = "/coupons/clipped";
		}
		List<String> clipped = account == null ? List.of() : strings(account.getJSONArray("clipped"));
		List<String> redeemed = account == null ? List.of() : strings(account.getJSONArray("redeemed"));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'23:59:59Z");
		format.setTimeZone(TimeZone.getTimeZone("America/Indiana/Indianapolis"));
		JSONArray reply = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject c = all.getJSONObject(i);
			String id = c.getString("id");
			int days = (Integer) c.remove("expires_in_days");
			boolean keep;
			if (path.equals("/coupons")) {
				keep = days >= 0 && !redeemed.contains(id) && !clipped.contains(id);
			} else if (path.equals("/coupons/clipped")) {
				keep = days >= 0 && clipped.contains(id) && !redeemed.contains(id);
			} else if (path.equals("/coupons/expiring")) {
				keep = days >= 0 && days <= 7 && clipped.contains(id) && !redeemed.contains(id);
			} else if (path.equals("/coupons/redeemed")) {
				keep = redeemed.contains(id);
			} else {
				StandInServer.send(ex, 404, "text/plain", "no such call");
				return;
			}
			if (keep) {
				c.put("expire_date", format.format(new Date(System.currentTimeMillis() + days * 86400000L)));
				c.put("image", "https://api.grocer.example/images/" + c.getString("brand").replace(' ', '-') + ".png");
				reply.put(c);
			}
		}
		StandInServer.send(ex, 200, JSON, reply.toString());
	}

	/** The card registration: new card numbers, mobile numbers as alternate ids, and the coupons token at the end. */
	private void registration(HttpExchange ex, String call, Map<String, String> p) throws IOException, JSONException {
		JSONObject reply = new JSONObject();
		JSONObject card = cards.optJSONObject(p.getOrDefault("fic", ""));
		String alt = p.getOrDefault("alt", "");
		// a card registered to an e-mail is no one else's
		boolean taken = card != null && !card.isNull("email") && !card.getString("email").equalsIgnoreCase(p.getOrDefault("e", ""));
		switch (call) {
		case "generate":
			String fic;
			do {
				fic = "41" + String.format("%09d", random.nextInt(1000000000));
				fic += checkDigit(fic);
			} while (cards.has(fic));
			cards.put(fic, new JSONObject("{\"alt\":null,\"token\":null,\"email\":null,\"clipped\":[],\"redeemed\":[]}"));
			reply.put("fic", fic);
			break;
		case "verify_alt_id":
			// As the app reads it: no error means the number already belongs to a card.
			reply.put("error", ownerOf(alt) == null);
			break;
		case "alt_to_card":
			boolean free = ownerOf(alt) == null || ownerOf(alt).equals(p.get("fic"));
			if (card != null && alt.matches("\\d{10}") && free) {
				card.put("alt", alt);
			}
			reply.put("error", card == null || !alt.equals(card.optString("alt")));
			break;
		case "alt_id":
			reply.put("error", card == null || taken);
			if (card != null && !taken) {
				reply.put("alt_id", card.opt("alt"));
			}
			break;
		case "finish":
			if (card == null || taken || p.getOrDefault("e", "").isEmpty()) {
				StandInServer.send(ex, 400, "text/plain", "unknown card, another's card or no e-mail");
				return;
			}
			if (card.isNull("token")) {
				card.put("token", md5(p.get("fic") + random.nextLong()).substring(0, 12));
			}
			card.put("email", p.get("e"));
			reply.put("a", card.getString("token"));
			break;
		default:
			StandInServer.send(ex, 404, "text/plain", "no such call");
			return;
		}
		StandInServer.send(ex, 200, JSON, reply.toString());
	}

	private String ownerOf(String alt) throws JSONException {
		for (Iterator<String> it = cards.keys(); it.hasNext();) {
			String fic = it.next();
			if (!cards.getJSONObject(fic).isNull("alt") && alt.equals(cards.getJSONObject(fic).getString("alt"))) {
				return fic;
			}
		}
		return null;
	}

	/** The UPC-A check digit of 11 digits. */
	static int checkDigit(String digits) {
		int sum = 0;
		for (int i = 0; i < 11; i++) {
			sum += (digits.charAt(i) - '0') * (i % 2 == 0 ? 3 : 1);
		}
		return (10 - sum % 10) % 10;
	}

	private static List<String> strings(JSONArray array) throws JSONException {
		String[] items = new String[array.length()];
		for (int i = 0; i < items.length; i++) {
			items[i] = array.getString(i);
		}
		return Arrays.asList(items);
	}

	private static double miles(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 3958.8 * 2 * Math.asin(Math.sqrt(a));
	}

	static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
