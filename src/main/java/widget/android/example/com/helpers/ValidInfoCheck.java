/*
 * Checks on a timer whether the phone's serving cell has changed and, when it has and a user is
 * signed in, asks the app to refresh balances. run reads the GSM cell id, keeps its low 16 bits in
 * the static cellId, and compares it as text with the id saved under stored_cell_id in
 * widget_shared_pref. The new id is saved only when an access token and MSISDN are both stored, so
 * a change seen while signed out is seen again on the next run. anyServerCall instead sends a
 * balance-summary request through ServerHelper with this object as its delegate.
 */
package widget.android.example.com.helpers;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.util.TimerTask;

import org.json.JSONObject;

import widget.android.example.com.app_specific.GlobalSaver;
import widget.android.example.com.app_specific.MyApplication;
import widget.android.example.com.app_specific.VariableManager;
import widget.android.example.com.models.BCReceiver;

public class ValidInfoCheck extends TimerTask implements ServerHelperInterface{

    private static String DEBUG_NAME = "ValidInfoCheck";

    Context context;

    /**
     * Last masked cell id read by run, shared by all instances; it stays -1 until a run gets past
     * the cell lookup.
     */
    public static int cellId = -1;

    public ValidInfoCheck(Context con) {
        context = con;
    }


    @Override
    public void run() {

        try {
            TelephonyManager telephonyManager = (TelephonyManager) MyApplication.getContext().getSystemService(context.TELEPHONY_SERVICE);
            // The cast fails when the location is not GSM, and getCid fails when it is null;
            // either way the catch below ends the run with nothing saved or sent.
            GsmCellLocation location = (GsmCellLocation) telephonyManager.getCellLocation();
            int cell_id = location.getCid();

            // Keeps only the low 16 bits: a cid of 0x1A2B3C4D becomes 0x3C4D, which is stored and
            // compared as 15437.
            cellId = cell_id & 0xffff;

            SharedPreferencesHelper widget_prefs = new SharedPreferencesHelper("widget_shared_pref");
            String stored_cellid = widget_prefs.getString("stored_cell_id");
            Log.e("Server cellid", "Server cellid from " + stored_cellid + " to " + String.valueOf(cellId));
            if (!stored_cellid.equals(String.valueOf(cellId))) {
                String msisdn = widget_prefs.getString("MSISDN");
                String access_token = widget_prefs.getString("access_token");
                Log.e("Server cellid has change", "Server cellid has change from " + stored_cellid + " to " + String.valueOf(cellId));
                Log.e("Server cellid has change", "Server msisdn " + msisdn + " to " + msisdn);
                Log.e("Server cellid has change", "Server accessToken " + (access_token != null && !access_token.equals("") ? "set" : "not set"));

                if (access_token != null && !access_token.equals("") && msisdn != null && !msisdn.equals("")) {
                    // Saving only after the sign-in check gives one broadcast per cell change
                    // while signed in.
                    widget_prefs.saveString("stored_cell_id", String.valueOf(cellId));
                    //launch a balance refresh
                    Intent intent = new Intent();
                    intent.setAction("widget.android.example.com.models.PROCESS")
                            .putExtra(BCReceiver.METHOD_TO_START, BCReceiver.REFRESH_BALANCES);
                    context.sendBroadcast(intent);
                }
            } else {
                // An unchanged cell clears the shared do_call flag; a changed cell leaves it as it
                // was.
                GlobalSaver.getInstance().do_call = false;
            }

            Log.i(DEBUG_NAME, "" + GlobalSaver.getInstance().do_call);


            Log.i(DEBUG_NAME, "" + GlobalSaver.getInstance().do_call);
        } catch (Exception e) {
        Log.i(DEBUG_NAME, "issue on TimerTask");
    }
    }


    /**
     * Loads the saved tokens and MSISDN into VariableManager and, only when token and MSISDN are
     * both non-empty, requests payments/v2/getBalanceSummary with the access token appended as the
     * token query parameter. The VariableManager flag is set true for WiFi, false for mobile data,
     * and left unchanged for any other connection string.
     */
    private void anyServerCall(String connection_used, int from_where) {

        if (connection_used.equals(NetworkHelper.DataConnection)) {
            VariableManager.non_mtn = false;
        } else if (connection_used.equals(NetworkHelper.WifiConnection)) {
            VariableManager.non_mtn = true;
        }

        SharedPreferencesHelper widget_prefs = new SharedPreferencesHelper("widget_shared_pref");

        VariableManager.accessToken = widget_prefs.getString("access_token");
        VariableManager.refreshToken = widget_prefs.getString("refresh_token");
        VariableManager.MSISDN = widget_prefs.getString("MSISDN");

        Log.i(DEBUG_NAME, "Start clean login thread new connection");
        try {

            Log.i(DEBUG_NAME, "anyServerCall from timer :");
            ServerHelper server = ServerHelper.getInstance(MyApplication.getContext());
            //send dialog
            server.show_dialog = true;
            //send delegate
            server.delegate = this;

            // from_where only holds when no request is made, because the request path overwrites
            // load_details with 3.
            server.load_details = from_where;

            // Set before the token check, so it is true even when nothing is requested.
            VariableManager.should_login = true;

            if ((VariableManager.accessToken == null || VariableManager.accessToken.equals("")) ||
                    (VariableManager.MSISDN == null || VariableManager.MSISDN.equals(""))) {
                    Log.e(DEBUG_NAME, "Dont do anything");

            } else {
                server.webservice_callindex = 999;
                server.load_details = 3;
                String postUrl = "?token=";
                if (VariableManager.accessToken != null){
                    postUrl+=VariableManager.accessToken;
                }
                Log.e(DEBUG_NAME, "Doing the BALANCE REFRSHS !!! with URL " + "payments/v2/getBalanceSummary");
                server.requestFunction("payments/v2/getBalanceSummary"+postUrl);
            }


            Log.i(DEBUG_NAME, "Doing the login!!!");

        } catch (Exception ex) {
            Log.e("Exception logggin in !!", "Exception logggin in !!" + ex.getMessage());
        }

    }

    /**
     * All three callbacks are empty, so replies from ServerHelper to this delegate have no effect
     * here.
     */
    @Override
    public void reloadData(JSONObject dict) {

    }

    @Override
    public void cookieInfoUpdate(JSONObject dict) {

    }

    @Override
    public void showToast(String msg) {

    }
}
