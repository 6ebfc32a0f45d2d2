/*
 * Wraps one SQLite database for the app. The OpenHelper subclass creates the tables from
 * create_script on first use and rebuilds them on a version change. DataHelper's insert, update,
 * delete, drop and select methods run on the db handle that open() fetches. Call open() before any
 * data method; after close(), each data method reopens the database on its own. Every data method
 * holds the shared db_lock monitor, makes up to four attempts by reopening when a non-SQL
 * exception occurs, and logs then rethrows SQL errors at once. Queries come back as lists of
 * string maps, one per row.
 */
package fi.melvono.mtntablet.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;

public class DataHelper
{
	/**
	 * Passed to SQLiteOpenHelper; when a stored database has a lower version, onUpgrade runs with
	 * this value as newVersion.
	 */
	private static final int DATABASE_VERSION = 2;
	public static final String DATABASE_NAME = "mtnphone_main";
	/**
	 * The retry loops count down while retry >= 0, so a value of 3 allows four attempts: 3, 2, 1
	 * and 0.
	 */
	private static final int MAX_QUERY_RETRY = 3;
	
	

	/**
	 * Run by onCreate for a new database and by the onUpgrade fallback after clear_script; it
	 * creates page_content, not zone_item.
	 */
	private static String[] create_script = {
		"CREATE TABLE page_content (_id INTEGER PRIMARY KEY AUTOINCREMENT, page_content_server_id TEXT, page_content_key TEXT, page_content_content TEXT);",
		"CREATE TABLE bundle_item (_id INTEGER PRIMARY KEY AUTOINCREMENT, bundle_item_server_id TEXT, bundle_item_type TEXT, bundle_item_name_top TEXT, bundle_item_name_bottom TEXT, bundle_item_cost REAL, bundle_item_size TEXT, bundle_item_value TEXT);",
		"CREATE TABLE error_item (_id INTEGER PRIMARY KEY AUTOINCREMENT, error_item_platform TEXT, error_item_msisdn TEXT, error_item_reason TEXT, error_item_date_logged TEXT);",
		"CREATE TABLE wallet (_id INTEGER PRIMARY KEY AUTOINCREMENT, wallet_balance_type INTEGER, wallet_available REAL, wallet_available_display TEXT, wallet_bundle_name TEXT, wallet_type TEXT, wallet_expiry_date TEXT, wallet_renewal_date TEXT, wallet_oob_rate TEXT, wallet_state INTEGER);",
		"CREATE TABLE wallet_type (_id INTEGER PRIMARY KEY AUTOINCREMENT, wallet_type_type INTEGER, wallet_type_total REAL, wallet_type_remaining REAL, wallet_type_remaining_display TEXT, wallet_type_remaining_for_purchase REAL, wallet_type_remaining_for_purchase_display TEXT, wallet_type_carried_over TEXT);",
		"CREATE TABLE oobrate (_id INTEGER PRIMARY KEY AUTOINCREMENT, oobrate_type INTEGER, oobrate_rate REAL, oobrate_unit TEXT, oobrate_display_value TEXT);"
	};

	/**
	 * Drops every table either schema may hold, zone_item included; IF EXISTS keeps a missing
	 * table from raising an error.
	 */
	private static String[] clear_script = {
		"DROP TABLE IF EXISTS zone_item",
		"DROP TABLE IF EXISTS page_content",
		"DROP TABLE IF EXISTS bundle_item",
		"DROP TABLE IF EXISTS error_item",
		"DROP TABLE IF EXISTS wallet",
		"DROP TABLE IF EXISTS wallet_type",
		"DROP TABLE IF EXISTS oobrate"
	};

	/**
	 * Rebuilds every table except page_content for a version 1 database and creates zone_item;
	 * rows in the dropped tables are lost.
	 */
	private static String[] update_script_1_to_2 = {
		"DROP TABLE IF EXISTS zone_item",
		"DROP TABLE IF EXISTS bundle_item",
		"DROP TABLE IF EXISTS error_item",
		"DROP TABLE IF EXISTS wallet",
		"DROP TABLE IF EXISTS wallet_type",
		"DROP TABLE IF EXISTS oobrate",
		"CREATE TABLE zone_item (_id INTEGER PRIMARY KEY AUTOINCREMENT, zone_item_server_id TEXT, zone_item_number INTEGER, zone_item_content TEXT);",
		"CREATE TABLE bundle_item (_id INTEGER PRIMARY KEY AUTOINCREMENT, bundle_item_server_id TEXT, bundle_item_type TEXT, bundle_item_name_top TEXT, bundle_item_name_bottom TEXT, bundle_item_cost REAL, bundle_item_size TEXT, bundle_item_value TEXT);",
		"CREATE TABLE error_item (_id INTEGER PRIMARY KEY AUTOINCREMENT, error_item_platform TEXT, error_item_msisdn TEXT, error_item_reason TEXT, error_item_date_logged TEXT);",
		"CREATE TABLE wallet (_id INTEGER PRIMARY KEY AUTOINCREMENT, wallet_balance_type INTEGER, wallet_available REAL, wallet_available_display TEXT, wallet_bundle_name TEXT, wallet_type TEXT, wallet_expiry_date TEXT, wallet_renewal_date TEXT, wallet_oob_rate TEXT, wallet_state INTEGER);",
		"CREATE TABLE wallet_type (_id INTEGER PRIMARY KEY AUTOINCREMENT, wallet_type_type INTEGER, wallet_type_total REAL, wallet_type_remaining REAL, wallet_type_remaining_display TEXT, wallet_type_remaining_for_purchase REAL, wallet_type_remaining_for_purchase_display TEXT, wallet_type_carried_over TEXT);",
		"CREATE TABLE oobrate (_id INTEGER PRIMARY KEY AUTOINCREMENT, oobrate_type INTEGER, oobrate_rate REAL, oobrate_unit TEXT, oobrate_display_value TEXT);"
	};

	/**
	 * Moves zone_item rows into page_content through a temporary table, keeping _id, server id and
	 * content. It then adds page_content_key and sets it to 'zone_key' for rows whose server id is
	 * empty. onUpgrade runs it only when the target version is 3 or more.
	 */
	private static String[] update_script_2_to_3 = {
		"CREATE TEMP TABLE t1_backup(_id, zone_item_server_id, zone_item_content);",
		"INSERT INTO t1_backup SELECT _id ,zone_item_server_id, zone_item_content FROM zone_item;",
		"DROP TABLE zone_item;",
		"CREATE TABLE page_content(_id , page_content_server_id, page_content_content);",
		"INSERT INTO page_content SELECT _id, zone_item_server_id, zone_item_content FROM t1_backup;",
		"DROP TABLE t1_backup;",
		"ALTER TABLE page_content ADD COLUMN page_content_key TEXT;",
		"UPDATE page_content SET page_content_key = 'zone_key' WHERE page_content_server_id = '';" ,
			
	};

	/**
	 * Empty, so insertTestData runs no statements.
	 */
	private static String[] temp_data = new String[] {};
	
	/**
	 * Java interns string literals, so every DataHelper instance synchronizes on this same object
	 * and their data methods run one at a time.
	 */
	private String db_lock = "my_lock";
	private boolean debug_mode;
	/**
	 * Public, so callers can reach the helper and the raw db handle directly, outside db_lock.
	 */
	public OpenHelper openHelper;
	/**
	 * Null until open() succeeds; each reopen in a retry path replaces it.
	 */
	public SQLiteDatabase db;
	public Context context;
	
	public DataHelper(Context context, boolean debug_mode)
	{
		this.context = context;
		this.debug_mode = debug_mode;
		// Building the helper does not touch the file; the database is created or upgraded on the
		// first getWritableDatabase call in open().
		openHelper = new OpenHelper(this.context);
	}
	
	public DataHelper open() throws SQLException
	{
		boolean success = false;
		// Eleven attempts in all, from retry 10 down to 0, with a 100 ms pause after each failure,
		// about one second of waiting.
		int retry = 10;

			
			do
			{
				try
				{
					// onCreate or onUpgrade runs inside this call when the file is new or has an
					// older version; an exception there lands in the catch and is retried.
					db = openHelper.getWritableDatabase();
					success = true;
				}
				catch (Exception e)
				{
					try
					{
						Thread.sleep(100);
						Log.i("[DataHelper]", "Waiting to get a hold of database");
						retry--;
					}
					catch (Exception e2)
					{
						// interrupted while waiting; try again without counting the attempt
					}
				}
				
			}while (!success && retry >= 0);
			// Returns this even when every attempt failed, leaving db as it was before the call;
			// returning this lets callers chain open() on the constructor.
			return this;
	}
	
	public void close()
	{
		// Closes the database the helper opened. The next data method call then gets an
		// IllegalStateException from the closed handle and reopens through its retry path.
		openHelper.close();
	}
	
	/**
	 * Inserts one row and returns its new rowid, or -1 if every attempt hit a non-SQL exception.
	 */
	public long insert(String table, ContentValues map) throws Exception
	{
		boolean success = false;
		int retry = MAX_QUERY_RETRY;
		long new_id = -1;
		
		synchronized (db_lock)
		{
			do
			{
				try
				{
					// insertOrThrow raises SQLException on a constraint or schema error instead of
					// returning -1; the first catch logs it and rethrows without retrying.
					new_id = db.insertOrThrow(table, null, map);
					success = true;
				}
				catch (SQLException e)
				{
					Log.e("[DB insert]", "Table:" + table + " ContentValues: " + map.toString() + " Exception: " + e.toString());
					throw e;
				}
				catch (Exception e)
				{
					// Any other exception is treated as a closed database, and the method reopens
					// and tries again. Examples are an IllegalStateException from a closed handle
					// or a NullPointerException while db is still null.
					Log.w("[DB insert]", "Table currently closed, opening again");
					this.open();
					retry--;
				}
			} while (!success && retry >= 0);
			return new_id;
		}
	}
	
	public int update(String table, String update_field_name, ContentValues map) throws Exception
	{
		return update(table, update_field_name, map, false);
	}
	
	/**
	 * Returns the number of rows changed, or -1 if the retries ran out.
	 */
	public int update(String table, String update_field_name, ContentValues map, boolean update_all) throws Exception
	{
		boolean success = false;
		int retry = MAX_QUERY_RETRY;
		int rows_affected = -1;
		
		synchronized (db_lock)
		{
			do
			{
				try
				{
					//UPDATE [TABLE] SET [ContentValues] WHERE [update_field_name] = [map.getAsString(update_field_name)]
					if (!update_all)
					{
						// The match value comes from map itself, so the key column is also written
						// back unchanged. For example, map {code: 'A1', cost: 5} with
						// update_field_name code sets cost to 5 in every row whose code is 'A1'.
						rows_affected = db.update(table, map, update_field_name + "=?", new String[] { map.getAsString(update_field_name) });
					}
					else
					{
						// With update_all the WHERE clause is null, so every row gets the map's
						// values and update_field_name is ignored.
						rows_affected = db.update(table, map, null, null);
					}
					success = true;
				}
				catch (SQLException e)
				{
					Log.e("[DB update]", "Table:" + table + " ContentValues: " + map.toString() + " Exception: " + e.toString());
					throw e;
				}
				catch (Exception e)
				{
					Log.w("[DB update]", "Table currently closed, opening again");
					this.open();
					retry--;
				}
			} while (!success && retry >= 0);
			return rows_affected;
		}
	}
	
	/**
	 * where is used as raw SQL with no bound arguments, so the caller must already quote any value
	 * in it; a null where updates every row.
	 */
	public int updateWhere(String table, String where, ContentValues map) throws Exception
	{
		boolean success = false;
		int retry = MAX_QUERY_RETRY;
		int rows_affected = -1;
		
		synchronized (db_lock)
		{
			do
			{
				try
				{
					rows_affected = db.update(table, map, where, null);
					success = true;
				}
				catch (SQLException e)
				{
					Log.e("[DB update]", "Table:" + table + " ContentValues: " + map.toString() + " Exception: " + e.toString());
					throw e;
				}
				catch (Exception e)
				{
					Log.w("[DB update]", "Table currently closed, opening again");
					this.open();
					retry--;
				}
			} while (!success && retry >= 0);
			return rows_affected;
		}
	}
	
	/**
	 * Deletes rows whose given column equals the value, bound as an argument; returns the count,
	 * which is 0 when nothing matched or the retries ran out.
	 */
	public int deleteSingle(String table, String primary_id_field_name, String primary_id_field_value) throws Exception
	{
		boolean success = false;
		int retry = MAX_QUERY_RETRY;
		int rows_affected = 0;
		
		synchronized (db_lock)
		{
			do
			{
				try
				{
					rows_affected = db.delete(table, primary_id_field_name + "=?", new String[] { primary_id_field_value });
					success = true;
				}
				catch (SQLException e)
				{
					Log.e("[DB delete]", "Table:" + table + " Where: " + primary_id_field_name + "=" + primary_id_field_value + " Exception: " + e.toString());
					throw e;
				}
				catch (Exception e)
				{
					Log.w("[DB delete]", "Table currently closed, opening again");
					this.open();
					retry--;
				}
			} while (!success && retry >= 0);
			return rows_affected;
		}
	}
	
	/**
	 * As in updateWhere, the clause is raw SQL with no arguments; a null where deletes every row.
	 */
	public int deleteWhere(String table, String where) throws Exception
	{
		boolean success = false;
		int retry = MAX_QUERY_RETRY;
		int rows_affected = 0;
		
		synchronized (db_lock)
		{
			do
			{
				try
				{
					rows_affected = db.delete(table, where, null);
					success = true;
				}
				catch (SQLException e)
				{
					Log.e("[DB delete]", "Table:" + table + " Where: " + where + " Exception: " + e.toString());
					throw e;
				}
				catch (Exception e)
				{
					Log.w("[DB delete]", "Table currently closed, opening again");
					this.open();
					retry--;
				}
			} while (!success && retry >= 0);
			return rows_affected;
		}
	}
	
	public int truncateTable(String table) throws Exception
	{
		boolean success = false;
		int retry = MAX_QUERY_RETRY;
		int rows_affected = 0;
		
		synchronized (db_lock)
		{
			do
			{
				try
				{
					// A where clause of 1 matches every row and makes SQLiteDatabase.delete report
					// how many rows were removed; the table itself stays.
					rows_affected = db.delete(table, "1", null);
					success = true;
				}
				catch (SQLException e)
				{
					Log.e("[DB delete]", "Table:" + table + " Truncate table Exception: " + e.toString());
					throw e;
				}
				catch (Exception e)
				{
					Log.w("[DB delete]", "Table currently closed, opening again");
					this.open();
					retry--;
				}
			} while (!success && retry >= 0);
			return rows_affected;
		}
	}
	
	public void dropTable(String table) throws Exception
	{
		boolean success = false;
		int retry = MAX_QUERY_RETRY;
		
		synchronized (db_lock)
		{
			do
			{
				try
				{
					// The table name is joined into the SQL text, so it must be a valid
					// identifier; IF EXISTS makes dropping an absent table a no-op.
					db.execSQL("DROP TABLE IF EXISTS " + table);
					success = true;
				}
				catch (SQLException e)
				{
					Log.e("[DB drop]", "Table:" + table + " Drop table Exception: " + e.toString());
					throw e;
				}
				catch (Exception e)
				{
					Log.w("[DB drop]", "Table currently closed, opening again");
					this.open();
					retry--;
				}
			} while (!success && retry >= 0);
		}
	}
	
	/**
	 * Returns one Hashtable per row, mapping column name to the value read as a string; an empty
	 * result gives an empty list.
	 */
	public ArrayList<Hashtable<String, String>> select(boolean distinct, String table, String[] columns, String selection, String[] selection_args, 
			String group_by, String having, String order_by, String limit) throws Exception
	{
		boolean success = false;
		int retry = MAX_QUERY_RETRY;
		Cursor cursor = null;
		
		synchronized (db_lock)
		{
			// Debug mode logs the SQL built from the same parts; selection arguments stay as ?
			// placeholders in the logged text.
			if (this.debug_mode)
				Log.i("[DataHelper]", SQLiteQueryBuilder.buildQueryString(distinct, table, columns, selection, group_by, having, order_by, limit));
			
			do
			{
				try
				{
					cursor = db.query(distinct, table, columns, selection, selection_args, group_by, having, order_by, limit);
					success = true;
				}
				catch (SQLException e)
				{
					Log.e("[DB select]", "Table:" + table + " Select from table Exception: " + e.toString());
					throw e;
				}
				catch (Exception e)
				{
					Log.w("[DB select]", "Table currently closed, opening again");
					this.open();
					retry--;
				}
			} while (!success && retry >= 0);

			// Reads the cursor from the last successful query; the names give the key for each
			// column index.
			String[] column_names = cursor.getColumnNames();
			int num_columns = column_names.length;
			Hashtable<String, String> temp;
			ArrayList<Hashtable<String, String>> toreturn = new ArrayList<Hashtable<String, String>>();
			
			if (cursor.moveToFirst())
			{
				do
				{
					temp = new Hashtable<String, String>();
					
					for (int i=0; i < num_columns; ++i)
					{
						// Hashtable rejects null values, so SQL NULL columns are left out of the
						// row map and callers see them as absent keys.
						if (!cursor.isNull(i))
						{
							// getString converts numbers to text, so a REAL cost of 2.5 comes back
							// as "2.5".
							temp.put(column_names[i], cursor.getString(i));
						}
					}
					
					toreturn.add(temp);
				}while (cursor.moveToNext());
			}
			
			// Closes the cursor once its rows are copied, since the returned maps no longer depend
			// on it.
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			
			return toreturn;
		}
	}
	
	public static class OpenHelper extends SQLiteOpenHelper
	{
		OpenHelper(Context context)
		{
			// The null factory means default cursors; the name and version decide whether onCreate
			// or onUpgrade runs.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// All statements run in one transaction: if any throws, endTransaction without
			// setTransactionSuccessful rolls back the partial schema.
			db.beginTransaction();
			try {
				execMultipleSQL(db, create_script);
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				Log.e("[DB Helper]", "Error creating database " + e.toString());
				throw e;
			} finally {
				db.endTransaction();
			}
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			boolean finished_upgrade = false;
			db.beginTransaction();
			try {				
				// Steps are chained, and setting oldVersion to 2 lets the next block continue the
				// path. With DATABASE_VERSION 2, a version 1 database runs this block and skips
				// the 2 to 3 block. It then also takes the fallback below, which drops and
				// recreates every table.
				if (oldVersion == 1 && newVersion >= 2){
					execMultipleSQL(db, update_script_1_to_2);
					oldVersion = 2;
					Log.i("[DataHelper]", "Upgrading 1 to 2");
				}

				if (oldVersion == 2 && newVersion >= 3){
					execMultipleSQL(db,update_script_2_to_3);
					Log.i("[DataHelper]", "Upgrading 2 to 3");
					finished_upgrade = true;
				}


				// Only a path that reaches the 2 to 3 step counts as finished; any other version
				// pair wipes the tables and rebuilds the schema from create_script.
				if(finished_upgrade){
					Log.i("[DataHelper]", "Finished db upgrade - WANTED update");
				}else{
					execMultipleSQL(db, clear_script);
					execMultipleSQL(db, create_script);
					Log.i("[DataHelper]", "Finished db upgrade - FALLBACK update");
				}
				// Reached only if every statement succeeded, so the upgrade commits or rolls back
				// as a whole.
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				Log.e("[DB Helper]", "Error creating database " + e.toString());
				throw e;
			} finally {
				db.endTransaction();
			}
		}

		/**
		 * Drops all tables without recreating them, inside one transaction.
		 */
		public void clearDB(SQLiteDatabase db)
		{
			db.beginTransaction();
			try {
				execMultipleSQL(db, clear_script);
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				Log.e("[DB Helper]", "Error clearing database " + e.toString());
				throw e;
			} finally {
				db.endTransaction();
			}
		}
		
		public void insertTestData(SQLiteDatabase db)
		{
			db.beginTransaction();
			try {
				execMultipleSQL(db, temp_data);
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				Log.e("[DB Helper]", "Error adding test data to database " + e.toString());
				throw e;
			} finally {
				db.endTransaction();
			}
		}
		
		/**
		 * Runs the statements one by one in array order and skips blank entries; execSQL takes one
		 * statement per call, so each script is kept as an array.
		 */
		private void execMultipleSQL(SQLiteDatabase db, String[] sql)
		{
			for (String s: sql)
				if (s.trim().length() > 0)
					db.execSQL(s);
		}
	}
}
