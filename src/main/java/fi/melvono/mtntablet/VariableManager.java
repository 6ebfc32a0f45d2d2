/*
 * Holds the app's global state and constants as static members: the shared database helper, the
 * last-update time, refresh intervals, heading indexes, broadcast actions and Flurry names. Main
 * calls initDatabase and then init at launch, before any screen reads these fields. resetState
 * clears the stored SIM number, login tokens and last balance time. preLoginSetup re-fires the
 * zone, omni and error-log alarm actions, and setupFlurryForActivity records a screen view and a
 * timed event.
 */
package fi.melvono.mtntablet;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import fi.melvono.mtntablet.database.DataHelper;
import fi.melvono.mtntablet.helper.SimHelper;
import fi.melvono.mtntablet.helper.StateHelper;
import fi.melvono.mtntablet.server_interface.BalanceHelper;
import fi.melvono.mtntablet.server_interface.LoginHelper;

import java.util.Calendar;
import java.util.Date;

public class VariableManager {
	/*
	 * Global activity request codes
	 */
	public static final int RESULT_CODE_SELECT_BUNDLE_ITEM = 0;

	/*
	 * Global variables
	 */
	public static DataHelper database;
	/**
	 * Set to the current time by init.
	 */
	public static Date last_update_date; 
	public static boolean enable_error_logs = false;

	/*
	 * Global constants
	 */
	public static final int SYSTEM_LOCK_TIME=10*60; //seconds
	
	/**
	 * The omni, zone and error-log intervals are each 600 seconds.
	 */
	public static final int OMNI_REFRESH_INTERVAL=10*60; //seconds
    public static final int ZONE_REFRESH_INTERVAL=10*60; //seconds 
    public static final int ERRORLOG_INTERVAL=60*10; //seconds


	public static final String PREFS_NAME = "mtnphone_preferences";
	
	/**
	 * Contract indexes equal the plain ones up to feedback. Zone (4) has no contract index, so
	 * news and info move down by one on contract: news is 5 plain and 4 contract, and info is 6
	 * plain and 5 contract.
	 */
	public static final int HEADING_DASHBOARD = 0;
	public static final int HEADING_DASHBOARD_CONTRACT = 0;

	public static final int HEADING_USAGE = 1;
	public static final int HEADING_USAGE_CONTRACT = 1;
	
	public static final int HEADING_BUY = 2;
	public static final int HEADING_BUY_CONTRACT = 2;

	
	public static final int HEADING_FEEDBACK = 3;
	public static final int HEADING_FEEDBACK_CONTRACT = 3;

	
	public static final int HEADING_NEWS = 5;
	public static final int HEADING_NEWS_CONTRACT = 4;

	public static final int HEADING_ZONE = 4;

	public static final int HEADING_INFO = 6;
	public static final int HEADING_INFO_CONTRACT = 5;

	
	/**
	 * Action strings for login-completion and login-error broadcasts.
	 */
	public static final String ACTION_LOGIN_END = "fi.melvono.mtntablet.action.login_end";
	public static final String ACTION_LOGIN_ERROR = "fi.melvono.mtntablet.action.login_error";
	
	
	public static final String FLURRY_APP_KEY="YOUR_FLURRY_APP_KEY";
	
	//event names
	public static final String FLURRY_EVENT_FEEDBACK_SUBMITTED="feedback_submitted";
	public static final String FLURRY_EVENT_VOUCHER_LOAD_SUCCESS="voucher_load_success";
	public static final String FLURRY_EVENT_BUNDLE_PURCHASE="bundle_purchase";
	public static final String FLURRY_EVENT_VIEW_DETAILED_BALANCE_INFO="view_detailed_balance_info";
	public static final String FLURRY_EVENT_TRANSACTIONAL_ERROR="transactional_error";


	//keys for map's contents
	public static final String FLURRY_MAP_KEY_ERROR_CODE="error_code";
	public static final String FLURRY_MAP_KEY_ERROR_MESSAGE="error_message";
	public static final String FLURRY_MAP_KEY_VIEW_INFO="view_balance_type";
	public static final String FLURRY_MAP_KEY_BUNDLE_VALUE="bundle_value";
	public static final String FLURRY_MAP_KEY_BUNDLE_TYPE="bundle_type";
	
	//event type map values
	public static final String FLURRY_MAP_VALUE_INFO_AIRTIME="airtime";
	public static final String FLURRY_MAP_VALUE_INFO_SMS="sms";
	public static final String FLURRY_MAP_VALUE_INFO_INTERNET="internet";

	/**
	 * Stamps last_update_date with the current time, turns error logging off and clears
	 * StateHelper's persistent state.
	 */
	public static void init(boolean enable_error_log) {
		last_update_date=Calendar.getInstance().getTime();
		
		enable_error_logs = false;
		StateHelper.clearPersistentState();
		
	}
	
	/**
	 * Clears the SIM number and login values with empty strings, and the last balance update with
	 * null.
	 */
	public static void resetState() {
		SimHelper.setMSISDN(MyApplication.getAppContext(), "");
		LoginHelper.setAccessToken("");
		LoginHelper.setRefreshToken("");
		LoginHelper.setLoggedInMSISDN("");
		BalanceHelper.setLastBalanceUpdateDate(null);
		
	}
	public static void initDatabase(Context context) {
		database = new DataHelper(context, true);
	}
	
	/**
	 * Sends the three alarm actions as broadcasts without starting any service. Main instead
	 * starts the services itself and then sends only the error-log action.
	 */
	public static void preLoginSetup( Context context ) {
		//refresh zone status
		Intent intent1 = new Intent();
		intent1.setAction("fi.melvono.mtntablet.action.zone_alarm_fire");
        context.sendBroadcast(intent1);

        //refresh omni status
        Intent intent2 = new Intent();
        intent2.setAction("fi.melvono.mtntablet.action.omni_alarm_fire");
        context.sendBroadcast(intent2);

        //refresh error logs
        Intent intent3 = new Intent();
        intent3.setAction("fi.melvono.mtntablet.action.errorlog_alarm_fire");
        context.sendBroadcast(intent3);

	}
	
/**
 * logEvent with true records a timed Flurry event, named for example "Dashboard ActivityCreate"
 * for the screen name "Dashboard".
 */
public static void setupFlurryForActivity(String screen_name) {
    	
    	FlurryAgent.onPageView();
        FlurryAgent.setLogEnabled(true); // enable logging of Flurry messages
        FlurryAgent.setLogLevel(Log.VERBOSE);
        FlurryAgent.logEvent( screen_name + " ActivityCreate" , true);
    }
}
