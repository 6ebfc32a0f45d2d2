/*
 * Every request goes through get, which splits a relative path into a folder, a function name and
 * query parameters before calling ServerInterface.getFromServer. Failures never escape the public
 * methods: failure turns each exception into a JSON error reply, so callers always receive JSON
 * text. The login steps depend on each other in order: step 1 stores the cookie that step 2 sends,
 * step 2 stores the code that step 3 trades, and step 3 stores the tokens that refresh reads.
 * getLoginInfo reads the SharedPreferences given to the constructor, while the steps write through
 * Main.
 */
package com.velretro.mymtnza.hybrid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import fi.melvono.mtntablet.server_interface.HTTPReturnType;
import fi.melvono.mtntablet.server_interface.ServerInterface;
import widget.android.example.com.helpers.EncryptionHelper;

/**
 * The pages' way to the operator's servers: their relative API paths go through the app's
 * ServerInterface, the sign-in steps of the login page keep what they get under the store's keys
 * (Main.setKeyValuePair), and the progress dialog the pages ask for is shown on the UI thread.
 */
public class MTNCommunications {

    private static final String DEBUG_NAME = "[MTNCommunications]";

    // Last reply of specifiedRequest (of whichever request ended last: each caller takes its own
    // reply from what specifiedRequest returns); an error reply when the request failed, never null
    public JSONObject specified_request_response_json = new JSONObject();
    /**
     * Text form of the field above; "{}" until the first request.
     */
    public String specified_request_response_json_string = "{}";

    private final SharedPreferences sharedPreferences;
    private ProgressDialog progressDialog;

    public MTNCommunications(SharedPreferences sharedPreferences, Context context) {
        this.sharedPreferences = sharedPreferences;
        // The context argument is not kept.
        ServerInterface.init(true);
    }

    // url: a path on the operator's API with its query, e.g. "oauth/v1/authenticateSub";
    // headerUrl "1" sends it over HTTPS, anything else over HTTP
    public String specifiedRequest(String url, String headerUrl) {
        JSONObject json;
        String string;
        try {
            // Parameters come only from the query inside url, because get moves them into this
            // empty table.
            string = get(url, "1".equals(headerUrl), new Hashtable<String, String>(), null).content;
            // Content that is not JSON throws here, so both fields get the error reply instead.
            json = new JSONObject(string);
        } catch (Exception e) {
            json = failure(e);
            string = json.toString();
        }
        specified_request_response_json = json;
        specified_request_response_json_string = string;
        return string;
    }

    // The stored credentials the login page starts from
    public String getLoginInfo(Context context) {
        Map<String, String> info = new HashMap<String, String>();
        // A missing key yields "", so the reply always carries all three names.
        for (String key : new String[] {"MSISDN", "accessToken", "refreshToken"}) {
            info.put(key, sharedPreferences.getString(key, ""));
        }
        return new JSONObject(info).toString();
    }

    // Step 1: authenticate the subscriber, by the number typed (sent encrypted, over HTTPS) or,
    // with no number, by the mobile network; keeps the cookie
    public String performStep1(String url, String number) {
        Hashtable<String, String> headers = null;
        try {
            // A null or empty number selects network identification, which gets no headers and
            // goes over HTTP.
            if (number != null && number.length() > 0) {
                headers = new Hashtable<String, String>();
                headers.put("Y-MSISDN", EncryptionHelper.encryptMSISDN(number).trim());
                headers.put("Cache-Control", "no-cache");
                // The number is also kept unencrypted under uneditedMSISDN.
                Main.setKeyValuePair("uneditedMSISDN", number);
            }
            // HTTPS is chosen exactly when headers were built, that is, when a number was typed.
            JSONObject reply = new JSONObject(get(url, headers != null, new Hashtable<String, String>(), headers).content);
            // A reply without a cookie leaves the previously stored cookie in place.
            if (reply.has("cookie")) {
                Main.setKeyValuePair("cookie", reply.getString("cookie"));
            }
            return reply.toString();
        } catch (Exception e) {
            return failure(e).toString();
        }
    }

    // Step 2: authorise the app with the cookie; keeps the code the redirect carries
    public String performStep2(String url) {
        try {
            Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("scope", "getbalance,getmsisdn,getbalancesummary,doloadbundle,activatebundle,deactivatebundle,dovoucherrecharge,v2_getzonediscount,v2_getbalancesummary,getusagehistory");
            params.put("responseType", "code");
            params.put("cookie", Main.getValueForKey("cookie"));
            params.put("clientId", ServerInterface.client_id);
            params.put("redirectUri", ServerInterface.redirect_url);
            // A reply without the mtn_location header gives null here, and the
            // NullPointerException becomes an error reply.
            String location = get(url, true, params, null).header.get("mtn_location");
            // Only the first query pair counts, and its value runs to the end:
            // "redirect?code=AB12" gives name "code" and value "AB12", while "?code=A&state=B"
            // gives value "A&state=B". A query with no '=' throws and becomes an error reply.
            String query = location.substring(location.indexOf('?') + 1);
            String name = query.substring(0, query.indexOf('='));
            String value = query.substring(query.indexOf('=') + 1);
            Map<String, String> reply = new HashMap<String, String>();
            if (name.equals("code")) {
                Main.setKeyValuePair("code", value);
                reply.put("code", value);
            } else {
                // Any other first name, such as error, is passed back as the status.
                reply.put("status", value);
            }
            return new JSONObject(reply).toString();
        } catch (Exception e) {
            return failure(e).toString();
        }
    }

    // Step 3: trade the code for the tokens and keep them
    public String performStep3(String url) {
        try {
            Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("code", Main.getValueForKey("code"));
            params.put("grantType", "authorizationCode");
            params.put("clientId", ServerInterface.client_id);
            params.put("clientSecret", ServerInterface.client_secret);
            params.put("redirectUri", ServerInterface.redirect_url);
            JSONObject reply = new JSONObject(get(url, true, params, null).content);
            // accessToken is stored before refreshToken is read, so a reply lacking refreshToken
            // throws after the access token was already kept.
            if (reply.has("accessToken")) {
                Main.setKeyValuePair("accessToken", reply.getString("accessToken"));
                Main.setKeyValuePair("refreshToken", reply.getString("refreshToken"));
            }
            return reply.toString();
        } catch (Exception e) {
            return failure(e).toString();
        }
    }

    // Fresh balances for the page element htmlElementId, kept under balancesSummary
    public String refresh(String htmlElementId) {
        // The token sits in the query, so get moves it into the parameters; "1" selects HTTPS.
        String reply = specifiedRequest("payments/v2/getBalanceSummary?token=" + Main.getValueForKey("accessToken"), "1");
        // An error reply is stored here too, replacing the last good summary.
        Main.setKeyValuePair("balancesSummary", reply);
        return reply;
    }

    /**
     * context must be an Activity or the cast throws. The dialog is built once, on the first call,
     * and later calls reuse it with the new message.
     */
    public void displayDialog(final Context context, final String message) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(context);
                }
                progressDialog.setMessage(message);
                progressDialog.show();
            }
        });
    }

    /**
     * Does nothing when displayDialog was never called.
     */
    public void dismissDialog(Context context) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    // GET of a relative path: its query joins params, its last segment is the function
    private HTTPReturnType get(String url, boolean https, Hashtable<String, String> params, Hashtable<String, String> headers) throws Exception {
        // Trace for "payments/v2/getBalanceSummary?token=t1": the path becomes
        // "payments/v2/getBalanceSummary" and params gains token=t1.
        String path = url;
        if (url.indexOf('?') >= 0) {
            path = url.substring(0, url.indexOf('?'));
            for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
                // Pairs with no '=' or an empty name are skipped. Names and values are
                // URL-decoded, and a query value replaces a same-named entry already in params,
                // which is the caller's table modified in place.
                if (pair.indexOf('=') > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
                }
            }
        }
        // For "payments/v2/getBalanceSummary" the last slash is at index 11, so the folder is
        // "payments/v2/" and the function is "getBalanceSummary". A path without a slash gives -1,
        // an empty folder, and the whole path as the function.
        int slash = path.lastIndexOf('/');
        return ServerInterface.getFromServer(https, ServerInterface.server_url + "/" + path.substring(0, slash + 1), path.substring(slash + 1), params, headers);
    }

    private static JSONObject failure(Exception e) {
        Log.e(DEBUG_NAME, "Request failed: " + e);
        Map<String, String> reply = new HashMap<String, String>();
        reply.put("status", "error");
        // A null message is written as the text "null".
        reply.put("errorDescription", String.valueOf(e.getMessage()));
        return new JSONObject(reply);
    }
}
