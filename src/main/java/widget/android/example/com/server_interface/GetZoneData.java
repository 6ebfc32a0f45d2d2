/*
 * Fetches the call discount for the phone's current cell and publishes it to shared app state. On
 * an LTE network no request is made, and both percentages in GlobalSaver become "--". Otherwise
 * the stored access token and the GSM cell id go to ServerInterface.getFromServer under
 * "getZoneDiscount", and the reply is parsed as JSON. An error reply leads to a FIRST_TIME
 * broadcast, either at once or after LoginHelper refreshes the token. A good reply fills
 * GlobalSaver and the matching BalanceTotals rows, then broadcasts a view refresh or a discount
 * toast depending on the intent's extras.
 */
package widget.android.example.com.server_interface;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONObject;

import widget.android.example.com.app_specific.GlobalSaver;
import widget.android.example.com.app_specific.MyApplication;
import widget.android.example.com.dynamic_priceplan.BalanceTotals;
import widget.android.example.com.helpers.LoginHelper;
import widget.android.example.com.helpers.SharedPreferencesHelper;
import widget.android.example.com.models.BCReceiver;
import fi.melvono.mtntablet.server_interface.HTTPReturnType;
import fi.melvono.mtntablet.server_interface.ServerInterface;

public class GetZoneData extends IntentService {

    private static final String DEBUG_NAME = GetZoneData.class.getSimpleName();
    private SharedPreferencesHelper widget_prefs ;
    /**
     * The three reply values are instance fields, not locals, so a key missing from a later reply
     * keeps the value an earlier intent stored on the same service instance.
     */
    String offNetDiscount = null;
    String onNetDiscount = null;
    String ZoneText =  null;

    public GetZoneData (){
        super("GetZoneData");
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so the blocking network call
     * below is allowed here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("SBONGILE","running");

        TelephonyManager Tel = (TelephonyManager) MyApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        boolean is4GConnected =  Tel.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE;
        if (is4GConnected){

            // The LTE path sends no broadcast and leaves BalanceTotals and the text unchanged.
            GlobalSaver.getInstance().mtnTomtnPercentage = "--";
            GlobalSaver.getInstance().mtnTootherPercentage = "--";
        }
        else {
            String url_part = "/payments/v2/";
            widget_prefs = new SharedPreferencesHelper("widget_shared_pref");

            Hashtable<String,String> params = new Hashtable<>();
            params.put("token", widget_prefs.getString("access_token"));

            try {

                Log.i(DEBUG_NAME, "here on zoneData: " );
                TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                // A null location, or one that is not a GsmCellLocation, throws here, and the
                // outer catch ends the run with only a log line.
                GsmCellLocation location = (GsmCellLocation) tm.getCellLocation();
                // Create a wrap-around cell ID for devices using a 16-bit CID.
                int cid = location.getCid() & 0xffff;
                // Example: a CID of 0x1A2B3C keeps its low 16 bits, 0x2B3C, and is sent as
                // "11068"; an unknown CID of -1 becomes 65535.
                Log.d("Cellid: ",String.valueOf(cid));
                params.put("cellid",String.valueOf(cid));


                HTTPReturnType server_response = ServerInterface.getFromServer(true, ServerInterface.server_url + url_part, "getZoneDiscount", params);

                // A body that is not a JSON object throws JSONException, which the outer handler
                // catches, so nothing is broadcast.
                JSONObject json_received = new JSONObject(server_response.content);


                if (json_received.has("errorDescription")) {
                    Log.i("GetZo neData:", "here" + json_received.get("status"));
                    // The equality holds only when status is the JSON string "11336"; a numeric
                    // 11336 is parsed as an Integer and falls to the refresh branch.
                    if (json_received.get("status").equals("11336")) {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("widget.android.example.com.models.FIRST_TIME");
                        MyApplication.getContext().sendBroadcast(broadcastIntent);

                    } else {
                        Hashtable<String, String> response = LoginHelper.getInstance().refreshAccessToken();
                        // Any refresh status other than "11336" ends in the same FIRST_TIME
                        // broadcast; a refresh status of "11336" ends the run with no broadcast.
                        if (response.get("status").compareTo("11336") != 0) {
                            // send the login request if there was a successfull refresh of the accesstoken
                            if (response.get("status").compareTo("success")
                                    == 0) {
                                //Immediately go login since there is still a valid accesstoken
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("widget.android.example.com.models.FIRST_TIME");
                                MyApplication.getContext().sendBroadcast(broadcastIntent);


                            } else {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("widget.android.example.com.models.FIRST_TIME");
                                MyApplication.getContext().sendBroadcast(broadcastIntent);
                            }
                        }
                    }

                } else {

                    // Each value is copied only when its key is present, so an absent key leaves
                    // the field as it was.
                    if(json_received.has("offNetDiscount") && json_received.getString("offNetDiscount") != null){
                         offNetDiscount  = json_received.getString("offNetDiscount");

                    }
                    if (json_received.has("text") && json_received.getString("text") != null){
                        ZoneText  = json_received.getString("text");
                    }
                    if(json_received.has("onNetDiscount") && json_received.getString("onNetDiscount") != null){
                         onNetDiscount  = json_received.getString("onNetDiscount");
                    }

                    if (offNetDiscount != null || onNetDiscount != null){
                        Log.i("GetZon eData:", "not null");
                        String OffNetDiscountextracted;
                        try{
                             // Only the text before the first "%" is kept: "15%" gives "15", and
                             // "15" stays "15"; the "%" is added back below. A null discount
                             // throws in split, the catch keeps null, and the null test below
                             // turns it into "--".
                             OffNetDiscountextracted = offNetDiscount.split("\\%")[0];
                        }
                        catch(Exception e){
                             OffNetDiscountextracted = offNetDiscount;
                        }
                        Log.i("GetZon eData:",OffNetDiscountextracted);

                        String OnNetDiscountextracted;
                        try{
                            OnNetDiscountextracted = onNetDiscount.split("\\%")[0];
                        }
                        catch(Exception e){
                            OnNetDiscountextracted = onNetDiscount;
                        }

                        // A discount the response lacks gets the "--" placeholder.
                        GlobalSaver.getInstance().mtnTomtnPercentage = onNetDiscount == null ? "--" : OnNetDiscountextracted + "%";
                        GlobalSaver.getInstance().mtnTootherPercentage = offNetDiscount == null ? "--" : OffNetDiscountextracted + "%";
                        // Without a "text" key this is empty.
                        GlobalSaver.getInstance().text = json_received.optString("text");

                        try {
                            // Both times parse onto the same epoch day, so the difference is the
                            // discount window in milliseconds: "08:00:00" to "17:30:00" gives
                            // 34200000. An end earlier than the start gives a negative value, and
                            // a missing key or a bad format leaves newRefreshDateZones unchanged.
                            DateFormat df = new SimpleDateFormat("HH:mm:ss");
                            Date date1 = df.parse(json_received.get("startTimeOfDiscount").toString());
                            Log.i(DEBUG_NAME, "date1:"+ date1.toString());
                            Date date2 = df.parse(json_received.get("endTimeOfDiscount").toString());
                            Log.i(DEBUG_NAME, "date2:"+ date2.toString());
                            GlobalSaver.getInstance().newRefreshDateZones = date2.getTime() - date1.getTime();
                            Log.i(DEBUG_NAME, "date3:"+ GlobalSaver.getInstance().newRefreshDateZones);

                        }
                        catch(Exception e){
                            Log.i(DEBUG_NAME, "kaas: " + e.getMessage());
                        }




                        // Every entry named "mtntomtn" or "mtntoother" is updated, not only the
                        // first, using the formatted strings just stored in GlobalSaver.
                        for (int x = 0; x < BalanceTotals.getInstance().BalanceTypeTotals_TOTALS.size(); x++) {
                            if (BalanceTotals.getInstance().BalanceTypeTotals_TOTALS.get(x).getName().equals("mtntomtn")) {
                                BalanceTotals.getInstance().BalanceTypeTotals_TOTALS.get(x).setTotal(GlobalSaver.getInstance().mtnTomtnPercentage);
                                Log.i(DEBUG_NAME,"setting mtntomtn to: "+GlobalSaver.getInstance().mtnTomtnPercentage);
                            }
                            if (BalanceTotals.getInstance().BalanceTypeTotals_TOTALS.get(x).getName().equals("mtntoother")) {
                                BalanceTotals.getInstance().BalanceTypeTotals_TOTALS.get(x).setTotal(GlobalSaver.getInstance().mtnTootherPercentage);
                                Log.i(DEBUG_NAME,"setting mtntoother to: "+GlobalSaver.getInstance().mtnTootherPercentage);
                            }
                        }
                        // When "text" is absent this throws, and the optString value set earlier
                        // stays; otherwise the same text is stored again.
                        try{
                            GlobalSaver.getInstance().text = json_received.get("text").toString();
                        }
                        catch (Exception e){
                            Log.e(DEBUG_NAME,"text to show in toast");
                        }

                    try{
                        // With extras, a non-empty "from" sends REFRESH_VIEW and an empty one
                        // sends nothing. Extras without "from" make getStringExtra return null, so
                        // the equals call throws and the catch below logs it. Without extras, the
                        // discount toast is requested.
                        Bundle extras = intent.getExtras();
                        if (extras != null) {
                            String from      = intent.getStringExtra("from");
                            if(!from.equals(""))
                            {
                                Log.i(DEBUG_NAME, "RefreshView from getZ oneData");
                                Intent temp_intent = new Intent();
                                temp_intent.setAction("widget.android.example.com.models.PROCESS").putExtra(BCReceiver.METHOD_TO_START, BCReceiver.REFRESH_VIEW);
                                MyApplication.getContext().sendBroadcast(temp_intent);
                            }

                        }
                        else {
                            Log.i(DEBUG_NAME, "show toast");
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("widget.android.example.com.models.PROCESS").putExtra(BCReceiver.METHOD_TO_START, BCReceiver.TOAST_DISCOUNTS);
                            MyApplication.getContext().sendBroadcast(broadcastIntent);
                        }
                    }
                    catch(Exception e){
                            Log.i(DEBUG_NAME, "asdasd" + e.getMessage());

                    }



        }

                    else

        {
            // Neither discount is known, so there is only a log line, with no state change and no
            // broadcast.
            Log.i("GetZon eData:","asdasdasdasdasdasdasd");

        }
    }

    }catch(Exception e){
        // Failures of the cell lookup, the request, the parsing or the token refresh all end here
        // with a log line; state already written before the failure stays.
        Log.i("GetZo neData:",e.getMessage());

    }

 }
 }
}
