/*
 * Keeps session and account state in public static fields that any code can read and change, with
 * no instance needed. init checks whether the package named by myMTNza_uri is installed and
 * records the result in myMTNza_app_installed and myMTNza_version. Those two fields mean nothing
 * until init has run.
 */
package widget.android.example.com.app_specific;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import org.json.JSONObject;

public class VariableManager {

    public static byte[] hash;
    public static String DEBUG_NAME = "VariableManager";
    public static String myMTNza_uri = "fi.melvono.mtntablet";
    /**
     * Stays empty unless init finds the package; a failed lookup leaves it unchanged rather than
     * clearing it.
     */
    public static String myMTNza_version = "";
    public static boolean myMTNza_app_installed = false;
    public static String header = "";
    public static JSONObject details = null;
    public static JSONObject summarydetails = null;
    public static JSONObject summarydetails_v2 = null;
    public static JSONObject discount = null;
    public static String accessToken = null;
    public static String refreshToken = null;
    public static String MSISDN = null;
    public static String cookieFailedReason = null;
    public static String pricePlan = null;
    public static String code = "";
    public static String cookie = "";
    public static int subType = 1;
    public static boolean non_mtn = false;
    public static boolean logged_in = false;
    public static boolean wasredirected = false;
    public static boolean cookiefailed = false;
    public static boolean cookieloaded = false;
    public static boolean force = false;
    public static boolean waiting_for_auth = false;
    public static boolean had_invalid_ip = false;
    public static boolean should_login = false;

    public static void init(Context appCtx) {
        try {
            MyApplication.getContext().getPackageManager().getPackageInfo(MyApplication.getContext().getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e) {
        }

        try {
            // Throws NameNotFoundException when the package is absent, so the lines below run only
            // when it is installed.
            appCtx.getPackageManager().getPackageInfo(myMTNza_uri, PackageManager.GET_ACTIVITIES);
            myMTNza_app_installed = true;
            // The version name gets a prefix, so a versionName of 5.1 yields "versioning=5.1".
            myMTNza_version = "versioning=" + appCtx.getPackageManager().getPackageInfo(myMTNza_uri, PackageManager.GET_ACTIVITIES).versionName;
            Log.i(DEBUG_NAME, "myMTNza app installed: " + myMTNza_version);
        }
        catch(Exception e) {
            myMTNza_app_installed = false;
            Log.i(DEBUG_NAME, "myMTNza app not installed: " + e.getMessage());
        }
    }
}
