package fi.melvono.mtntablet.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

public class SimHelper {
	public static final String SIM_HELPER_PREFS_NAME = "simhelper_preferences";
	public static final String NO_SIM_SERIAL_SET = "";
	public static final String NO_MSISDN_SET = "";
	
	
	/**
	 * An empty serial means nothing is stored yet.
	 */
	public static void rememberSim(Context context, String serial_number)
	{
		 // We need an Editor object to make preference changes.
		 // All objects are from android.context.Context
		 SharedPreferences settings = context.getSharedPreferences(SIM_HELPER_PREFS_NAME, Context.MODE_PRIVATE);
		 SharedPreferences.Editor editor = settings.edit();
		 editor.putString("sim_serial", serial_number);
		 // Commit the edits!
		 editor.commit();
	}
	/**
	 * Returns true when no SIM serial can be read, or when it differs from the stored one, and
	 * stores the current value each time. A second call with the same SIM therefore returns false,
	 * but with no SIM it keeps returning true.
	 */
	public static boolean simChanged(Context context) {
		 SharedPreferences settings = context.getSharedPreferences(SIM_HELPER_PREFS_NAME, Context.MODE_PRIVATE);
		 String old_sim_serial = settings.getString("sim_serial", NO_SIM_SERIAL_SET);
		 TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		 // Null when no SIM serial is available; the call needs the phone state permission.
		 String sim_serial = telephonyManager.getSimSerialNumber();
		 
		 if(sim_serial == null){
			// Set sim serial to none - SIM is then not available.
			 SharedPreferences.Editor editor = settings.edit();
			 editor.putString("sim_serial", NO_SIM_SERIAL_SET);
			 editor.commit();
			 return true;
		 }else{
			 // Before the first store the saved value is the empty default, so any real serial
			 // counts as a change.
			 if(old_sim_serial.compareTo(sim_serial) != 0){
				 // Commit the new simserial!
				 SharedPreferences.Editor editor = settings.edit();
				 editor.putString("sim_serial", sim_serial);
				 editor.commit();
				 return true;
			 }
		 }
		 
		 return false;
	}
	public static String getSimMSISDN(Context context) {
		 SharedPreferences settings = context.getSharedPreferences(SIM_HELPER_PREFS_NAME, Context.MODE_PRIVATE);
		 return settings.getString("sim_msisdn", NO_MSISDN_SET);
	}
	public static void setMSISDN(Context context, String msisdn) {
		 // We need an Editor object to make preference changes.
		 // All objects are from android.context.Context
		 SharedPreferences settings = context.getSharedPreferences(SIM_HELPER_PREFS_NAME, Context.MODE_PRIVATE);
		 SharedPreferences.Editor editor = settings.edit();
		 editor.putString("sim_msisdn", msisdn);
		 // Commit the edits!
		 editor.commit();
	}
	
}
