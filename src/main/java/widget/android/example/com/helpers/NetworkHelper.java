/*
 * Reports the current link as one of three labels, "data", "wifi" or "noconnection". It reads the
 * mobile and Wi-Fi states from ConnectivityManager through the application context. Mobile data is
 * checked first, so a device connected on both reports "data".
 */
package widget.android.example.com.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import widget.android.example.com.app_specific.MyApplication;

public class NetworkHelper {
    private static String DEBUG_NAME = NetworkHelper.class.getSimpleName();
    public static String DataConnection = "data";
    public static String WifiConnection = "wifi";
    public static String NoConnection = "noconnection";


    public static  String getConnectionType(Context context) {
        ConnectivityManager connection_manager = (ConnectivityManager) MyApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A device without a mobile radio, such as a Wi-Fi-only tablet, has no mobile network info.
        NetworkInfo mobile_info = connection_manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // A missing mobile entry counts as UNKNOWN, so the Wi-Fi check still runs.
        NetworkInfo.State mobile = mobile_info == null ? NetworkInfo.State.UNKNOWN : mobile_info.getState();
        NetworkInfo.State wifi = connection_manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        // Any state other than CONNECTED on both links, CONNECTING for example, leaves the
        // noconnection label.
        String connection_label = NoConnection;

        if (mobile == NetworkInfo.State.CONNECTED) {
            Log.i(DEBUG_NAME, "Data connection");
            connection_label = DataConnection;
        } else if (wifi == NetworkInfo.State.CONNECTED) {
            Log.i(DEBUG_NAME, "WIFI connection");
            connection_label = WifiConnection;
        } else {
            Log.i(DEBUG_NAME, "Other connection");
        }
        return connection_label;
    }
}
