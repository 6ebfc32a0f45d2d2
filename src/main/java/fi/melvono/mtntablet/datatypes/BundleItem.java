/*
 * Maps one row of the bundle_item table to a serializable object and back. The retrieveFromDB
 * overloads all funnel into the eight-argument version. That version opens the shared
 * VariableManager.database, runs a select and builds one BundleItem per returned row. saveToDB and
 * deleteFromDB use the same database and pick insert, update or delete from row_id. Every database
 * method opens the database on entry but closes it in finally only when close_db is true, so a
 * caller passing false leaves it open for further calls.
 */
package fi.melvono.mtntablet.datatypes;

import android.content.ContentValues;
import android.util.Log;

import fi.melvono.mtntablet.VariableManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

public class BundleItem implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public static final String TABLE = "bundle_item";
	
	//Columns
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_SERVER_ID = "bundle_item_server_id";
	public static final String COLUMN_TYPE = "bundle_item_type";
	public static final String COLUMN_NAME_TOP = "bundle_item_name_top";
	public static final String COLUMN_NAME_BOTTOM = "bundle_item_name_bottom";
	public static final String COLUMN_NAME_COST = "bundle_item_cost";
	public static final String COLUMN_NAME_SIZE = "bundle_item_size";
	public static final String COLUMN_NAME_VALUE = "bundle_item_value";
	
	/**
	 * Holds the leftover columns of a row, such as those of a joined table, after the bundle_item
	 * columns are removed; stays null unless retrieveFromDB ran with save_joined_fields true.
	 */
	public Hashtable<String, String> joined_fields;
	
	/**
	 * Empty means the item has no stored row yet: saveToDB then inserts and fills this in,
	 * otherwise it updates the row with this _id.
	 */
	public String row_id = "";

	public String server_id;
	public String type;
	public String name_top;
	public String name_bottom;
	public float cost;
	public String size;
	public String value;
	
	/**
	 * For items not yet saved; row_id keeps its empty default, so the first saveToDB inserts.
	 */
	public BundleItem(String server_id, String type, String name_top,
			String name_bottom, float cost, String size, String value) {
		super();
		this.server_id = server_id;
		this.type = type;
		this.name_top = name_top;
		this.name_bottom = name_bottom;
		this.cost = cost;
		this.size = size;
		this.value = value;
	}

	public BundleItem(String row_id, String server_id, String type,
			String name_top, String name_bottom, float cost, String size,
			String value) {
		super();
		this.row_id = row_id;
		this.server_id = server_id;
		this.type = type;
		this.name_top = name_top;
		this.name_bottom = name_bottom;
		this.cost = cost;
		this.size = size;
		this.value = value;
	}

	@Override
	public String toString() {
		return "row_id: "+row_id+
				"server_id: "+server_id+
				"type: "+type+
				"name_top: "+name_top+
				"name_bottom: "+name_bottom+
				"cost: "+cost+
				"size: "+size+
				" value: "+value;
	}
	
	public static ArrayList<BundleItem> retrieveFromDB(String where, String order_by, String limit, boolean close_db) throws Exception {
		// Reads the bundle_item table with null columns, no grouping and no joined fields.
		return retrieveFromDB(TABLE, null, where, order_by, limit, false, close_db);
	}
	
	public static ArrayList<BundleItem> retrieveFromDB(String table, String[] columns, String where, String order_by, String limit, boolean save_joined_fields, boolean close_db) throws Exception {
		return retrieveFromDB(table, columns, where, null, order_by, limit, save_joined_fields, close_db);
	}
	
	public static ArrayList<BundleItem> retrieveFromDB(String table, String[] columns, String where, String group_by, String order_by, String limit, boolean save_joined_fields, boolean close_db) throws Exception{
		ArrayList<BundleItem> toreturn = new ArrayList<BundleItem>();
		
		VariableManager.database.open();
		try {
			ArrayList<Hashtable<String,String>> result = VariableManager.database.select(true, table, columns, where, null, group_by, null, order_by, limit);
			int num_items = result.size();
			for(int i = 0; i < num_items; i++){
				Hashtable<String,String> temp_result = result.get(i);
				// Cost goes through Float.parseFloat, so a null or non-numeric cost column throws,
				// and the method exits without returning any of the rows built before it.
				BundleItem temp = new BundleItem(temp_result.get(COLUMN_ID), temp_result.get(COLUMN_SERVER_ID), temp_result.get(COLUMN_TYPE), temp_result.get(COLUMN_NAME_TOP), temp_result.get(COLUMN_NAME_BOTTOM), Float.parseFloat(temp_result.get(COLUMN_NAME_COST)), temp_result.get(COLUMN_NAME_SIZE), temp_result.get(COLUMN_NAME_VALUE));
				
				if(save_joined_fields){
					// Removes the row's own columns from the same Hashtable the select returned,
					// so joined_fields keeps only the extra ones; a row with _id, the seven
					// bundle_item columns and one joined column leaves a single entry.
					temp_result.remove("_id");
					temp_result.remove(COLUMN_SERVER_ID);
					temp_result.remove(COLUMN_TYPE);
					temp_result.remove(COLUMN_NAME_TOP);
					temp_result.remove(COLUMN_NAME_BOTTOM);
					temp_result.remove(COLUMN_NAME_COST);
					temp_result.remove(COLUMN_NAME_SIZE);
					temp_result.remove(COLUMN_NAME_VALUE);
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
		values.put(COLUMN_SERVER_ID, server_id);
		values.put(COLUMN_TYPE, type);
		values.put(COLUMN_NAME_TOP, name_top);
		values.put(COLUMN_NAME_BOTTOM, name_bottom);
		values.put(COLUMN_NAME_COST, cost);
		values.put(COLUMN_NAME_SIZE, size);
		values.put(COLUMN_NAME_VALUE, value);
		
		VariableManager.database.open();
		try {
			// Example: if an earlier insert returned 12, row_id is "12", so this save puts _id 12
			// into the values and updates that row instead of inserting a second one.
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
			// The check runs after open, so an unsaved item still reaches finally, which closes
			// the database when close_db is true.
			if(row_id.compareTo("") == 0){
				Log.e("[BundleItem]", "Row id not set, cannot delete");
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
