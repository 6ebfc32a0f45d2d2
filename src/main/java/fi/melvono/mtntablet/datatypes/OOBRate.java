/*
 * Maps rows of the oobrate table to OOBRate objects and writes them back. Each row is a rate with
 * a numeric type, a unit and display text. The three retrieveFromDB overloads narrow into the one
 * that runs the select on VariableManager.database and parses type as an int and rate as a float
 * for each row. saveToDB inserts or updates depending on row_id, and deleteFromDB removes by
 * row_id. Each method opens the shared database and closes it in finally only when close_db is
 * true.
 */
package fi.melvono.mtntablet.datatypes;

import android.content.ContentValues;
import android.util.Log;

import fi.melvono.mtntablet.VariableManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

public class OOBRate implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public static final String TABLE = "oobrate";
	
	/**
	 * Codes stored in the type column; the loading code does not check that a type read back is
	 * one of these.
	 */
	public static final int TYPE_DATA = 1;
	public static final int TYPE_SMS = 2;
	
	//Columns
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_TYPE = "oobrate_type";
	public static final String COLUMN_RATE = "oobrate_rate";
	public static final String COLUMN_UNIT = "oobrate_unit";
	public static final String COLUMN_DISPLAY_VALUE = "oobrate_display_value";
	
	/**
	 * Null unless retrieveFromDB ran with save_joined_fields true; then it holds the row's columns
	 * other than the oobrate ones.
	 */
	public Hashtable<String, String> joined_fields;
	
	/**
	 * Empty means not yet stored, which makes saveToDB insert rather than update.
	 */
	public String row_id = "";
	
	/**
	 * Read back with Integer.parseInt, so the column must hold plain integer text, such as 2 for
	 * TYPE_SMS.
	 */
	public int type;
	public float rate;
	public String unit;
	public String display_value;
	
	public OOBRate(int type, float rate, String unit, String display_value) {
		super();
		this.type = type;
		this.rate = rate;
		this.unit = unit;
		this.display_value = display_value;
	}
	
	public OOBRate(String row_id, int type, float rate, String unit,
			String display_value) {
		super();
		this.row_id = row_id;
		this.type = type;
		this.rate = rate;
		this.unit = unit;
		this.display_value = display_value;
	}

	@Override
	public String toString() {
		return "row_id: "+row_id+" type: "+type+" rate: "+rate+" unit: "+unit+" display_value: "+display_value;
	}
	
	public static ArrayList<OOBRate> retrieveFromDB(String where, String order_by, String limit, boolean close_db) throws Exception {
		// Uses the oobrate table with null columns and no joined fields.
		return retrieveFromDB(TABLE, null, where, order_by, limit, false, close_db);
	}
	
	public static ArrayList<OOBRate> retrieveFromDB(String table, String[] columns, String where, String order_by, String limit, boolean save_joined_fields, boolean close_db) throws Exception {
		// Passes a null group_by on to the full overload.
		return retrieveFromDB(table, columns, where, null, order_by, limit, save_joined_fields, close_db);
	}
	
	public static ArrayList<OOBRate> retrieveFromDB(String table, String[] columns, String where, String group_by, String order_by, String limit, boolean save_joined_fields, boolean close_db) throws Exception{
		ArrayList<OOBRate> toreturn = new ArrayList<OOBRate>();
		
		VariableManager.database.open();
		try {
			ArrayList<Hashtable<String,String>> result = VariableManager.database.select(true, table, columns, where, null, group_by, null, order_by, limit);
			int num_items = result.size();
			for(int i = 0; i < num_items; i++){
				Hashtable<String,String> temp_result = result.get(i);
				
				// Integer.parseInt and Float.parseFloat throw on null or non-numeric text; the
				// exception propagates and the rows built earlier are not returned.
				OOBRate temp = new OOBRate(temp_result.get(COLUMN_ID), Integer.parseInt(temp_result.get(COLUMN_TYPE)), Float.parseFloat(temp_result.get(COLUMN_RATE)), temp_result.get(COLUMN_UNIT), temp_result.get(COLUMN_DISPLAY_VALUE));
				if(save_joined_fields){
					// Removes the five oobrate columns from the Hashtable the select returned, so
					// only extra columns stay in joined_fields.
					temp_result.remove(COLUMN_ID);
					temp_result.remove(COLUMN_TYPE);
					temp_result.remove(COLUMN_RATE);
					temp_result.remove(COLUMN_UNIT);
					temp_result.remove(COLUMN_DISPLAY_VALUE);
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
		ContentValues values = new ContentValues();
		values.put(COLUMN_TYPE, type);
		values.put(COLUMN_RATE, rate);
		values.put(COLUMN_UNIT, unit);
		values.put(COLUMN_DISPLAY_VALUE, display_value);
		
		VariableManager.database.open();
		try {
			// Example: after a first save whose insert returned 5, row_id is "5", so the next save
			// adds _id 5 to the values and updates that row.
			if(row_id.compareTo("") != 0){
				values.put(COLUMN_ID, row_id);
				VariableManager.database.update(TABLE, COLUMN_ID, values);
			} else {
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
			// Deleting an unsaved rate logs an error and throws, and finally still closes the
			// database if close_db is true.
			if(row_id.compareTo("") == 0){
				Log.e("[OOBRate]", "Row id not set, cannot delete");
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
}
