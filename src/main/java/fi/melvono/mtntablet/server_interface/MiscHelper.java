/*
 * Asks the payments server for the current user's zone discount, authenticated with the access
 * token LoginHelper keeps in preferences, and flattens the JSON reply into a Hashtable with a
 * "status" key.
 */
package fi.melvono.mtntablet.server_interface;

import java.util.Hashtable;

import org.json.JSONObject;

public class MiscHelper {

	// Tag for LogCat
	private static final String DEBUG_NAME = "[MiscHelper]";

	// Variables related to singleton pattern
	private static MiscHelper instance = null;

	// This is true when the helper object is busy
	public boolean busy = false;

	// Private constructor related to singleton pattern
	private MiscHelper() {

	}

	// Singleton pattern related method
	public static MiscHelper getInstance() {

		if (instance == null) {

			instance = new MiscHelper();
		}

		return instance;
	}

	public Hashtable<String, String> getZoneDiscount(int cell_id) throws Exception {

		// This is the url part
		String url_part = "/payments/v2/";

		// Structure for return values
		Hashtable<String, String> toreturn = new Hashtable<String, String>();

		try {

			// First create the url_params
			Hashtable<String, String> params = new Hashtable<String, String>();

			params.put("token", LoginHelper.getAccessToken());

			// This is a optional parameter
			if (cell_id != -1) {
				// -1 means no cell, and the cellId parameter is then left out entirely; any other
				// value, negative ones included, is sent as decimal text.
				params.put("cellId", "" + cell_id);
			}

			// Do the zone discount request
			HTTPReturnType server_response = ServerInterface.getFromServer(
					true, (ServerInterface.server_url + url_part),
					"getZoneDiscount", params);

			JSONObject json_received = new JSONObject(server_response.content);

			// In case we have error message
			if (json_received.has("errorDescription")) {

				toreturn.put("status", (String) json_received.get("status"));
				toreturn.put("errorDescription",
						(String) json_received.get("errorDescription"));
			}

			// In case we seem to have succeeded
			else {

				// Reply fields are renamed for callers, such as offNetDiscount to "off_net"; a
				// missing field throws JSONException and a non-string value ClassCastException,
				// both passed on, so a partial result is never returned.
				toreturn.put("status", "success");

				toreturn.put("off_net",
						(String) json_received.get("offNetDiscount"));
				toreturn.put("on_net",
						(String) json_received.get("onNetDiscount"));
				toreturn.put("start_date",
						(String) json_received.get("startTimeOfDiscount"));
				toreturn.put("end_date",
						(String) json_received.get("endTimeOfDiscount"));
				toreturn.put("text", (String) json_received.get("text"));
			}

		} catch (Exception e) {
			// Pass the exception forward
			throw e;
		}

		return toreturn;
	}
}
