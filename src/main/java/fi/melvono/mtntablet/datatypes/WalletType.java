/*
 * Maps rows of the wallet_type table to per-type balance totals and writes them back. Each object
 * holds remaining amounts, amounts remaining for purchase, their display strings and a
 * carried_over value. Both constructors also pick a start and an end colour from the type id. The
 * static retrieveFromDB overloads end in one eight-argument method that opens the database held by
 * VariableManager, parses each row into a WalletType and sets carried_over afterwards. saveToDB
 * updates or inserts by row_id, deleteFromDB removes the row, and the database is closed only when
 * close_db is true.
 */
package fi.melvono.mtntablet.datatypes;

import android.content.ContentValues;
import android.graphics.Color;
import android.util.Log;

import fi.melvono.mtntablet.VariableManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

public class WalletType implements Serializable
{
 /**
  * Empty until stored. saveToDB inserts when it is empty and updates otherwise, and it must not be
  * null.
  */
 public String row_id;
 public int type;
 public float total;
 public float remaining;
 public String remaining_display;
 public float remaining_for_purchase;
 public String remaining_for_purchase_display;

 /**
  * Neither constructor sets it. It stays "0" for new objects and is overwritten from the table in
  * retrieveFromDB, where a missing column leaves it null.
  */
 public String carried_over = "0";
 
 /**
  * Type ids 0 to 5. Only the first four get colours in the constructors.
  */
 public static final int TYPE_AIRTIME_1 = 0;
 public static final int TYPE_AIRTIME_2 = 1;
 public static final int TYPE_DATA = 2;
 public static final int TYPE_SMS = 3;
 public static final int TYPE_MMS = 4;
 public static final int TYPE_RECHARGE = 5;
 
 public static final String TABLE = "wallet_type";

 public static final String COLUMN_ID = "_id"; //row id. primary key sqlite3
 public static final String COLUMN_TYPE = "wallet_type_type";
 public static final String COLUMN_TOTAL = "wallet_type_total";
 public static final String COLUMN_REMAINING = "wallet_type_remaining";
 public static final String COLUMN_REMAINING_DISPLAY = "wallet_type_remaining_display";
 public static final String COLUMN_REMAINING_FOR_PURCHASE = "wallet_type_remaining_for_purchase";
 public static final String COLUMN_REMAINING_FOR_PURCHASE_DISPLAY = "wallet_type_remaining_for_purchase_display";
 public static final String COLUMN_CARRIED_OVER = "wallet_type_carried_over";

 /**
  * Set only for the four types that have a colour branch. For TYPE_MMS, TYPE_RECHARGE or any other
  * id, both stay 0, the int default.
  */
 public int start_color;
 public int end_color;

 /**
  * For joined fields - but should work well for any useage
  */
 public Hashtable<String, String> joined_fields; //store any fields which were joined here in a hashtable keyed on field name

 private static final long serialVersionUID = 1L;

 /**
  * Used for objects not yet stored. row_id starts empty, so the first saveToDB inserts a new row.
  */
 public WalletType(int type, float total, float remaining, String remaining_display, float remaining_for_purchase, String remaining_for_purchase_display)
 {
  this.row_id = "";
  this.type = type;
  this.total = total;
  this.remaining = remaining;
  this.remaining_display = remaining_display;
  this.remaining_for_purchase = remaining_for_purchase;
  this.remaining_for_purchase_display = remaining_for_purchase_display;
  
  //gradient colours per wallet type
  if (type == TYPE_AIRTIME_1)
  {
   // Color.parseColor accepts both the eight-digit and the six-digit forms used in these branches.
   // The six-digit ones are treated as fully opaque.
   this.start_color = Color.parseColor("#FF1A89A4");
   this.end_color = Color.parseColor("#FF1C5E71");
  }
  else if (type == TYPE_AIRTIME_2)
  {
   this.start_color = Color.parseColor("#1D96AA");
   this.end_color = Color.parseColor("#247689");
  }
  else if (type == TYPE_DATA)
  {
   this.start_color = Color.parseColor("#FFD866");
   this.end_color = Color.parseColor("#FFBE00");
  }
  else if (type == TYPE_SMS)
  {
   this.start_color = Color.parseColor("#E62026");
   this.end_color = Color.parseColor("#C62026");
  }
 }
 
 /**
  * Used by retrieveFromDB for stored rows. carried_over is not a parameter here and has to be set
  * separately afterwards.
  */
 public WalletType(String row_id, int type, float total, float remaining, String remaining_display, float remaining_for_purchase, String remaining_for_purchase_display)
 {
  this.row_id = row_id;
  this.type = type;
  this.total = total;
  this.remaining = remaining;
  this.remaining_display = remaining_display;
  this.remaining_for_purchase = remaining_for_purchase;
  this.remaining_for_purchase_display = remaining_for_purchase_display;
  
  // Start and end colours are the same as the other constructor's, so rows loaded from the table
  // run the gradient the same way as newly built objects.
  if (type == TYPE_AIRTIME_1)
  {
   this.start_color = Color.parseColor("#FF1A89A4");
   this.end_color = Color.parseColor("#FF1C5E71");
  }
  else if (type == TYPE_AIRTIME_2)
  {
   this.start_color = Color.parseColor("#1D96AA");
   this.end_color = Color.parseColor("#247689");
  }
  else if (type == TYPE_DATA)
  {
   this.start_color = Color.parseColor("#FFD866");
   this.end_color = Color.parseColor("#FFBE00");
  }
  else if (type == TYPE_SMS)
  {
   this.start_color = Color.parseColor("#E62026");
   this.end_color = Color.parseColor("#C62026");
  }
 }

 @Override
 public String toString()
 {
  return "row_id: " + this.row_id + " type: " + this.type + " total: " + this.total + " remaining: " + this.remaining + " remaining_display: " + this.remaining_display+ " remaining_for_purchase: " + this.remaining_for_purchase + " remaining_for_purchase_display: " + this.remaining_for_purchase_display;
 }

 /**
  * Returns wallet types that satisfy condition given
  * 
  * Get other params from WalletType.TABLE etc
  */
 public static ArrayList<WalletType> retrieveFromDB(String where, String order_by, String limit, boolean close_db) throws Exception
 {
  // Reads the wallet_type table with all columns, no grouping and no capture of joined fields.
  return retrieveFromDB(TABLE, null, where, order_by, limit, false, close_db);
 }

 /**
  * Need to set the table sometimes - eg. using joins etc
  */
 public static ArrayList<WalletType> retrieveFromDB(String table, String[] columns, String where, String order_by, String limit, boolean save_joined_fields, boolean close_db) throws Exception
 {
  // Leaves group_by null. Any table or column list used must still return every numeric
  // wallet_type column.
  return retrieveFromDB(table, columns, where, null, order_by, limit, save_joined_fields, close_db);
 }

 public static ArrayList<WalletType> retrieveFromDB(String table, String[] columns, String where, String group_by, String order_by, String limit, boolean save_joined_fields, boolean close_db) throws Exception
 {
  ArrayList<WalletType> toreturn = new ArrayList<WalletType>();

  VariableManager.database.open();

  try
  {
   ArrayList<Hashtable<String, String>> result = VariableManager.database.select(true, table, columns, where, null, group_by, null, order_by, limit);
   int num_items = result.size();
   Hashtable<String, String> temp_result;
   WalletType temp;
   for (int i = 0; i < num_items; i ++)
   {
    temp_result = result.get(i);

    // Every numeric column is parsed here, so a missing or non-numeric value throws and aborts the
    // whole read. The display strings pass through unchanged.
    temp = new WalletType(temp_result.get(COLUMN_ID), //row id
      Integer.parseInt(temp_result.get(COLUMN_TYPE)),
      Float.parseFloat(temp_result.get(COLUMN_TOTAL)),
      Float.parseFloat(temp_result.get(COLUMN_REMAINING)),
      temp_result.get(COLUMN_REMAINING_DISPLAY),
      Float.parseFloat(temp_result.get(COLUMN_REMAINING_FOR_PURCHASE)),
      temp_result.get(COLUMN_REMAINING_FOR_PURCHASE_DISPLAY)
      );
    
    // Set after construction because neither constructor takes it. It stays a string and is not
    // parsed.
    temp.carried_over = temp_result.get(COLUMN_CARRIED_OVER);

    // Removes the eight wallet_type columns so that joined_fields keeps only extra columns.
    // Without the flag, joined_fields stays null.
    if (save_joined_fields == true)
    {
     temp_result.remove(COLUMN_ID);
     temp_result.remove(COLUMN_TYPE);
     temp_result.remove(COLUMN_TOTAL);
     temp_result.remove(COLUMN_REMAINING);
     temp_result.remove(COLUMN_REMAINING_DISPLAY);
     temp_result.remove(COLUMN_REMAINING_FOR_PURCHASE);
     temp_result.remove(COLUMN_REMAINING_FOR_PURCHASE_DISPLAY);
     temp_result.remove(COLUMN_CARRIED_OVER);

     temp.joined_fields = temp_result;
    }

    toreturn.add(temp);
   }
  }
  catch (Exception e)
  {
   throw e;
  }
  finally
  {
   // Closes only on request, whether the read succeeded or threw.
   if (close_db == true)
   {
    VariableManager.database.close();
   }
  }
  return toreturn;
 }

 /**
  * Updates the existing row if a row id is set, otherwise inserts
  * a new row and keeps its row id
  * 
  * @throws Exception
  */
 public void saveToDB(boolean close_db) throws Exception
 {
  ContentValues values = new ContentValues();
  values.put(COLUMN_TYPE, this.type);
  values.put(COLUMN_TOTAL, this.total);
  values.put(COLUMN_REMAINING, this.remaining);
  values.put(COLUMN_REMAINING_DISPLAY, this.remaining_display);
  values.put(COLUMN_REMAINING_FOR_PURCHASE, this.remaining_for_purchase);
  values.put(COLUMN_REMAINING_FOR_PURCHASE_DISPLAY, this.remaining_for_purchase_display);
  // carried_over is saved along with the constructor fields, and retrieveFromDB reads it back as
  // text.
  values.put(COLUMN_CARRIED_OVER, this.carried_over);

  VariableManager.database.open();

  try
  {
   // An existing row is updated by its _id. Otherwise insert returns the new id, which is kept as
   // a string so later saves update the row.
   if (this.row_id.compareTo("") != 0)
   {
    values.put(COLUMN_ID, this.row_id);
    VariableManager.database.update(TABLE, COLUMN_ID, values);
   }
   else
   {
    this.row_id = VariableManager.database.insert(TABLE, values) + "";
   }
  }
  catch (Exception e)
  {
   // Prints the stack trace before rethrowing, so the failure appears in the log even if the
   // caller swallows it.
   e.printStackTrace();
   throw e;
  }
  finally
  {
   if (close_db == true)
   {
    VariableManager.database.close();
   }
  }
 }

 public void deleteFromDB(boolean close_db) throws Exception
 {
  VariableManager.database.open();

  try
  {
   // Checked after open, so the finally block still closes the database on this refusal when
   // close_db is true.
   if (this.row_id.compareTo("") == 0)
   {
    Log.e("[WalletType]", "Row id not set, cannot delete");
    throw new Exception("No row id set, cant delete");
   }
   
   // Removes the row whose _id equals row_id. The object keeps its row_id afterwards.
   VariableManager.database.deleteSingle(TABLE, COLUMN_ID, this.row_id);
  }
  catch (Exception e)
  {
   throw e;
  }
  finally
  {
   if (close_db == true)
   {
    VariableManager.database.close();
   }
  }
 }
}
