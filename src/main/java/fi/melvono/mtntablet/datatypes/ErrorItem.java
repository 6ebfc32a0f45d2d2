/*
 * Stores error reports in the error_item table and reads them back as ErrorItem objects.
 * date_logged is converted between Date and text in the pattern yyyy-MM-dd HH:mm:ss.SSS.
 * Retrieval, saving and deletion share the open-then-optionally-close handling of
 * VariableManager.database, and row_id chooses between insert and update. addErrorLog is the entry
 * point for a new error: it saves an item stamped with the current time when
 * VariableManager.enable_error_logs is set, then sends a broadcast with action
 * fi.melvono.mtntablet.action.errorlog_alarm_fire through the application context.
 */
package fi.melvono.mtntablet.datatypes;

import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;

import fi.melvono.mtntablet.MyApplication;
import fi.melvono.mtntablet.VariableManager;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class ErrorItem implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public static final String TABLE = "error_item";
	
	//Columns
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_PLATFORM = "error_item_platform";
	public static final String COLUMN_MSISDN = "error_item_msisdn";
	public static final String COLUMN_REASON = "error_item_reason";
	public static final String COLUMN_DATE_LOGGED = "error_item_date_logged";
	
	public Hashtable<String, String> joined_fields;
	
	public String row_id = "";
	
	/**
	 * Always written to the platform column on save, but retrieveFromDB does not pass that column
	 * to the constructor, so loaded items keep this default.
	 */
	public String platform = "android";
	public String msisdn;
	public String reason;
	/**
	 * A null date is saved as an empty string, and an empty stored string is read back as null.
	 */
	public Date date_logged;
	
	public ErrorItem(String msisdn, String reason, Date date_logged) {
		super();
		this.msisdn = msisdn;
		this.reason = reason;
		this.date_logged = date_logged;
	}
	
	public ErrorItem(String row_id, String msisdn, String reason,
			Date date_logged) {
		super();
		this.row_id = row_id;
		this.msisdn = msisdn;
		this.reason = reason;
		this.date_logged = date_logged;
	}

	@Override
	public String toString() {
		return "row_id: "+row_id+" platform: "+platform+" msisdn: "+msisdn+" reason: "+reason+" date_logged: "+date_logged;
	}

	public static ArrayList<ErrorItem> retrieveFromDB(String where, String order_by, String limit, boolean close_db) throws Exception {
		return retrieveFromDB(TABLE, null, where, order_by, limit, false, close_db);
	}
	
	public static ArrayList<ErrorItem> retrieveFromDB(String table, String[] columns, String where, String order_by, String limit, boolean save_joined_fields, boolean close_db) throws Exception {
		return retrieveFromDB(table, columns, where, null, order_by, limit, save_joined_fields, close_db);
	}
	
	public static ArrayList<ErrorItem> retrieveFromDB(String table, String[] columns, String where, String group_by, String order_by, String limit, boolean save_joined_fields, boolean close_db) throws Exception{
		// This pattern must match the one in saveToDB, or parse throws ParseException for stored
		// dates.
		SimpleDateFormat dateformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		ArrayList<ErrorItem> toreturn = new ArrayList<ErrorItem>();
		
		VariableManager.database.open();
		try {
			ArrayList<Hashtable<String,String>> result = VariableManager.database.select(true, table, columns, where, null, group_by, null, order_by, limit);
			int num_items = result.size();
			for(int i = 0; i < num_items; i++){
				Hashtable<String,String> temp_result = result.get(i);
				
				Date temp_date_logged = null;
				// Empty text means no date was stored, since saveToDB writes an empty string for a
				// null date_logged.
				if(temp_result.get(COLUMN_DATE_LOGGED).compareTo("") != 0){
					temp_date_logged = dateformatter.parse(temp_result.get(COLUMN_DATE_LOGGED));
				}
				
				ErrorItem temp = new ErrorItem(temp_result.get(COLUMN_ID), temp_result.get(COLUMN_MSISDN), temp_result.get(COLUMN_REASON), temp_date_logged);
				if(save_joined_fields){
					// Removes all five error_item columns, platform included, so joined_fields
					// keeps only the row's extra columns.
					temp_result.remove(COLUMN_ID);
					temp_result.remove(COLUMN_PLATFORM);
					temp_result.remove(COLUMN_MSISDN);
					temp_result.remove(COLUMN_REASON);
					temp_result.remove(COLUMN_DATE_LOGGED);
					
					temp.joined_fields = temp_result;
				}
				toreturn.add(temp);
			}
		} catch (Exception e) {
			throw e;
		} finally{
			if(close_db)
				VariableManager.database.close();
		}
		return toreturn;
	}
	
	public void saveToDB(boolean close_db) throws Exception{
		SimpleDateFormat dateformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		
		String log_date_string = "";
		if(date_logged != null){
			log_date_string = dateformatter.format(date_logged);
		}
		
		ContentValues values = new ContentValues();
		values.put(COLUMN_PLATFORM, platform);
		values.put(COLUMN_MSISDN, msisdn);
		values.put(COLUMN_REASON, reason);
		values.put(COLUMN_DATE_LOGGED, log_date_string);
		
		VariableManager.database.open();
		try {
			if(row_id.compareTo("") != 0){
				values.put(COLUMN_ID, row_id);
				VariableManager.database.update(TABLE, COLUMN_ID, values);
			} else {
				// The id returned by insert is kept as text, so a later saveToDB on the same
				// object updates this row.
				row_id = ""+VariableManager.database.insert(TABLE, values);
			}
		} catch (Exception e) {
			throw e;
		}  finally{
			if(close_db)
				VariableManager.database.close();
		}
	}
	
	public void deleteFromDB(boolean close_db) throws Exception {
		VariableManager.database.open();
		try {
			if(row_id.compareTo("") == 0){
				Log.e("[ErrorItem]", "Row id not set, cannot delete");
				throw new Exception("No row id set, cant delete");
			}
			VariableManager.database.deleteSingle(TABLE, COLUMN_ID, row_id);
		} catch (Exception e) {
			throw e;
		} finally{
			if(close_db)
				VariableManager.database.close();
		}
	}
	
	public static boolean addErrorLog(String msisdn, String reason){
		boolean toreturn = false;
		try {
			// A null msisdn makes compareTo throw; the outer catch logs it and the method returns
			// false without saving or broadcasting.
			if(msisdn.compareTo("") == 0){
				msisdn = "N/A";
			}
			// With logging off nothing is saved, yet the method still returns true and still sends
			// the broadcast.
			if(VariableManager.enable_error_logs){
				ErrorItem temp_to_add = new ErrorItem(msisdn, reason, new Date());
				// Passing true closes the shared database after the insert.
				temp_to_add.saveToDB(true);
				Log.i("[ErrorItem]", "New Error Logged for "+msisdn+" Reason: "+reason);
			} else {
				Log.i("[ErrorItem]", "Logging disabled while debugging");
			}
			toreturn = true;
			// A failed broadcast is only logged, so it never turns a successful result into false.
			try {
				Intent log_error_intent = new Intent();
				log_error_intent.setAction("fi.melvono.mtntablet.action.errorlog_alarm_fire");
				MyApplication.getAppContext().sendBroadcast(log_error_intent);
			} catch (Exception e) {
				Log.i("[ErrorItem]", "Could not send the broadcast to the error log service");
			}
		} catch (Exception e) {
			Log.i("[ErrorItem]", "Could not log item");
			e.printStackTrace();
		}
		
		return toreturn;
	}
	
}
