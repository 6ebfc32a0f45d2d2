/*
 * Looks up the discount for the phone's current GSM cell on a repeating schedule and keeps it in
 * StateHelper. Each alarm broadcast received by the receiver registered in onCreate starts a
 * background thread. The thread reads the cell id, asks the server for the zone discount and, when
 * the status is "11336", refreshes the access token and repeats the request once. On success it
 * copies the discount fields into StateHelper and saves the state; on any exception it sets those
 * fields to null. In every case it then sets the next alarm ZONE_REFRESH_INTERVAL seconds ahead
 * and broadcasts ACTION_ZONE_UPDATE. Failing server responses first send an extra
 * ACTION_ZONE_UPDATE carrying error_code and error_message extras.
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
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import fi.melvono.mtntablet.MyApplication;
import fi.melvono.mtntablet.VariableManager;
import fi.melvono.mtntablet.helper.StateHelper;
import fi.melvono.mtntablet.server_interface.LoginHelper;
import fi.melvono.mtntablet.server_interface.MiscHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;

public class ZoneService extends Service
{
	public final static	String 			DEBUG_NAME = "[ZoneService]";
	
	public static final String				ACTION_ZONE_ALARM_FIRE = 
												"fi.melvono.mtntablet.action.zone_alarm_fire";
	/**
	 * The same action is used both for the plain end-of-run broadcast and for error broadcasts;
	 * only the error broadcasts carry the error_code and error_message extras.
	 */
	public static final String				ACTION_ZONE_UPDATE = 
												"fi.melvono.mtntablet.action.zone_update";
	public static boolean 					alarm_set = false;
	public static PendingIntent pending_intent = null;
	
	@Override
    public void onCreate() 
	{
	    super.onCreate();
	    
	    alarm_set = false;
	    IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ZONE_ALARM_FIRE);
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
	    	if (intent.getAction().equals(ACTION_ZONE_ALARM_FIRE))
	    	{
	    		Log.i(DEBUG_NAME, "Got request to update MTN Zone");
	    		Thread thread = new Thread(null, new updateZoneRunnable(), "updateZone");
		        thread.start();
	    	}
	    }
	};

	private class updateZoneRunnable implements Runnable 
	{
	    public void run() 
	    {
	    	SimpleDateFormat dateformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	    	
	    	try
	    	{
	    		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    		// If the cell location is null or is not a GsmCellLocation, the exception lands in
	    		// the outer catch, which clears the zone fields.
	    		GsmCellLocation location = (GsmCellLocation) tm.getCellLocation();
	    		int cell_id = location.getCid();
	    		// Only the low 16 bits are kept. For example, a cid of 0x1A2B3C4D becomes 0x3C4D,
	    		// which is 15437, and -1 becomes 65535.
	    		cell_id = cell_id & 0xffff;
	    		Log.i(DEBUG_NAME, "Got cell_id: " + cell_id);
	    		
	    		Hashtable<String, String> result = MiscHelper.getInstance().getZoneDiscount(cell_id);
	    		// Status "11336" gets one access-token refresh and one more request. If that
	    		// second request also fails, an error broadcast is sent and the run ends in the
	    		// catch.
	    		if (result.get("status").compareTo("11336") == 0)
		    	{
		    		Hashtable<String, String> token_result = LoginHelper.getInstance().refreshAccessToken();
		    		// If the token refresh itself fails, the code throws without sending an error
		    		// broadcast.
		    		if (token_result.get("status").compareTo("success") == 0)
		    		{
		    			result = MiscHelper.getInstance().getZoneDiscount(cell_id);
		    			if (result.get("status").compareTo("success") != 0)
		    			{
		    				// The listener receives the server's status as error_code and its
		    				// errorDescription as error_message; either extra is null when that
		    				// key is missing.
		    				String error_code = result.get("status"); 
		    				String error_message = result.get("errorDescription");
		    				
					        Intent error_intent = new Intent();
					        error_intent.putExtra("error_code", error_code);
					        error_intent.putExtra("error_message", error_message);
					        error_intent.setAction(ACTION_ZONE_UPDATE);
					        sendBroadcast(error_intent);
		    				throw new Exception("Cant refresh access token, user needs to restart application to force login");
		    			}
		    		}
		    		else
		    			throw new Exception("Cant refresh access token, user needs to restart application to force login");
		    	}
		    	else if (result.get("status").compareTo("success") != 0)
	    		{
		    		String error_code = result.get("status"); 
    				String error_message = result.get("errorDescription");
    				
			        Intent error_intent = new Intent();
			        error_intent.putExtra("error_code", error_code);
			        error_intent.putExtra("error_message", error_message);
			        error_intent.setAction(ACTION_ZONE_UPDATE);
			        sendBroadcast(error_intent);
    				throw new Exception("Cant refresh access token, user needs to restart application to force login");
	    		}
	    		
	    		// The last saved state is restored only while static_data_available is false. The
	    		// flag is set to true below, so later runs skip this restore.
	    		if (!StateHelper.static_data_available)			
	    			StateHelper.retrieveLastState();
	    		
	    		// Values are stored as the strings the server returned; a key missing from the
	    		// result leaves its field null.
	    		StateHelper.zone_off_net_discount = result.get("off_net");
	    		StateHelper.zone_on_net_discount = result.get("on_net");
	    		StateHelper.zone_start_date = result.get("start_date");
	    		StateHelper.zone_end_date = result.get("end_date");
	    		StateHelper.zone_text = result.get("text");
	    		StateHelper.static_data_available = true;
	    		StateHelper.saveState();
	    	}
	    	catch (Exception e)
	    	{
	    		// The fields are cleared so that StateHelper keeps no zone values from an earlier
	    		// successful run. saveState is not called on this path, so the cleared values are
	    		// not persisted here.
	    		StateHelper.zone_off_net_discount = null;
	    		StateHelper.zone_on_net_discount = null;
	    		StateHelper.zone_start_date = null;
	    		StateHelper.zone_end_date = null;
	    		StateHelper.zone_text = null;
	    		e.printStackTrace();
	    	}
	    	
	    	AlarmManager alarm = (AlarmManager)MyApplication.getAppContext().getSystemService(ALARM_SERVICE);
	    	
            if (pending_intent != null)
                alarm.cancel(pending_intent);
    
	    	Intent alarm_intent = new Intent();
	    	alarm_intent.setAction(ACTION_ZONE_ALARM_FIRE);
	    	// FLAG_ONE_SHOT makes this PendingIntent usable once, so every run builds a new one
	    	// and stores it for the next cancel.
	    	pending_intent = PendingIntent.getBroadcast(MyApplication.getAppContext(), 0, alarm_intent, PendingIntent.FLAG_ONE_SHOT);

	    	Calendar cal = Calendar.getInstance();
            // The interval is in seconds added to the current time, and RTC_WAKEUP wakes the
            // device when the alarm is due.
            cal.add(Calendar.SECOND, VariableManager.ZONE_REFRESH_INTERVAL);	
	    	alarm.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending_intent);
            alarm_set = true;
            
            Log.w(DEBUG_NAME, "Set alarm time for " + dateformatter.format(cal.getTime()));
            
	    	Intent update_intent = new Intent();
	    	update_intent.setAction(ACTION_ZONE_UPDATE);
	    	// This broadcast has no extras, so a listener can tell it apart from the error
	    	// broadcasts sent earlier in the same run.
	    	sendBroadcast(update_intent);
	    }
	} 

}
