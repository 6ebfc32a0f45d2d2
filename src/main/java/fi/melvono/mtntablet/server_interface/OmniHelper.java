/*
 * Talks to two back ends: it reads page content and the prepaid bundle list from the omni server
 * over plain HTTP, and posts user feedback and app error reports as form fields to a portal.
 * Replies are parsed as JSON and summarised in a Hashtable whose "status" is "success" or the
 * server's status, while the read requests also return the whole raw reply under "content" for the
 * caller to parse. The id of the last feedback the portal accepted is kept in a private
 * preferences file so it can be read back across restarts.
 */
package fi.melvono.mtntablet.server_interface;

import android.content.Context;
import android.content.SharedPreferences;

import fi.melvono.mtntablet.MyApplication;
import fi.melvono.mtntablet.datatypes.ErrorItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class OmniHelper {

	// Tag for LogCat
	private static final String DEBUG_NAME = "[OmniHelper]";

	// Variables related to singleton pattern
	private static final String OMNI_HELPER_PREFS_NAME = "omnihelper_preferences";
	private static OmniHelper instance = null;

	// This is true when the helper object is busy
	public boolean busy = false;

	// Private constructor related to singleton pattern
	private OmniHelper() {

	}

	// Singleton pattern related method
	public static OmniHelper getInstance() {

		if (instance == null) {

			instance = new OmniHelper();
		}

		return instance;
	}

	// Fetch the content of the given page from the omni server
	public Hashtable<String, String> getZoneInfo(String page) throws Exception {

		// Structure for return values
		Hashtable<String, String> toreturn = new Hashtable<String, String>();

		try {
			// First create the url_params
			Hashtable<String, String> params = new Hashtable<String, String>();

			// The page name is the only parameter; no access token is sent.
			params.put("name", page);

			// Do the content request
			HTTPReturnType server_response = ServerInterface.getFromServer(
					false,
					(ServerInterface.omni_server_url + "/"),
					"getContent", params);

			JSONObject json_received = new JSONObject(server_response.content);

			// In case we have error message
			if (json_received.has("errorDescription")) {

				toreturn.put("status", (String) json_received.get("status"));
				toreturn.put("errorDescription",
						(String) json_received.get("errorDescription"));
			}

			// In case we seem to have succeeded
			else {

				toreturn.put("status", "success");

				// The unparsed reply body is returned, the same JSON text that was checked for
				// errorDescription above.
				toreturn.put("content", server_response.content);
			}

		} catch (Exception e) {
			// Pass the exception forward
			throw e;
		}

		return toreturn;
	}

	// Fetch all prepaid bundles from the omni server
	public Hashtable<String, String> getBundles() throws Exception {

		// Structure for return values
		Hashtable<String, String> toreturn = new Hashtable<String, String>();

		try {

			// First create the url_params
			Hashtable<String, String> params = new Hashtable<String, String>();

			// Always asks for every bundle type for prepaid customers; the caller cannot narrow
			// the request.
			params.put("bundle_type", "all");
			params.put("customer_type", "prepaid");

			// Do the bundles request
			HTTPReturnType server_response = ServerInterface.getFromServer(
					false, (ServerInterface.omni_server_url + "/"),
					"getBundles", params);

			JSONObject json_received = new JSONObject(server_response.content);

			// In case we have error message
			if (json_received.has("errorDescription")) {

				toreturn.put("status", (String) json_received.get("status"));
				toreturn.put("errorDescription",
						(String) json_received.get("errorDescription"));
			}

			// In case we seem to have succeeded
			else {

				toreturn.put("status", "success");

				toreturn.put("content", server_response.content);
			}

		} catch (Exception e) {
			// Pass the exception forward
			throw e;
		}

		return toreturn;
	}

	public Hashtable<String, String> sendFeedback(String feedback_id)
			throws Exception {

		// Structure for return values
		Hashtable<String, String> toreturn = new Hashtable<String, String>();

		try {

			// First create the url_params
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("optionID", ("" + feedback_id)));

			// Post the feedback
			HTTPReturnType server_response = ServerInterface.postToServer(
					"http://portal.example/admin/index.php/feedback/logfeedback",
					params);

			JSONObject json_received = new JSONObject(server_response.content);

			// When the reply has no "status" key the returned table is empty, with no "status"
			// entry at all.
			if (json_received.has("status")) {

				// The status is matched case-insensitively, so "Success" also counts, and only
				// then is the id saved for getFeedbackSentId. A failing status without an
				// errorDescription field throws JSONException.
				if (json_received.get("status").toString().toLowerCase()
						.compareTo("success") == 0) {
					setFeedbackSentId(feedback_id);
					toreturn.put("status", "success");
				} else {
					toreturn.put("status",
							(String) json_received.get("status"));
					toreturn.put("errorDescription",
							(String) json_received.get("errorDescription"));
				}
			}

		}

		// In case posting failed
		catch (Exception e) {
			// Pass the exception forward

			throw e;
		}

		return toreturn;
	}

	public Hashtable<String, String> logError(ErrorItem error_item)
			throws Exception {
		// Structure for return values
		Hashtable<String, String> toreturn = new Hashtable<String, String>();

		// Formats the logged time as 24-hour text with zero-padded fields and no zone, using the
		// device's default time zone.
		SimpleDateFormat dateformatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		try {

			// First create the url_params
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("Platform",
					("" + error_item.platform)));
			params.add(new BasicNameValuePair("MSISDN", ("" + error_item.msisdn)));
			params.add(new BasicNameValuePair("Reason", ("" + error_item.reason)));
			params.add(new BasicNameValuePair("TimeDate", ("" + dateformatter
					.format(error_item.date_logged))));

			// Post the error log entry
			HTTPReturnType server_response = ServerInterface.postToServer(
					"http://portal.example/admin/index.php/app_error_log/logapperror",
					params);

			JSONObject json_received = new JSONObject(server_response.content);

			// Check if there is returned a status

			if (json_received.has("status")) {

				if (json_received.get("status").toString().toLowerCase()
						.compareTo("success") == 0) {
					toreturn.put("status", "success");
				} else {
					toreturn.put("status",
							(String) json_received.get("status"));
					// Unlike sendFeedback, the error text is read from "message" rather than
					// "errorDescription"; a reply without a status again yields an empty table.
					toreturn.put("errorDescription",
							(String) json_received.get("message"));
				}
			}
		} catch (Exception e) {
			// Pass the exception forward

			throw e;
		}

		return toreturn;
	}

	public static String getFeedbackSentId() {
		SharedPreferences settings = MyApplication.getAppContext()
				.getSharedPreferences(OMNI_HELPER_PREFS_NAME, Context.MODE_PRIVATE);
		// Returns "" until some feedback has been accepted by the portal.
		return settings.getString("sent_feedback_id", "");

	}

	public static void setFeedbackSentId(String feedback_id) {
		SharedPreferences settings = MyApplication.getAppContext()
				.getSharedPreferences(OMNI_HELPER_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("sent_feedback_id", feedback_id);
		editor.commit();
	}
}
