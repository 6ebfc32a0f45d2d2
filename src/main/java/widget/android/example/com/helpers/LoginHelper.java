/*
 * Runs the login cycle against the server's /oauth/v1/ endpoints. doLoginPhase1 authenticates the
 * subscriber and authorises the app to get a grant code. doLoginPhase2 exchanges that code for
 * access and refresh tokens and then fetches the number. refreshAccessToken later renews the
 * access token from the stored refresh token. doAuthSub repeats only the subscriber check, sending
 * the stored number encrypted in a Y-MSISDN header. Each step tries up to four times and reports
 * through a returned Hashtable, with status keys on success or errorDescription on failure.
 */
package widget.android.example.com.helpers;

import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

import org.json.JSONObject;

import widget.android.example.com.app_specific.MyApplication;
import widget.android.example.com.models.BCReceiver;
import fi.melvono.mtntablet.server_interface.HTTPReturnType;
import fi.melvono.mtntablet.server_interface.RC4MTN;
import fi.melvono.mtntablet.server_interface.ServerInterface;

/**
 * LoginHelper
 * @brief Methods which mantain and handle various steps of Login cycle of the application
 * <p>
 * Instance created of this Class Same is used whole time running the Application by
 * means of getInstance() Singular class instance.## Login Related Functions
 *
 */
public class LoginHelper {
    private static final String DEBUG_NAME = LoginHelper.class.getSimpleName();
    /**
     * getInstance creates a single instance lazily and shares it. widget_prefs is reassigned by
     * several methods, so it refers to whichever helper the latest call created.
     */
    private static LoginHelper instance = null;
    public boolean busy = false;

    private SharedPreferencesHelper widget_prefs;

    private LoginHelper() {
    }

    public static LoginHelper getInstance() {
        if (instance == null) {
            instance = new LoginHelper();
        }
        return instance;
    }

    public String formatMSISDN(String msisdn) {
        // Replaces the first character, whatever it is, with "27": "0123" gives "27123". An empty
        // string makes substring(1) throw.
        String to_process = "27" + msisdn.substring(1);
        to_process = to_process.trim();
        return to_process;
    }

    public Hashtable<String, String> doLoginPhase1(String msisdn) throws Exception {

        String url_part = "/oauth/v1/";
        String sub_cookie = "";
        boolean sub_authentication = false;
        boolean authoriseApp_authentication = false;

        Hashtable<String, String> to_return = new Hashtable<String, String>();
        Hashtable<String, String> params = new Hashtable<String, String>();

        boolean use_https = false;
        HTTPReturnType server_response = null;

        params.put("Cache-Control", "no-cache");


        try {

            // The loop runs for i = 0 to 3, so at most four requests are made. Once the flag is
            // set, the remaining iterations skip the request, so the first success ends the
            // retries.
            for (int i = 0; i <= 3; i++) {
                if (!sub_authentication) {
                    // Sent with use_https false, and the reply body must be JSON. An unparsable
                    // body, or a success reply without a cookie, jumps to the catch below and
                    // abandons the remaining attempts.
                    server_response = ServerInterface.getFromServer(use_https, ServerInterface.server_url + url_part, "authenticateSub", null, params);
                    JSONObject json_received = new JSONObject(server_response.content);
                    if (json_received.has("errorDescription")) {
                        sub_authentication = false;
                        Log.i(DEBUG_NAME, "error" + json_received.get("status"));
                    } else {
                        sub_authentication = true;
                        // This cookie is sent as the cookie parameter of the authoriseApp request
                        // that follows.
                        sub_cookie = (String) json_received.get("cookie");
                    }
                }
            }
        } catch (Exception e) {
            Log.i(DEBUG_NAME, "issue inside authenticatesub: " + e.getMessage());
            to_return.put("errorDescription", "authenticateSub");
            // On failure, the WIDGET_RUNNING key is removed from the widget preferences before
            // errorDescription "authenticateSub" is returned.
            widget_prefs = new SharedPreferencesHelper(SharedPreferencesHelper.WIDGET_SHARED_PREF);
            widget_prefs.clearSpecific(BCReceiver.WIDGET_RUNNING);
            return to_return;
        }

        if (!sub_authentication) {
            to_return.put("errorDescription", "no_sim");
        } else {
            Log.i(DEBUG_NAME,"sucess with cookie");
            // if authSub than authoriseApp;
            try {
                for (int i = 0; i <= 3; i++) {
                    if (!authoriseApp_authentication) {
                        params = new Hashtable<String, String>();
                        params.put("scope", "getBalance,v2_getbalancesummary,v2_getzonediscount,getmsisdn,v2_getmsisdn");
                        params.put("responseType", "code");
                        params.put("cookie", sub_cookie);
                        params.put("clientId", ServerInterface.client_id);
                        server_response = ServerInterface.getFromServer(true, ServerInterface.server_url + url_part, "authoriseApp", params);
                        String temp_string = "";
                        String[] splitted;
                        temp_string = server_response.header.get("mtn_location");
                        splitted = temp_string.split("\\?");
                        temp_string = splitted[splitted.length - 1];
                        splitted = temp_string.split("\\=");
                        int temp_pos = temp_string.indexOf('=');
                        String temp_value = temp_string.substring(temp_pos + 1);
                        temp_string = splitted[0];
                        // An "error" key, or any other key, leaves the flag false so the next
                        // attempt runs. Only "code" counts as success.
                        if (temp_string.compareTo("error") == 0) {
                            authoriseApp_authentication = false;
                        } else if (temp_string.compareTo("code") == 0) {
                            authoriseApp_authentication = true;
                            to_return.put("status", "success");
                            to_return.put("token", temp_value);
                        }
                    }
                }
                                /* Set appropriate errors */

                if (!authoriseApp_authentication) {
                    to_return.put("errorDescription", "no_sim");
                } else {
                    Log.i(DEBUG_NAME,"sucess with code");
                }
            } catch (Exception e) {
                // widget_prefs can still be null here, because this method sets it only on the
                // authenticateSub failure path.
                if (widget_prefs == null) {
                    widget_prefs = new SharedPreferencesHelper(SharedPreferencesHelper.WIDGET_SHARED_PREF);
                }
                widget_prefs.clearSpecific(BCReceiver.WIDGET_RUNNING);
                Log.i(DEBUG_NAME,"AuthoriseApp issue widget couldnot start");
                to_return.put("errorDescription", "authoriseApp");
            }
        }


        return to_return;
    }

    public Hashtable<String, String> doLoginPhase2(String msisdn, String grant_token) throws Exception {

        String url_part = "/oauth/v1/";
        String msisdn_local = "";
        boolean get_access_refresh_tokens = false;
        JSONObject json_received = new JSONObject();

        Hashtable<String, String> to_return = new Hashtable<String, String>();
        Hashtable<String, String> params = new Hashtable<String, String>();
        HTTPReturnType server_response = null;

        /* GetToken (getAccess and refresh tokens) */
        try {
            // The same four-attempt pattern is used here. The grant_token from doLoginPhase1's
            // "token" entry is reused on every attempt, and an errorDescription reply simply
            // triggers another try.
            for (int i = 0; i <= 3; i++) {
                if (!get_access_refresh_tokens) {
                    params = new Hashtable<String, String>();
                    params.put("code", grant_token);
                    params.put("grantType", "authorizationCode");
                    params.put("clientId", ServerInterface.client_id);
                    params.put("clientSecret", ServerInterface.client_secret);
                    server_response = ServerInterface.getFromServer(true, ServerInterface.server_url + url_part, "getToken/", params);
                    json_received = new JSONObject(server_response.content);
                    if (json_received.has("errorDescription")) {
                        get_access_refresh_tokens = false;
                    } else {
                        get_access_refresh_tokens = true;
                        to_return.put("status", "success");
                        // Both tokens are returned to the caller rather than saved in preferences
                        // here.
                        to_return.put("access_token", (String) json_received.get("accessToken"));
                        to_return.put("refresh_token", (String) json_received.get("refreshToken"));
                    }
                }
            }
            if (!get_access_refresh_tokens) {
                to_return.put("errorDescription", "no_sim");
                return to_return;
            }
        } catch (Exception e) {
            to_return.put("errorDescription", "no_sim");
            return to_return;
        }

		/* Get Msisdn from server */
        try {
            // A failure here is only logged, so the result still reports success with tokens but
            // has no "msisdn" key. getMSISDN returns "" when the server answers with an error.
            msisdn_local = LoginHelper.getMSISDN(to_return.get("access_token"));
            to_return.put("msisdn", msisdn_local);
        } catch (Exception e) {
            Log.i(DEBUG_NAME, "Issue in getting msisdn from server: " + e.getMessage());
        }
        return to_return;
    }

    public Hashtable<String, String> doAuthSub() throws Exception {

        String url_part = "/oauth/v1/";
        boolean sub_authentication = false;

        Hashtable<String, String> to_return = new Hashtable<String, String>();
        Hashtable<String, String> params = new Hashtable<String, String>();

        boolean use_https = false;
        HTTPReturnType server_response = null;

        params.put("Cache-Control", "no-cache");
        widget_prefs = new SharedPreferencesHelper(SharedPreferencesHelper.WIDGET_SHARED_PREF);
        // Reads the number saved under "msisdn". formatMSISDN needs it to be non-empty.
        String msisdn = formatMSISDN(widget_prefs.getString("msisdn"));
        try {
            // If encryption fails, the header is left out and the request still goes out. trim
            // removes the line breaks that Base64.DEFAULT adds.
            params.put("Y-MSISDN", encryptMSISDN(msisdn).trim());
        } catch (Exception e) {
        }
        Log.i(DEBUG_NAME, "Encrypted MSISDN: " + params.get("Y-MSISDN"));

        try {
            for (int i = 0; i <= 3; i++) {
                if (!sub_authentication) {
                    server_response = ServerInterface.getFromServer(use_https, ServerInterface.server_url + url_part, "authenticateSub", null, params);
                    JSONObject json_received = new JSONObject(server_response.content);
                    if (json_received.has("errorDescription")) {
                        sub_authentication = false;
                        Log.i(DEBUG_NAME, "error" + json_received.get("status"));
                    } else {
                        sub_authentication = true;
                        // Success is reported with the exact status string "successfull".
                        to_return.put("status", "successfull");
                    }
                }
            }
            if (!sub_authentication) {
                to_return.put("errorDescription", "error");
            } else {
                Log.i(DEBUG_NAME,"sucess with cookie after doing authsub with wifi");
            }
            return to_return;
        } catch (Exception e) {
            Log.i(DEBUG_NAME, "issue inside authenticatesub: " + e.getMessage());
            to_return.put("errorDescription", "authenticateSub");
        }
        return to_return;
    }

    public Hashtable<String, String> refreshAccessToken() throws Exception {

        JSONObject json_received = new JSONObject();
        String url_part = "/oauth/v1/";
        boolean refresh_token = false;
        int counter = 0;
        widget_prefs = new SharedPreferencesHelper(SharedPreferencesHelper.WIDGET_SHARED_PREF);
        Hashtable<String, String> toreturn = new Hashtable<String, String>();
        try {
            Hashtable<String, String> params = new Hashtable<String, String>();
            // getString returns "" when no refresh token has been stored, and that empty value is
            // still sent.
            params.put("refreshToken", widget_prefs.getString("refresh_token"));
            params.put("grantType", "refreshToken");
            // The client id and secret are sent only when StateHelper.connection_trusted is set.
            if (StateHelper.connection_trusted) {
                params.put("clientId", ServerInterface.client_id);
                params.put("clientSecret", ServerInterface.client_secret);
            }
            HTTPReturnType server_response = null;
            for (int i = 0; i <= 3; i++) {
                if (!refresh_token) {
                    server_response = ServerInterface.getFromServer(true, ServerInterface.server_url + url_part, "refreshToken/", params);
                    json_received = new JSONObject(server_response.content);
                    // An "invalid ip" reply only increases counter. Any other error is copied into
                    // the result, and each later error overwrites the one before.
                    if (json_received.has("errorDescription")){
                        String reply = ((String) json_received.get("errorDescription"));
                        if(reply.toLowerCase().contains("invalid ip")) {
                            counter++;
                        }else{
                            toreturn.put("status",(String)json_received.get("status") );
                            toreturn.put("errorDescription",(String)json_received.get("errorDescription") );
                        }
                    }
                        else refresh_token = true;
                }
            }

            // With at most four attempts, three or more "invalid ip" replies broadcast
            // BALANCE_ERROR to BCReceiver through the PROCESS action.
            if(counter >= 3) {
                Intent balance_error_intent = new Intent();
                balance_error_intent.setAction("widget.android.example.com.models.PROCESS")
                        .putExtra(BCReceiver.METHOD_TO_START, BCReceiver.BALANCE_ERROR);
                MyApplication.getContext().sendBroadcast(balance_error_intent);
            }

            if (refresh_token) {//IF TRUE PROCEED
                // The new access token is saved in the widget preferences, while the stored
                // refresh token is left as it was.
                widget_prefs.saveString("access_token",(String) json_received.get("accessToken"));
                toreturn.put("status", "success");

            } else {
                // When every attempt fails, status "11327" sets BCReceiver.firstConnect and
                // broadcasts CLEAN_LOGIN, and any other status broadcasts BALANCE_ERROR. A reply
                // with no status throws a JSONException here, which is rethrown to the caller.
                if (json_received.get("status").equals("11327")) {
                    BCReceiver.firstConnect = true;
                    Intent clean_login_intent = new Intent();
                    clean_login_intent.setAction("widget.android.example.com.models.PROCESS")
                            .putExtra(BCReceiver.METHOD_TO_START, BCReceiver.CLEAN_LOGIN);
                    MyApplication.getContext().sendBroadcast(clean_login_intent);
                } else {
                    Intent balance_error_intent = new Intent();
                    balance_error_intent.setAction("widget.android.example.com.models.PROCESS")
                            .putExtra(BCReceiver.METHOD_TO_START, BCReceiver.BALANCE_ERROR);
                    MyApplication.getContext().sendBroadcast(balance_error_intent);
                }
            }
            return toreturn;//SUCCESS OR ERROR RETURNED {status , errordescription}
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Get msisdn from server
     */
    public static String getMSISDN(String access_token) throws Exception {
        try {
            String msisdn = "";
            String url_part = "/subinfo/v1/";
            Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("token", access_token);
            HTTPReturnType server_response = null;
            server_response = ServerInterface.getFromServer(true, ServerInterface.server_url + url_part, "getMSISDN", params);
            JSONObject json_received = new JSONObject(server_response.content);
            if (json_received.has("errorDescription")) {
                msisdn = "";
            } else {
                try {
                    msisdn = (String) json_received.get("address");
                    // Drops the first seven characters of address and puts "0" in front:
                    // "abcdefg123" gives "0123". A shorter address throws, and the method returns
                    // "".
                    msisdn = "0" + msisdn.substring(7);
                } catch (Exception e) {
                    msisdn = "";
                }
            }
            return msisdn;
        } catch (Exception e) {
            throw e;
        }
    }

    private String encryptMSISDN(String msisdn) throws Exception {
        try {
            // Uses the same RC4 scheme with an MD5-derived key as EncryptionHelper.encryptMSISDN,
            // but without the local-number rewrite and without writing VariableManager.hash.
            RC4MTN encryption = new RC4MTN(md5(ServerInterface.encryption_key));
            String cipher = Base64.encodeToString(encryption.rc4(msisdn.getBytes()), Base64.DEFAULT);
            return cipher;
        } catch (Exception e) {
            Log.i(DEBUG_NAME, "Exception thrown: " + e);
            throw e;
        }
    }

    /**
     * Hashes given string with the MD5 algorithm
     */
    private byte[] md5(String text) throws NoSuchAlgorithmException {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(text.getBytes(), 0, text.getBytes().length);
            return md5.digest();
        } catch (NoSuchAlgorithmException e) {
            throw e;
        }
    }

}
