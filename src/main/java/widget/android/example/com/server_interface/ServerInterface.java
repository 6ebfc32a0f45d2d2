/*
 * Builds GET, JSON POST and form POST requests against server endpoints and hands them to
 * HttpInterface, returning its HTTPReturnType unchanged. init fills the shared static endpoint and
 * client fields and the set of query keys that skip URL encoding, so it should run before
 * getFromServer. Each request method looks its name or URL up in func_timeouts and uses the
 * timeout overload only on a match. Logging records only the target URL, never parameters, bodies
 * or responses.
 */
package widget.android.example.com.server_interface;

import android.util.Log;

import com.velretro.mymtnza.hybrid.Welcome;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import widget.android.example.com.app_specific.MyApplication;

public class ServerInterface {

    public static final String MAG_PROTOCOL_VERSION = "v1";
    public static final String MAG_PROTOCOL_VERSION2 = "v2";

    public static final String RESPONSE_STATUS = "status";
    public static final String RESPONSE_TOKEN = "token";
    public static final String RESPONSE_REDIRECT_URL = "redirect_url";
    public static final String REDO_REFRESH = "redoRefresh";
    public static final String RESPONSE_ERROR_DESC = "errorDescription";

    private static String DEBUG_NAME = ServerInterface.class.getSimpleName();
    /*
     * Server URLs
     */
    public static String server_url = null;
    public static String client_id = null;
    public static String client_id_untrusted = null;
    public static String client_secret = null;
    public static String client_secret_untrusted = null;
    public static String encryption_key = null;

    public static String omni_server_url = null;


    /**
     * Each row pairs a function name with a timeout string. The string is parsed to an int on
     * every call and passed to the HttpInterface overload that takes a timeout.
     */
    static final String func_timeouts[][] = {{"registerMeter", "120000"}};
    /**
     * Only the keys matter, because lookups use containsKey and every value is empty. Query
     * parameters with these keys are appended raw instead of URL-encoded.
     */
    static final HashMap<String, String> ignore_encoding_params = new HashMap();

    /**
     * Endpoint and client fields are filled only when live_environment is true; otherwise they
     * stay null. The no-encoding keys are added in both cases, and calling init again just re-puts
     * the same keys.
     */
    public static void init(boolean live_environment) {

        if(!live_environment)
            Log.i(DEBUG_NAME,"Not using live environment");
        else {
            Log.i(DEBUG_NAME,"live environment");

            // Both server URLs get "/api" appended to the value returned by Welcome.gg.
            ServerInterface.server_url = Welcome.gg("62", MyApplication.getContext()) + "/api";
            ServerInterface.client_id = Welcome.gg("47", MyApplication.getContext());
            ServerInterface.client_id_untrusted = Welcome.gg("53", MyApplication.getContext());
            ServerInterface.client_secret = Welcome.gg("49", MyApplication.getContext());
            ServerInterface.client_secret_untrusted = Welcome.gg("54", MyApplication.getContext());
            ServerInterface.encryption_key = Welcome.gg("57", MyApplication.getContext());
            ServerInterface.omni_server_url = Welcome.gg("65", MyApplication.getContext()) + "/api";

        }


        // If init has not run, this map is empty and getFromServer URL-encodes every parameter.
        ignore_encoding_params.put("cookie","");
        ignore_encoding_params.put("scope","");
        ignore_encoding_params.put("redirectUri","");
        ignore_encoding_params.put("code","");
        ignore_encoding_params.put("refreshToken","");
        ignore_encoding_params.put("token","");
        ignore_encoding_params.put("pin","");
        ignore_encoding_params.put("cellId","");

    }

    public static HTTPReturnType getFromServer(boolean https, String base_url, String function, Hashtable<String, String> param_pairs) throws Exception {
        return getFromServer(https, base_url, function, param_pairs, null);
    }

    /**
     * Joins param_pairs into a query string, encoding each value with UTF-8 unless its key is in
     * ignore_encoding_params. For example, {pin="12 34", name="a b"} yields pin=12 34 and
     * name=a+b. Hashtable enumeration order is unspecified, so parameter order can change between
     * runs.
     */
    public static HTTPReturnType getFromServer(boolean https, String base_url, String function, Hashtable<String, String> param_pairs, Hashtable<String, String> header_pairs) throws Exception {
        String param_string = "";
        int custom_timeout = -1;


        int param_counter = 0;
        if (null != param_pairs) {
            for (Enumeration<String> e = param_pairs.keys(); e.hasMoreElements(); ) {
                Object p = e.nextElement();
                Object param_val = param_pairs.get(p);

                try{
                    // If encoding fails, the parameter is dropped and only logged, and the loop
                    // carries on with the rest.
                    param_string += (0 == param_counter ? "" : "&") + p.toString() + "=" + (ignore_encoding_params.containsKey(p.toString()) ? param_val.toString() : URLEncoder.encode(param_val.toString(), "utf-8"));
                } catch (Exception ex){
                    Log.i(DEBUG_NAME, "adding param to url issue: " + ex.getMessage());
                }
                param_counter++;
            }
            // A non-null but empty table still produces a lone "?".
            param_string = "?" + param_string;
        }

        // Only function is encoded. base_url is inserted as given, so it must supply the host and
        // trailing path separator, and the https flag only picks the scheme.
        String url = (true == https ? "https://" : "http://") + base_url + URLEncoder.encode(function, "utf-8") + param_string;

        // The loop does not break, so if names repeated, the last matching row would win. -1 means
        // no custom timeout.
        for (int i = 0; i < func_timeouts.length; i++) {
            if (0 == func_timeouts[i][0].compareTo(function))
                custom_timeout = Integer.parseInt(func_timeouts[i][1]);
        }

        // the query string may carry tokens and pins, so it is left out of the log
        String log_url = url.substring(0, url.length() - param_string.length());

        Log.i(DEBUG_NAME, "Doing GET from: " + log_url);

        if (-1 != custom_timeout)
            Log.i(DEBUG_NAME, "Using custom timeout for url " + log_url + " : " + custom_timeout);

        // A -1 custom_timeout selects the overload without a timeout argument.
        HTTPReturnType server_response = (-1 == custom_timeout ? HttpInterface.doGET(url, header_pairs) : HttpInterface.doGET(url, header_pairs, custom_timeout));

        // the response may carry tokens, so its content is left out of the log
        Log.i(DEBUG_NAME, "Received response from: " + log_url);

        return server_response;
    }

    /**
     * Here the timeout table is matched against the whole URL rather than a function name, so a
     * row applies only when the URL equals its name exactly.
     */
    public static HTTPReturnType postJSONToServer(String url, JSONObject json) throws Exception {
        int custom_timeout = -1;

        for (int i = 0; i < func_timeouts.length; i++) {
            if (0 == func_timeouts[i][0].compareTo(url))
                custom_timeout = Integer.parseInt(func_timeouts[i][1]);
        }

        // the body and the response may carry tokens, pins and secrets, so they are left out of the log
        Log.i("[ServerInterface]","Doing POST to: " + url);

        if (-1 != custom_timeout)
            Log.i("[ServerInterface]", "Using custom timeout for url " + url + " : " + custom_timeout);

        HTTPReturnType server_response = (-1 == custom_timeout ? HttpInterface.doJSONPOST(url, json) : HttpInterface.doJSONPOST(url, json, custom_timeout));

        Log.i("[ServerInterface]","Received response from: " + url);

        return server_response;
    }


    /**
     * Sends the name/value pairs through HttpInterface.doPOST, with the same exact-URL timeout
     * lookup as the JSON variant.
     */
    public static HTTPReturnType postToServer(String url, ArrayList<NameValuePair> json) throws Exception {
        int custom_timeout = -1;

        for (int i = 0; i < func_timeouts.length; i++) {
            if (0 == func_timeouts[i][0].compareTo(url))
                custom_timeout = Integer.parseInt(func_timeouts[i][1]);
        }

        // the parameters and the response may carry tokens, pins and secrets, so they are left out of the log
        Log.i("[ServerInterface]", "Posting to: " + url);

        if (-1 != custom_timeout)
            Log.i("[ServerInterface]", "Using custom timeout for url " + url + " : " + custom_timeout);

        HTTPReturnType server_response = (-1 == custom_timeout ? HttpInterface.doPOST(url, json) : HttpInterface.doPOST(url, json, custom_timeout));

        Log.i("[ServerInterface]", "Received response from: " + url);

        return server_response;
    }
}
