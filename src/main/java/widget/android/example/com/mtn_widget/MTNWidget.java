/*
 * Drives the large home-screen widget. The framework's widget broadcasts reach onReceive, which
 * passes the standard ones to onEnabled, onUpdate and onDisabled and then handles the refresh and
 * logo clicks itself. Enabling or updating marks the widget as running in "widget_shared_pref",
 * sets BCReceiver.firstConnect, initialises ServerInterface and broadcasts FIRST_TIME. An accepted
 * refresh click either repeats that setup when no access token is stored or broadcasts a PROCESS
 * request for REFRESH_BALANCES. State that must outlive one broadcast is kept in static fields and
 * preferences, because a manifest receiver object is created anew for each broadcast; onDisabled
 * checks MTNWidgetSmall before clearing what both widgets share.
 */
package widget.android.example.com.mtn_widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import fi.melvono.mtntablet.R;

import java.util.List;

import widget.android.example.com.app_specific.GlobalSaver;
import widget.android.example.com.app_specific.MyApplication;
import widget.android.example.com.app_specific.VariableManager;
import widget.android.example.com.dynamic_priceplan.BalanceTotals;
import widget.android.example.com.dynamic_priceplan.BalanceTotalsDB;
import widget.android.example.com.helpers.SharedPreferencesHelper;
import widget.android.example.com.models.BCReceiver;
import fi.melvono.mtntablet.server_interface.ServerInterface;

public class MTNWidget extends AppWidgetProvider
{
    private static String DEBUG_NAME = MTNWidget.class.getSimpleName();
    /**
     * Both click actions reach this class through explicit intents, so MTNWidgetSmall can use the
     * same strings without receiving these clicks.
     */
    private static final String REFRESH_CLICKED = "refreshClick";
    private static final String LOGO_CLICKED = "logoClick";
    /**
     * Public so MTNWidgetSmall.onDisabled can reset it once the last widget of either kind is
     * removed.
     */
    public static String setup_started = "";
    /**
     * Reassigned at the start of every callback, since an instance field does not carry over
     * between broadcasts.
     */
    private SharedPreferencesHelper widget_prefs;
    /**
     * This class never assigns it; an accepted refresh empties it only when it is not null.
     */
    public static List<BalanceTotalsDB> listData = null;
    /**
     * Time in ms of the last accepted refresh click, static so it survives between broadcasts; 0,
     * as set by onUpdate and onEnabled, lets the next click through at once.
     */
    private static long last_refresh_click=0;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        Log.i(DEBUG_NAME, "ONUPDATE big" + setup_started);
        // Stored first because the toasts and RemoteViews below take their context from
        // MyApplication.getContext().
        MyApplication.setContext(context);

         // While setup_started is "blah", every update is skipped. onEnabled or a token-less refresh
         // sets it, and only onDisabled clears it.
         if(setup_started.equals("blah"))
         {
             Log.i(DEBUG_NAME, "dont do anything");
         }
         else
         {   Log.i(DEBUG_NAME, "onUpdate");

             Toast toast = Toast.makeText(MyApplication.getContext(), "Refreshing...", Toast.LENGTH_LONG);
             toast.show();

             widget_prefs = new SharedPreferencesHelper("widget_shared_pref");
             // onReceive handles refresh clicks only while this flag reads "true".
             widget_prefs.saveString(BCReceiver.WIDGET_RUNNING,"true");

             // The flag and ServerInterface are set before the FIRST_TIME broadcast goes out, so
             // both are in place when it is handled.
             BCReceiver.firstConnect = true;
             ServerInterface.init(true);

        Intent intent = new Intent();
        intent.setAction("widget.android.example.com.models.FIRST_TIME");
        context.sendBroadcast(intent);

        // Updating by ComponentName pushes this layout to every instance of this provider at once.
        RemoteViews remoteViews = new RemoteViews(MyApplication.getContext().getPackageName(), R.layout.widget_layout);
        ComponentName this_widget = new ComponentName(context, MTNWidget.class);
        appWidgetManager.updateAppWidget(this_widget, remoteViews);
        // Clearing the busy flag and the refresh timer lets a refresh click right after an update
        // be accepted.
        GlobalSaver.getInstance().isBusy = false;
        last_refresh_click= 0;
        Log.i(DEBUG_NAME, "completed onUpdate");
         }

   }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // super.onReceive first dispatches the standard widget actions to the callbacks, so an
        // enable broadcast has already stored WIDGET_RUNNING as "true" when it is checked below.
        super.onReceive(context, intent);
        MyApplication.setContext(context);
        Log.i(DEBUG_NAME, "onReceive");
        widget_prefs = new SharedPreferencesHelper("widget_shared_pref");
        // Once onDisabled clears WIDGET_RUNNING, refresh clicks are only logged.
        if(widget_prefs.getString(BCReceiver.WIDGET_RUNNING).equals("true"))
       {
           Log.i(DEBUG_NAME, "It is running   " +BCReceiver.WIDGET_RUNNING+"Inttt "+intent.getAction());

           if (REFRESH_CLICKED.equals(intent.getAction()))
        {
            Log.i(DEBUG_NAME, "It is  refreshClick");
           GlobalSaver.getInstance().isBusy = false;

            long current_time = System.currentTimeMillis();

            // Enforces a 120000 ms (2 minute) gap: with the last accepted click at 1,000,000 ms, a
            // click at 1,100,000 is refused and one at 1,120,000 or later goes through.
            if (current_time >= (last_refresh_click + 120000))
            {
                // Recorded as soon as the click is accepted, so a second click inside the window
                // is refused even while this refresh is still running.
                last_refresh_click = System.currentTimeMillis();

                // Both totals lists and listData are emptied before new data is requested, so no
                // figures from the previous fetch remain.
                BalanceTotals.getInstance().BalanceTypeTotals.clear();
                BalanceTotals.getInstance().BalanceTypeTotals_TOTALS.clear();
                if (listData != null)
                    listData.clear();

                widget_prefs = new SharedPreferencesHelper("widget_shared_pref");

                // Without a stored token, setup is restarted and setup_started is set so onUpdate
                // skips its work; with a token, only a balance refresh is requested.
                if (widget_prefs.getString("access_token").equals(""))//Access Token is empty
                {
                    setup_started = "blah";

                    BCReceiver.firstConnect = true;
                    ServerInterface.init(true);

                    Toast toast = Toast.makeText(MyApplication.getContext(), "Refreshing...", Toast.LENGTH_LONG);
                    toast.show();

                    Intent first_time_intent = new Intent();
                    first_time_intent.setAction("widget.android.example.com.models.FIRST_TIME");
                    context.sendBroadcast(first_time_intent);
                }
                else//Has access token
                {
                    Toast toast = Toast.makeText(MyApplication.getContext(), "Refreshing...", Toast.LENGTH_LONG);
                    toast.show();

                    //Get Balances

                    Log.e("YEAHH NOW HERE ", "YEAHH NOW HERE ");

                    Intent refresh_intent = new Intent();
                    // The PROCESS broadcast names the work to run in its METHOD_TO_START extra.
                    refresh_intent.setAction("widget.android.example.com.models.PROCESS").putExtra(BCReceiver.METHOD_TO_START, BCReceiver.REFRESH_BALANCES);
                    context.sendBroadcast(refresh_intent);
                }

            }
            else//Less than 2 min
            {
                Log.e("YEAHH NOW WAIT ", "YEAHH NOW WAIT ");
                Toast.makeText(MyApplication.getContext(), "You must wait at least 2 minutes before refreshing your balances again", Toast.LENGTH_LONG).show();
            }
        }
        }
       else
       {Log.i(DEBUG_NAME, "onreceieve widget not running");}

        Log.i(DEBUG_NAME, "here");
        // Logo clicks are handled whatever WIDGET_RUNNING holds.
        if (LOGO_CLICKED.equals(intent.getAction()))
        {
            VariableManager.init(MyApplication.getContext() );
           //Launch App
            if(VariableManager.myMTNza_app_installed)
            {

                // Opens the installed app through its launcher intent; otherwise the store page is
                // started as a new task, and any exception from that is logged rather than thrown.
                Intent  LaunchIntent = MyApplication.getContext().getPackageManager()
                        .getLaunchIntentForPackage("fi.melvono.mtntablet");
                context.startActivity(LaunchIntent);

            }
            else//Install App from playstore
            {
                try
                {
                    Intent store_intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "fi.melvono.mtntablet"));
                    store_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MyApplication.getContext().startActivity(store_intent);
                }
                catch (Exception e)
                {
                    Log.i(DEBUG_NAME, "Exception: " + e.getMessage());
                }
            }
        }

    }

    @Override
    public void onEnabled(Context con)
    {
        Log.e("Onenableedddd", "Onenableedddd");
        MyApplication.setContext(con);

        widget_prefs = new SharedPreferencesHelper("widget_shared_pref");
        widget_prefs.saveString(BCReceiver.WIDGET_RUNNING,"true");

        // Runs the same setup as onUpdate but also sets setup_started, so later onUpdate calls do
        // nothing until onDisabled resets it.
        setup_started = "blah";
        BCReceiver.firstConnect = true;
        ServerInterface.init(true);

        Toast toast = Toast.makeText(MyApplication.getContext(), "Refreshing...", Toast.LENGTH_LONG);
        toast.show();

        Intent intent = new Intent();
        intent.setAction("widget.android.example.com.models.FIRST_TIME");
        con.sendBroadcast(intent);

        RemoteViews remoteViews = new RemoteViews(MyApplication.getContext().getPackageName(), R.layout.widget_layout);

        ComponentName this_widget = new ComponentName(con, MTNWidget.class);
        Log.i(DEBUG_NAME, "onenabled big widget set click events");
        // Only onEnabled attaches the refresh and logo click intents to the views.
        remoteViews.setOnClickPendingIntent(R.id.refreshIcon, getPendingSelfIntent(con, REFRESH_CLICKED));
        remoteViews.setOnClickPendingIntent(R.id.widgeLogo, getPendingSelfIntent(con, LOGO_CLICKED));
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(con);
        appWidgetManager.updateAppWidget(this_widget, remoteViews);
        GlobalSaver.getInstance().isBusy = false;
        // Resets the refresh timer so the first click after enabling is accepted.
        last_refresh_click= 0;
    }

    @Override
    public void onDisabled(Context ctx) {

        Log.i(DEBUG_NAME, "onDisabled");
        Log.i(DEBUG_NAME, "onDisabled");
        Log.i(DEBUG_NAME, "onDisabled");
        MyApplication.setContext(ctx);

        widget_prefs = new SharedPreferencesHelper("widget_shared_pref");

        // onDisabled runs when the last MTNWidget instance is removed, so the small provider's
        // instances are counted before any shared state is touched.
        ComponentName small_widget = new ComponentName(MyApplication.getContext(), MTNWidgetSmall.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(MyApplication.getContext());
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(small_widget);

        // Only reset shared state when no small widget is left on the home screen
        if (allWidgetIds.length <= 0)
        {
            // Clearing WIDGET_RUNNING stops both providers from handling refresh clicks, and
            // firstConnect is reset for the next setup.
            widget_prefs.clearSpecific(BCReceiver.WIDGET_RUNNING);
            widget_prefs.clearSpecific("BalanceConfig");
            MTNWidgetSmall.setup_started = "";

            BCReceiver.firstConnect = false;

        }

        // Reset in every case, so this provider's onUpdate runs normally if a widget is placed
        // again.
        setup_started = "";


    }

    protected PendingIntent getPendingSelfIntent(Context context, String action)
    {
        // The intent names this class explicitly; since refresh and logo use different actions,
        // their PendingIntents with request code 0 stay distinct and one does not replace the
        // other.
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

}
