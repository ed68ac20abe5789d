// Stand-in for the sign-in service (com.janrain.android.capture.Capture), in-process: the accounts registered through it, kept on the device.
package com.janrain.android.capture;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps all accounts as one JSON object in shared preferences, keyed by trimmed lower-case e-mail,
 * each with its record, linked provider identities and password digest. Tokens from social
 * sign-ins live only in memory, so a restart drops them. Calls run synchronously, with nothing
 * sent over a network; only performForgotPassword and answer post results to the main thread.
 */
public class Capture {

	public interface CaptureApiRequestCallback {
		void onSuccess();

		void onFailure(CaptureApiError error);
	}

	public interface ForgotPasswordResultHandler {
		void onSuccess();

		void onFailure(CaptureApiError error);
	}

	public static class InvalidApidChangeException extends Exception {
		InvalidApidChangeException(String attribute) {
			super("can't change " + attribute);
		}
	}

	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	/** Social identities waiting for a registration or a merge, by the token handed out for them. */
	private static final Map<String, JSONObject> pending = new HashMap<String, JSONObject>();
	private static SharedPreferences store;

	public static void init(Context context) {
		store = context.getApplicationContext().getSharedPreferences("capture_accounts", Context.MODE_PRIVATE);
	}

	public static void performForgotPassword(String email, final ForgotPasswordResultHandler handler) {
		// Sends no e-mail, unlike the service; it only reports whether an account has this
		// address.
		final boolean known = account(email) != null;
		MAIN.post(() -> {
			if (known) {
				handler.onSuccess();
			} else {
				handler.onFailure(new CaptureApiError("no_such_user", "No account has this e-mail address.", null));
			}
		});
	}

	/** Signs in with e-mail and password; a merge token links the social identity it was given for. */
	public static CaptureRecord signIn(String email, String password, String mergeToken) throws CaptureApiError {
		JSONObject fields = new JSONObject();
		required(fields, "signIn_emailAddress", email);
		required(fields, "signIn_password", password);
		invalidIfAny(fields);
		JSONObject account = account(email);
		// Social-only accounts store an empty password, which never equals a 64-digit digest, so
		// they can't sign in by password.
		if (account == null || !account.optString("password").equals(hash(password))) {
			throw new CaptureApiError("invalid_credentials", "Incorrect e-mail address or password.", null);
		}
		// The token is spent only once the password matches; a failed attempt keeps it.
		JSONObject identity = mergeToken == null ? null : pending.remove(mergeToken);
		try {
			if (identity != null) {
				account.getJSONArray("identities").put(identity.getString("identity"));
				save(account);
			}
			return new CaptureRecord(account.getJSONObject("record"));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Signs in the account linked to this provider's identity; else asks for a merge (known e-mail) or a registration. */
	public static CaptureRecord socialSignIn(String provider, String email, String givenName, String familyName) throws CaptureApiError {
		String identity = provider + ":" + key(email);
		try {
			JSONObject accounts = accounts();
			for (Iterator<String> i = accounts.keys(); i.hasNext(); ) {
				JSONObject account = accounts.getJSONObject(i.next());
				if (account.getJSONArray("identities").toString().contains("\"" + identity + "\"")) {
					return new CaptureRecord(account.getJSONObject("record"));
				}
			}
			String token = UUID.randomUUID().toString();
			JSONObject profile = new JSONObject().put("givenName", givenName).put("familyName", familyName).put("email", email);
			pending.put(token, new JSONObject().put("identity", identity));
			if (account(email) != null) {
				throw new CaptureApiError(CaptureApiError.MERGE_FLOW, "An account already uses this e-mail address.",
						new JSONObject().put("existing_email", email).put("merge_token", token));
			}
			throw new CaptureApiError(CaptureApiError.TWO_STEP_REGISTRATION, "No account is linked to this " + provider + " account.",
					new JSONObject().put("prereg_fields", profile).put("registration_token", token));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Registers a new account (with a password, or linked to the social identity of the token) and signs it in. */
	public static CaptureRecord register(JSONObject user, String socialRegistrationToken) throws CaptureApiError {
		// Read, not removed: a form rejected below can be sent again with the same token.
		JSONObject identity = socialRegistrationToken == null ? null : pending.get(socialRegistrationToken);
		if (socialRegistrationToken != null && identity == null) {
			throw new CaptureApiError("invalid_token", "The social registration token is unknown.", null);
		}
		String form = identity == null ? "traditionalRegistration_" : "socialRegistration_";
		String email = user.optString("email").trim();
		JSONObject fields = new JSONObject();
		try {
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
				fields.put(form + "emailAddress", new JSONArray().put("Please enter a valid e-mail address."));
			} else if (account(email) != null) {
				fields.put(form + "emailAddress", new JSONArray().put("This e-mail address is already in use."));
			}
			required(fields, form + "firstName", user.optString("givenName"));
			required(fields, form + "lastName", user.optString("familyName"));
			if (identity == null) {
				required(fields, form + "password", user.optString("password"));
			}
			invalidIfAny(fields);
			pending.remove(socialRegistrationToken);
			JSONObject record = new JSONObject(user.toString());
			record.remove("password");
			record.put("uuid", UUID.randomUUID().toString()).put("email", email)
					.put("displayName", user.optString("givenName") + " " + user.optString("familyName"))
					.put("freshIdeasCardNumber", user.optString("freshIdeasCardNumber"));
			JSONArray identities = new JSONArray();
			if (identity != null) {
				identities.put(identity.getString("identity"));
			}
			save(new JSONObject().put("record", record).put("identities", identities)
					.put("password", identity == null ? hash(user.optString("password")) : ""));
			return new CaptureRecord(record);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static JSONObject accountOf(String uuid) {
		try {
			JSONObject accounts = accounts();
			for (Iterator<String> i = accounts.keys(); i.hasNext(); ) {
				JSONObject account = accounts.getJSONObject(i.next());
				if (uuid.equals(account.getJSONObject("record").optString("uuid"))) {
					return account;
				}
			}
			return null;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Stores a signed-in record's changed attributes in its account; the e-mail may change to one no other account uses. */
	static CaptureApiError update(String uuid, JSONObject changes) {
		JSONObject account = accountOf(uuid);
		JSONObject holder = account(changes.optString("email", null));
		if (account == null) {
			return notFound();
		} else if (holder != null && !uuid.equals(holder.optJSONObject("record").optString("uuid"))) {
			return new CaptureApiError("email_address_in_use", "Another account uses this e-mail address.", null);
		}
		try {
			JSONObject accounts = accounts();
			JSONObject record = account.getJSONObject("record");
			// Dropping the entry under the old e-mail first lets save store it under the new one,
			// so an e-mail change moves the account.
			accounts.remove(key(record.optString("email")));
			store.edit().putString("accounts", accounts.toString()).apply();
			for (Iterator<String> i = changes.keys(); i.hasNext(); ) {
				String name = i.next();
				record.put(name, changes.get(name));
			}
			save(account);
			return null;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static CaptureApiError notFound() {
		return new CaptureApiError("record_not_found", "The account no longer exists.", null);
	}

	static void answer(final CaptureApiRequestCallback callback, final CaptureApiError error) {
		MAIN.post(() -> {
			if (error == null) {
				callback.onSuccess();
			} else {
				callback.onFailure(error);
			}
		});
	}

	private static void required(JSONObject fields, String name, String value) {
		if (value == null || value.trim().isEmpty()) {
			try {
				fields.put(name, new JSONArray().put("This field is required."));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static void invalidIfAny(JSONObject fields) throws CaptureApiError {
		if (fields.length() > 0) {
			try {
				throw new CaptureApiError("invalid_form_fields", "Some form fields are invalid.", new JSONObject().put("invalid_fields", fields));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static String key(String email) {
		return email == null ? "" : email.trim().toLowerCase();
	}

	private static JSONObject accounts() {
		try {
			return new JSONObject(store.getString("accounts", "{}"));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject account(String email) {
		return accounts().optJSONObject(key(email));
	}

	private static void save(JSONObject account) {
		try {
			JSONObject accounts = accounts();
			accounts.put(key(account.getJSONObject("record").getString("email")), account);
			store.edit().putString("accounts", accounts.toString()).apply();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hash(String password) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
			return String.format("%064x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
