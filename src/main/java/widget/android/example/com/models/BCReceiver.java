/*
 * Receives every broadcast that drives the balance home-screen widgets and turns each one into a
 * login, a balance or zone refresh, a redraw, or a reset to dashes. Connectivity changes and the
 * FIRST_TIME action go through tryConnect, which checks for placed widgets, the stored SIM serial
 * and the saved access token, then re-broadcasts a PROCESS intent whose METHOD_TO_START extra
 * picks the branch in onReceive. anyServerCall hands the actual request to the ServerHelper
 * singleton with this receiver as delegate, and refreshFullView rebuilds both widget sizes from
 * the cached balance lists. State is shared through static fields in GlobalSaver, VariableManager,
 * BalanceTotals and StateHelper and through the "widget_shared_pref" preferences file, and most
 * steps run in later onReceive calls because they are chained through sendBroadcast rather than
 * called directly.
 */
package widget.android.example.com.models;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fi.melvono.mtntablet.R;

import java.lang.reflect.Type;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import widget.android.example.com.app_specific.GlobalSaver;
import widget.android.example.com.app_specific.MyApplication;
import widget.android.example.com.app_specific.VariableManager;
import widget.android.example.com.dynamic_priceplan.BalanceTotals;
import widget.android.example.com.dynamic_priceplan.BalanceTotalsDB;
import widget.android.example.com.helpers.BalanceConfig;
import widget.android.example.com.helpers.EncryptionHelper;
import widget.android.example.com.helpers.LoginHelper;
import widget.android.example.com.helpers.NetworkHelper;
import widget.android.example.com.helpers.ServerHelper;
import widget.android.example.com.helpers.ServerHelperInterface;
import widget.android.example.com.helpers.SharedPreferencesHelper;
import widget.android.example.com.helpers.StateHelper;
import widget.android.example.com.helpers.ValidInfoCheck;
import widget.android.example.com.mtn_widget.MTNWidget;
import widget.android.example.com.mtn_widget.MTNWidgetSmall;
import widget.android.example.com.server_interface.GetZoneData;
import widget.android.example.com.server_interface.NewBalanceHelper;
import fi.melvono.mtntablet.server_interface.ServerInterface;

/**
 * The platform creates a new receiver object for each manifest-declared broadcast, so instance
 * fields such as widget_prefs last only for one onReceive call, while the static fields below live
 * as long as the process. Implementing ServerHelperInterface lets anyServerCall register this
 * object as the ServerHelper delegate.
 */
public class BCReceiver extends BroadcastReceiver implements ServerHelperInterface{

    /**
     * Log tag for every Log.i and Log.d call in this class and its inner classes.
     */
    private static String DEBUG_NAME = BCReceiver.class.getSimpleName();

    /**
     * Extra key read by the PROCESS branch of onReceive; its value is one of the method names that
     * follow, and each name selects one if-block there.
     */
    public static String METHOD_TO_START = "methodToStart";
    public static String CLEAN_LOGIN = "cleanLogin";
    /**
     * Value sent by RefreshBalanceThread together with the BALANCE_ZONE extra when the balance
     * service reports "authsub" or an unrecognised status.
     */
    public static String AUTH_SUB = "wifiAuth";
    public static String REFRESH_BALANCES = "refreshBalances";
    public static String REFRESH_ZONE = "refreshZone";
    /**
     * Sent whenever a login or refresh fails, including from onReceive's own catch block; the
     * matching branch writes "--" into both widget sizes, stops the zone data service and shows an
     * error toast.
     */
    public static String BALANCE_ERROR = "balanceError";
    public static String REFRESH_VIEW = "refreshView";
    /**
     * Broadcast at the start of every CLEAN_LOGIN so the periodic ValidInfoCheck timer starts in
     * its own onReceive call, independent of whether the login request succeeds.
     */
    public static String TOAST_DISCOUNTS = "toastDiscounts";

    /**
     * Actions attached to the refresh icon and logo through getPendingSelfIntent, which builds an
     * explicit intent for this class, so they arrive here without any intent filter.
     */
    private final static String LOGO_CLICKED = "logoClick";
    private final static String REFRESH_CLICKED = "refreshClick";

    private static String TO_NAVIGATE = "toNavigate";
    private static String TO_ADD = "";
    private static String BALANCE_NAME_TO_EXTRACT = "balance";
    private static String BALANCE_VALUE_TO_EXTRACT = "";

    /**
     * Preference key set to "true" by tryConnect when a network is up and a widget is placed; the
     * no-network path reads it to decide whether to blank the widgets.
     */
    public static String WIDGET_RUNNING = "widgetRunning";

    /**
     * BALANCE_ZONE is the extra key and BALANCE_HELPER and ZONE are its values; AuthSubThread
     * compares its method field against the two values to choose which refresh to broadcast.
     */
    public static String BALANCE_ZONE = "balance";
    public static String BALANCE_HELPER = "balanceHelper";
    public static String ZONE = "zone";

    /**
     * Recreated just before every read or write instead of being reused, and also reassigned from
     * inner classes, so whichever preferences file it points to depends only on the last
     * assignment.
     */
    private SharedPreferencesHelper widget_prefs;

    private static String BALANCE = "balance";
    /**
     * Set true after a disconnect, after a successful balance refresh, or when no usable token
     * exists on the current connection, and false once tryConnect has sent a refresh on data or
     * Wi-Fi.
     */
    public static boolean firstConnect = true;

    /**
     * Wall-clock millis of the last accepted refresh click; starting at 0 means the first click in
     * a process always passes the two-minute check.
     */
    private static long last_refresh_click = 0;

    /**
     * Entry point for every action: the PROCESS action is split by its METHOD_TO_START extra,
     * click actions from the widget layouts are matched by action string, and boot, shutdown,
     * connectivity and FIRST_TIME actions manage stored state. Any exception thrown anywhere in
     * the dispatch is caught at the end, which clears the access token and sends BALANCE_ERROR.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Must happen first because every helper used below, and refreshFullView, reads the
        // context back through MyApplication.getContext().
        MyApplication.setContext(context);


        // One try spans the whole dispatch so any failure, including a null action or a missing
        // METHOD_TO_START extra, ends in the catch block's token clearing and BALANCE_ERROR
        // broadcast.
        try {
            if (intent.getAction().equals("widget.android.example.com.models.PROCESS")) {

                // A PROCESS intent without this extra leaves method null, so the first
                // method.equals call throws and the catch block below runs the error path.
                String method = intent.getStringExtra(METHOD_TO_START);
                Log.i(DEBUG_NAME, "onReceiver Process from intent: " + method);

                // Read once for the whole PROCESS call; anyServerCall uses it to decide whether
                // the request is sent as a data or a Wi-Fi request.
                final String connection = NetworkHelper.getConnectionType(MyApplication.getContext());

                // Full login path, reached from tryConnect when no access token is stored and the
                // connection is mobile data.
                if (method.equals(CLEAN_LOGIN)) {
                    // The discounts broadcast is only queued here; it is handled in a later
                    // onReceive call, so the timer it starts does not wait for the login below.
                    Intent toast_discounts_intent = new Intent();
                    toast_discounts_intent.setAction("widget.android.example.com.models.PROCESS").putExtra(METHOD_TO_START, TOAST_DISCOUNTS);
                    MyApplication.getContext().sendBroadcast(toast_discounts_intent);
                    Log.i(DEBUG_NAME, "onReceiver CLEAN_LOGIN: " + CLEAN_LOGIN + "so reload balance config");
                    // True when the login was triggered by the FIRST_TIME action and false for a
                    // plain connectivity change; a missing extra also gives false.
                    boolean doReload = intent.getBooleanExtra("doReload", false);
                    BalanceConfig.getInstance(MyApplication.getContext(), doReload);

                    // ServerInterface and VariableManager are reinitialised before anyServerCall
                    // because it immediately overwrites VariableManager token and MSISDN fields
                    // and expects that state to exist.
                    ServerInterface.init(true);
                    VariableManager.init(MyApplication.getContext());
                    // Passes load_details 1; with no stored token anyServerCall takes its login
                    // branch, and with a token and MSISDN it switches to the balance request with
                    // load_details 3.
                    anyServerCall(connection, 1);

                    Log.i(DEBUG_NAME, "New thread started");
                }

                if (method.equals(TOAST_DISCOUNTS)) {

                    //if still busy
                    if (!GlobalSaver.isBusy) {

                        // Contract price plans never start the check; the plan string is
                        // lowercased first so "Contract" and "CONTRACT" are also skipped.
                        if (!StateHelper.priceplan.toLowerCase().equals("contract")) {
                            Log.i(DEBUG_NAME, "Starting timer `herevlaidinfocheck");
                            Timer timer = new Timer();
                            //5minutes
                            timer.scheduleAtFixedRate(new ValidInfoCheck(MyApplication.getContext()), 1, 300000);

                            GlobalSaver.isBusy = true;
                        }
                    }
                }

                if (method.equals(REFRESH_BALANCES)) {

                    Log.e("BRoadcaster REFRESH_ BALANCESNow clear", "BRoadcaster REFRESH_ BALANCESNow clear");
                    Log.e("BRoadcaster REFRESH_ BALANCESNow clear", "BRoadcaster REFRESH_ BALANCESNow clear");
                    Log.e("BRoadcaster REFRESH_ BALANCESNow clear", "BRoadcaster REFRESH_ BALANCESNow clear");
                    Log.e("BRoadcaster REFRESH_ BALANCESNow clear", "BRoadcaster REFRESH_ BALANCESNow clear");
                    Log.e("BRoadcaster REFRESH_ BALANCESNow clear", "BRoadcaster REFRESH_ BALANCESNow clear");


                    // Both static balance lists are emptied so the next server response fills them
                    // from scratch; the null check only guards the totals list.
                    if (BalanceTotals.BalanceTypeTotals_TOTALS != null) {
                        BalanceTotals.BalanceTypeTotals.clear();

                        BalanceTotals.BalanceTypeTotals_TOTALS.clear();
                    }

                    // Clearing the busy flag here lets the next TOAST_DISCOUNTS broadcast schedule
                    // a new ValidInfoCheck timer.
                    GlobalSaver.isBusy = false;

                    widget_prefs = new SharedPreferencesHelper("widget_shared_pref");

                    String widget_old_token = widget_prefs.getString("access_token");

                    // A saved token means a login already happened, so the request goes straight
                    // to the balance refresh; anyServerCall still checks the MSISDN and falls back
                    // to login if that is empty.
                    if (widget_old_token != null && !widget_old_token.equals("")) {
                        anyServerCall(connection, 3);
                    } else {

                        // do FIRST_TIME 's stuff ...
                        Log.e("FIrst time because  widget_old_token", "FIrst time because  widget_old_token");
                        Log.e("FIrst time because  widget_old_token", "FIrst time because  widget_old_token");
                        // With no token the receiver re-enters through FIRST_TIME, which onReceive
                        // routes to tryConnect with doReload true so the full connection check
                        // runs again.
                        Intent first_time_intent = new Intent();
                        first_time_intent.setAction("widget.android.example.com.models.FIRST_TIME");
                        context.sendBroadcast(first_time_intent);
                    }
                }

                // Sent after LoginRunnablePhase2 saves new tokens and by AuthSubThread; it uses
                // the same server call as a balance refresh, with load_details 3.
                if (method.equals(REFRESH_ZONE)) {
                    Log.e("WAIT REFRESH_ZONE", "WAIT REFRESH_ZONE timer noOOOOO");
                    anyServerCall(connection, 3);
                }


                // Only redraws from cached lists; no network call is made on this path.
                if (method.equals(REFRESH_VIEW)) {
                    refreshFullView();
                }

                // Failure path: two placeholder totals rows are built so a later redraw also shows
                // dashes instead of stale numbers.
                if (method.equals(BALANCE_ERROR)) {

                    Log.i(DEBUG_NAME, "dashes");

                    widget_prefs = new SharedPreferencesHelper("widget_shared_pref");
                    // Rows keyed by the two zone names read in refreshFullView, each holding "--"
                    // as its total.
                    BalanceTotalsDB mtn_to_mtn_row = new BalanceTotalsDB();
                    mtn_to_mtn_row.setName("mtntomtn");
                    BalanceTotalsDB mtn_to_other_row = new BalanceTotalsDB();
                    mtn_to_other_row.setName("mtntoother");

                    mtn_to_mtn_row.setTotal("--");
                    mtn_to_other_row.setTotal("--");

                    // Only touches the small widget if at least one instance is placed; a
                    // RemoteViews built from scratch replaces the whole layout, so only the three
                    // fields set below carry content.
                    ComponentName small_widget = new ComponentName(MyApplication.getContext(), MTNWidgetSmall.class);
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(MyApplication.getContext());
                    int[] allWidgetIds = appWidgetManager.getAppWidgetIds(small_widget);
                    if (allWidgetIds.length >= 1) {
                        RemoteViews remoteViews = new RemoteViews(MyApplication.getContext().getPackageName(), R.layout.widget_layout_small_size);

                        // The totals list is cleared and refilled before each widget update, so it
                        // ends with exactly the two dash rows even when both widget sizes are
                        // placed.
                        BalanceTotals.BalanceTypeTotals_TOTALS.clear();
                        BalanceTotals.BalanceTypeTotals_TOTALS.add(mtn_to_mtn_row);
                        BalanceTotals.BalanceTypeTotals_TOTALS.add(mtn_to_other_row);

                        remoteViews.setTextViewText(R.id.mtnTomtnPercentage, "--");
                        remoteViews.setTextViewText(R.id.mtnTootherPercentage, "--");
                        remoteViews.setTextViewText(R.id.otherPercentage, " " + Html.fromHtml("<b> --</b>"));

                        appWidgetManager.updateAppWidget(allWidgetIds, remoteViews);

                        Log.i(DEBUG_NAME, "going");
                    }

                    // Same reset for the large layout, which has no otherPercentage field, so only
                    // the two zone percentage fields are set.
                    ComponentName big_widget = new ComponentName(MyApplication.getContext(), MTNWidget.class);
                    appWidgetManager = AppWidgetManager.getInstance(MyApplication.getContext());
                    allWidgetIds = appWidgetManager.getAppWidgetIds(big_widget);
                    if (allWidgetIds.length >= 1) {
                        RemoteViews remoteViews = new RemoteViews(MyApplication.getContext().getPackageName(), R.layout.widget_layout);

                        BalanceTotals.BalanceTypeTotals_TOTALS.clear();

                        BalanceTotals.BalanceTypeTotals_TOTALS.add(mtn_to_mtn_row);
                        BalanceTotals.BalanceTypeTotals_TOTALS.add(mtn_to_other_row);

                        remoteViews.setTextViewText(R.id.mtnTomtnPercentage, "--");
                        remoteViews.setTextViewText(R.id.mtnTootherPercentage, "--");

                        appWidgetManager.updateAppWidget(allWidgetIds, remoteViews);

                        Log.i(DEBUG_NAME, "goingbig");
                    }

                    // Stopping the zone data service ends zone updates until something starts the
                    // service again.
                    Intent zone_data_intent = new Intent(MyApplication.getContext(), GetZoneData.class);
                    context.stopService(zone_data_intent);
                    Log.i(DEBUG_NAME, "Timer Stopped");

                    // CountDownTimer(9000, 1000) calls show() about once a second for nine seconds
                    // and once more at the end, which keeps the short toast on screen for roughly
                    // that long. The timer posts to the main looper that onReceive runs on.
                    final Toast toast = Toast.makeText(MyApplication.getContext(), MyApplication.getContext().getResources().getString(R.string.balance_helper_issue), Toast.LENGTH_SHORT);

                    toast.show();

                    new CountDownTimer(9000, 1000)
                    {
                        @Override
                        public void onTick(long millisUntilFinished) {toast.show();}
                        @Override
                        public void onFinish() {toast.show();}
                    }.start();

                }
            } else if (intent.getAction().equals("com.velretro.SCROLL_LIST")) {
                // Both scroll actions start ScrollThroughList; isBig tells it which layout to page
                // through. The actions come from ScrollIntent with the screen names "SCROLL_LIST"
                // and "SCROLL_SMALL".
                Intent scroll_intent = new Intent(context, ScrollThroughList.class).putExtra("isBig", true);
                context.startService(scroll_intent);

            } else if (intent.getAction().equals("com.velretro.SCROLL_SMALL")) {
                Intent scroll_intent = new Intent(context, ScrollThroughList.class).putExtra("isBig", false);
                context.startService(scroll_intent);

            } else if (intent.getAction().equals("com.velretro.zoneclick")) {

                Log.e("It is zone lcikkckckck", "It is zone lcikkckckck");

                // The zone text is only toasted when it is non-empty and an active network exists;
                // otherwise the click does nothing.
                if (GlobalSaver.text != null) {
                    if (!GlobalSaver.text.equals("") && isConnectedToNetwork(context)) {
                        Toast.makeText(MyApplication.getContext(), GlobalSaver.text, Toast.LENGTH_SHORT).show();
                    }
                }

            } else if (intent.getAction().equals("com.velretro.rand")) {
                // airtime clicks need no handling here
            } else if (intent.getAction().equals("com.velretro.data")) {
                // Balance-type clicks built by BalanceClick arrive with the action prefix plus the
                // type name, for example "data"; here they are only logged.
                Log.i(DEBUG_NAME, "type Click");
            } else if (intent.getAction().equals("com.velretro.sms")) {
                Log.i(DEBUG_NAME, "type Click");
            } else if (intent.getAction().equals("com.velretro.minutes")) {
                Log.i(DEBUG_NAME, "type Click");
            } else if (intent.getAction().equals("com.velretro.voice")) {
                Log.i(DEBUG_NAME, "type Click");
            } else if (intent.getAction().equals("com.velretro.unbilledUsage")) {
                Log.i(DEBUG_NAME, "type Click");
            } else if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {

                // Shutdown only creates a preferences helper; nothing is written or cleared.
                widget_prefs = new SharedPreferencesHelper("widget_shared_pref");
            } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {

                // Boot wipes the whole widget preferences file, including tokens, the stored SIM
                // serial and WIDGET_RUNNING, so the next connection check follows the no-token
                // path.
                widget_prefs = new SharedPreferencesHelper("widget_shared_pref");
                widget_prefs.clearPrefs();
            }else if (LOGO_CLICKED.equals(intent.getAction())) {

                VariableManager.init(MyApplication.getContext());

                // When the app checked by VariableManager is installed its launcher intent is
                // started; otherwise the store page for the same package is opened instead.
                if(VariableManager.myMTNza_app_installed){
                    Intent LaunchIntent = MyApplication.getContext().getPackageManager().getLaunchIntentForPackage("fi.melvono.mtntablet");
                    context.startActivity(LaunchIntent);
                }else{
                    try {
                        Intent store_intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+"fi.melvono.mtntablet"));
                        // NEW_TASK is required when an activity is started from a non-activity
                        // context; a failure, for example no handler for the link, is only logged.
                        store_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MyApplication.getContext().startActivity(store_intent);
                    } catch (Exception e) {
                        Log.i(DEBUG_NAME, "Exception: " + e.getMessage());
                    }

                }

            } else if (REFRESH_CLICKED.equals(intent.getAction())) {
                Log.i(DEBUG_NAME, "Refresh clicked on BCReceiver");

                // The busy flag is reset before the throttle check, so even a rejected click lets
                // the next TOAST_DISCOUNTS broadcast start a timer.
                GlobalSaver.isBusy = false;

                // Allows one refresh per 120000 ms, two minutes. Example: with the last accepted
                // click at 1,000,000 ms, a click at 1,100,000 is rejected because it needs at
                // least 1,120,000, and a click at 1,130,000 passes and becomes the new reference.
                if(System.currentTimeMillis() >= last_refresh_click+120000){
                    last_refresh_click = System.currentTimeMillis();
                    Toast.makeText(MyApplication.getContext(), "Refreshing..." ,Toast.LENGTH_LONG).show();
                    Log.i(DEBUG_NAME, "after clearing");
                    widget_prefs = new SharedPreferencesHelper("widget_shared_pref");
                    Log.i(DEBUG_NAME, "after after");
                    // The refresh is sent as a PROCESS broadcast so it runs through the same
                    // REFRESH_BALANCES branch as the other refresh triggers, which clears the
                    // cached lists first.
                    Intent refresh_balances_intent = new Intent();
                    refresh_balances_intent.setAction("widget.android.example.com.models.PROCESS").putExtra(METHOD_TO_START, REFRESH_BALANCES);
                    context.sendBroadcast(refresh_balances_intent);
                }else{
                    // Rejected clicks get a warning that is repeated about every second for nine
                    // seconds by the CountDownTimer below.
                    final Toast toast = Toast.makeText(MyApplication.getContext(), "You must wait at least 2 minutes before refreshing your balances again",Toast.LENGTH_SHORT);

                    toast.show();

                    new CountDownTimer(9000, 1000)
                    {
                        @Override
                        public void onTick(long millisUntilFinished) {toast.show();}
                        @Override
                        public void onFinish() {toast.show();}
                    }.start();

                }

                } else if(intent.getAction().equals("com.velretro.purchaseLimit")) {
                    // purchase limit clicks need no handling here
                } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)||intent.getAction().equals("widget.android.example.com.models.FIRST_TIME")) {

                    //First time
                    boolean doReload=true;

                    if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
                        //Connection changed
                        doReload=false;
                    }
                    tryConnect(context, intent.getAction(), doReload);
                }

        } catch (Exception e) {
            // Error recovery for any failure above: the stored access token is removed so the next
            // connection takes the login path, and BALANCE_ERROR puts dashes on the widgets.
            e.printStackTrace();
            widget_prefs = new SharedPreferencesHelper("widget_shared_pref");
            widget_prefs.clearSpecific("access_token");
            Intent balance_error_intent = new Intent();
            balance_error_intent.setAction("widget.android.example.com.models.PROCESS").putExtra(METHOD_TO_START, BALANCE_ERROR);

            MyApplication.getContext().sendBroadcast(balance_error_intent);
        }
    }

    /**
     * Reads the SIM serial through TelephonyManager; tryConnect compares it with the stored
     * "ICCID" value to notice a SIM swap.
     */
    private String getICCID(Context context){
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimSerialNumber();
    }

    /**
     * Decides what a connection change or first-time event should do. With no widget placed it
     * only logs. With a network it re-binds the refresh and logo clicks, clears tokens after a SIM
     * swap on data, then sends REFRESH_BALANCES when a token exists on data or Wi-Fi, or
     * CLEAN_LOGIN when no token exists on data; other combinations hide the scroll button and, for
     * FIRST_TIME only, show a nine-second first-connection toast. With no network and
     * WIDGET_RUNNING set it writes dashes into every placed widget.
     */
    private void tryConnect(Context context, String action, boolean doReload){
        Log.i(DEBUG_NAME, "firsttime / connection changed: ");

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is taken as "no connection" and selects the outer else branch.
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        widget_prefs = new SharedPreferencesHelper("widget_shared_pref");

        // Placed instances are counted per provider class; either size being present is enough to
        // continue.
        int smallWidgetIds[] = AppWidgetManager.getInstance(MyApplication.getContext()).getAppWidgetIds(new ComponentName(MyApplication.getContext(), MTNWidgetSmall.class));
        boolean isRunningSmall = false;
        boolean isRunningBig = false;

        if (smallWidgetIds.length > 0) {
            Log.i(DEBUG_NAME, "Running small!!");
            isRunningSmall = true;
        } else {
            Log.i(DEBUG_NAME, "not running small!!");
        }


        int bigWidgetIds[] = AppWidgetManager.getInstance(MyApplication.getContext()).getAppWidgetIds(new ComponentName(MyApplication.getContext(), MTNWidget.class));
        Log.i(DEBUG_NAME, "large widget is running doing login");
        if (bigWidgetIds.length > 0) {
            isRunningBig = true;
            Log.i(DEBUG_NAME, "Running big!!");
        } else {
            Log.i(DEBUG_NAME, "not running big!!");
        }

        if (activeNetInfo != null) {


            if(isRunningBig||isRunningSmall)
            {
                Log.i(DEBUG_NAME, "One of them are running , so do it!!");
                //status is now connected
                widget_prefs.saveString(BCReceiver.WIDGET_RUNNING, "true");

                ServerInterface.init(true);


                RemoteViews remoteViewsSmall = null;
                RemoteViews remoteViewsBig = null;

                // A fresh RemoteViews carrying only the two click handlers is applied to every
                // instance of the provider; the same object is kept so the scroll button can be
                // hidden on it later.
                if(isRunningSmall){
                    Log.i(DEBUG_NAME, "One of them are running , SMALL!!");
                    remoteViewsSmall = new RemoteViews(MyApplication.getContext().getPackageName(), R.layout.widget_layout_small_size);
                    ComponentName small_widget = new ComponentName(context, MTNWidgetSmall.class);
                    remoteViewsSmall.setOnClickPendingIntent(R.id.refreshIcon, getPendingSelfIntent(context, REFRESH_CLICKED));
                    remoteViewsSmall.setOnClickPendingIntent(R.id.widgeLogo, getPendingSelfIntent(context, LOGO_CLICKED));

                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(MyApplication.getContext());
                    appWidgetManager.updateAppWidget(small_widget, remoteViewsSmall);
                }
                if(isRunningBig){
                    Log.i(DEBUG_NAME, "One of them are running , BIG!!");
                    remoteViewsBig = new RemoteViews(MyApplication.getContext().getPackageName(), R.layout.widget_layout);
                    ComponentName big_widget = new ComponentName(context, MTNWidget.class);
                    remoteViewsBig.setOnClickPendingIntent(R.id.refreshIcon, getPendingSelfIntent(context, REFRESH_CLICKED));
                    remoteViewsBig.setOnClickPendingIntent(R.id.widgeLogo, getPendingSelfIntent(context, LOGO_CLICKED));

                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(MyApplication.getContext());
                    appWidgetManager.updateAppWidget(big_widget, remoteViewsBig);
                }

                String connection = NetworkHelper.getConnectionType(MyApplication.getContext());

                widget_prefs = new SharedPreferencesHelper("widget_shared_pref");

                // Three cases: an empty stored value records the current serial; a matching value
                // changes nothing; a different value clears both tokens and records the new
                // serial, but only on a data connection. On Wi-Fi the old serial stays, so the
                // comparison repeats on the next data connection.
                String oldICCID = widget_prefs.getString("ICCID");
                String newICCID = getICCID(context);

                Log.d(DEBUG_NAME, "OLd 22222  iccid " + oldICCID);
                Log.d(DEBUG_NAME, " thisIIIID new  " + newICCID);

                if(oldICCID.equals("")){
                    widget_prefs.saveString("ICCID", newICCID);
                    Log.d(DEBUG_NAME, "OLd iccid empty , so this is new");

                }else if(oldICCID.equals(newICCID)){
                    Log.d(DEBUG_NAME, " iccid is still the same , so dont clear");

                }else{
                    Log.d(DEBUG_NAME, " iccid has change , so clear tokens if on data connection");

                    if (connection.equals(NetworkHelper.DataConnection)) {
                        Log.d(DEBUG_NAME, " iccid has change ,and it is data connection , so clear now");
                        widget_prefs.clearSpecific("access_token");
                        widget_prefs.clearSpecific("refresh_token");
                        widget_prefs.saveString("ICCID", newICCID);
                    }
                }

                // Read after the SIM check, so a swap detected on data makes this empty and sends
                // the flow to CLEAN_LOGIN below.
                String widget_old_token = widget_prefs.getString("access_token");

                if (widget_old_token != null && !widget_old_token.equals("")) {


                    // Any other connection type with a token makes no request and leaves
                    // firstConnect true.
                    if (connection.equals(NetworkHelper.DataConnection) || connection.equals(NetworkHelper.WifiConnection)) {

                        Intent refresh_balances_intent = new Intent();
                        refresh_balances_intent.setAction("widget.android.example.com.models.PROCESS").putExtra(METHOD_TO_START, REFRESH_BALANCES);
                        MyApplication.getContext().sendBroadcast(refresh_balances_intent);
                        Log.e("Start timer from here/???", "Start timer from here/???");

                        // Marks that a refresh has been requested on this connection.
                        firstConnect = false;


                    } else {

                        Log.i(DEBUG_NAME, "on Other connection dont do any calls");
                        Log.i(DEBUG_NAME, "no previous data token saved while on wifi show toast to so first call must be on data connection");
                        // Connectivity broadcasts can repeat, so the toast and view reset happen
                        // only for the FIRST_TIME action.
                        if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                            final Toast toast = Toast.makeText(MyApplication.getContext(), MyApplication.getContext().getResources().getString(R.string.first_connection), Toast.LENGTH_SHORT);
                            Log.e("Hide first connection NOw ", "Hide it , because it 1111");

                            // Reuses the click-bound views with the scroll button hidden and
                            // pushes them to every instance through the update helpers.
                            if (remoteViewsBig != null) {
                                remoteViewsBig.setViewVisibility(R.id.scrollDownBtn, View.GONE);
                                updateWidgetViewsBig(remoteViewsBig);

                            }
                            if (remoteViewsSmall != null) {
                                remoteViewsSmall.setViewVisibility(R.id.scrollDownBtn, View.GONE);
                                updateWidgetViewsSmall(remoteViewsSmall);
                            }

                            Log.e("Hide first connection NOw ", "Hide it , because it 111 HIDE ALL");


                            new CountDownTimer(9000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    toast.show();
                                }

                                @Override
                                public void onFinish() {
                                    toast.show();
                                }
                            }.start();
                        }

                        firstConnect = true;
                    }

                } else {

                    Log.i(DEBUG_NAME, "No Previous token / tokens doesnt exists, was cleared");

                    // The connection type is read again just before choosing between CLEAN_LOGIN
                    // and the first-connection message.
                    connection = NetworkHelper.getConnectionType(MyApplication.getContext());

                    if (connection.equals(NetworkHelper.DataConnection)) {

                        Intent clean_login_intent = new Intent();
                        // Carries doReload so the CLEAN_LOGIN branch knows whether to rebuild the
                        // balance configuration.
                        clean_login_intent.setAction("widget.android.example.com.models.PROCESS").putExtra(METHOD_TO_START, CLEAN_LOGIN).putExtra("doReload",doReload);
                        MyApplication.getContext().sendBroadcast(clean_login_intent);

                    } else {
                        // Without a token and not on mobile data no login is attempted; the user
                        // is told the first connection must be made on data.
                        Log.i(DEBUG_NAME, "no previous data token saved while on wifi show toast to so first call must be on data connection");

                        if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                            final Toast toast = Toast.makeText(MyApplication.getContext(), MyApplication.getContext().getResources().getString(R.string.first_connection), Toast.LENGTH_SHORT);

                            if (remoteViewsBig != null) {
                                Log.e("remoteViewsBig", "remoteViewsBig");
                                remoteViewsBig.setViewVisibility(R.id.scrollDownBtn, View.GONE);
                                updateWidgetViewsBig(remoteViewsBig);

                            }
                            if (remoteViewsSmall != null) {
                                Log.e("remoteViewsSmall", "remoteViewsSmall");
                                remoteViewsSmall.setViewVisibility(R.id.scrollDownBtn, View.GONE);
                                updateWidgetViewsSmall(remoteViewsSmall);
                            }

                            Log.e("Hide first connection NOw ", "Hide it , because it 3333 HIDE ALL");

                            new CountDownTimer(9000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    toast.show();
                                }

                                @Override
                                public void onFinish() {
                                    toast.show();
                                }
                            }.start();
                        }

                        firstConnect = true;

                    }
                }

            }
            else
            {
                Log.d(DEBUG_NAME, "!!!Noting running");
            }

        } else {
            // No active network: the widgets are blanked only when a connected pass marked them
            // running, otherwise nothing changes.
            Log.i(DEBUG_NAME, "no connection");


            if(widget_prefs.getString(BCReceiver.WIDGET_RUNNING).equals("true"))
            {
                //status is now disconnected
                firstConnect = true;
                // Each placed size gets dashes in its zone fields, its click handlers re-bound and
                // its scroll button hidden, so the widget stays usable while offline.
                RemoteViews remoteViewsSmall = null;
                RemoteViews remoteViewsBig = null;
                if(isRunningSmall){
                    remoteViewsSmall = new RemoteViews(MyApplication.getContext().getPackageName(), R.layout.widget_layout_small_size);
                    ComponentName small_widget = new ComponentName(context, MTNWidgetSmall.class);
                    remoteViewsSmall.setOnClickPendingIntent(R.id.refreshIcon, getPendingSelfIntent(context, REFRESH_CLICKED));
                    remoteViewsSmall.setOnClickPendingIntent(R.id.widgeLogo, getPendingSelfIntent(context, LOGO_CLICKED));

                    remoteViewsSmall.setTextViewText(R.id.mtnTomtnPercentage, "--");
                    remoteViewsSmall.setTextViewText(R.id.mtnTootherPercentage, "--");
                    remoteViewsSmall.setTextViewText(R.id.otherPercentage, " --");

                    remoteViewsSmall.setViewVisibility(R.id.scrollDownBtn, View.GONE);
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(MyApplication.getContext());
                    appWidgetManager.updateAppWidget(small_widget, remoteViewsSmall);

                }
                if(isRunningBig)
                {

                    remoteViewsBig = new RemoteViews(MyApplication.getContext().getPackageName(), R.layout.widget_layout);
                    ComponentName big_widget = new ComponentName(context, MTNWidget.class);
                    remoteViewsBig.setOnClickPendingIntent(R.id.refreshIcon, getPendingSelfIntent(context, REFRESH_CLICKED));
                    remoteViewsBig.setOnClickPendingIntent(R.id.widgeLogo, getPendingSelfIntent(context, LOGO_CLICKED));

                    remoteViewsBig.setTextViewText(R.id.mtnTomtnPercentage, "--");
                    remoteViewsBig.setTextViewText(R.id.mtnTootherPercentage, "--");
                    remoteViewsBig.setViewVisibility(R.id.scrollDownBtn, View.GONE);

                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(MyApplication.getContext());
                    appWidgetManager.updateAppWidget(big_widget, remoteViewsBig);

                }


                // After blanking, an empty token also triggers the first-connection toast, shown
                // once immediately here and then repeated by the timer, again only for FIRST_TIME.
                widget_prefs = new SharedPreferencesHelper("widget_shared_pref");

                String widget_old_token = widget_prefs.getString("access_token");
                if(widget_old_token.equals("")) {
                    Log.i(DEBUG_NAME, "hiersois");
                    if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        final Toast toast = Toast.makeText(MyApplication.getContext(), MyApplication.getContext().getResources().getString(R.string.first_connection), Toast.LENGTH_SHORT);
                        Log.e("Hide first connection NOw ", "Hide it , because it 1111");

                        if (remoteViewsBig != null) {
                            remoteViewsBig.setViewVisibility(R.id.scrollDownBtn, View.GONE);
                            updateWidgetViewsBig(remoteViewsBig);
                        }
                        if (remoteViewsSmall != null) {
                            remoteViewsSmall.setViewVisibility(R.id.scrollDownBtn, View.GONE);
                            updateWidgetViewsSmall(remoteViewsSmall);
                        }
                        Log.e("Hide first connection NOw ", "Hide it , because it 222");
                        toast.show();

                        new CountDownTimer(9000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                toast.show();
                            }

                            @Override
                            public void onFinish() {
                                toast.show();
                            }
                        }.start();
                    }
                }else{
                    Log.i(DEBUG_NAME, "hiersoisnoudit");
                }
            }
        }
    }


    /**
     * Returns true when VariableManager reports the other app not installed, true when its saved
     * token under the version-suffixed key equals widget_token, and false when that saved token is
     * empty or different. An exception keeps whatever value was set before it, false at the start.
     * As a side effect widget_prefs is left pointing at the login helper preferences file.
     */
    private boolean matchTokens(String widget_token){

        boolean to_return = false;

        try {

            VariableManager.init(MyApplication.getContext());

            if (VariableManager.myMTNza_app_installed) {
                widget_prefs = new SharedPreferencesHelper("loginhelper_preferences");
                String app_old_token = widget_prefs.getString("access_token" + VariableManager.myMTNza_version);
                if (!app_old_token.equals("")) {
                    if (widget_token.equals(app_old_token)) {
                        to_return = true;
                    } else {
                        to_return = false;
                    }
                }else {
                    to_return = false;
                }
            }else{
                to_return = true;
            }
        } catch (Exception e) {
            Log.i(DEBUG_NAME, "Exception: " + e.getMessage());
        }

        return to_return;
    }

    //SWITCH METHOD STATEMENT TO GET TITLE ONE
    private static String getBalanceTitleFromType(String type) {
        return (type.equalsIgnoreCase("rand")) ? "Airtime" :
                (type.equalsIgnoreCase("data")) ? "Internet" :
                        (type.equalsIgnoreCase("sms")) ? "SMS" :
                                (type.equalsIgnoreCase("minutes")) ? "Minutes" :
                                        (type.equalsIgnoreCase("voice")) ? "Voice" :
                                                (type.equalsIgnoreCase("purchaseLimit")) ? "Purchase Limit" :
                                                        (type.equalsIgnoreCase("unbilledUsage")) ? "Unbilled Usage" :
                                                                "Airtime";
    }

    /**
     * The type argument is not consulted; the description is always the item's total as stored.
     */
    private static String getBalanceDescriptionFromType(String type, BalanceTotalsDB item) {

        return item.getTotal();
    }

    /**
     * Case-insensitive colour lookup shared with the small layout's hard-coded colours; for
     * example "sms" gives rgb(198, 0, 10) and an unknown type gives black.
     */
    private static int getBalanceColourFromType(String type) {
        return (type.equalsIgnoreCase("rand")) ? Color.rgb(37, 146, 192) :
               (type.equalsIgnoreCase("data")) ? Color.rgb(250, 173, 23) :
               (type.equalsIgnoreCase("sms")) ? Color.rgb(198, 0, 10) :
               (type.equalsIgnoreCase("minutes")) ? Color.rgb(37, 146, 192) :
               (type.equalsIgnoreCase("voice")) ? Color.rgb(198, 0, 10) :
               (type.equalsIgnoreCase("purchaseLimit")) ? Color.rgb(37, 146, 192) :
               (type.equalsIgnoreCase("unbilledUsage")) ? Color.rgb(37, 146, 192) :
               Color.BLACK;
    }
    /**
     * Explicit broadcast to this receiver class. Every call uses request code 0, but
     * PendingIntents with different actions stay distinct because the action is part of intent
     * matching, so the refresh and logo handlers do not overwrite each other.
     */
    protected PendingIntent getPendingSelfIntent(Context context, String action) {


        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        Log.i(DEBUG_NAME, "getPendingSelfIntent set size");
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * Implicit broadcast whose action is the click prefix plus the screen name, so "SCROLL_SMALL"
     * matches the small-scroll branch in onReceive. FLAG_UPDATE_CURRENT replaces the extras of an
     * existing matching PendingIntent.
     */
    public PendingIntent ScrollIntent(Context context, String screen) {
        Log.i(DEBUG_NAME, "BCReceiver in method big widget set click events: "+screen);
        Intent intent = new Intent();
        intent.setAction("com.velretro."+screen);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Click target for the zone discount area; onReceive answers it by toasting GlobalSaver.text.
     */
    public PendingIntent ZoneClick(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.velretro.zoneclick");
        Log.e("Zone Click Zone Click ", "Zone Click Zone Click ");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds the per-balance click action from the type name, for example "data" becomes the
     * prefix plus "data", which onReceive only logs.
     */
    public PendingIntent BalanceClick(Context context, String type) {
        Intent intent = new Intent();
        Log.e("Balance clicked ", "Balance clicked " + type);
        intent.setAction("com.velretro."+type);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Prepares shared request state and sends one request through the ServerHelper singleton. The
     * connection decides VariableManager.non_mtn, where data gives false, Wi-Fi gives true, and
     * any other type leaves the previous value. Saved tokens and MSISDN are copied from
     * preferences, and this receiver becomes the delegate. The load_details argument is
     * overwritten in both branches, with 3 for a refresh and 1 for a login.
     */
    private void anyServerCall(String connection, int load_details){
        ServerInterface.init(true);

        if (connection.equals(NetworkHelper.DataConnection)) {
            VariableManager.non_mtn = false;

        } else if (connection.equals(NetworkHelper.WifiConnection)) {
            VariableManager.non_mtn = true;
        }

        widget_prefs = new SharedPreferencesHelper("widget_shared_pref");
        // Missing preference values are copied as returned; the branch below treats null and empty
        // the same.
        VariableManager.accessToken = widget_prefs.getString("access_token");
        VariableManager.refreshToken = widget_prefs.getString("refresh_token");
        VariableManager.MSISDN = widget_prefs.getString("MSISDN");

        Log.i(DEBUG_NAME, "Start clean login thread new connection");
        try {
            Log.i(DEBUG_NAME, "ServerHelperRunnable");
            ServerHelper server = ServerHelper.getInstance(MyApplication.getContext());
            server.show_dialog = true;
            server.delegate = this;
            server.load_details = load_details;
            VariableManager.should_login = true;

            // Both a token and an MSISDN are needed for the balance request; if either is missing
            // the login request is sent even when a token is stored.
            if (VariableManager.accessToken != null && !VariableManager.accessToken.equals("") && VariableManager.MSISDN != null && !VariableManager.MSISDN.equals("")) {
                // tokens are saved, so refresh the balances
                server.webservice_callindex = 999;
                server.load_details = 3;
                String post_url = "?token=" + VariableManager.accessToken;
                Log.e(DEBUG_NAME, "Doing the BALANCE REFRSHS !!! with URL payments/v2/getBalanceSummary");
                server.requestFunction("payments/v2/getBalanceSummary" + post_url);
            } else {
                // no tokens yet, so log in
                Hashtable<String, String> headers = new Hashtable<String, String>();
                headers.put("Cache-Control", "no-cache");

                boolean isSecure = false;
                if(VariableManager.non_mtn){
                    isSecure = true;
                    try {

                        headers.put("Y-MSISDN", EncryptionHelper.encryptMSISDN(VariableManager.MSISDN).trim());
                        VariableManager.header = EncryptionHelper.encryptMSISDN(VariableManager.MSISDN).trim();
                    }catch (Exception e){

                    }
                }
                server.webservice_callindex = 0;
                server.load_details = 1;
                Log.e(DEBUG_NAME, "Doing the login!!! with URL oauth/v1/authenticateSub");
                server.requestFunction("oauth/v1/authenticateSub", headers, isSecure);
            }

            Log.i(DEBUG_NAME, "Doing the login!!!");
        }catch (Exception e){
            Log.e("Exception logggin in !!", "Exception logggin in !!"+e.getMessage());
        }


        Log.i(DEBUG_NAME, "New thread started");
    }
    /**
     * Runs doAuthSub on whatever thread executes it and, when its status equals "successfull",
     * sends REFRESH_BALANCES for the BALANCE_HELPER method or REFRESH_ZONE for the ZONE method.
     * Any other status is only logged, and any exception, including a null result, ends the run
     * silently.
     */
    private class AuthSubThread implements Runnable {

        Context context;
        String method, size;

        public AuthSubThread(Context context, String method, String size) {
            this.context = context;
            this.method = method;
            this.size = size;
        }

        @Override
        public void run() {
            try{
                Hashtable<String, String> result = LoginHelper.getInstance().doAuthSub();

                Log.i(DEBUG_NAME, "result for authSUB: " + result);

                if (result.get("status").compareTo("successfull") == 0) {

                    if(method.equals(BALANCE_HELPER)){
                        Log.i(DEBUG_NAME, "here in authsub");

                        Intent refresh_balances_intent = new Intent();
                        refresh_balances_intent.setAction("widget.android.example.com.models.PROCESS").putExtra(METHOD_TO_START, REFRESH_BALANCES);
                        context.sendBroadcast(refresh_balances_intent);
                    } else if(method.equals(ZONE)){

                        Intent refresh_zone_intent = new Intent();
                        refresh_zone_intent.setAction("widget.android.example.com.models.PROCESS").putExtra(METHOD_TO_START, REFRESH_ZONE);
                        context.sendBroadcast(refresh_zone_intent);
                    }
                } else {
                    Log.i(DEBUG_NAME, "Auth sub failed need to restart widget");
                }
            }catch (Exception ignore){
            }
        }
    }

    /**
     * Restarts the zone data service.
     */
    public class MyTime extends TimerTask {

        Context context;

        public MyTime(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            try {
                Intent stop_intent = new Intent(MyApplication.getContext(), GetZoneData.class);
                // The service is stopped and then started again, so each timer tick relaunches it
                // instead of leaving the running instance alone.
                context.stopService(stop_intent);
                Log.i(DEBUG_NAME, "Timer Stopped");
                Intent start_intent = new Intent(MyApplication.getContext(), GetZoneData.class);
                context.startService(start_intent);
                Log.i(DEBUG_NAME, "Timer Started3333");
            } catch (Exception e) {
                Log.i(DEBUG_NAME, "issue on TimerTask");
            }
        }
    }

    /**
     * Fetches balances from NewBalanceHelper unless another run holds GlobalSaver.isRefreshBusy,
     * then maps the returned status to the next broadcast. "success" sets firstConnect, "authsub"
     * and unrecognised statuses send AUTH_SUB with BALANCE_ZONE set to BALANCE_HELPER, "refresh"
     * sends REFRESH_BALANCES again, and the one special status code sends FIRST_TIME. An exception
     * sends BALANCE_ERROR.
     */
    private class RefreshBalanceThread implements Runnable {

        Context context;
        String widget_size;
        public RefreshBalanceThread(Context context, String widget_size) {
            this.context = context;
            this.widget_size = widget_size;
        }
        @Override
        public void run() {

                try {

                    if(!GlobalSaver.isRefreshBusy){
                        // The busy flag is set before the blocking fetch and cleared as soon as it
                        // returns, so a second run started meanwhile is skipped entirely.
                        GlobalSaver.isRefreshBusy = true;

                        Hashtable<String, String> result = NewBalanceHelper.getInstance().refreshBalanceData();

                        GlobalSaver.isRefreshBusy = false;

                        if (result == null) {

                            Log.i(DEBUG_NAME, "result = null");
                            GlobalSaver.isRefreshBusy = false;

                        } else {
                            if (result.get("status").compareTo("success") == 0) {

                                Log.i(DEBUG_NAME, "update screen, maybe do updater to BCReceiver");
                                firstConnect = true;

                            } else if (result.get("status").compareTo("authsub") == 0) {
                                Log.i(DEBUG_NAME, "Authsub");

                                Intent auth_sub_intent = new Intent();
                                auth_sub_intent.setAction("widget.android.example.com.models.PROCESS").putExtra(METHOD_TO_START, AUTH_SUB).putExtra(BALANCE_ZONE, BALANCE_HELPER);
                                MyApplication.getContext().sendBroadcast(auth_sub_intent);

                            } else if (result.get("status").compareTo("refresh") == 0) {
                                Log.i(DEBUG_NAME, "refresh");

                                Intent refresh_balances_intent = new Intent();
                                refresh_balances_intent.setAction("widget.android.example.com.models.PROCESS").putExtra(METHOD_TO_START, REFRESH_BALANCES);
                                context.sendBroadcast(refresh_balances_intent);


                            } else {
                                Log.i(DEBUG_NAME, "ELSE");
                                if(result.get("status").compareTo("11331") == 0){
                                    // do FIRST_TIME 's stuff ...
                                    Intent intent = new Intent();
                                    intent.setAction("widget.android.example.com.models.FIRST_TIME");
                                    context.sendBroadcast(intent);
                                }else {

                                    Intent auth_sub_intent = new Intent();
                                    auth_sub_intent.setAction("widget.android.example.com.models.PROCESS").putExtra(METHOD_TO_START, AUTH_SUB).putExtra(BALANCE_ZONE, BALANCE_HELPER);
                                    MyApplication.getContext().sendBroadcast(auth_sub_intent);
                                }

                            }
                        }
                    }
                }catch (Exception e) {

                    Log.i(DEBUG_NAME, "Catch");

                    Intent balance_error_intent = new Intent();
                    balance_error_intent.setAction("widget.android.example.com.models.PROCESS").putExtra(METHOD_TO_START, BALANCE_ERROR);

                    MyApplication.getContext().sendBroadcast(balance_error_intent);
                }
        }
    }

    /**
     * do phase2, save the tokens, then ask for zone and balance refreshes
     */
    private class LoginRunnablePhase2 implements Runnable {
        String mobile_number, grant_token, size;
        Context context;
        public  LoginRunnablePhase2(Context context, String mobile_number, String grant_token, String size) {
            this.context = context;
            this.mobile_number = mobile_number;
            this.grant_token = grant_token;
            this.size = size;
        }

        @Override
        public void run() {
            try {

                    // The access and refresh tokens and the msisdn from the result are saved to
                    // the widget preferences; a null result makes the first saveString line throw,
                    // and the catch only logs.
                    Hashtable<String, String> results = LoginHelper.getInstance().doLoginPhase2(mobile_number, grant_token);
                    Log.i(DEBUG_NAME, "results: " + (results != null ? results.keySet() : null));

                    widget_prefs = new SharedPreferencesHelper("widget_shared_pref");
                    widget_prefs.saveString("access_token", results.get("access_token"));
                    widget_prefs.saveString("refresh_token", results.get("refresh_token"));
                    widget_prefs.saveString("msisdn",  results.get("msisdn"));

                    //only if mtn app installed
                    if(VariableManager.myMTNza_app_installed){
                        widget_prefs = new SharedPreferencesHelper("loginhelper_preferences");
                        widget_prefs.saveString("access_token" + VariableManager.myMTNza_version, results.get("access_token"));
                        widget_prefs.saveString("refresh_token" + VariableManager.myMTNza_version, results.get("refresh_token"));
                        widget_prefs.saveString("logged_in_msisdn", results.get("msisdn"));
                    }
                    Log.i(DEBUG_NAME, "saved data results");

                    // The zone refresh is queued before the balance refresh; both are later
                    // handled by onReceive as PROCESS calls.
                    Intent refresh_zone_intent = new Intent();
                    refresh_zone_intent.setAction("widget.android.example.com.models.PROCESS").putExtra(METHOD_TO_START, REFRESH_ZONE);
                    MyApplication.getContext().sendBroadcast(refresh_zone_intent);

                    Intent refresh_balances_intent = new Intent();
                    refresh_balances_intent.setAction("widget.android.example.com.models.PROCESS").putExtra(METHOD_TO_START, REFRESH_BALANCES);
                    context.sendBroadcast(refresh_balances_intent);
            } catch (Exception e) {
                Log.i(DEBUG_NAME, "Issue on saving into shared_prefs: " + e.getMessage());
            }
        }
    }


    /**
     * Phase one of the login: on "success" it calls phase two's run directly, so phase two runs on
     * the same thread and finishes before this run returns. An "authoriseApp" error description is
     * only logged, and a "corp" status or a redirect_url key sends BALANCE_ERROR. Because
     * errorDescription is read before the corp check, a failed result without that key throws and
     * the exception is swallowed.
     */
    private class LoginRunnablePhase1 implements Runnable {

        String mobile_number, widget_size;
        Context context;
        public LoginRunnablePhase1(Context context, String mobile_number, String widget_size) {
            this.context = context;
            this.mobile_number = mobile_number;
            this.widget_size = widget_size;
        }

        @Override
        public void run() {
            try{
                Hashtable<String, String> result = LoginHelper.getInstance().doLoginPhase1(mobile_number);
                Log.i(DEBUG_NAME, "" + (result != null ? result.get("status") : null));

                if (result.get("status").compareTo("success") == 0) {

                    // Do Phase2 to get access_token etc
                    LoginRunnablePhase2 phase2 = new LoginRunnablePhase2(context, mobile_number, result.get("token"), widget_size);

                    phase2.run();

                } else if (result.get("errorDescription").compareTo("authoriseApp") == 0) {
                    Log.i(DEBUG_NAME, "do error log time out widget couldnot start, needs to be reenabled ");
                } else if(result.get("status").compareTo("corp") == 0 || result.containsKey("redirect_url")){
                    Log.i(DEBUG_NAME, "Issue in LoginPhase1 update the widget with dashes and display error message");

                    Intent balance_error_intent = new Intent();
                    balance_error_intent.setAction("widget.android.example.com.models.PROCESS").putExtra(METHOD_TO_START, BALANCE_ERROR);

                    MyApplication.getContext().sendBroadcast(balance_error_intent);
                }
            }catch (Exception ignore){
            }
        }
    }

    /**
     * Rebuilds every placed widget from cached lists without any network call. Small widgets take
     * their rows from the small widget class's static list, large widgets from the large one's,
     * each falling back to a Gson parse of JSON stored in the widget preferences. The zone
     * percentages on the large layout come from BalanceTotals.BalanceTypeTotals_TOTALS.
     */
    private void refreshFullView() {

        try {
            // Loaded up front because both Gson fallbacks below read their JSON from this
            // preferences file.
            widget_prefs = new SharedPreferencesHelper("widget_shared_pref");
        } catch (Exception e) {
            Log.e(DEBUG_NAME, "issue with reading from gson" + e.getMessage());
        }

        ComponentName thisWidget = new ComponentName(MyApplication.getContext(), MTNWidgetSmall.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(MyApplication.getContext());
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // Every small widget id gets its own RemoteViews and is updated on its own at the end of
        // the loop body.
        for (int widgetId : allWidgetIds) {


            RemoteViews remoteViews = new RemoteViews(MyApplication.getContext().getPackageName(), R.layout.widget_layout_small_size);

            List<BalanceTotalsDB> listData;
            try {
                listData = MTNWidgetSmall.listData;
            } catch (Exception e) {
                Log.e(DEBUG_NAME, "issue in MTNWIDgetSMALALALAL" + e.getMessage());
                Type type = new TypeToken<List<BalanceTotalsDB>>() {
                }.getType();
                Gson gson = new Gson();
                listData = gson.fromJson(widget_prefs.getString("mtn_widget_list_small_data"), type);
            }

            //set scrollDown button click event
            if (listData != null && listData.size() > 0) {
                //scroll
                if (BalanceTotals.BalanceTypeTotals.size() > 2) {
                    remoteViews.setViewVisibility(R.id.scrollDownBtn, View.VISIBLE);
                    remoteViews.setOnClickPendingIntent(R.id.scrollDownBtn, ScrollIntent(MyApplication.getContext(), "SCROLL_SMALL"));

                } else {
                    remoteViews.setViewVisibility(R.id.scrollDownBtn, View.GONE);
                }
            }else{
                //scroll
                remoteViews.setViewVisibility(R.id.scrollDownBtn, View.GONE);
            }

            try {

                // A null listData makes size() throw, which sends control to the catch and
                // replaces the list with the one parsed from the stored JSON.
                Log.i(DEBUG_NAME, "LISTSIZESSSSSSSS" + listData.size());

            } catch (Exception e) {

                Type type = new TypeToken<List<BalanceTotalsDB>>() {
                }.getType();
                Gson gson = new Gson();
                listData = gson.fromJson(widget_prefs.getString("mtn_widget_list_small_data"), type);
            }
            // Every row writes to the same title and value views, so the last recognised row
            // decides what the small widget shows; for rows [rand, data] it ends on the Internet
            // title and the data total.
            for (int i = 0; i < listData.size(); i++) {

                // Zone rows use the small layout's discount area: contract plans hide it and show
                // the text area, other plans show the row's total in bold red and hide the
                // balances area.
                if (listData.get(i).getName().equalsIgnoreCase("mtntomtn")) {
                    remoteViews.setTextViewText(R.id.widgetTitle, Html.fromHtml("MTN"));
                    remoteViews.setTextViewText(R.id.widgetTitleTxt, Html.fromHtml("Zone"));
                    remoteViews.setViewVisibility(R.id.widgetTitleTxt, View.VISIBLE);
                    remoteViews.setTextColor(R.id.widgetTitleTxt, Color.rgb(250, 173, 23));
                    remoteViews.setOnClickPendingIntent(R.id.discountWrapper, ZoneClick(MyApplication.getContext()));

                    //CONTROL JUST ZONE
                    if (StateHelper.priceplan.equals("contract")) {
                        //CONTRACT
                        remoteViews.setViewVisibility(R.id.discountWrapper, View.GONE);
                        remoteViews.setViewVisibility(R.id.textWrapper, View.VISIBLE);
                    } else {
                        remoteViews.setViewVisibility(R.id.discountWrapper, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.myBalancesWrapper, View.GONE);
                        remoteViews.setTextViewText(R.id.mtntootherText, Html.fromHtml(" MTN to MTN "));
                        remoteViews.setTextViewText(R.id.otherPercentage, " " + Html.fromHtml("<b>" + listData.get(i).getTotal() + "</b>"));
                        remoteViews.setTextColor(R.id.otherPercentage, Color.rgb(198, 0, 10));
                    }
                } else if (listData.get(i).getName().equalsIgnoreCase("mtntoother")) {
                    remoteViews.setOnClickPendingIntent(R.id.discountWrapper, ZoneClick(MyApplication.getContext()));
                    remoteViews.setTextViewText(R.id.widgetTitle, Html.fromHtml("MTN"));
                    remoteViews.setTextViewText(R.id.widgetTitleTxt, Html.fromHtml(" Zone"));
                    remoteViews.setTextColor(R.id.widgetTitleTxt, Color.rgb(250, 173, 23));

                    Log.i(DEBUG_NAME, "before for3");
                    //CONTROL JUST ZONE
                    if (StateHelper.priceplan.equals("contract")) {
                        //CONTRACT
                    } else {
                        remoteViews.setTextViewText(R.id.mtntootherText, Html.fromHtml(" MTN to Other"));
                        remoteViews.setTextViewText(R.id.otherPercentage, " " + Html.fromHtml("<b>" + listData.get(i).getTotal() + "</b>"));
                        remoteViews.setTextColor(R.id.otherPercentage, Color.rgb(198, 0, 10));
                    }
                    Log.i(DEBUG_NAME, "before for4");
                } else if (listData.get(i).getName().equalsIgnoreCase("rand")) {
                    Log.i(DEBUG_NAME, "start rand");
                    remoteViews.setViewVisibility(R.id.discountWrapper, View.GONE);
                    remoteViews.setViewVisibility(R.id.myBalancesWrapper, View.VISIBLE);
                    remoteViews.setTextViewText(R.id.widgetTitle, Html.fromHtml("Airtime"));
                    remoteViews.setViewVisibility(R.id.widgetTitleTxt, View.GONE);
                    Log.i(DEBUG_NAME, "before break1");

                    // Balance click handlers are attached only when VariableManager reports the
                    // other app installed; otherwise the text has no click action.
                    if(VariableManager.myMTNza_app_installed) {
                        remoteViews.setOnClickPendingIntent(R.id.myBalancesAirText, BalanceClick(MyApplication.getContext(), "rand"));
                    }
                    Log.i(DEBUG_NAME, "before break2");
                    String total = listData.get(i).getTotal();
                    // Decimal commas become dots before display, so "12,50" is shown as "12.50";
                    // purchase limit and unbilled usage do the same.
                    if (total.contains(",")) {
                        total = total.replace(",", ".");
                    }
                    remoteViews.setTextViewText(R.id.myBalancesAirPercentage, Html.fromHtml(total) );
                    remoteViews.setTextColor(R.id.myBalancesAirPercentage, Color.rgb(37, 146, 192));

                    Log.i(DEBUG_NAME, "before break3");
                } else if (listData.get(i).getName().equalsIgnoreCase("data")) {
                    Log.i(DEBUG_NAME, "start data");
                    remoteViews.setViewVisibility(R.id.discountWrapper, View.GONE);
                    remoteViews.setViewVisibility(R.id.myBalancesWrapper, View.VISIBLE);
                    remoteViews.setTextViewText(R.id.widgetTitle, Html.fromHtml("Internet"));
                    remoteViews.setViewVisibility(R.id.widgetTitleTxt, View.GONE);
                    if(VariableManager.myMTNza_app_installed) {
                        remoteViews.setOnClickPendingIntent(R.id.myBalancesAirText, BalanceClick(MyApplication.getContext(), "data"));
                    }

                    // Only the total is rendered in every branch; they differ just by spacing
                    // before the empty bold part, and the unit only selects the branch.
                    if (listData.get(i).getTotal().equals("0")) {

                        remoteViews.setTextViewText(R.id.myBalancesAirPercentage, Html.fromHtml(listData.get(i).getTotal() + " " + "" + " <b>" + " " + "</b>"));
                    } else if (listData.get(i).getUnit().equals("")) {
                        remoteViews.setTextViewText(R.id.myBalancesAirPercentage, Html.fromHtml(listData.get(i).getTotal() + "" + " <b>" + " " + "</b>"));
                    } else {
                        remoteViews.setTextViewText(R.id.myBalancesAirPercentage, Html.fromHtml(listData.get(i).getTotal() + " <b>" + " " + "</b>"));
                    }
                    remoteViews.setTextColor(R.id.myBalancesAirPercentage, Color.rgb(250, 173, 23));
                } else if (listData.get(i).getName().equalsIgnoreCase("sms")) {
                    Log.i(DEBUG_NAME, "start sms");
                    remoteViews.setViewVisibility(R.id.discountWrapper, View.GONE);
                    remoteViews.setViewVisibility(R.id.myBalancesWrapper, View.VISIBLE);
                    remoteViews.setTextViewText(R.id.widgetTitle, Html.fromHtml("SMS"));
                    remoteViews.setViewVisibility(R.id.widgetTitleTxt, View.GONE);
                    if(VariableManager.myMTNza_app_installed) {
                        remoteViews.setOnClickPendingIntent(R.id.myBalancesAirText, BalanceClick(MyApplication.getContext(), "sms"));
                    }
                    String tot;
                    // Everything from the first dot onward is removed, so "120.00" becomes "120";
                    // replace removes every occurrence of that tail, which for one dot is the same
                    // thing.
                    if(listData.get(i).getTotal().indexOf(".")>=0){
                        String to_replace = listData.get(i).getTotal().substring(listData.get(i).getTotal().indexOf("."));
                        tot = listData.get(i).getTotal().replace(to_replace, "");
                    }else{
                        tot = listData.get(i).getTotal();
                    }
                    remoteViews.setTextViewText(R.id.myBalancesAirPercentage, Html.fromHtml(tot + " " + " " + " <b>" + " " + "</b>"));
                    remoteViews.setTextColor(R.id.myBalancesAirPercentage, Color.rgb(198, 0, 10));
                } else if (listData.get(i).getName().equalsIgnoreCase("minutes")) {
                    Log.i(DEBUG_NAME, "start min");
                    remoteViews.setViewVisibility(R.id.discountWrapper, View.GONE);
                    remoteViews.setViewVisibility(R.id.myBalancesWrapper, View.VISIBLE);
                    remoteViews.setTextViewText(R.id.widgetTitle, Html.fromHtml("Minutes"));
                    remoteViews.setViewVisibility(R.id.widgetTitleTxt, View.GONE);
                    if(VariableManager.myMTNza_app_installed) {
                        remoteViews.setOnClickPendingIntent(R.id.myBalancesAirText, BalanceClick(MyApplication.getContext(), "minutes"));
                    }
                    remoteViews.setTextViewText(R.id.myBalancesAirPercentage, Html.fromHtml(listData.get(i).getTotal() + " " + " <b>" + " " + "</b>"));

                } else if (listData.get(i).getName().equalsIgnoreCase("voice")) {
                    Log.i(DEBUG_NAME, "start voice");
                    remoteViews.setViewVisibility(R.id.discountWrapper, View.GONE);
                    remoteViews.setViewVisibility(R.id.myBalancesWrapper, View.VISIBLE);
                    remoteViews.setTextViewText(R.id.widgetTitle, Html.fromHtml("Voice"));
                    remoteViews.setViewVisibility(R.id.widgetTitleTxt, View.GONE);
                    if(VariableManager.myMTNza_app_installed) {
                        remoteViews.setOnClickPendingIntent(R.id.myBalancesAirText, BalanceClick(MyApplication.getContext(), "voice"));
                    }
                    // The total is joined with a Spanned through string concatenation, so the
                    // argument passed is a plain String.
                    remoteViews.setTextViewText(R.id.myBalancesAirPercentage, listData.get(i).getTotal() + " " + Html.fromHtml(" <b>" + " " + "</b>"));
                } else if (listData.get(i).getName().equalsIgnoreCase("purchaseLimit")) {
                    Log.i(DEBUG_NAME, "start purchaselimit");
                    remoteViews.setViewVisibility(R.id.discountWrapper, View.GONE);
                    remoteViews.setViewVisibility(R.id.myBalancesWrapper, View.VISIBLE);
                    remoteViews.setTextViewText(R.id.widgetTitle, Html.fromHtml("Purchase Limit"));
                    remoteViews.setViewVisibility(R.id.widgetTitleTxt, View.GONE);
                    if(VariableManager.myMTNza_app_installed) {
                        remoteViews.setOnClickPendingIntent(R.id.myBalancesAirText, BalanceClick(MyApplication.getContext(), "purchaseLimit"));
                    }
                    String total = listData.get(i).getTotal();
                    if (total.contains(",")) {
                        total = total.replace(",", ".");
                    }
                    remoteViews.setTextViewText(R.id.myBalancesAirPercentage, Html.fromHtml(total));
                    remoteViews.setTextColor(R.id.myBalancesAirPercentage, Color.rgb(37, 146, 192));
                } else if (listData.get(i).getName().equalsIgnoreCase("unbilledUsage")) {
                    Log.i(DEBUG_NAME, "start unbilled");
                    remoteViews.setViewVisibility(R.id.discountWrapper, View.GONE);
                    remoteViews.setViewVisibility(R.id.myBalancesWrapper, View.VISIBLE);
                    remoteViews.setTextViewText(R.id.widgetTitle, Html.fromHtml("Unbilled Usage"));
                    remoteViews.setViewVisibility(R.id.widgetTitleTxt, View.GONE);

                    if(VariableManager.myMTNza_app_installed) {
                        remoteViews.setOnClickPendingIntent(R.id.myBalancesAirText, BalanceClick(MyApplication.getContext(), "unbilledUsage"));
                    }
                    String total = listData.get(i).getTotal();
                    if (total.contains(",")) {
                        total = total.replace(",", ".");
                    }
                    remoteViews.setTextViewText(R.id.myBalancesAirPercentage, Html.fromHtml(total));
                    remoteViews.setTextColor(R.id.myBalancesAirPercentage, Color.rgb(37, 146, 192));
                }
            }
            Log.i(DEBUG_NAME, "views: " + widgetId + " | " + remoteViews);
            // Pushes the finished views for this one instance; updateAppWidget with a full
            // RemoteViews replaces the widget's current views.
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }


        thisWidget = new ComponentName(MyApplication.getContext(), MTNWidget.class);
        appWidgetManager = AppWidgetManager.getInstance(MyApplication.getContext());
        allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // Large widgets follow the same pattern, but the zone and balance fields have their own
        // slots and the scroll click uses the "SCROLL_LIST" screen name.
        for (int widgetId : allWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(MyApplication.getContext().getPackageName(), R.layout.widget_layout);
            Log.d("SBONGILES", "pendongIntent being set");
            Log.i(DEBUG_NAME, "BCReceiver big widget set click events");

            List<BalanceTotalsDB> listData;
            try {
                listData = MTNWidget.listData;
            } catch (Exception e) {
                Log.e(DEBUG_NAME, "issue in MTNWIDgetSMALALALAL" + e.getMessage());
                Type type = new TypeToken<List<BalanceTotalsDB>>() {
                }.getType();
                Gson gson = new Gson();
                listData = gson.fromJson(widget_prefs.getString("mtn_widget_list_data"), type);
            }

            // Same null fallback as the small widget: a null list makes size() throw and is
            // replaced by the parsed JSON.
            try {

                Log.i(DEBUG_NAME, "LISTSIZESSSSSSSS" + listData.size());

            } catch (Exception e) {

                Type type = new TypeToken<List<BalanceTotalsDB>>() {
                }.getType();
                Gson gson = new Gson();
                listData = gson.fromJson(widget_prefs.getString("mtn_widget_list_data"), type);
            }


            if (listData != null && listData.size() > 0) {
                //scroll
                if (BalanceTotals.BalanceTypeTotals.size() > 2) {
                    remoteViews.setViewVisibility(R.id.scrollDownBtn, View.VISIBLE);
                    remoteViews.setOnClickPendingIntent(R.id.scrollDownBtn, ScrollIntent(MyApplication.getContext(), "SCROLL_LIST"));

                } else {
                    remoteViews.setViewVisibility(R.id.scrollDownBtn, View.GONE);
                }
            }
            else{
                //scroll
                remoteViews.setViewVisibility(R.id.scrollDownBtn, View.GONE);
            }


            // Hides the text area for a null or non-empty list; the final visibility is forced
            // after the row loop anyway.
            if (listData == null || listData.size() > 0) {
                remoteViews.setViewVisibility(R.id.textWrapper, View.GONE);
            }

            String mtntomtn = "";
            String mtntoother = "";

            // The zone percentages come from the shared totals list, with the last matching row
            // winning and "" when a row is missing; after BALANCE_ERROR both values are "--".
            for (int i = 0; i < BalanceTotals.getInstance().BalanceTypeTotals_TOTALS.size(); i++) {

                Log.i(DEBUG_NAME, "Name: " + BalanceTotals.getInstance().BalanceTypeTotals_TOTALS.get(i).getName());

                if (BalanceTotals.getInstance().BalanceTypeTotals_TOTALS.get(i).getName().equalsIgnoreCase("mtntomtn")) {
                    mtntomtn = BalanceTotals.getInstance().BalanceTypeTotals_TOTALS.get(i).getTotal();
                }
                if (BalanceTotals.getInstance().BalanceTypeTotals_TOTALS.get(i).getName().equalsIgnoreCase("mtntoother")) {
                    mtntoother = BalanceTotals.getInstance().BalanceTypeTotals_TOTALS.get(i).getTotal();
                }
            }
            Log.i(DEBUG_NAME, "mtntoother: " + mtntoother);
            Log.i(DEBUG_NAME, "mtn: " + mtntomtn);
            Log.i(DEBUG_NAME, "YEAH listData: " + listData);
            if (listData != null) {
                Log.i(DEBUG_NAME, "YEAH listData: " + listData.size());
            }
            // The second balance slot starts invisible and only a non-zone row at index 1 or later
            // makes it visible.
            remoteViews.setViewVisibility(R.id.myBalancesDataWrapper, View.INVISIBLE);


            if (listData != null) {
                for (int i = 0; i < listData.size(); i++) {
                    String itemKey = listData.get(i).getName();
                    Log.e("Reload itemKeyitemKey" + itemKey, "Reload itemKeyitemKey" + itemKey);
                    Log.i(DEBUG_NAME, "listsize for in big list blah" + listData.size());
                    // Either zone row fills both zone fields from the totals gathered above, so
                    // one such row is enough to show both percentages.
                    if (itemKey.equalsIgnoreCase("mtntomtn") || itemKey.equalsIgnoreCase("mtntoother")) {
                        remoteViews.setOnClickPendingIntent(R.id.discountWrapper, ZoneClick(MyApplication.getContext()));
                        remoteViews.setTextViewText(R.id.widgetTitle, Html.fromHtml("MTN"));
                        remoteViews.setTextViewText(R.id.widgetTitleTxt, Html.fromHtml("Zone per Second"));
                        remoteViews.setTextColor(R.id.widgetTitleTxt, Color.rgb(250, 173, 23));
                        remoteViews.setTextViewText(R.id.mtnTitleDescription, Html.fromHtml("The following discounts on voice and sms apply in this zone"));

                        remoteViews.setViewVisibility(R.id.mtnTomtnWrapper, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.mtnTootherWrapper, View.VISIBLE);


                        // Contract plans swap the discount area for the text area; other plans
                        // show both zone percentages and hide the balances area.
                        if (StateHelper.priceplan.equals("contract")) {
                            remoteViews.setViewVisibility(R.id.discountWrapper, View.GONE);
                            remoteViews.setViewVisibility(R.id.textWrapper, View.VISIBLE);
                        } else {
                            remoteViews.setViewVisibility(R.id.discountWrapper, View.VISIBLE);
                            remoteViews.setViewVisibility(R.id.myBalancesWrapper, View.GONE);
                            remoteViews.setViewVisibility(R.id.mtnTootherPercentage, View.VISIBLE);
                            remoteViews.setViewVisibility(R.id.mtnTootherText, View.VISIBLE);
                            remoteViews.setTextViewText(R.id.mtnTomtnText, Html.fromHtml("MTN to MTN "));
                            remoteViews.setTextViewText(R.id.mtnTomtnPercentage, Html.fromHtml("<b>" + mtntomtn + "</b>"));
                            remoteViews.setViewVisibility(R.id.textWrapper, View.GONE);

                            remoteViews.setTextViewText(R.id.mtnTootherText, Html.fromHtml("MTN to Other"));
                            remoteViews.setTextViewText(R.id.mtnTootherPercentage, Html.fromHtml("<b>" + mtntoother + "</b>"));
                        }
                    } else {
                        // For a balance row the discount area gets a click for that row's type and
                        // is then hidden, and the title switches to the balances heading.
                        remoteViews.setOnClickPendingIntent(R.id.discountWrapper, BalanceClick(MyApplication.getContext(), listData.get(i).getName()));
                                remoteViews.setTextViewText(R.id.widgetTitle, Html.fromHtml("my"));
                                remoteViews.setTextViewText(R.id.widgetTitleTxt, Html.fromHtml("Balances"));
                                remoteViews.setTextColor(R.id.widgetTitleTxt, Color.rgb(250, 173, 23));
                                remoteViews.setTextViewText(R.id.mtnTitleDescription, Html.fromHtml(""));
                                remoteViews.setViewVisibility(R.id.discountWrapper, View.GONE);
                        remoteViews.setViewVisibility(R.id.mtnTootherPercentage, View.GONE);
                        remoteViews.setViewVisibility(R.id.mtnTootherText, View.GONE);


                        remoteViews.setViewVisibility(R.id.myBalancesWrapper, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.textWrapper, View.GONE);

                        //If theres only 1 balance, do not show the extra stuff
                        if (listData.size() == 1) {
                            remoteViews.setViewVisibility(R.id.mtnTomtnWrapper, View.GONE);
                            remoteViews.setViewVisibility(R.id.mtnTootherWrapper, View.GONE);
                        }

                                int textView = 0, percentageTV = 0, dataWrapper = 0;
                                // Row 0 fills the first slot and every later row writes the second
                                // slot, so the last row wins it; for rows [rand, data, sms] the
                                // widget shows Airtime first and SMS second.
                                if (i == 0) {
                                    //first one sets airtime set to airtime layout
                                    textView = R.id.myBalancesAirText;
                                    percentageTV = R.id.myBalancesAirPercentage;
                                    dataWrapper = R.id.myBalancesWrapper;
                                } else {
                                    textView = R.id.myBalancesDataText;
                                    percentageTV = R.id.myBalancesDataPercentage;
                                    dataWrapper = R.id.myBalancesDataWrapper;

                                    remoteViews.setViewVisibility(R.id.myBalancesDataWrapper, View.VISIBLE);

                                }

                                // Title, value and colour come from the three lookup helpers keyed
                                // by the row name, and the slot wrapper gets that type's click
                                // action.
                                remoteViews.setTextViewText(textView, Html.fromHtml(getBalanceTitleFromType(listData.get(i).getName())));
                                Log.e("Name of key", "Name of key" + listData.get(i).getName());
                                remoteViews.setOnClickPendingIntent(dataWrapper, BalanceClick(MyApplication.getContext(), listData.get(i).getName()));

                                remoteViews.setTextViewText(percentageTV, Html.fromHtml(getBalanceDescriptionFromType(listData.get(i).getName(), listData.get(i))));
                                remoteViews.setTextColor(percentageTV, getBalanceColourFromType(listData.get(i).getName()));


                        }
                }
            }
            // Applied after the row loop, so these two visibilities override whatever the contract
            // or balance branches set earlier in this pass.
            remoteViews.setViewVisibility(R.id.textWrapper, View.GONE);
            remoteViews.setViewVisibility(R.id.discountWrapper, View.VISIBLE);


            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    /**
     * Pushes one RemoteViews object to every large instance; a failure is logged instead of
     * reaching the caller, so tryConnect carries on.
     */
    private void updateWidgetViewsBig(RemoteViews remoteViews) {
        Log.e( "updateWidgetViewsBig", "updateWidgetViewsBig"  );

        try {
            ComponentName thisWidget = new ComponentName(MyApplication.getContext(), MTNWidget.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(MyApplication.getContext());
            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            for(int widgetId : allWidgetIds) {
                appWidgetManager.updateAppWidget(widgetId, remoteViews);
                Log.e( "Update big "+widgetId+" for ", "Update big "+widgetId+" for "  );
            }
        } catch (Exception e1) {
            Log.e( "Error hiding for big", "Error Hide "+e1.getMessage()+" for big"  );
        }
    }

    /**
     * Small-widget counterpart with the same one-views-for-all behaviour and the same exception
     * handling.
     */
    private void updateWidgetViewsSmall(RemoteViews remoteViews) {
        Log.e( "updateWidgetViewsSmall", "updateWidgetViewsSmall"  );

        try {

            ComponentName thisWidget = new ComponentName(MyApplication.getContext(), MTNWidgetSmall.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(MyApplication.getContext());
            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            for(int widgetId : allWidgetIds) {
                appWidgetManager.updateAppWidget(widgetId, remoteViews);
                Log.e( "Update small"+widgetId+" for ", "Update small "+widgetId+" for "  );
            }
        } catch (Exception e1) {
            Log.e( "Error hiding for small", "Error Hide "+e1.getMessage()+" for small"  );
        }
    }

    /**
     * Counts any non-null active network as connected; it does not check whether that network has
     * finished connecting.
     */
    private boolean isConnectedToNetwork(Context context){

        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);


        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        final boolean connected = activeNetInfo != null;

        Log.e("CONNENNNENEN "+connected, "CONNENNNENEN "+connected);

        return connected;
    }

    /**
     * The ServerHelperInterface callbacks have empty bodies, so anything ServerHelper reports back
     * to the delegate set in anyServerCall causes no widget change through this receiver.
     */
    @Override
    public void cookieInfoUpdate(JSONObject dict) {

    }

    /**
     * Receives reload data from ServerHelper; the empty body means redraws happen only through the
     * REFRESH_VIEW broadcast.
     */
    @Override
    public void reloadData(JSONObject dict) {

    }

    /**
     * Toast requests from ServerHelper are dropped here; the only toasts this receiver shows are
     * the ones it creates itself.
     */
    @Override
    public void showToast(final String message) {

    }
}
