/*
 * Represents a row of the contract_type table that carries only its _id, and defines integer codes
 * and display names for the prepaid, hybrid and contract kinds. It fulfils the DBDatatype save and
 * delete contract against VariableManager.database. Its retrieveFromDB overloads read rows into
 * ContractType objects and can keep the other selected columns as joined_fields.
 */
package fi.melvono.mtntablet.datatypes;

import android.content.ContentValues;
import android.util.Log;

import fi.melvono.mtntablet.VariableManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

public class ContractType extends DBDatatype implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "contract_type";
	
	public static final String COLUMN_ID = "_id";
	
	public static final int TYPE_PREPAID = 0;
	public static final int TYPE_HYBRID = 1;
	public static final int TYPE_CONTRACT = 2;

	/**
	 * Indexed by the TYPE_ codes: TYPE_HYBRID is 1, so CONTRACT_TYPE_NAMES[1] gives "Hybrid"; a
	 * new kind needs both a constant and a name at the matching index.
	 */
	public static final String[] CONTRACT_TYPE_NAMES = {"Prepaid", "Hybrid", "Contract"};
	
	public Hashtable<String, String> joined_fields;

	/**
	 * Empty means not yet stored; saveToDB inserts in that case and updates otherwise.
	 */
	public String row_id = "";
	
	public ContractType() {
		super();
	}
	
	public ContractType(String row_id) {
		super();
		this.row_id = row_id;
	}
	
	@Override
	public String toString() {
		return "id: "+row_id;
	}
	
	public static ArrayList<ContractType> retrieveFromDB(String where, String order_by, String limit, boolean close_db) throws Exception {
		// Reads the contract_type table with null columns and no joined fields.
		return retrieveFromDB(TABLE, null, where, order_by, limit, false, close_db);
	}
	
	public static ArrayList<ContractType> retrieveFromDB(String table, String[] columns, String where, String order_by, String limit, boolean save_joined_fields, boolean close_db) throws Exception{
		ArrayList<ContractType> toreturn = new ArrayList<ContractType>();
		
		VariableManager.database.open();
		try {
			// Grouping is always passed as null here.
			ArrayList<Hashtable<String,String>> result = VariableManager.database.select(true, table, columns, where, null, null, null, order_by, limit);
			int num_items = result.size();
			for(int i = 0; i < num_items; i++){
				Hashtable<String,String> temp_result = result.get(i);
				ContractType temp = new ContractType(temp_result.get(COLUMN_ID));
				
				if(save_joined_fields){
					// Only _id is removed, so every other selected column ends up in
					// joined_fields.
					temp_result.remove("_id");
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
	
	@Override
	public void saveToDB(boolean close_db) throws Exception{
		// The values carry only _id, and only on update; an insert receives empty ContentValues
		// and row_id becomes whatever insert returns, as a string.
		ContentValues values = new ContentValues();
		
		VariableManager.database.open();
		try {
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
	
	@Override
	public void deleteFromDB(boolean close_db) throws Exception {
		VariableManager.database.open();
		try {
			// The database is already open here, so finally still closes it when close_db is true.
			if(row_id.compareTo("") == 0){
				Log.e("[ContractType]", "Row id not set, cannot delete");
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
