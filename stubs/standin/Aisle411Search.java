// Stand-in for the in-store product search (utils.Constants.AISLE411_BASE_URL): products and their sections for a term at a store.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Aisle411Search implements HttpHandler {

	/** The secret the app signs its requests with (model.Product). */
	private static final String SECRET = "AISLE411_SECRET_PLACEHOLDER";

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = StandInServer.params(ex);
		if (!ex.getRequestURI().getPath().equals("/searchproduct.php")) {
			StandInServer.send(ex, 404, "text/plain", "no such call");
			return;
		}
		// auth = MD5 of "searchproduct?" + the other parameters sorted by key + "&" + secret
		StringBuilder signed = new StringBuilder("searchproduct?");
		for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
			if (!e.getKey().equals("auth")) {
				signed.append(e.getKey()).append('=').append(e.getValue()).append('&');
			}
		}
		if (!GrocerApi.md5(signed + SECRET).equals(p.get("auth"))) {
			StandInServer.send(ex, 403, "text/plain", "bad signature");
			return;
		}
		try {
			StandInServer.send(ex, 200, "application/json", search(p).toString());
		} catch (JSONException | RuntimeException e) {
			StandInServer.send(ex, 400, "text/plain", String.valueOf(e));
		}
	}

	/** Products whose name holds the term, with their sections in this store; names near a mistyped term as typo suggestions. */
	private JSONObject search(Map<String, String> p) throws IOException, JSONException {
		String term = p.get("term").trim().toLowerCase(), store = p.get("retailer_store_id");
		int start = Integer.parseInt(p.get("start")), end = Integer.parseInt(p.get("end"));
		if (!StandInServer.data("grocer-stores.json").contains("\"aisle411\": \"" + store + "\"")) {
			throw new IllegalArgumentException("no such store: " + store);
		}
		JSONArray catalogue = new JSONArray(StandInServer.data("aisle411-products.json"));
		JSONArray products = new JSONArray();
		List<String> nearNames = new ArrayList<>();
		int matches = 0;
		for (int i = 0; i < catalogue.length(); i++) {
			JSONObject product = catalogue.getJSONObject(i);
			JSONArray here = product.getJSONObject("sections").optJSONArray(store);
			String name = product.getString("name");
			if (here == null) {
				continue;
			}
			if (name.contains(term)) {
				JSONArray sections = new JSONArray();
				for (int j = 0; j < here.length(); j++) {
					JSONArray s = here.getJSONArray(j);
					sections.put(new JSONObject().put("item_location_id", s.getString(0)).put("item_sub_location_id", s.getString(1))
							.put("map_location_id", s.getString(2)).put("aisle", s.getString(3)).put("section", s.getString(4)));
				}
				product.put("sections", sections);
				if (matches >= start && matches < end) {
					products.put(product);
				}
				matches++;
			} else if (distance(name, term) <= 2) {
				nearNames.add(name);
			}
		}
		JSONObject reply = new JSONObject();
		if (products.length() == 0 && !nearNames.isEmpty()) {
			return reply.put("typo_suggestions", new JSONArray(nearNames));
		}
		return reply.put("products", products);
	}

	/** Edit distance of two words. */
	static int distance(String a, String b) {
		int[] row = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++) {
			row[j] = j;
		}
		for (int i = 1; i <= a.length(); i++) {
			int diagonal = row[0];
			row[0] = i;
			for (int j = 1; j <= b.length(); j++) {
				int above = row[j];
				row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1), diagonal + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
				diagonal = above;
			}
		}
		return row[b.length()];
	}
}
