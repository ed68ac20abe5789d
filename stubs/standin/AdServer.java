// Stand-in for the beacon SDK's ad server, answering from the campaigns of data/m2m-campaigns.json.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Init hands out an instance that later calls must bring; beacon and store visits are matched against the campaigns,
 * and their actions come back from /advertiser/decision.
 */
final class AdServer implements HttpHandler {

	static void register(Map<String, HttpHandler> services) {
		AdServer server = new AdServer();
		for (String host : new String[] {"m2m-api.acme.example", "api.service.example", "m2m-api.example"}) {
			services.put(host, server);
		}
	}

	/** Instance id -> its signature, as given out at init. */
	private final Map<String, String> instances = new HashMap<>();
	/** Instance id -> the actions its next decision answers with. */
	private final Map<String, JSONArray> pending = new HashMap<>();
	/** The calls since the journal was last read (GET /standin/calls). */
	private final List<String> journal = Collections.synchronizedList(new ArrayList<>());

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.equals("/standin/calls")) {
			synchronized (journal) {
				StandInServer.send(ex, 200, "text/plain", String.join("\n", journal));
				journal.clear();
			}
			return;
		}
		Map<String, String> params = StandInServer.params(ex);
		journal.add(path + " " + params);
		if (path.startsWith("/pixel/")) {
			StandInServer.send(ex, 200, "image/gif", new byte[0]);
			return;
		}
		try {
			JSONObject campaigns = new JSONObject(StandInServer.data("m2m-campaigns.json"));
			JSONObject answer = path.equals("/publisher/init") ? init(campaigns, params) : visit(campaigns, path, params);
			StandInServer.send(ex, 200, "application/json", answer.toString());
		} catch (JSONException e) {
			StandInServer.send(ex, 500, "text/plain", e.toString());
		}
	}

	private JSONObject init(JSONObject campaigns, Map<String, String> params) throws JSONException {
		String publisher = params.get("pub_id");
		if (!campaigns.getJSONArray("publishers").toString().contains('"' + String.valueOf(publisher) + '"')) {
			return error(401, "unknown publisher " + publisher);
		}
		String id = UUID.randomUUID().toString();
		String signature = UUID.randomUUID().toString();
		synchronized (instances) {
			instances.put(id, signature);
		}
		JSONObject config = campaigns.getJSONObject("config");
		config.put("demo_mode", "1".equals(params.get("demo_mode")) ? 1 : 0);
		config.put("local_push_optin", "1".equals(params.get("enable_local_push")) ? 1 : 0);
		config.put("geofence_optin", "1".equals(params.get("geofencing_enabled")) ? 1 : 0);
		return ok(new JSONObject().put("config", config)
				.put("instance", new JSONObject().put("id", id).put("signature", signature))
				.put("proximity_uuids", campaigns.getJSONArray("proximity_uuids"))
				.put("actions", campaigns.getJSONArray("init_actions")));
	}

	private JSONObject visit(JSONObject campaigns, String path, Map<String, String> params) throws JSONException {
		String id = params.get("inst_id");
		synchronized (instances) {
			if (id == null || !params.get("inst_sign").equals(instances.get(id))) {
				return error(403, "unknown instance");
			}
		}
		JSONObject data = new JSONObject();
		JSONArray beacons = campaigns.getJSONArray("beacons");
		for (int i = 0; i < beacons.length(); i++) {
			JSONObject beacon = beacons.getJSONObject(i);
			String key = "ibeacon[" + beacon.getString("uuid").toUpperCase() + "][" + beacon.getInt("major") + "]["
					+ beacon.getInt("minor") + "][timestamp]";
			if (path.equals("/i-beacon/notify") && params.containsKey(key)) {
				pend(id, beacon.getJSONArray("actions"));
			} else if (path.equals("/i-beacon/notify-exit") && beacon.has("exit_actions") && (params.containsKey(key)
					|| params.containsKey("uuids[" + beacon.getString("uuid").toUpperCase() + "][timestamp]"))) {
				data.put("actions", beacon.getJSONArray("exit_actions"));
			}
		}
		JSONArray stores = campaigns.getJSONArray("stores");
		JSONArray near = new JSONArray();
		for (int i = 0; i < stores.length(); i++) {
			JSONObject store = stores.getJSONObject(i);
			if (path.equals("/location/notify") && store.getString("location_id").equals(params.get("location_id"))) {
				pend(id, store.getJSONArray("actions"));
			}
			near.put(new JSONObject(store, new String[] {"location_id", "chain_name", "lat", "lon"}));
		}
		if (path.equals("/location/loc")) {
			data.put("locations", near);
		} else if (path.equals("/advertiser/decision")) {
			synchronized (pending) {
				data.put("actions", pending.containsKey(id) ? pending.remove(id) : new JSONArray());
			}
			data.put("fields", new JSONObject());
		}
		return ok(data);
	}

	/** Queues actions for the instance's next decision; an interstitial counts its expiration from now. */
	private void pend(String id, JSONArray actions) throws JSONException {
		JSONArray copy = new JSONArray(actions.toString());
		for (int i = 0; i < copy.length(); i++) {
			if (copy.getJSONObject(i).has("expiration")) {
				copy.getJSONObject(i).put("timestamp", System.currentTimeMillis() / 1000);
			}
		}
		synchronized (pending) {
			JSONArray queued = pending.computeIfAbsent(id, k -> new JSONArray());
			for (int i = 0; i < copy.length(); i++) {
				queued.put(copy.get(i));
			}
		}
	}

	private static JSONObject ok(JSONObject data) throws JSONException {
		return new JSONObject().put("status", new JSONObject().put("result", 1)).put("data", data);
	}

	private static JSONObject error(int code, String message) throws JSONException {
		return new JSONObject().put("status", new JSONObject().put("result", -1))
				.put("error", new JSONObject().put("code", code).put("message", message));
	}
}
