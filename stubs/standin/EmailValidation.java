// Stand-in for the e-mail validation service (utils.Constants.EXPERIAN_VALIDATION_URL): the Certainty of an address, and Corrections.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class EmailValidation implements HttpHandler {

	@Override
	public void handle(HttpExchange ex) throws IOException {
		if (!"POST".equals(ex.getRequestMethod()) || ex.getRequestHeaders().getFirst("Auth-Token") == null) {
			StandInServer.send(ex, 401, "text/plain", "POST with an Auth-Token");
			return;
		}
		try {
			String email = new JSONObject(StandInServer.body(ex)).getString("Email").trim().toLowerCase();
			if (email.length() > 254) {
				StandInServer.send(ex, 400, "text/plain", "Email longer than 254 characters");
				return;
			}
			StandInServer.send(ex, 200, "application/json", check(email).toString());
		} catch (JSONException e) {
			StandInServer.send(ex, 400, "text/plain", String.valueOf(e));
		}
	}

	/**
	 * verified: a known mail provider; disposable: a throw-away provider; illegitimate: a near miss of a known
	 * provider, corrected; unreachable: not an address; unknown: any other domain.
	 */
	private JSONObject check(String email) throws IOException, JSONException {
		JSONObject domains = new JSONObject(StandInServer.data("email-domains.json"));
		JSONObject reply = new JSONObject().put("Corrections", new JSONArray());
		if (!email.matches("[a-z0-9._%+-]+@[a-z0-9-]+(\\.[a-z0-9-]+)+")) {
			return reply.put("Certainty", "unreachable");
		}
		String local = email.substring(0, email.indexOf('@')), domain = email.substring(email.indexOf('@') + 1);
		if (domains.getJSONArray("disposable").toString().contains("\"" + domain + "\"")) {
			return reply.put("Certainty", "disposable");
		}
		JSONArray known = domains.getJSONArray("mailboxes");
		for (int i = 0; i < known.length(); i++) {
			if (known.getString(i).equals(domain)) {
				return reply.put("Certainty", "verified");
			}
		}
		for (int i = 0; i < known.length(); i++) {
			if (Aisle411Search.distance(known.getString(i), domain) <= 2) {
				reply.getJSONArray("Corrections").put(local + "@" + known.getString(i));
				return reply.put("Certainty", "illegitimate");
			}
		}
		return reply.put("Certainty", "unknown");
	}
}
