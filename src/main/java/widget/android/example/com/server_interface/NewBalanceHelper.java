/*
 * Fetches a subscriber's balance data with the access token kept in the widget's shared
 * preferences, and reports how the fetch went as a one-entry "status" table. The lazily created
 * single instance holds no state of its own: refreshBalanceData calls get twice, first for the
 * summary and then for the balance. Only when both replies carry no error description are they
 * kept in the static VariableManager.summarydetails_v2 and VariableManager.details fields, after
 * which BalanceConfig.addAllTotals runs. A failed fetch leaves those fields as they were.
 */
package widget.android.example.com.server_interface;

import java.util.Hashtable;

import org.json.JSONObject;

import fi.melvono.mtntablet.server_interface.HTTPReturnType;
import fi.melvono.mtntablet.server_interface.ServerInterface;
import widget.android.example.com.app_specific.MyApplication;
import widget.android.example.com.app_specific.VariableManager;
import widget.android.example.com.helpers.BalanceConfig;
import widget.android.example.com.helpers.LoginHelper;
import widget.android.example.com.helpers.SharedPreferencesHelper;

/**
 * Fetches the balance summary and balance with the stored access token and builds the balance
 * rows. The result's status is "success"; "refresh" when an expired token was refreshed, so the
 * caller asks again; "authsub" when the server saw another IP (11316); else the server's status.
 */
public class NewBalanceHelper {

    /**
     * Created on the first getInstance call and returned by every call after it.
     */
    private static NewBalanceHelper instance = null;

    private NewBalanceHelper() { }

    public static NewBalanceHelper getInstance() {
        if (instance == null) {
            instance = new NewBalanceHelper();
        }
        return instance;
    }

    public Hashtable<String, String> refreshBalanceData() throws Exception {
        Hashtable<String, String> to_return = new Hashtable<String, String>();
        Hashtable<String, String> params = new Hashtable<String, String>();
        // An absent or stale token is still sent; the server's reply status then decides the
        // outcome below.
        params.put("token", new SharedPreferencesHelper(SharedPreferencesHelper.WIDGET_SHARED_PREF).getString("access_token"));

        JSONObject summary = get("/payments/v2/", "getBalanceSummary", params);
        // The balance request is sent only when the summary has no error description. Otherwise
        // the summary itself becomes the error reply, so one check below covers a failure of
        // either request.
        JSONObject details = summary.has(ServerInterface.RESPONSE_ERROR_DESC) ? summary : get("/payments/v1/", "getBalance", params);
        if (details.has(ServerInterface.RESPONSE_ERROR_DESC)) {
            String status = details.getString(ServerInterface.RESPONSE_STATUS);
            // For 11336 the status becomes "refresh" only when the token refresh reports
            // "success"; if the refresh fails, the status stays "11336" and is passed back
            // unchanged.
            if (status.equals("11336"))
                status = "success".equals(LoginHelper.getInstance().refreshAccessToken().get("status")) ? "refresh" : status;
            else if (status.equals("11316"))
                status = "authsub";
            to_return.put("status", status);
            return to_return;
        }

        // Both replies are stored before addAllTotals runs, and only on this error-free path.
        VariableManager.summarydetails_v2 = summary;
        VariableManager.details = details;
        BalanceConfig.getInstance(MyApplication.getContext(), false).addAllTotals();
        to_return.put("status", "success");
        return to_return;
    }

    /**
     * Joins server_url with url_part to form the address and passes the function name and
     * parameters to the server call. The reply content is parsed as a JSON object, so a reply that
     * is not a JSON object makes this throw to the caller.
     */
    private JSONObject get(String url_part, String function, Hashtable<String, String> params) throws Exception {
        HTTPReturnType server_response = ServerInterface.getFromServer(true, ServerInterface.server_url + url_part, function, params);
        return new JSONObject(server_response.content);
    }
}
