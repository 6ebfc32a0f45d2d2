/*
 * Keeps the subscriber's account state in public static fields that the rest of the app reads and
 * writes directly, and moves that state between memory and storage. This covers zone offer,
 * spending limit, voucher lock, usage, wallet types, out-of-bundle rates and wallet lists. Scalar
 * fields go to a private SharedPreferences file; wallet types, rates and wallets go to the
 * wallet_type, oobrate and wallet tables through VariableManager.database. resetState fills
 * in-memory defaults, saveState overwrites storage with memory, and retrieveLastState does the
 * reverse. destroyCurrentState clears memory only and clearPersistentState clears storage only.
 * saveState needs resetState or a successful retrieveLastState first, because it dereferences
 * every wallet_type slot and all four lists.
 */
package fi.melvono.mtntablet.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import fi.melvono.mtntablet.MyApplication;
import fi.melvono.mtntablet.VariableManager;
import fi.melvono.mtntablet.datatypes.OOBRate;
import fi.melvono.mtntablet.datatypes.Wallet;
import fi.melvono.mtntablet.datatypes.WalletType;

import java.util.ArrayList;

public class StateHelper {
	
	
	private static final String DEBUG_NAME = "[StateHelper]";
	/**
	 * Only cleared here, in destroyCurrentState; saveState does not persist it.
	 */
	public static boolean static_data_available = false;
	public static boolean connection_trusted = true; // Will assume connection is trusted till it proves otherwise
	public static boolean got_zone_topup_service_option = false;
	public static String zone_off_net_discount = null;
	public static String zone_on_net_discount = null;
	public static String zone_start_date = null;
	public static String zone_end_date = null;
	public static String zone_text = null;
	public static float spending_limit = 0;
	public static float spending_limit_total = 0;
	/**
	 * The voucher fields are saved, restored and cleared here but never changed, so other code
	 * owns their meaning.
	 */
	public static long voucher_recharge_fail_count = 0;
	public static long voucher_lock_date = 0;
	public static boolean voucher_is_locked = false;
	public static String subscriber_type = "";
	/**
	 * These four start as null or 0 until retrieveLastState or destroyCurrentState runs; both of
	 * those set the strings to "".
	 */
	public static String price_plan;
	public static float unbilled_usage;
	public static float remaining_usage;
	public static String unbilled_usage_display;
	public static String remaining_usage_display;
	public static String service_provider = "";
	public static String service_provider_number = "083173";
	/**
	 * Index 0 is airtime, 1 airtime minutes, 2 data, 3 SMS; the four wallet lists below use the
	 * same numbers as wallet_balance_type. Rate index 0 is airtime, 1 data, 2 SMS, as
	 * BalanceHelper fills them.
	 */
	public static WalletType[] wallet_type = new WalletType[4];
	public static OOBRate[] oob_rate = new OOBRate[3];
	
	public static ArrayList<Wallet> wallet_list_airtime_1;
	public static ArrayList<Wallet> wallet_list_airtime_2;
	public static ArrayList<Wallet> wallet_list_data;
	public static ArrayList<Wallet> wallet_list_sms;
	
	/**
	 * Only the subscriber type, wallet types, rates and lists are reset; zone, limit, voucher and
	 * usage fields keep their values. The lists are replaced with new empty ones, so earlier
	 * references to the old lists stop tracking this state.
	 */
	public static void resetState() {
		subscriber_type = "";
		wallet_type[0] = new WalletType(WalletType.TYPE_AIRTIME_1, 1, 0, "", 0, ""); // set to unlimited unless told otherwise
		wallet_type[1] = new WalletType(WalletType.TYPE_AIRTIME_2, 1, 0, "", 0, ""); // set to unlimited unless told otherwise
		wallet_type[2] = new WalletType(WalletType.TYPE_DATA, 1, 0, "", 0, ""); // set to unlimited unless told otherwise
		wallet_type[3] = new WalletType(WalletType.TYPE_SMS, 1, 0, "", 0, ""); // set to unlimited unless told otherwise
		oob_rate[0] = null; // No out of bundle rates if wallet type is unlimited
		oob_rate[1] = null; // No out of bundle rates if wallet type is unlimited
		oob_rate[2] = null; // No out of bundle rates if wallet type is unlimited
		wallet_list_airtime_1 = new ArrayList<Wallet>();
		wallet_list_airtime_2 = new ArrayList<Wallet>();
		wallet_list_data = new ArrayList<Wallet>();
		wallet_list_sms = new ArrayList<Wallet>();
	}
	
	public static void printState() {
		Log.i(DEBUG_NAME, "subscriber_type: " + subscriber_type);
		Log.i(DEBUG_NAME, "wallet_type Airtime: " + wallet_type[0]);
		Log.i(DEBUG_NAME, "wallet_type Airtime minutes: " + wallet_type[1]);
		Log.i(DEBUG_NAME, "wallet_type Data: " + wallet_type[2]);
		Log.i(DEBUG_NAME, "wallet_type SMS: " + wallet_type[3]);
		Log.i(DEBUG_NAME, "oob_rate Airtime rand:" + oob_rate[0]);
		Log.i(DEBUG_NAME, "oob_rate Airtime seconds:" + oob_rate[1]);
		Log.i(DEBUG_NAME, "oob_rate DATA:" + oob_rate[2]);
		Log.i(DEBUG_NAME, "wallet_list_airtime_1: " + wallet_list_airtime_1);
		Log.i(DEBUG_NAME, "wallet_list_airtime_2: " + wallet_list_airtime_2);
		Log.i(DEBUG_NAME, "wallet_list_data: " + wallet_list_data);
		Log.i(DEBUG_NAME, "wallet_list_sms: " + wallet_list_sms);
	}
	
	/**
	 * Preferences are committed before the tables are touched, so a failure later in the database
	 * work still leaves the new scalar values saved.
	 */
	public static void saveState() {
		Log.i(DEBUG_NAME, "Attempting to save state");
		try {
			SharedPreferences settings = MyApplication.getAppContext().getSharedPreferences("mtnphone_preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("state_connection_trusted", connection_trusted);
			editor.putBoolean("state_got_zone_topup_service_option", got_zone_topup_service_option);
			editor.putString("state_zone_off_net_discount", zone_off_net_discount);
			editor.putString("state_zone_on_net_discount", zone_on_net_discount);
			editor.putString("state_zone_start_date", zone_start_date);
			editor.putString("state_zone_end_date", zone_end_date);
			editor.putString("state_zone_text", zone_text);
			editor.putFloat("state_spending_limit", spending_limit);
			editor.putFloat("state_spending_limit_total", spending_limit_total);
			editor.putLong("state_voucher_recharge_fail_count", voucher_recharge_fail_count);
			editor.putLong("state_voucher_lock_date", voucher_lock_date);
			editor.putBoolean("state_voucher_is_locked", voucher_is_locked);
			editor.putString("state_subscriber_type", subscriber_type);	
			editor.putString("state_price_plan", price_plan);
			editor.putFloat("state_unbilled_usage", unbilled_usage);
			editor.putFloat("state_remaining_usage", remaining_usage);
			editor.putString("state_unbilled_usage_display", unbilled_usage_display);
			editor.putString("state_remaining_usage_display", remaining_usage_display);
			editor.commit();
			// All three tables are emptied first so each save fully replaces the previous one
			// instead of adding to it.
			VariableManager.database.open();
			VariableManager.database.truncateTable("wallet");
			VariableManager.database.truncateTable("wallet_type");
			VariableManager.database.truncateTable("oobrate");
			VariableManager.database.close();
			int i;
			// All four slots are dereferenced. A null slot, as destroyCurrentState leaves, throws
			// here and the catch below ends the save with the tables empty or only partly
			// refilled.
			for (i = 0; i < 4; i++) {
				// The row id is cleared because the tables were just emptied, so any id from an
				// earlier load no longer names a row.
				wallet_type[i].row_id = "";
				wallet_type[i].saveToDB(false);
			}
			for (i = 0; i < 3; i++) {
				// Null rates are skipped, which is the normal case after resetState.
				if (oob_rate[i] != null) {
					oob_rate[i].row_id = "";
					oob_rate[i].saveToDB(false);
				}
			}
			// The lists must be non-null. After destroyCurrentState they are null, and the save
			// stops at this point through the catch.
			int num_items = wallet_list_airtime_1.size();
			for (i = 0; i < num_items; i++) {
				wallet_list_airtime_1.get(i).row_id = "";
				wallet_list_airtime_1.get(i).saveToDB(false);
			}
			num_items = wallet_list_airtime_2.size();
			for (i = 0; i < num_items; i++) {
				wallet_list_airtime_2.get(i).row_id = "";
				wallet_list_airtime_2.get(i).saveToDB(false);
			}
			num_items = wallet_list_data.size();
			for (i = 0; i < num_items; i++) {
				wallet_list_data.get(i).row_id = "";
				wallet_list_data.get(i).saveToDB(false);
			}
			num_items = wallet_list_sms.size();
			for (i = 0; i < num_items; i++) {
				wallet_list_sms.get(i).row_id = "";
				wallet_list_sms.get(i).saveToDB(false);
			}
			VariableManager.database.close();
			Log.i(DEBUG_NAME, "State saved");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true only when the wallet_type table has rows, which a completed saveState always
	 * leaves: four of them. The database is created here if needed, so this can be the first
	 * storage call after startup.
	 */
	public static boolean retrieveLastState() {
		boolean retrieved;
		SharedPreferences settings = MyApplication.getAppContext().getSharedPreferences("mtnphone_preferences", Context.MODE_PRIVATE);
		Log.i(DEBUG_NAME, "Attempting to retrieve last state");
		if (VariableManager.database == null) {
			VariableManager.initDatabase(MyApplication.getAppContext());
		}
		try {
			
			ArrayList<WalletType> temp_wallet_types = WalletType.retrieveFromDB(null, null, null, true);

			
			if (temp_wallet_types.size() == 0) {
				Log.i(DEBUG_NAME, "Previous state has not been saved yet");
				retrieved = false;
			} else {
				// The defaults match the values destroyCurrentState sets, so a missing key gives
				// the same state as a fresh start.
				connection_trusted = settings.getBoolean("state_connection_trusted", true);
				got_zone_topup_service_option = settings.getBoolean("state_got_zone_topup_service_option", false);
				zone_off_net_discount = settings.getString("state_zone_off_net_discount", null);
				zone_on_net_discount = settings.getString("state_zone_on_net_discount", null);
				zone_start_date = settings.getString("state_zone_start_date", null);
				zone_end_date = settings.getString("state_zone_end_date", null);
				zone_text = settings.getString("state_zone_text", null);
				spending_limit = settings.getFloat("state_spending_limit", 0);
				spending_limit_total = settings.getFloat("state_spending_limit_total", 0);
				voucher_recharge_fail_count = settings.getLong("state_voucher_recharge_fail_count", 0);
				voucher_lock_date = settings.getLong("state_voucher_lock_date", 0);
				voucher_is_locked = settings.getBoolean("state_voucher_is_locked", false);
				subscriber_type = settings.getString("state_subscriber_type", "");
				price_plan = settings.getString("state_price_plan", "");
				unbilled_usage = settings.getFloat("state_unbilled_usage", 0);
				remaining_usage = settings.getFloat("state_remaining_usage", 0);
				unbilled_usage_display = settings.getString("state_unbilled_usage_display", "");
				remaining_usage_display = settings.getString("state_remaining_usage_display", "");
				
				// toArray fills the supplied array when there are at most four rows. For example,
				// two rows leave slots 2 and 3 null. Slot order is the order retrieveFromDB
				// returns.
				wallet_type = WalletType.retrieveFromDB(null, null, null, true).toArray(new WalletType[4]);
				
				ArrayList<OOBRate> temp_oob_rates = OOBRate.retrieveFromDB(null, null, null, true);
				// With no stored rates, all three slots come back null, the same as after
				// resetState.
				oob_rate = temp_oob_rates.toArray(new OOBRate[3]);
				// The wallets are split by their wallet_balance_type column, using the same 0 to 3
				// numbering as the wallet_type indexes.
				wallet_list_airtime_1 = Wallet.retrieveFromDB("wallet_balance_type = 0", null, null, true);
				wallet_list_airtime_2 = Wallet.retrieveFromDB("wallet_balance_type = 1", null, null, true);
				wallet_list_data = Wallet.retrieveFromDB("wallet_balance_type = 2", null, null, true);
				wallet_list_sms = Wallet.retrieveFromDB("wallet_balance_type = 3", null, null, true);
				Log.i(DEBUG_NAME, "Last state retrieved");
				printState();	
				retrieved = true;
			}	
		} catch (Exception e) {
			Log.i(DEBUG_NAME, "Could not retrieve last state");
			e.printStackTrace();
			retrieved = false;
		}
		return retrieved;
	}
	
	/**
	 * Storage is left untouched, so a later retrieveLastState can restore everything cleared here.
	 * The lists become null, so saveState fails until resetState or retrieveLastState runs again.
	 */
	public static void destroyCurrentState() {
		Log.i(DEBUG_NAME, "Attempting to destroy current state");
		static_data_available = false;
		connection_trusted = true;
		got_zone_topup_service_option = false;
		zone_off_net_discount = null;
		zone_on_net_discount = null;
		zone_start_date = null;
		zone_end_date = null;
		zone_text = null;
		spending_limit = 0;
		spending_limit_total = 0;
		voucher_recharge_fail_count = 0;
		voucher_lock_date = 0;
		voucher_is_locked = false;
		subscriber_type = "";
		price_plan = "";
		unbilled_usage = 0;
		remaining_usage = 0;
		unbilled_usage_display = "";
		remaining_usage_display = "";
		wallet_type = new WalletType[4];
		oob_rate = new OOBRate[3];
		wallet_list_airtime_1 = null;
		wallet_list_airtime_2 = null;
		wallet_list_data = null;
		wallet_list_sms = null;
		Log.i(DEBUG_NAME, "State destroyed");
	}
	
	/**
	 * In-memory fields are left as they are. Because the wallet_type table is emptied, a later
	 * retrieveLastState returns false.
	 */
	public static void clearPersistentState() {
		Log.i(DEBUG_NAME, "Attempting to clear persistent state");
		try {
			SharedPreferences settings = MyApplication.getAppContext().getSharedPreferences("mtnphone_preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.remove("state_connection_trusted");
			editor.remove("state_got_zone_topup_service_option");
			editor.remove("state_zone_off_net_discount");
			editor.remove("state_zone_on_net_discount");
			editor.remove("state_zone_start_date");
			editor.remove("state_zone_end_date");
			editor.remove("state_zone_text");
			editor.remove("state_spending_limit");
			editor.remove("state_spending_limit_total");
			editor.remove("state_voucher_recharge_fail_count");
			editor.remove("state_voucher_lock_date");
			editor.remove("state_voucher_is_locked");
			editor.remove("state_subscriber_type");
			editor.remove("state_price_plan");
			editor.commit();
			// Unlike retrieveLastState, this does not create the database. If it is null, the
			// exception is caught after the preference keys have already been removed.
			VariableManager.database.open();
			VariableManager.database.truncateTable("wallet");
			VariableManager.database.truncateTable("wallet_type");
			VariableManager.database.truncateTable("oobrate");
			VariableManager.database.close();
			Log.i(DEBUG_NAME, "State removed from persistent storage");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
