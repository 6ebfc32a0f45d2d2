/*
 * Runs the login handshake against the OAuth server and keeps its results across app restarts in
 * one private preferences file. doLoginPhase1 sends the subscriber check, takes the cookie it
 * returns and asks for app authorisation, reading a grant code out of the redirect location
 * header. doLoginPhase2 trades that code for access and refresh tokens, stores them and then asks
 * the server which MSISDN the new access token belongs to. refreshAccessToken later replaces only
 * the access token, and other helpers send whatever getAccessToken returns. Every request method
 * returns a Hashtable whose "status" is "success" or the server's status, while transport and
 * parsing failures are thrown to the caller.
 */
package fi.melvono.mtntablet.server_interface;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import fi.melvono.mtntablet.MyApplication;
import fi.melvono.mtntablet.helper.StateHelper;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONObject;

public class LoginHelper {

	// Tag for LogCat
	private static final String DEBUG_NAME = "[LoginHelper]";

	// Variables related to singleton pattern
	private static final String LOGIN_HELPER_PREFS_NAME = "loginhelper_preferences";
	/**
	 * Created on the first getInstance call and reused afterwards; the request methods keep no
	 * state in it, since tokens and numbers live in preferences.
	 */
	private static LoginHelper instance = null;

	// This is true when the helper object is busy
	public boolean busy = false;

	// Private constructor related to singleton pattern
	private LoginHelper() {

	}

	// Singleton pattern related method
	public static LoginHelper getInstance() {

		if (instance == null) {

			instance = new LoginHelper();
		}

		return instance;
	}

	/*
	 * Method for checking if the data from the MTN colo is working or not
	 */

	public Hashtable<String, String> checkMTNConnection() throws Exception {

		// This is the url part
		String url_part = "/oauth/v1/";

		Hashtable<String, String> headers = null;

		// Structure for return values
		Hashtable<String, String> toreturn = new Hashtable<String, String>();

		try {
			// Do the MSISDN check request

			Log.i(DEBUG_NAME, "checkMTNConnection call");

			// Sent over plain HTTP with no headers, so no encrypted Y-MSISDN header goes along;
			// only whether the reply carries an errorDescription matters here, and the cookie of a
			// successful reply is ignored.
			HTTPReturnType server_response = ServerInterface.getFromServer(
					false,
					(ServerInterface.server_url + url_part),
					"authenticateSub", null, headers);

			JSONObject json_received = new JSONObject(server_response.content);

			Log.i(DEBUG_NAME, "testing checkMTNConnection");

			// Check if there were some error messages

			// In case we have error message
			if (json_received.has("errorDescription")) {

				Log.i(DEBUG_NAME, "M14D error" + json_received.get("status"));

				// Status "11309" is the one code rewritten: callers get "M14D" with a fixed
				// message instead of the server's text, and every other error status is passed
				// through unchanged. The cast assumes the status arrives as a JSON string,
				// otherwise ClassCastException is thrown.
				if (((String) json_received.get("status")).compareTo("11309") == 0) {
					toreturn.put("status", "M14D");
					toreturn.put(
							"errorDescription",
							"You are not allowed to use this service. Please use the machine self-service portal.");

				} else {
					toreturn.put("status",
							(String) json_received.get("status"));
					toreturn.put("errorDescription",
							(String) json_received.get("errorDescription"));
				}
			}

			// In case we seem to have succeeded
			else {
				toreturn.put("status", "success");
			}

		} catch (Exception e) {
			// Pass the exception forward
			Log.i(DEBUG_NAME, "cheese");
			// Rethrown after logging, so network and JSON failures reach the caller instead of
			// becoming an error status.
			throw e;
		}

		return toreturn;
	}

	/**
	 * Repeats the subscriber check of doLoginPhase1 without the authorisation step: a non-empty
	 * msisdn goes over HTTPS with the encrypted number in a header, "" goes over plain HTTP with
	 * no headers. Unlike the other checks, status "11309" is not rewritten to "M14D", and the
	 * returned cookie is discarded. A null msisdn throws NullPointerException at the compareTo.
	 */
	public Hashtable<String, String> resetInvalidIP(String msisdn) throws Exception {

		// This is the url part
		String url_part = "/oauth/v1/";

		Hashtable<String, String> headers = null;

		// Structure for return values
		Hashtable<String, String> toreturn = new Hashtable<String, String>();

		boolean use_https = false;

		if (msisdn.compareTo("") != 0) {
			use_https = true;

			Log.i(DEBUG_NAME, "MSISDN: " + msisdn);

			// If msisdn is not empty, then can not use unsecured connection
			headers = new Hashtable<String, String>();

			// If we are using unsecured connection then this must be set up to
			// start https connection
			try {
				// Base64.DEFAULT ends the encoded text with a line break, which trim removes so
				// the header value stays on one line.
				headers.put("Y-MSISDN", encryptMSISDN(msisdn).trim());
				headers.put("Cache-Control", "no-cache");
			} catch (Exception e) {
				e.printStackTrace();
			}

			Log.i(DEBUG_NAME, "Encrypted MSISDN: " + headers.get("Y-MSISDN"));
		}

		// Do the MSISDN check request
		HTTPReturnType server_response = ServerInterface.getFromServer(
				use_https, (ServerInterface.server_url + url_part),
				"authenticateSub", null, headers);

		JSONObject json_received = new JSONObject(server_response.content);

		// Check if there were some error messages

		// In case we have error message
		if (json_received.has("errorDescription")) {
			toreturn.put("status", (String) json_received.get("status"));
			toreturn.put("errorDescription",
					(String) json_received.get("errorDescription"));
		}

		// In case we seem to have succeeded
		else {
			toreturn.put("status", "success");
		}

		return toreturn;
	}

	/*
	 * Do the phase 1 of the login process After this the access and grant
	 * tokens should be ready at server So after this do the phase 2
	 */

	public Hashtable<String, String> doLoginPhase1() throws Exception {
		// Passes "", so the subscriber check goes over plain HTTP without the Y-MSISDN header.
		return doLoginPhase1("");
	}

	public Hashtable<String, String> doLoginPhase1(String msisdn) throws Exception {

		// This is the url part
		String url_part = "/oauth/v1/";

		Hashtable<String, String> headers = null;

		// Structure for return values
		Hashtable<String, String> toreturn = new Hashtable<String, String>();

		boolean use_https = false;

		// Any non-empty msisdn switches the first request to HTTPS and adds the encrypted number;
		// an empty one leaves headers null.
		if (msisdn.compareTo("") != 0) {
			use_https = true;

			Log.i(DEBUG_NAME, "MSISDN: " + msisdn);

			// If msisdn is not empty, then can not use unsecured connection
			headers = new Hashtable<String, String>();

			// If we are using unsecured connection then this must be set up to
			// start https connection
			try {
				headers.put("Y-MSISDN", encryptMSISDN(msisdn).trim());
				headers.put("Cache-Control", "no-cache");
			} catch (Exception e) {
				e.printStackTrace();
			}

			Log.i(DEBUG_NAME, "Encrypted MSISDN: " + headers.get("Y-MSISDN"));
		}

		// Used for storing the sub_cookie from the initiate subscription
		// request and used later in the authorise applications request
		String sub_cookie;

		try {
			// Do the MSISDN check request
			HTTPReturnType server_response = ServerInterface.getFromServer(
					use_https, (ServerInterface.server_url + url_part),
					"authenticateSub", null, headers);

			JSONObject json_received = new JSONObject(server_response.content);

			Log.i(DEBUG_NAME, "testinggg");
			// Check if there were some error messages

			String error;
			// In case we have error message
			if (json_received.has("errorDescription")) {

				Log.i(DEBUG_NAME, "M14D error" + json_received.get("status"));
				error = (String) json_received.get("status");

				// Both error branches return at once, so the authorisation request is made only
				// when the check reply has no errorDescription.
				if (error.compareTo("11309") == 0) {
					toreturn.put("status", "M14D");
					toreturn.put(
							"errorDescription",
							"You are not allowed to use this service. Please use the machine self-service portal.");
					return toreturn;
				} else {
					toreturn.put("status",
							(String) json_received.get("status"));
					toreturn.put("errorDescription",
							(String) json_received.get("errorDescription"));
					return toreturn;
				}
			}

			// In case we seem to have succeeded
			else {
				// Here the string starts with the request cookie
				sub_cookie = (String) json_received.get("cookie");
			}
		} catch (Exception e) {
			// Pass the exception forward
			throw e;
		}

		// Reached only after a successful check, which is what guarantees sub_cookie was assigned;
		// a reply without "cookie" would already have thrown JSONException above.
		try {
			Hashtable<String, String> params = new Hashtable<String, String>();

			params.put("scope",
					"getbalance,getmsisdn,getbalancesummary,doloadbundle,activatebundle,deactivatebundle,dovoucherrecharge,v2_getzonediscount,v2_getbalancesummary,getusagehistory");
			params.put("responseType", "code");
			params.put("cookie", sub_cookie);

			// Check if the connection is trusted or not
			if (StateHelper.connection_trusted) {
				// The trusted flag picks which client id is sent; doLoginPhase2 and
				// refreshAccessToken read the same flag for their id and secret, so its value at
				// each call decides which client the server sees.
				params.put("clientId", ServerInterface.client_id);
			} else {
				params.put("clientId", ServerInterface.client_id_untrusted);
			}

			params.put("redirectUri", ServerInterface.redirect_url);

			// Do the authorization request
			HTTPReturnType server_response = ServerInterface.getFromServer(
					true, (ServerInterface.server_url + url_part),
					"authoriseApp", params);

			Log.i(DEBUG_NAME, server_response.header + "");
			// Get the location header
			String temp_string = server_response.header.get("mtn_location");
			// this should take us to the string =
			String[] splitted = temp_string.split("\\?");
			// The location header is cut after its last "?" (or used whole when it has none) and
			// then split at its first "=". For example "x?code=ab=c" gives the name "code" and the
			// value "ab=c", since the value is taken with substring rather than from the split
			// parts. A missing header leaves temp_string null and split throws
			// NullPointerException, which is rethrown.
			temp_string = splitted[splitted.length - 1];

			splitted = temp_string.split("\\=");
			String temp_value = temp_string.substring(temp_string.indexOf('=') + 1);
			temp_string = splitted[0];

			// An "error" parameter becomes the status with an empty description, a "code"
			// parameter becomes the grant token for doLoginPhase2, and any other first name
			// returns "webview_fallback" with the full, unparsed location.
			if (temp_string.compareTo("error") == 0) {
				toreturn.put("status", temp_value);
				toreturn.put("errorDescription", "");
			}

			else if (temp_string.compareTo("code") == 0) {
				toreturn.put("status", "success");
				toreturn.put("token", temp_value);
			} else {
				toreturn.put("status", "webview_fallback");

				toreturn.put("redirect_url",
						server_response.header.get("mtn_location"));

			}

		} catch (Exception e) {
			// Pass the exception forward
			throw e;
		}

		return toreturn;
	}

	/**
	 * Exchanges the grant token from doLoginPhase1 for tokens. The msisdn argument is stored only
	 * provisionally: once the tokens are saved, getMSISDN asks the server for the number behind
	 * the new access token and that answer overwrites it.
	 */
	public Hashtable<String, String> doLoginPhase2(String msisdn, String grant_token)
			throws Exception {

		// This is the url part
		String url_part = "/oauth/v1/";

		// Structure for return values
		Hashtable<String, String> toreturn = new Hashtable<String, String>();

		try {

			Hashtable<String, String> params = new Hashtable<String, String>();

			params.put("code", grant_token);
			params.put("grantType", "authorizationCode");

			// Check if the connection is trusted or not
			if (StateHelper.connection_trusted) {
				params.put("clientId", ServerInterface.client_id);
				params.put("clientSecret", ServerInterface.client_secret);
			} else {
				params.put("clientId", ServerInterface.client_id_untrusted);
				params.put("clientSecret",
						ServerInterface.client_secret_untrusted);
			}

			params.put("redirectUri", ServerInterface.redirect_url);

			// Do the token request
			HTTPReturnType server_response = ServerInterface.getFromServer(
					true, (ServerInterface.server_url + url_part),
					"getToken/", params);

			JSONObject json_received = new JSONObject(server_response.content);

			// In case we have error message
			if (json_received.has("errorDescription")) {

				toreturn.put("status", (String) json_received.get("status"));
				toreturn.put("errorDescription",
						(String) json_received.get("errorDescription"));
				return toreturn;
			}

			// In case we seem to have succeeded
			else {
				// First extract the tokens
				LoginHelper.setAccessToken((String) json_received
						.get("accessToken"));
				LoginHelper.setRefreshToken((String) json_received
						.get("refreshToken"));

				// These writes, like the token writes above, come before getMSISDN, which reads
				// the access token back from preferences rather than taking it as a parameter;
				// both setters also record the current IP address.
				LoginHelper.setLoggedInMSISDN(msisdn);
				LoginHelper.setLastLoggedInMSISDN(msisdn);
				// After getting the tokens we can get the MSISDN

				toreturn.put("status", "success");
			}

		} catch (Exception e) {
			// Pass the excpetion forward
			throw e;
		}

		try {
			// Get the msisdn for reference
			String current_msisdn = LoginHelper.getMSISDN();
			// The server's answer replaces the provisional msisdn; an error reply gives "" and so
			// empties both stored numbers, although the tokens stay stored and the status stays
			// "success".
			LoginHelper.setLoggedInMSISDN(current_msisdn);
			LoginHelper.setLastLoggedInMSISDN(current_msisdn);
		}

		// In case getting the msisdn failed
		// log out the user
		catch (Exception e) {
			// A thrown failure also clears both numbers, but the caller still gets "success"
			// because toreturn was filled before this step.
			LoginHelper.setLoggedInMSISDN("");
			LoginHelper.setLastLoggedInMSISDN("");
		}

		return toreturn;
	}

	/*
	 * Gets the MSISDN of the user the access token belongs to, or "" if it
	 * could not be found out
	 */

	public static String getMSISDN() throws Exception {

		String msisdn;
		String url_part = "/subinfo/v1/";
		Hashtable<String, String> params;

		try {
			params = new Hashtable<String, String>();

			// Sends whatever access token is currently stored, so the answer is about whoever
			// logged in last.
			params.put("token", LoginHelper.getAccessToken());

			// Do the MSISDN request
			HTTPReturnType server_response = ServerInterface.getFromServer(
					true, (ServerInterface.server_url + url_part),
					"getMSISDN", params);

			JSONObject json_received = new JSONObject(server_response.content);
			// In case we have error message
			if (json_received.has("errorDescription")) {
				msisdn = "";
			} else {
				// A malformed address gives an empty MSISDN
				try {
					String temp = (String) json_received.get("address");
					// The first seven characters of the address are dropped and a "0" put in
					// front: an address "abcdefg12345" becomes "012345". An address shorter than
					// seven characters, a missing field or a non-string value all throw here and
					// are turned into "".
					msisdn = "0" + temp.substring(7);
				} catch (Exception e) {
					msisdn = "";
				}
			}
		} catch (Exception e) {
			throw e;
		}

		return msisdn;
	}

	/*
	 * Perform the token refresh
	 */

	public Hashtable<String, String> refreshAccessToken() throws Exception {

		// This is the url part
		String url_part = "/oauth/v1/";

		// Structure for return values
		Hashtable<String, String> toreturn = new Hashtable<String, String>();

		try {

			Hashtable<String, String> params = new Hashtable<String, String>();

			// Create the parameters
			params.put("refreshToken", LoginHelper.getRefreshToken());
			params.put("grantType", "refreshToken");

			// Check if the connection is trusted or not
			if (StateHelper.connection_trusted) {
				params.put("clientId", ServerInterface.client_id);
				params.put("clientSecret", ServerInterface.client_secret);
			} else {
				params.put("clientId", ServerInterface.client_id_untrusted);
				params.put("clientSecret",
						ServerInterface.client_secret_untrusted);
			}

			// Do the refresh request
			HTTPReturnType server_response = ServerInterface.getFromServer(
					true, (ServerInterface.server_url + url_part),
					"refreshToken/", params);

			JSONObject json_received = new JSONObject(server_response.content);

			// In case we have error message
			if (json_received.has("errorDescription")) {

				toreturn.put("status", (String) json_received.get("status"));
				toreturn.put("errorDescription",
						(String) json_received.get("errorDescription"));
			}

			// In case we seem to have succeeded
			else {
				// First extract the tokens
				LoginHelper.setAccessToken((String) json_received
						.get("accessToken"));

				// Only the access token is replaced; the stored refresh token is kept and reused
				// for the next refresh.
				toreturn.put("status", "success");

			}

		} catch (Exception e) {
			// Pass the exception forward
			throw e;
		}

		return toreturn;
	}

	private String encryptMSISDN(String msisdn) throws Exception {

		try {
			// The cipher key is the 16-byte MD5 digest of encryption_key, and the RC4MTN output is
			// Base64-encoded so the binary result can travel as header text.
			RC4MTN cipher = new RC4MTN(md5(ServerInterface.encryption_key));
			String result = Base64.encodeToString(cipher.rc4(msisdn.getBytes()),
					Base64.DEFAULT);
			return result;
		} catch (Exception e) {

			Log.i(DEBUG_NAME, "Exception thrown: " + e);
			e.printStackTrace();

			throw e;
		}
	}

	private byte[] md5(String s) throws NoSuchAlgorithmException {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			// Hashes the string's bytes in the platform default charset; digest() returns the
			// 16-byte result and resets the digest.
			digest.update(s.getBytes(), 0, s.getBytes().length);

			return digest.digest();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw e;
		}
	}

	// Access token (last one used, needed between app startups)
	public static String getAccessToken() {
		// All getters and setters share the one MODE_PRIVATE preferences file, and string getters
		// return "" for a key never written.
		SharedPreferences settings = MyApplication.getAppContext()
				.getSharedPreferences(LOGIN_HELPER_PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString("access_token", "");
	}

	public static void setAccessToken(String token) {
		SharedPreferences settings = MyApplication.getAppContext()
				.getSharedPreferences(LOGIN_HELPER_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("access_token", token);
		// commit writes synchronously before returning, so a following getter, or getMSISDN, sees
		// the new value.
		editor.commit();
	}

	// Refresh token
	public static String getRefreshToken() {
		SharedPreferences settings = MyApplication.getAppContext()
				.getSharedPreferences(LOGIN_HELPER_PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString("refresh_token", "");
	}

	public static void setRefreshToken(String token) {
		SharedPreferences settings = MyApplication.getAppContext()
				.getSharedPreferences(LOGIN_HELPER_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("refresh_token", token);
		editor.commit();
	}

	// Current msisdn that is really logged in to the OAuth2 Service
	// When logged out this goes to ""
	public static String getLoggedInMSISDN() {
		SharedPreferences settings = MyApplication.getAppContext()
				.getSharedPreferences(LOGIN_HELPER_PREFS_NAME, Context.MODE_PRIVATE);
		String msisdn = settings.getString("logged_in_msisdn", "");

		// If IP is not same it is not valid
		if (settings.getString("logged_in_ip", "").compareTo(
				LoginHelper.getIPAddress()) != 0) {
			msisdn = "";
		}
		return msisdn;

	}

	public static void setLoggedInMSISDN(String mobile) {
		SharedPreferences settings = MyApplication.getAppContext()
				.getSharedPreferences(LOGIN_HELPER_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("logged_in_msisdn", mobile);
		// Both MSISDN setters stamp the current IP, which is what getLoggedInMSISDN compares
		// against.
		editor.putString("logged_in_ip", LoginHelper.getIPAddress());
		editor.commit();
	}

	// On the GUI to be shown
	public static String getLastLoggedInMSISDN() {
		SharedPreferences settings = MyApplication.getAppContext()
				.getSharedPreferences(LOGIN_HELPER_PREFS_NAME, Context.MODE_PRIVATE);
		// Not tied to the IP check, so this number stays readable after a network change.
		return settings.getString("last_logged_in_msisdn", "");

	}

	public static void setLastLoggedInMSISDN(String mobile) {
		SharedPreferences settings = MyApplication.getAppContext()
				.getSharedPreferences(LOGIN_HELPER_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("last_logged_in_msisdn", mobile);
		editor.putString("logged_in_ip", LoginHelper.getIPAddress());
		editor.commit();
	}

	public static boolean getFirstTimeUseApp() {
		SharedPreferences settings = MyApplication.getAppContext()
				.getSharedPreferences(LOGIN_HELPER_PREFS_NAME, Context.MODE_PRIVATE);
		// Defaults to true, so a fresh install reports first use until setFirstTimeUseApp(false)
		// is written.
		return settings.getBoolean("first_time_use_app", true);

	}

	public static void setFirstTimeUseApp(boolean first_time) {
		SharedPreferences settings = MyApplication.getAppContext()
				.getSharedPreferences(LOGIN_HELPER_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("first_time_use_app", first_time);
		editor.commit();
	}

	public static String getIPAddress() {
		String ip = "";
		try {
			List<NetworkInterface> interfaces = Collections
					.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf
						.getInetAddresses());
				for (InetAddress addr : addrs) {
					// Keeps the last non-loopback IPv4 address seen across all interfaces, so with
					// several active interfaces the result follows enumeration order; IPv6-only
					// setups and failing lookups give "".
					if (!addr.isLoopbackAddress()) {
						String sAddr = addr.getHostAddress();
						boolean isIPv4 = InetAddressUtils
								.isIPv4Address(sAddr);
						if (isIPv4)
							ip = sAddr;
					}
				}
			}
		} catch (Exception e) {
			// ignore
		}
		return ip;
	}
}
