/*
 * Maps rows of the page_content table to objects that hold a server id, a key and an HTML content
 * string, and writes them back. The static retrieveFromDB overloads all end in one eight-argument
 * method. That method opens the database held by VariableManager, selects rows and builds one
 * object per row. saveToDB and deleteFromDB work on a single instance and use its row_id to choose
 * between update, insert or refusal. Every method opens the database first and closes it only when
 * its close_db flag is true, so a caller can keep the connection open across several calls and
 * pass true on the last one.
 */
package fi.melvono.mtntablet.datatypes;

import android.content.ContentValues;
import android.util.Log;

import fi.melvono.mtntablet.VariableManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

public class PageContent implements Serializable
{
 
 /**
  * An empty string means the object has no table row yet, and saveToDB will then insert. It must
  * not be null, because saveToDB and deleteFromDB call compareTo on it.
  */
 public String row_id;
 public String server_id;
 public String key;
 public String content;
 
 public static final String TABLE = "page_content";
 public static final String COLUMN_ID = "_id"; //row id. primary key sqlite3
 public static final String COLUMN_SERVER_ID = "page_content_server_id";
 public static final String COLUMN_KEY = "page_content_key";
 public static final String COLUMN_CONTENT = "page_content_content";
 
 public static final String DEFAULT_WELCOME_MESSAGE = "<p><span style=\"font-family: Myriad Pro, Arial;\"><span style=\"font-size: 11pt;\"> Welcome to the myMTNza self-service application that allows you to securely <br /> manage your MTN account from your Tablet or Smartphone!</span></span></p> <p><span style=\"font-family: Myriad Pro, Arial;\"><span style=\"font-size: 11pt;\"> <b>Prepaid</b> and <b>Topup</b> customers can:<br /> - View your balances i.e. Airtime, Internet and SMS<br /> - Recharge your airtime account<br /> - Purchase Internet and SMS bundles<br /> - View your MTN Zone discounts</span></span></p> <p><span style=\"font-family: Myriad Pro, Arial;\"><span style=\"font-size: 11pt;\"> Contract customers with a spending limit activated at their Service&nbsp;Provider can:<br /> - Purchase Internet bundles<br /> - View their balance for Self Service Spending Limit and data bundles</span></span></p> <p><span style=\"font-family: Myriad Pro, Arial;\"><span style=\"font-size: 11pt;\"><b>More functionality for Contract Customers will be added in future versions.</b></span></span></p>";
 /**
  * Fixed values for the key column, so a row can be found with a where clause on COLUMN_KEY.
  */
 public static final String WELCOME_KEY = "welcome_key";
 public static final String ZONE_KEY = "zone_key";

 /**
  * For joined fields - but should work well for any useage
  */
 public Hashtable<String, String> joined_fields; //store any fields which were joined here in a hashtable keyed on field name
 
 /**
  * Kept fixed so that serialized objects still deserialize after compatible changes to the class.
  */
 private static final long serialVersionUID = 1L;
 
 /**
  * Used for objects not yet stored. row_id starts empty, so the first saveToDB inserts a new row.
  */
 public PageContent(String server_id, String key, String content)
 {
  this.row_id = "";
  this.server_id = server_id;
  this.key = key;
  this.content = content;
 }
 
 public PageContent(String row_id, String server_id, String key, String content)
 {
  this.row_id = row_id;
  this.server_id = server_id;
  this.key = key;
  this.content = content;
 }

 @Override
 public String toString()
 {
  return "row_id: " + row_id + "key: " + key + " content: " + content;
 }
 
 /**
  * Returns page contents that satisfy condition given
  * 
  * Get other params from PageContent.TABLE etc
  */
 public static ArrayList<PageContent> retrieveFromDB(String where, String order_by, String limit, boolean close_db) throws Exception
 {
  // Reads the page_content table with all columns (a null list), no grouping and no capture of
  // joined fields.
  return retrieveFromDB(PageContent.TABLE, null, where, order_by, limit, false, close_db);
 }
 
 /**
  * Need to set the table sometimes - eg. using joins etc
  */
 public static ArrayList<PageContent> retrieveFromDB(String table, String[] columns, String where, String order_by, String limit, boolean save_joined_fields, boolean close_db) throws Exception
 {
  // Passes a null group_by. Table and columns are free, so a join can be read.
  return retrieveFromDB(table, columns, where, null, order_by, limit, save_joined_fields, close_db);
 }
 
 public static ArrayList<PageContent> retrieveFromDB(String table, String[] columns, String where, String group_by, String order_by, String limit, boolean save_joined_fields, boolean close_db) throws Exception
 {
  ArrayList<PageContent> toreturn = new ArrayList<PageContent>();
  
  // Opened before the try, so the finally block closes only a database this call opened. A failing
  // open throws straight out of the method.
  VariableManager.database.open();

  try
  {
   ArrayList<Hashtable<String, String>> result = VariableManager.database.select(true, table, columns, where, null, group_by, null, order_by, limit); //need to get rowid as well in this one
   int num_items = result.size();
   Hashtable<String, String> temp_result;
   PageContent temp;
   for (int i = 0; i < num_items; i ++)
   {
    temp_result = result.get(i);
    
    // A column absent from the result, for example because of a narrower columns list, comes back
    // from Hashtable.get as null and leaves that field null.
    temp = new PageContent(temp_result.get(PageContent.COLUMN_ID), //row id
         temp_result.get(PageContent.COLUMN_SERVER_ID),
         temp_result.get(PageContent.COLUMN_KEY),
         temp_result.get(PageContent.COLUMN_CONTENT)
         );
    
    // Strips the four page_content columns so that only the extra ones, such as columns from a
    // joined table, stay in the hashtable kept as joined_fields. Example: a row with _id, the
    // three page_content columns and one joined column keeps just that joined column.
    if (save_joined_fields == true)
    {
     temp_result.remove(PageContent.COLUMN_ID);
     temp_result.remove(PageContent.COLUMN_SERVER_ID);
     temp_result.remove(PageContent.COLUMN_KEY);
     temp_result.remove(PageContent.COLUMN_CONTENT);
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
   // Closes only on request. With false the database stays open for the caller's next call,
   // whether this call succeeded or threw.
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
  values.put(PageContent.COLUMN_SERVER_ID, this.server_id);
  values.put(PageContent.COLUMN_KEY, this.key);
  values.put(PageContent.COLUMN_CONTENT, this.content);
  
  VariableManager.database.open();

  try
  {
   // An empty row_id marks a new object. For an existing row the _id is added to the values so
   // that update can match the row by COLUMN_ID.
   if (this.row_id.compareTo("") != 0)
   {
    values.put(PageContent.COLUMN_ID, this.row_id);
    VariableManager.database.update(PageContent.TABLE, PageContent.COLUMN_ID, values);
   }
   else
   {
    // The id returned by insert is turned into a string and kept, so a second saveToDB on the same
    // object updates the row instead of inserting again.
    this.row_id = VariableManager.database.insert(PageContent.TABLE, values) + "";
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
   // Checked after open, so when close_db is true the finally block still closes the database even
   // for this refusal.
   if (this.row_id.compareTo("") == 0)
   {
    Log.e("[PageContent]", "Row id not set, cannot delete");
    throw new Exception("No row id set, cant delete");
   }
   
   // Removes the row whose _id equals row_id. The object keeps its row_id afterwards.
   VariableManager.database.deleteSingle(PageContent.TABLE, PageContent.COLUMN_ID, this.row_id);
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
