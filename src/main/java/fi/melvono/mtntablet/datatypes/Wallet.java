/*
 * Maps rows of the wallet table to balance entries and writes them back. Each entry has an amount,
 * display text, a bundle name, a type, expiry and renewal dates, an oob_rate and a state. The
 * static retrieveFromDB overloads end in one eight-argument method that opens the database held by
 * VariableManager, parses each row's strings into numbers and dates, and builds one Wallet per
 * row. saveToDB formats the values back and either updates or inserts, and deleteFromDB removes
 * the row by its id. Dates pass through the table as text in one fixed pattern, with empty text
 * meaning no date, and a nested comparator orders wallets by expiry date.
 */
package fi.melvono.mtntablet.datatypes;

import android.content.ContentValues;
import android.util.Log;

import fi.melvono.mtntablet.VariableManager;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;

/**
 * Type:
 * 0 - recurring
 * 1 - once off
 * 
 * State:
 * 0 - inactive
 * 1 - active
 * 2 - loaded
 * 3 - not present
 */
public class Wallet implements Serializable
{
 
 /**
  * Empty until the wallet has been stored. saveToDB inserts when it is empty and updates
  * otherwise, and it must not be null.
  */
 public String row_id;
 public int balance_type;
 public float available;
 public String available_display;
 public String bundle_name;
 /**
  * Kept and read back as text, unlike balance_type and state, which are parsed to ints.
  */
 public String type;
 /**
  * Null means no date. It is saved as an empty string and read back as null.
  */
 public Date expiry_date;
 public Date renewal_date;
 public String oob_rate;
 /**
  * One of the STATE_ constants, 0 to 3. It is saved as an int and parsed back with
  * Integer.parseInt.
  */
 public int state;

 public static final String[] BALANCE_TYPE_NAMES = {
  "Airtime",
  "Data",
  "SMS"
 };
 
 public static final String TABLE = "wallet";

 public static final int TYPE_RECURRING = 0;
 public static final int TYPE_ONCE_OFF = 1;
 
 public static final String[] TYPE_NAMES = { //match with type ids
  "Recurring",
  "Once-off"
 };
 
 
 public static final int STATE_INACTIVE = 0;
 public static final int STATE_ACTIVE = 1;
 public static final int STATE_LOADED = 2;
 public static final int STATE_NOT_PRESENT = 3;
 
 public static final String COLUMN_ID = "_id"; //row id. primary key sqlite3
 public static final String COLUMN_BALANCE_TYPE = "wallet_balance_type";
 public static final String COLUMN_AVAILABLE = "wallet_available";
 public static final String COLUMN_AVAILABLE_DISPLAY = "wallet_available_display";
 public static final String COLUMN_BUNDLE_NAME = "wallet_bundle_name";
 public static final String COLUMN_TYPE = "wallet_type";
 public static final String COLUMN_EXPIRY_DATE = "wallet_expiry_date";
 public static final String COLUMN_RENEWAL_DATE = "wallet_renewal_date";
 public static final String COLUMN_OOB_RATE = "wallet_oob_rate";
 public static final String COLUMN_STATE = "wallet_state";

 /**
  * For joined fields - but should work well for any useage
  */
 public Hashtable<String, String> joined_fields; //store any fields which were joined here in a hashtable keyed on field name
 
 private static final long serialVersionUID = 1L;
 
 /**
  * Used for wallets not yet in the table. row_id starts empty, so the first saveToDB inserts a new
  * row.
  */
 public Wallet(int balance_type, float available, String available_display, String bundle_name, String type, Date expiry_date, Date renewal_date, String oob_rate, int state)
 {
  this.row_id = "";
  this.balance_type = balance_type;
  this.available = available;
  this.available_display = available_display;
  this.bundle_name = bundle_name;
  this.type = type;
  this.expiry_date = expiry_date;
  this.renewal_date = renewal_date;
  this.oob_rate = oob_rate;
  this.state = state;
 }
 
 public Wallet(String row_id, int balance_type, float available, String available_display, String bundle_name, String type, Date expiry_date, Date renewal_date, String oob_rate, int state)
 {
  this.row_id = row_id;
  this.balance_type = balance_type;
  this.available = available;
  this.available_display = available_display;
  this.bundle_name = bundle_name;
  this.type = type;
  this.expiry_date = expiry_date;
  this.renewal_date = renewal_date;
  this.oob_rate = oob_rate;
  this.state = state;
 }

 @Override
 public String toString()
 {
  return "row_id: " + row_id + " balance_type: " + balance_type + " available: " + available + " available_display: " + available_display + " bundle_name: " + bundle_name + " type: " + type + " expiry_date: " + expiry_date + " renewal_date: " + renewal_date + " oob_rate: " + oob_rate + " state: " + state;
 }
 
 /**
  * Returns wallets that satisfy condition given
  * 
  * Get other params from Wallet.TABLE etc
  */
 public static ArrayList<Wallet> retrieveFromDB(String where, String order_by, String limit, boolean close_db) throws Exception
 {
  // Reads the wallet table with all columns, no grouping and no capture of joined fields.
  return retrieveFromDB(Wallet.TABLE, null, where, order_by, limit, false, close_db);
 }
 
 /**
  * Need to set the table sometimes - eg. using joins etc
  */
 public static ArrayList<Wallet> retrieveFromDB(String table, String[] columns, String where, String order_by, String limit, boolean save_joined_fields, boolean close_db) throws Exception
 {
  // Leaves group_by null. A different table or column list must still return every wallet column,
  // because the eight-argument method parses them all.
  return retrieveFromDB(table, columns, where, null, order_by, limit, save_joined_fields, close_db);
 }
 
 public static ArrayList<Wallet> retrieveFromDB(String table, String[] columns, String where, String group_by, String order_by, String limit, boolean save_joined_fields, boolean close_db) throws Exception
 {
  // Same pattern as saveToDB, so stored text parses back. Text in any other form makes parse throw
  // ParseException, which leaves the method once the finally block has run.
  SimpleDateFormat dateformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  Date temp_date1;
  Date temp_date2;
  ArrayList<Wallet> toreturn = new ArrayList<Wallet>();
  
  VariableManager.database.open();

  try
  {
   ArrayList<Hashtable<String, String>> result = VariableManager.database.select(true, table, columns, where, null, group_by, null, order_by, limit); //need to get rowid as well in this one
   int num_items = result.size();
   Hashtable<String, String> temp_result;
   Wallet temp;
   for (int i = 0; i < num_items; i ++)
   {
    temp_result = result.get(i);

    // An empty string is the saved form of a null date. If the column is missing from the row, get
    // returns null and this compareTo throws NullPointerException.
    if (temp_result.get(Wallet.COLUMN_EXPIRY_DATE).compareTo("") != 0)
    {
     temp_date1 = dateformatter.parse(temp_result.get(Wallet.COLUMN_EXPIRY_DATE));
    }
    else
    {
     temp_date1 = null;
    }
    
    if (temp_result.get(Wallet.COLUMN_RENEWAL_DATE).compareTo("") != 0)
    {
     temp_date2 = dateformatter.parse(temp_result.get(Wallet.COLUMN_RENEWAL_DATE));
    }
    else
    {
     temp_date2 = null;
    }
    
    // Integer.parseInt and Float.parseFloat throw NumberFormatException on empty or non-numeric
    // text. One bad row aborts the whole read, and no partial list is returned.
    temp = new Wallet(temp_result.get(Wallet.COLUMN_ID), //row id
         Integer.parseInt(temp_result.get(Wallet.COLUMN_BALANCE_TYPE)),
         Float.parseFloat(temp_result.get(Wallet.COLUMN_AVAILABLE)),
         temp_result.get(Wallet.COLUMN_AVAILABLE_DISPLAY),
         temp_result.get(Wallet.COLUMN_BUNDLE_NAME),
         temp_result.get(Wallet.COLUMN_TYPE),
         temp_date1,
         temp_date2,
         temp_result.get(Wallet.COLUMN_OOB_RATE),
         Integer.parseInt(temp_result.get(Wallet.COLUMN_STATE))
         );
    
    // Removes all ten wallet columns so that joined_fields keeps only the extra columns of a
    // joined table. Without the flag, joined_fields stays null.
    if (save_joined_fields == true)
    {
     temp_result.remove(Wallet.COLUMN_ID);
     temp_result.remove(Wallet.COLUMN_BALANCE_TYPE);
     temp_result.remove(Wallet.COLUMN_AVAILABLE);
     temp_result.remove(Wallet.COLUMN_AVAILABLE_DISPLAY);
     temp_result.remove(Wallet.COLUMN_BUNDLE_NAME);
     temp_result.remove(Wallet.COLUMN_TYPE);
     temp_result.remove(Wallet.COLUMN_EXPIRY_DATE);
     temp_result.remove(Wallet.COLUMN_RENEWAL_DATE);
     temp_result.remove(Wallet.COLUMN_OOB_RATE);
     temp_result.remove(Wallet.COLUMN_STATE);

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
  // Formatting here and parsing in retrieveFromDB must use the same pattern. Changing it in only
  // one place breaks reading of rows written with the other.
  SimpleDateFormat dateformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  String expiry_date_string;
  String renewal_date_string;

  if (this.expiry_date != null)
  {
   expiry_date_string = dateformatter.format(this.expiry_date);
  }
  else
  {
   expiry_date_string = "";
  }

  if (this.renewal_date != null)
  {
   renewal_date_string = dateformatter.format(this.renewal_date);
  }
  else
  {
   renewal_date_string = "";
  }
  
  ContentValues values = new ContentValues();
  // ContentValues.put keeps ints and floats as numbers. retrieveFromDB gets them back as strings
  // from the select result and parses them.
  values.put(Wallet.COLUMN_BALANCE_TYPE, this.balance_type);
  values.put(Wallet.COLUMN_AVAILABLE, this.available);
  values.put(Wallet.COLUMN_AVAILABLE_DISPLAY, this.available_display);
  values.put(Wallet.COLUMN_BUNDLE_NAME, this.bundle_name);
  values.put(Wallet.COLUMN_TYPE, this.type);
  values.put(Wallet.COLUMN_EXPIRY_DATE, expiry_date_string);
  values.put(Wallet.COLUMN_RENEWAL_DATE, renewal_date_string);
  values.put(Wallet.COLUMN_OOB_RATE, this.oob_rate);
  values.put(Wallet.COLUMN_STATE, this.state);

  VariableManager.database.open();

  try
  {
   // An existing row is updated by its _id, which is added to the values for the match.
   if (this.row_id.compareTo("") != 0)
   {
    values.put(Wallet.COLUMN_ID, this.row_id);
    VariableManager.database.update(Wallet.TABLE, Wallet.COLUMN_ID, values);
   }
   else
   {
    // The new id is kept as a string, so the next saveToDB on this object updates the row instead
    // of inserting a duplicate.
    this.row_id = VariableManager.database.insert(Wallet.TABLE, values) + "";
   }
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
 
 public void deleteFromDB(boolean close_db) throws Exception
 {
  VariableManager.database.open();

  try
  {
   // Checked after open, so the finally block still closes the database on this refusal when
   // close_db is true.
   if (this.row_id.compareTo("") == 0)
   {
    Log.e("[Wallet]", "Row id not set, cannot delete");
    throw new Exception("No row id set, cant delete");
   }
   
   VariableManager.database.deleteSingle(Wallet.TABLE, Wallet.COLUMN_ID, this.row_id);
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
 
 /**
  * Sorts wallets by expiry date, earliest first, with undated wallets ahead of every dated one and
  * ties broken by bundle name. Example: A with no date, B expiring earlier, and C and D sharing a
  * later date with names "Alpha" and "Beta" sort as A, B, C, D.
  */
 public static class WalletComparatorByExpirydateDate implements Comparator<Wallet>
 {
  @Override
  public int compare(Wallet left, Wallet right)
  {
   int comp;

   //wallets without expiry date come first
   if (left.expiry_date == null)
   {
    // Two undated wallets compare equal, so the bundle name is not consulted and their order
    // depends on the sort algorithm.
    comp = (right.expiry_date == null) ? 0 : -1;
   }
   else
   {
    if (right.expiry_date == null)
    {
     comp = 1;
    }
    else
    {
     comp = (left.expiry_date.compareTo(right.expiry_date));
     
     if (comp == 0)
     {
      // String.compareTo is case-sensitive, so upper-case names sort before lower-case ones. A
      // null bundle_name on the left throws NullPointerException.
      comp = left.bundle_name.compareTo(right.bundle_name);
     }
    }
   }
   
   return comp;
  }
  
 }

 
}
