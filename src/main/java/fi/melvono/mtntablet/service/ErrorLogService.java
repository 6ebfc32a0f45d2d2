/*
 * Uploads error records kept in the local database to the server on a repeating schedule. When the
 * service is created it registers a receiver for its own alarm action, and each matching broadcast
 * starts a background thread. That thread sends every stored ErrorItem, empties the error_item
 * table only if every send succeeded, and then schedules the next alarm broadcast
 * ERRORLOG_INTERVAL seconds ahead. The static pending_intent field carries the scheduled alarm
 * from one run to the next, so each run can cancel the previous alarm before setting a new one.
 */
package fi.melvono.mtntablet.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import fi.melvono.mtntablet.MyApplication;
import fi.melvono.mtntablet.VariableManager;
import fi.melvono.mtntablet.datatypes.ErrorItem;
import fi.melvono.mtntablet.server_interface.OmniHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

public class ErrorLogService extends Service
{
	public final static	String 			DEBUG_NAME = "[ErrorLogService]";
	public static final 	String 			ACTION_ERRORLOG_ALARM_FIRE = 
			"fi.melvono.mtntablet.action.errorlog_alarm_fire";
	/**
	 * This is set back to false on every creation and becomes true once a send run has scheduled
	 * the next alarm; it is public and static, so it can be read without a reference to the
	 * service.
	 */
	public static boolean 					alarm_set = false;
	/**
	 * Holds the alarm broadcast from the last run so that the next run can cancel it; it stays
	 * null until the first run finishes.
	 */
	public static PendingIntent pending_intent = null;
	
	@Override
    public void onCreate() 
	{
	    super.onCreate();
	    Log.i(DEBUG_NAME, "error log service created");
	    
	    alarm_set = false;
	    IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ERRORLOG_ALARM_FIRE);
        // The receiver is registered at runtime, so alarm broadcasts reach it only while this
        // service exists; onDestroy unregisters the same instance.
        registerReceiver(broadcast_reciever, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
	    // START_STICKY asks the system to recreate the service after it is killed, and recreating
	    // it runs onCreate again, which registers the receiver again.
	    return Service.START_STICKY; 
	}
	
	@Override
	public IBinder onBind(Intent arg0) 
	{
	    return null;
	}
	
	@Override
	public void onDestroy() 
	{
	    super.onDestroy();
	    
	    // remove receiver
	    unregisterReceiver(broadcast_reciever);
	}
	

	private BroadcastReceiver broadcast_reciever = new BroadcastReceiver()
	{	
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	Log.i(DEBUG_NAME, "received broadcast");
	    	// The work is handed to a new thread because onReceive runs on the main thread, and
	    	// the upload and database calls would otherwise block it.
	    	if (intent.getAction().equals(ACTION_ERRORLOG_ALARM_FIRE))
	    	{
	    		Log.i(DEBUG_NAME, "Got request to update send error logs");
	    		Thread thread = new Thread(null, new sendErrorLogsRunnable(), "sendErrorLogs");
		        thread.start();
	    	}
	    }
	};

	
	private class sendErrorLogsRunnable implements Runnable 
	{
	    public void run() 
	    {
   		   SimpleDateFormat dateformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	    	
	    	try
	    	{	    		
	    		ArrayList<ErrorItem> error_list = ErrorItem.retrieveFromDB(null, null, null, true);
	    		int num_items = error_list.size();
	    		Log.i(DEBUG_NAME, "Errors: " + error_list);
	    		Hashtable<String, String> result = null;
	    		// Items are sent one at a time. The first response whose status is not "success"
	    		// throws, which skips the truncate below. For example, with three items and a
	    		// failure on the second, item one stays stored and is sent again on the next run.
	    		for (int i = 0; i < num_items; i++)
	    		{
	    			result = OmniHelper.getInstance().logError(error_list.get(i));
	    			if (result.get("status").compareTo("success") != 0)
	    			{
	    				Log.i(DEBUG_NAME, "Got error on logError: " + result.get("status") + " " + result.get("errorDescription"));
	    				throw new Exception("Got error, ignoreing");
	    			}	
	    			Log.i(DEBUG_NAME, "Errors sent successfully");
	    		}
	    		// The table is cleared only after all sends succeed. With an empty list the loop
	    		// does nothing and the truncate still runs.
	    		VariableManager.database.open();
	    		VariableManager.database.truncateTable("error_item");
	    		VariableManager.database.close();
	    	}
	    	catch (Exception e)
	    	{	    		
	    		// Failures are only printed, and the code after the catch still runs, so the next
	    		// alarm is scheduled whether or not the upload worked.
	    		e.printStackTrace();
	    	}
	    	
	    	AlarmManager alarm = (AlarmManager)MyApplication.getAppContext().getSystemService(ALARM_SERVICE);
	    	
            if (pending_intent != null)
                alarm.cancel(pending_intent);
    
	    	Intent alarm_intent = new Intent();
	    	alarm_intent.setAction(ACTION_ERRORLOG_ALARM_FIRE);
	    	// Request code 0 with FLAG_ONE_SHOT makes a broadcast PendingIntent that can be sent
	    	// only once, so every run builds a fresh one.
	    	pending_intent = PendingIntent.getBroadcast(MyApplication.getAppContext(), 0, alarm_intent, PendingIntent.FLAG_ONE_SHOT);

	    	Calendar cal = Calendar.getInstance();
            // The interval is in seconds and is added to the current time. A value of 3600, for
            // example, sets the wake-up alarm one hour from now.
            cal.add(Calendar.SECOND, VariableManager.ERRORLOG_INTERVAL);	
	    	alarm.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending_intent);
            alarm_set = true;
            
            Log.w(DEBUG_NAME, "Set alarm time for " + dateformatter.format(cal.getTime()));
	    }
	} 
	
}
