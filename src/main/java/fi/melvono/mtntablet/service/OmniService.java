/*
 * Refreshes the zone page text and the bundle list from the server into the local database on a
 * repeating schedule, then announces that a refresh took place. A receiver registered in onCreate
 * starts a background thread for each alarm broadcast. The thread first chooses a page name from
 * the subscriber type, fetches the zone info and stores it in the page_content row keyed zone_key.
 * It then fetches and parses all bundles and replaces the contents of the bundle_item table with
 * them. Whether or not these steps succeed, the thread cancels the previous alarm and sets a new
 * one OMNI_REFRESH_INTERVAL seconds ahead through the shared static pending_intent, then
 * broadcasts ACTION_OMNI_UPDATE.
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
import fi.melvono.mtntablet.datatypes.BundleItem;
import fi.melvono.mtntablet.datatypes.PageContent;
import fi.melvono.mtntablet.helper.StateHelper;
import fi.melvono.mtntablet.server_interface.OmniHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class OmniService extends Service
{
	public final static	String 			DEBUG_NAME = "[OmniService]";
	
	public static final String				ACTION_OMNI_ALARM_FIRE = 
												"fi.melvono.mtntablet.action.omni_alarm_fire";
	/**
	 * Broadcast at the end of every run, after the next alarm is set, whether or not the refresh
	 * succeeded.
	 */
	public static final String				ACTION_OMNI_UPDATE = 
												"fi.melvono.mtntablet.action.omni_update";
	public static boolean 					alarm_set = false;
	public static PendingIntent pending_intent = null;
	
	@Override
    public void onCreate() 
	{
	    super.onCreate();
	    
	    alarm_set = false;
	    IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_OMNI_ALARM_FIRE);
        registerReceiver(broadcast_reciever, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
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
	    	if (intent.getAction().equals(ACTION_OMNI_ALARM_FIRE))
	    	{
	    		Log.i(DEBUG_NAME, "Got request to update data from omni cms");
	    		Thread thread = new Thread(null, new updateOmniRunnable(), "updateOmniData");
		        thread.start();
	    	}
	    }
	};

	
	private class updateOmniRunnable implements Runnable 
	{
	    public void run() 
	    {
	    	SimpleDateFormat dateformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	    	
	    	try
	    	{
	    		String page_name = "";
	    		
	    		// The comparison ignores case, so "Contract" or "CONTRACT" selects the contract
	    		// page and any other value selects "mtn zone". A null subscriber_type throws here
	    		// and ends the run in the outer catch.
	    		if (StateHelper.subscriber_type.toLowerCase().compareTo("contract") == 0)
	    			page_name = "mtn zone contract";
	    		else
	    			page_name = "mtn zone";
	    		
	    		Hashtable<String, String> result = OmniHelper.getInstance().getZoneInfo(page_name);
	    		// A non-success status ends the run before anything is saved, so the bundle
	    		// refresh is skipped as well.
	    		if (result.get("status").compareTo("success") != 0)
	    		{
	    			Log.i(DEBUG_NAME, "Got error on getZoneInfo: " + result.get("status") + " " + result.get("errorDescription"));
	    			throw new Exception("Got error, ignoreing");
	    		}
	    		JSONObject json_received = new JSONObject(result.get("content"));
	    		
	    		PageContent temp_zone_item;
	    		// If no row with key zone_key exists, get(0) on the empty list throws. The catch
	    		// then builds a new PageContent with that key, so in both cases the received
	    		// content is what gets saved.
	    		try {
	    		temp_zone_item = PageContent.retrieveFromDB("page_content.page_content_key = 'zone_key'",
	    						null, null, true).get(0);
	    		temp_zone_item.content = json_received.getString("content");
	    		}
	    		catch (Exception e) {
	    			e.printStackTrace();
	    			temp_zone_item = new PageContent("", "zone_key", json_received.getString("content"));
	    		}
	    		// The zone content is saved before the bundles are fetched, so a later bundle
	    		// failure keeps the new zone text.
	    		temp_zone_item.saveToDB(true);
	    	
	    		result = OmniHelper.getInstance().getBundles();
	    		if (result.get("status").compareTo("success") != 0)
	    		{
	    			Log.i(DEBUG_NAME, "Got error on getBundles: " + result.get("status") + " " + result.get("errorDescription"));
	    			throw new Exception("Got error, ignoreing");
	    		}	    	
	    		
	    		JSONObject json_bundles = new JSONObject(result.get("content"));			
	    		JSONArray temp_array = (JSONArray)json_bundles.get("bundles");
	    		int num_items = temp_array.length();
	    		ArrayList<BundleItem> new_bundle_item_list = new ArrayList<BundleItem>();
	    		
	    		// All bundles are parsed into memory before the table is touched, so a parse error
	    		// on any bundle leaves the old bundle rows unchanged.
	    		for (int i = 0; i < num_items; i++)
	    		{
	    			JSONObject temp_object = temp_array.getJSONObject(i); 			
	    			// The name is split on single spaces, with the first word going to the top
	    			// line and the second to the bottom line. For example, "Daily 50MB" gives
	    			// "Daily" and "50MB". Any further words are dropped, and a one-word name
	    			// throws and ends the run.
	    			String name_top 	= temp_object.getString("name").split("\\ ")[0];
	    			String name_bottom 	= temp_object.getString("name").split("\\ ")[1];
	    			BundleItem temp_bundle_item = new BundleItem("", 
	    						temp_object.getString("bundle_type"),
	    						name_top, 
	    						name_bottom,
	    						Float.parseFloat(temp_object.getString("cost")), 
	    						temp_object.getString("size"), 
	    						temp_object.getString("value"));
	    			new_bundle_item_list.add(temp_bundle_item);	    			
	    		}
	    		
	    		// Old bundle rows are deleted only once the new list is complete. Each new bundle
	    		// is then saved while the database stays open, and it is closed once after the
	    		// last save.
	    		VariableManager.database.open();
	    		VariableManager.database.truncateTable("bundle_item");
	    		for (int i = 0; i < num_items; i++)	    			
	    		new_bundle_item_list.get(i).saveToDB(false);

	    		VariableManager.database.close();
	    	}	    		    		
	    	catch (Exception e)
	    	{	    		
	    		// Errors are only printed; the alarm is still rescheduled and the update broadcast
	    		// is still sent.
	    		e.printStackTrace();
	    	}
	    	
	    	AlarmManager alarm = (AlarmManager)MyApplication.getAppContext().getSystemService(ALARM_SERVICE);
	    	
            if (pending_intent != null)
                alarm.cancel(pending_intent);
    
	    	Intent alarm_intent = new Intent();
	    	alarm_intent.setAction(ACTION_OMNI_ALARM_FIRE);
	    	// FLAG_ONE_SHOT allows this PendingIntent to be sent once, so each run creates a new
	    	// one and keeps it for the next cancel.
	    	pending_intent = PendingIntent.getBroadcast(MyApplication.getAppContext(), 0, alarm_intent, PendingIntent.FLAG_ONE_SHOT);

	    	Calendar cal = Calendar.getInstance();
            // The interval is in seconds from now; a value of 900, for example, schedules the next
            // refresh fifteen minutes ahead.
            cal.add(Calendar.SECOND, VariableManager.OMNI_REFRESH_INTERVAL);	
	    	alarm.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending_intent);
            alarm_set = true;
            
            Log.w(DEBUG_NAME, "Set alarm time for " + dateformatter.format(cal.getTime()));
            
	    	Intent update_intent = new Intent();
	    	update_intent.setAction(ACTION_OMNI_UPDATE);
	    	// Sent after the alarm is scheduled, so listeners hear about every run, including runs
	    	// that failed.
	    	sendBroadcast(update_intent);
	    }
	} 
	
}
