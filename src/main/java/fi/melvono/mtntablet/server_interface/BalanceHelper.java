/*
 * Fetches the subscriber's balances from the payments service and turns them into the shared
 * wallet state held in StateHelper. refreshBalanceData makes two calls in a fixed order.
 * getBalance builds the per-wallet lists, the per-category totals and the out-of-bundle rates.
 * getBalanceSummary then overwrites the remaining amounts and the unbilled usage, and an optional
 * postpaid list rebuilds the airtime and SMS wallets. Private helpers convert amounts to bytes or
 * seconds and format them for display, and the time of the last completed refresh is kept in
 * SharedPreferences. activateBundle and deactivateBundle send fixed bundle requests and report the
 * server status in the same map shape.
 */
package fi.melvono.mtntablet.server_interface;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import fi.melvono.mtntablet.MyApplication;
import fi.melvono.mtntablet.datatypes.ContractinfoItem;
import fi.melvono.mtntablet.datatypes.OOBRate;
import fi.melvono.mtntablet.datatypes.ProductinfoItem;
import fi.melvono.mtntablet.datatypes.Wallet;
import fi.melvono.mtntablet.datatypes.WalletType;
import fi.melvono.mtntablet.helper.StateHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BalanceHelper {
	private static final String DEBUG_NAME = "[BalanceHelper]";
	
	private static BalanceHelper instance = null;
	
	private BalanceHelper(){}
	
	public boolean busy = false;
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static BalanceHelper getInstance(){
		if(instance == null){
			instance = new BalanceHelper();
		}
		return instance;
	}

	/**
	 * Returns a map whose "status" is "success" once both calls succeed, or the server's status
	 * and errorDescription from the first call that reports an error. Any exception from the
	 * network, JSON or date parsing is printed and rethrown, and StateHelper may already be partly
	 * updated when that happens.
	 */
	public Hashtable<String,String> refreshBalanceData() throws Exception {
		/*
		 * Parse the getBalance and getBalanceSummary calls
		 */
		String url_part = "/payments/v1/";
		
		// The symbols are fixed to '.' and ',' so amounts look the same under every device locale.
		// decimal_formatter always shows two decimals, so 12.5 becomes "12.50".
		DecimalFormatSymbols custom_symbols = new DecimalFormatSymbols(Locale.ENGLISH);
		custom_symbols.setDecimalSeparator('.');
		custom_symbols.setGroupingSeparator(',');
		DecimalFormat decimal_formatter = new DecimalFormat();
		decimal_formatter.setMinimumFractionDigits(2);
		decimal_formatter.setMaximumFractionDigits(2);
		decimal_formatter.setDecimalSeparatorAlwaysShown(true);
		decimal_formatter.setDecimalFormatSymbols(custom_symbols);
		
		// Whole-number formatter for counts such as SMS totals, so 14.6 becomes "15".
		DecimalFormat decimal_formatter_2 = new DecimalFormat();
		decimal_formatter_2.setMaximumFractionDigits(0);
		decimal_formatter_2.setDecimalSeparatorAlwaysShown(false);
		decimal_formatter_2.setDecimalFormatSymbols(custom_symbols);
		
		Hashtable<String,String> toreturn = new Hashtable<String,String>();

		try {
			HTTPReturnType server_response;
	    	Hashtable<String,String> params;
			JSONObject json_received;
	    	params = new Hashtable<String,String>();
	    	// Each request carries the current access token from LoginHelper.
	    	params.put("token", LoginHelper.getAccessToken());
			
			server_response = ServerInterface.getFromServer(true, ServerInterface.server_url + url_part, "getBalance", params);
						
			json_received = new JSONObject(server_response.content);
			// An error reply is returned before any StateHelper field is touched, so a failed
			// getBalance leaves the previous balances in place.
			if(json_received.has("errorDescription")){
				toreturn.put("status", (String)json_received.get("status"));
				toreturn.put("errorDescription", (String)json_received.get("errorDescription"));
				return toreturn;
			}
			toreturn.put("status","success");
			// Dates in getBalance carry no zone or milliseconds and are read in the device's
			// default time zone.
			SimpleDateFormat date_formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			float temp_float_value;
			Date temp_expirydate;
			int balance_type;
			String temp_string_value;
			
			// When no state is held in memory yet, the saved state is restored first, and the
			// assignments below then replace parts of it.
			if(!StateHelper.static_data_available){
				StateHelper.retrieveLastState();
			}
			
			// The four wallet lists are rebuilt from scratch on every refresh rather than appended
			// to.
			StateHelper.wallet_list_airtime_1 = new ArrayList<Wallet>();
			StateHelper.wallet_list_airtime_2 = new ArrayList<Wallet>();
			StateHelper.wallet_list_data = new ArrayList<Wallet>();
			StateHelper.wallet_list_sms = new ArrayList<Wallet>();
			
			// The casts throw if subType or priceplan is missing or is not a string, which aborts
			// the refresh.
			StateHelper.subscriber_type = (String)json_received.get("subType");
			StateHelper.price_plan = (String)json_received.get("priceplan");
			// The three existing rate entries are cleared so that a reply without oobRate leaves
			// no stale rate behind.
			StateHelper.oob_rate[0] = null;
			StateHelper.oob_rate[1] = null;
			StateHelper.oob_rate[2] = null;
			
			if(json_received.has("oobRate")){
				JSONArray temp_json_array = (JSONArray)json_received.get("oobRate");
				JSONObject temp_json_object;
				
				int temp_val;
				int num_items = temp_json_array.length();
				
				// Index 0: airtime, 1: data, 2: SMS
				StateHelper.oob_rate = new OOBRate[3];
				for(int i=0;i<num_items;i++){
					temp_json_object = temp_json_array.getJSONObject(i);
					// The type is matched case-insensitively. Anything other than data or SMS,
					// including airtime, goes to slot 0, and a later entry of the same type
					// replaces an earlier one.
					if(temp_json_object.get("type").toString().toLowerCase().compareTo("data")==0){
						temp_val = OOBRate.TYPE_DATA;
					}
					else if(temp_json_object.get("type").toString().toLowerCase().compareTo("sms")==0){
						temp_val = OOBRate.TYPE_SMS;
					}
					else{
						temp_val = 0;
					}
					// The display text joins rate and unit with no space, so rate "2" and unit
					// "MB" give "2MB".
					StateHelper.oob_rate[temp_val] = new OOBRate(
							temp_val,
							Float.parseFloat(temp_json_object.get("rate").toString()),
							temp_json_object.get("unit").toString(),
							temp_json_object.get("rate").toString() + temp_json_object.get("unit").toString());
				}
				
			}
			
			if(json_received.has("serviceOptions")){
				JSONArray temp_json_array = (JSONArray)json_received.get("serviceOptions");
				JSONObject temp_json_object;
				
				int temp_val;
				int num_items = temp_json_array.length();
				
				float temp_float;
				String temp_name;
				Date temp_expirydate2 = null;
				Date temp_reprovdate;
				String temp_string;
				
				// These start at -1 and "" and are not changed in the loop. Each unlimited day
				// option therefore becomes a data wallet with value -1, which getDisplayValue
				// shows as "Unlimited", and an empty account type.
				temp_float = -1;
				temp_string = "";
				temp_expirydate2 = null;
				temp_reprovdate = null;
				
				// The flag is set again only when an option whose name contains "mtnzonetopup" is
				// found in this reply.
				StateHelper.got_zone_topup_service_option = false;
		    	for(int i=0;i<num_items;i++){
					temp_json_object = temp_json_array.getJSONObject(i);
					// Names are matched case-insensitively by substring, so any option containing
					// "unlimited 24 hour" is added.
					if(temp_json_object.get("name").toString().toLowerCase().contains("unlimited 24 hour")){
		    		
			    		// A date of "-" or "" means there is none. Any other value must match the
			    		// date pattern, or parsing throws and aborts the refresh.
			    		if(temp_json_object.get("expirationDate").toString().compareTo("-")!=0 && temp_json_object.get("expirationDate").toString().compareTo("")!=0){
			    			temp_expirydate2 = date_formatter.parse(temp_json_object.get("expirationDate").toString());
			    		}
			    		temp_name = temp_json_object.get("name").toString();
			    		if(temp_json_object.get("reprovisioningDate").toString().compareTo("-")!=0 && temp_json_object.get("reprovisioningDate").toString().compareTo("")!=0){
			    			temp_reprovdate = date_formatter.parse(temp_json_object.get("reprovisioningDate").toString());
			    		}
			    		
			    		// The status maps to active or loaded, and any other text maps to
			    		// inactive.
			    		if(temp_json_object.get("status").toString().toLowerCase().compareTo("active")==0){
			    			temp_val = Wallet.STATE_ACTIVE;
			    		}
			    		else if(temp_json_object.get("status").toString().toLowerCase().compareTo("loaded")==0){
			    			temp_val = Wallet.STATE_LOADED;
			    		}
			    		else{
			    			temp_val = Wallet.STATE_INACTIVE;
			    		}
						balance_type = WalletType.TYPE_DATA;
						Wallet temp_wallet = new Wallet(
		    					balance_type,
		    					temp_float,
		    					getDisplayValue(temp_float),
		    					temp_name,
		    					temp_string,
		    					temp_expirydate2,
		    					temp_reprovdate,
		    					"",
		    					temp_val);
						StateHelper.wallet_list_data.add(temp_wallet);
					}
					if(temp_json_object.get("name").toString().toLowerCase().contains("mtnzonetopup")){
						StateHelper.got_zone_topup_service_option = true;
					}
		    	}//For number of service options
			}
			// walletInformationList is required. Without it, get throws and the whole refresh
			// fails.
			JSONArray temp_json_array = (JSONArray)json_received.get("walletInformationList");
			JSONObject temp_json_object;
			
			int num_items = temp_json_array.length();
			
			// These are running totals per category: rands, seconds of talk time, bytes of data
			// and SMS counts. Each "total" sums caps or bundle sizes, and each "remaining" sums
			// current values.
			float airtime_total_rands = 0;
			float airtime_remaining_rands = 0;
			
			float airtime_total_minutes = 0;
			float airtime_remaining_minutes = 0;
			
			float airtime_remaining_for_purchase = 0;
			
			float data_total = 0;
			float data_remaining = 0;
			
			float sms_total = 0;
			float sms_remaining = 0;
			
			// -1 marks that no spend-limit wallet or bundle amount was found in this reply.
			StateHelper.spending_limit = -1;
			StateHelper.spending_limit_total = -1;
			
			JSONArray bundle_info_list;
			ArrayList<String> bundle_info_bundle_name_list;
			int num_bundle_info_items;
			boolean ignore_item;
			String temp_string;
			
			for(int i=0;i<num_items;i++){
				// Every per-item value is reset at the top of each pass so nothing carries over
				// from the previous wallet.
				ignore_item = false;
				balance_type = -1;
				temp_float_value = -1;
				temp_expirydate = null;
				Date renewal_date = null;
				// status is never changed below, so every wallet built from this list is marked
				// Wallet.STATE_NOT_PRESENT.
				int status = Wallet.STATE_NOT_PRESENT;
				bundle_info_bundle_name_list = new ArrayList<String>();
				
				temp_json_object = temp_json_array.getJSONObject(i);
				// Put value in the correct units
				/*
				 * Fall down procedure:
				 * If:
				 * 		Activation date included
				 * 		Activation date is null or -
				 * 		Bundle is not "Inclusive airtime value"
				 * 	(ie, not including an inclusive airtime value bundle not yet active)
				 * Check: Name
				 * If:
				 * 	(airtime)
				 * 	Unit is "Rand":
				 * 		balance_type = 0;
				 * 		include value
				 * Else:
				 * 	balance_type = 1
				 * 	include value
				 * 
				 * If: (data)
				 * 	Name contains "Internet"
				 * 		balance_type = 2
				 * 		include value
				 * 
				 * If: (SMS)
				 * 	Name contains "SMS"
				 * 		balance_type = 3
				 * 		include value
				 */
				try{
					// The value is first read as a data amount: GB, MB and KB are turned into
					// bytes and any other unit is left as is. A value that is not a plain number,
					// such as "01:30:00", gives -1 here, and the time-based branches below
					// recompute it with getSeconds.
					temp_float_value = Float.parseFloat(temp_json_object.get("value").toString());
					temp_float_value = convertToByteValue(temp_float_value,temp_json_object.get("unit").toString());
				}catch(NumberFormatException e){
					temp_float_value = -1;
				}
				
				temp_string_value = temp_json_object.get("name").toString();

				// Unlimited daily wallets get -1 so they display as "Unlimited" whatever value was
				// sent.
				if(temp_string_value.toLowerCase().contains("unlimited 24 hour")){
					temp_float_value = -1;
				}
				
				if(temp_json_object.get("expirationDate").toString().compareTo("-")!=0 && temp_json_object.get("expirationDate").toString().compareTo("")!=0){
					temp_expirydate = date_formatter.parse(temp_json_object.get("expirationDate").toString());
				}
				
				// accountType is stored on each wallet as given.
				temp_string = temp_json_object.get("accountType").toString();				

				if(temp_json_object.has("bundleInfo")){
					bundle_info_list = temp_json_object.getJSONArray("bundleInfo");
					num_bundle_info_items = bundle_info_list.length();
					// Only the first usable reprovisioningDate among the bundles is kept as the
					// wallet's renewal date.
					for(int j=0;j<num_bundle_info_items;j++){
						if(bundle_info_list.getJSONObject(j).has("reprovisioningDate")){
							if(bundle_info_list.getJSONObject(j).has("reprovisioningDate")){
								if(	bundle_info_list.getJSONObject(j).get("reprovisioningDate").toString().compareTo("")!=0 &&
									bundle_info_list.getJSONObject(j).get("reprovisioningDate").toString().compareTo("-")!=0){
									if(renewal_date == null){
										renewal_date = date_formatter.parse(bundle_info_list.getJSONObject(j).get("reprovisioningDate").toString());
									}
								}
							}
						}
						// Sum up the spending limit totals from the bundle names
						if(temp_string_value.toLowerCase().contains("spend limit")){
							// The amount is the text after the last capital R in the bundle name,
							// so "Spend Limit R150" gives 150. A name with no R, or no number
							// after it, throws and is skipped. The first amount replaces the -1
							// marker and later ones add to it, so R100 and R50 give 150.
							String temp_string2 = bundle_info_list.getJSONObject(j).get("name").toString();
							if(StateHelper.spending_limit_total == -1){
								try{
									StateHelper.spending_limit_total = Float.parseFloat(temp_string2.substring(temp_string2.lastIndexOf('R')+1));
								}catch(Exception ex){
									
								}
							}
							else{
								try{
									StateHelper.spending_limit_total += Float.parseFloat(temp_string2.substring(temp_string2.lastIndexOf('R')+1));
								}catch(Exception ex){
									
								}
							}
						}
						// Every bundle name is kept for the size parsing in the data and SMS
						// branches below.
						if(bundle_info_list.getJSONObject(j).has("name")){
							bundle_info_bundle_name_list.add(bundle_info_list.getJSONObject(j).get("name").toString());
						}
					}
				}
				// The empty placeholder makes those size loops run once, using the wallet's own
				// name when there is no bundle list.
				if(bundle_info_bundle_name_list.size() == 0){
					bundle_info_bundle_name_list.add("");
				}

				// The branches are tested in order and the first match wins. A name containing
				// "minute" is therefore treated as talk time even if it also contains "airtime" or
				// "sms".
				if(temp_string_value.toLowerCase().contains("minute")){
					balance_type = WalletType.TYPE_AIRTIME_2;
					// A wallet whose activationDate is "" or "-" is a bundle that is not yet
					// active. It is left out of the lists and totals unless it is named exactly
					// "inclusive airtime value".
					if(temp_json_object.has("activationDate")){
						if(temp_json_object.get("activationDate").toString().compareTo("")==0 || temp_json_object.get("activationDate").toString().compareTo("-")==0){
							if(temp_string_value.toLowerCase().compareTo("inclusive airtime value")!=0){
								ignore_item = true;
							}
						}
					}
					if(!ignore_item){
						try{
							// For minute wallets, both total and remaining add the current value
							// in seconds, and accountCap is not read.
							temp_float_value = getSeconds(temp_json_object.get("value").toString(),temp_json_object.get("unit").toString());
							airtime_remaining_minutes += temp_float_value;
							airtime_total_minutes += getSeconds(temp_json_object.get("value").toString(),temp_json_object.get("unit").toString()); 
						}catch(NumberFormatException e){
							
						}
					}				
				}
				else if(temp_string_value.toLowerCase().compareTo("airtime")==0){
					// A missing unit counts as Rand. Rand wallets add value to remaining and
					// accountCap to total. Other units are converted by getSeconds, so "30" with
					// unit minutes gives 1800.
					if((temp_json_object.optString("unit","Rand")).toLowerCase().compareTo("rand")==0){
						balance_type = WalletType.TYPE_AIRTIME_1;
						try{
							airtime_remaining_rands += Float.parseFloat(temp_json_object.get("value").toString())  ;
							airtime_total_rands += Float.parseFloat(temp_json_object.get("accountCap").toString());
						}catch(NumberFormatException e){
							
						}
					}
					else{
						balance_type = WalletType.TYPE_AIRTIME_2;
						try{
							temp_float_value = getSeconds(temp_json_object.get("value").toString(),temp_json_object.get("unit").toString());
							airtime_remaining_minutes += temp_float_value;
							airtime_total_minutes += getSeconds(temp_json_object.get("accountCap").toString(),temp_json_object.get("unit").toString()); 
						}catch(NumberFormatException e){
							
						}
					}
				}
				else if(temp_string_value.toLowerCase().contains("expiry wallet") || temp_string_value.toLowerCase().contains("airtime")){
					// This branch also catches names that merely contain "airtime", such as
					// "expiry airtime", after the exact "airtime" case above. Here the
					// not-yet-active check applies as it does for minute wallets.
					if((temp_json_object.optString("unit","Rand")).toLowerCase().compareTo("rand")==0){
						balance_type = WalletType.TYPE_AIRTIME_1;
						if(temp_json_object.has("activationDate")){
							if(temp_json_object.get("activationDate").toString().compareTo("")==0 || temp_json_object.get("activationDate").toString().compareTo("-")==0){
								if(temp_string_value.toLowerCase().compareTo("inclusive airtime value")!=0){
									ignore_item = true;
								}
							}
						}
						if(!ignore_item){
							try{
								airtime_remaining_rands += Float.parseFloat(temp_json_object.get("value").toString())  ;
								airtime_total_rands += Float.parseFloat(temp_json_object.get("accountCap").toString());
							}catch(NumberFormatException e){
								
							}
						}
					}
					else{
						balance_type = WalletType.TYPE_AIRTIME_2;
						if(temp_json_object.has("activationDate")){
							if(temp_json_object.get("activationDate").toString().compareTo("")==0 || temp_json_object.get("activationDate").toString().compareTo("-")==0){
								if(temp_string_value.toLowerCase().compareTo("inclusive airtime value")!=0){
									ignore_item = true;
								}
							}
						}
						if(!ignore_item){
							try{
								temp_float_value = getSeconds(temp_json_object.get("value").toString(),temp_json_object.get("unit").toString());
								airtime_remaining_minutes += temp_float_value;
								airtime_total_minutes += getSeconds(temp_json_object.get("accountCap").toString(),temp_json_object.get("unit").toString()); 
							}catch(NumberFormatException e){
								
							}
						}
					}
				}
				else if(temp_string_value.toLowerCase().contains("internet")){
					// Data wallets whose activationDate is "" or "-" are skipped, with no
					// exception made for any name.
					balance_type = WalletType.TYPE_DATA;
					
					if(temp_json_object.has("activationDate")){
						if(	temp_json_object.get("activationDate").toString().compareTo("")==0 || 
							temp_json_object.get("activationDate").toString().compareTo("-")==0){
							ignore_item = true;
						}
					}
					// Unlimited daily prepaid wallets still get a list entry but add nothing to
					// the data totals.
					if(!ignore_item && !temp_string_value.toLowerCase().contains("unlimited 24 hour prepaid")){
						
						num_bundle_info_items = bundle_info_bundle_name_list.size();
						for(int j=0;j<num_bundle_info_items;j++){
							String temp_string2;
							try{
								if(bundle_info_bundle_name_list.get(j).compareTo("")!=0){
									temp_string2 = bundle_info_bundle_name_list.get(j);
								}
								else{
									temp_string2 = temp_string_value;
								}								
								// The bundle size is the last space-separated word, and its last
								// two characters are the unit. For example, "Internet 500MB" gives
								// 500 and "MB", which adds 524288000 bytes to data_total. Names
								// that do not fit this shape are logged and skipped.
								temp_string2 = temp_string2.substring(temp_string2.lastIndexOf(' ')+1);
								float temp_bundle_size = Float.parseFloat(temp_string2.substring(0,temp_string2.length()-2));
								temp_string2 = temp_string2.substring(temp_string2.length()-2);	
								data_total += convertToByteValue(temp_bundle_size,temp_string2);
							}catch(Exception e){
								e.printStackTrace();
								Log.i(DEBUG_NAME,"Cant parse, ignoreing");							
							}								
						}
						// This parse is outside the try, so a non-numeric value here aborts the
						// whole refresh.
						data_remaining += convertToByteValue(Float.parseFloat(temp_json_object.get("value").toString()),temp_json_object.get("unit").toString());
					}			
				}
				else if(temp_string_value.toLowerCase().contains("sms")){
					balance_type = WalletType.TYPE_SMS;
					if(temp_json_object.has("activationDate")){
						if(	temp_json_object.get("activationDate").toString().compareTo("")==0 ||
							temp_json_object.get("activationDate").toString().compareTo("-")==0){
							ignore_item = true;
						}
					}
					if(!ignore_item){
						float temp_bundle_size;
						num_bundle_info_items = bundle_info_bundle_name_list.size();
						for(int j=0;j<num_bundle_info_items;j++){

							String temp_string2;
							try{
								if(bundle_info_bundle_name_list.get(j).compareTo("")!=0){
									temp_string2 = bundle_info_bundle_name_list.get(j);
								}
								else{
									temp_string2 = temp_string_value;
								}								
								// Only the exact names "15 SMS" and "30 SMS" are matched. Any
								// other size is read from the bundle name (or the wallet name for
								// the "" placeholder), taking the text from index 3 up to its last
								// space. For example, "SMS100" gives 100.
								if(temp_string2.compareTo("15 SMS")==0){
									temp_bundle_size = 15;
								}
								else if(temp_string2.compareTo("30 SMS")==0){
									temp_bundle_size = 30;
								}
								else{
									temp_string2 = temp_string2.substring(3);
									if(temp_string2.lastIndexOf(' ')==-1){
										temp_bundle_size = Float.parseFloat(temp_string2);
									}
									else{
										temp_bundle_size = Float.parseFloat(temp_string2.substring(0,temp_string2.lastIndexOf(' ')));
									}
								}
								sms_total += temp_bundle_size;
							}catch(Exception e){
								Log.i(DEBUG_NAME,"Cant parse, ignoring");
							}
						}
						// As with data, a non-numeric value here is not caught and aborts the
						// refresh.
						sms_remaining += Float.parseFloat(temp_json_object.get("value").toString());
					}
				}
				else if(temp_string_value.toLowerCase().contains("spend limit")){
					// The spend-limit wallet only sets the remaining limit and never appears in a
					// wallet list.
					StateHelper.spending_limit = Float.parseFloat(temp_json_object.get("value").toString());
					ignore_item = true;
				}
				else if(temp_string_value.toLowerCase().compareTo("usage limit remaining")==0){
					StateHelper.remaining_usage = Float.parseFloat(temp_json_object.get("value").toString());
					ignore_item = true;
				}
				else{
					// Names that match none of the categories are dropped.
					ignore_item = true;
				}
				if(!ignore_item){
					if(balance_type == WalletType.TYPE_AIRTIME_1){
						// Rand wallets show as "R" with two decimals, so 25 gives "R25.00".
						Wallet temp_wallet = new Wallet(
								balance_type,
								temp_float_value,
								"R" + decimal_formatter.format(temp_float_value),
								temp_string_value,
								temp_string,
								temp_expirydate,
								renewal_date,
								"",
								status);
						StateHelper.wallet_list_airtime_1.add(temp_wallet);
						// The amount available for purchases counts only certain wallet names, and
						// which names count depends on whether the subscriber type is "converged".
						if(StateHelper.subscriber_type.toLowerCase().compareTo("converged")==0){
							if(temp_string_value.toLowerCase().compareTo("expiry airtime")==0 || temp_string_value.toLowerCase().compareTo("non-expiry airtime")==0){
								airtime_remaining_for_purchase += Float.parseFloat(temp_json_object.get("value").toString());	
							}							
						}
						else{
							if(temp_string_value.toLowerCase().compareTo("expiry wallet")==0 || temp_string_value.toLowerCase().compareTo("airtime")==0){
								airtime_remaining_for_purchase += Float.parseFloat(temp_json_object.get("value").toString());						
							}						
						}
					}
					else if(balance_type == WalletType.TYPE_AIRTIME_2){
						// Talk-time wallets use the long unit words, so 5400 seconds gives "1.5
						// hours".
						Wallet temp_wallet = new Wallet(
			    					balance_type,
			    					temp_float_value,
			    					getTimeDisplay(temp_float_value,false),
			    					temp_string_value,
			    					temp_string,
			    					temp_expirydate,
			    					renewal_date,
			    					"",
			    					status);
						StateHelper.wallet_list_airtime_2.add(temp_wallet);
					}
					else if(balance_type == WalletType.TYPE_DATA){
						Wallet temp_wallet = new Wallet(
		    					balance_type,
		    					temp_float_value,
		    					getDisplayValue(temp_float_value),
		    					temp_string_value,
		    					temp_string,
		    					temp_expirydate,
		    					renewal_date,
		    					"",
		    					status);
						StateHelper.wallet_list_data.add(temp_wallet);
					}
					else{
						// Only SMS wallets reach this branch, because every other balance type
						// sets ignore_item above.
						Wallet temp_wallet = new Wallet(
			    					balance_type,
			    					temp_float_value,
			    					decimal_formatter_2.format(temp_float_value),
			    					temp_string_value,
			    					temp_string,
			    					temp_expirydate,
			    					renewal_date,
			    					"",
			    					status);
						StateHelper.wallet_list_sms.add(temp_wallet);
					}
				}
			}
			
			
			// Each list is ordered with Wallet's expiry-date comparator.
			Collections.sort(StateHelper.wallet_list_airtime_1, new Wallet.WalletComparatorByExpirydateDate());
			Collections.sort(StateHelper.wallet_list_airtime_2, new Wallet.WalletComparatorByExpirydateDate());
			Collections.sort(StateHelper.wallet_list_data, new Wallet.WalletComparatorByExpirydateDate());
			Collections.sort(StateHelper.wallet_list_sms, new Wallet.WalletComparatorByExpirydateDate());
			
			
			// Slots 0 to 3 hold the rand, talk-time, data and SMS summaries. Data and SMS also use
			// their remaining amount as the amount for purchase.
			StateHelper.wallet_type[0] = new WalletType(
					WalletType.TYPE_AIRTIME_1,
					airtime_total_rands,
					airtime_remaining_rands,
					"R"+decimal_formatter.format(airtime_remaining_rands),
					airtime_remaining_for_purchase,
					"R" + decimal_formatter.format(airtime_remaining_for_purchase));
			StateHelper.wallet_type[1] = new WalletType(
					WalletType.TYPE_AIRTIME_2,
					airtime_total_minutes,
					airtime_remaining_minutes,
					getTimeDisplay(airtime_remaining_minutes,true),
					0,
					"");
			StateHelper.wallet_type[2] = new WalletType(
					WalletType.TYPE_DATA,
					data_total,
					data_remaining,
					getDisplayValue(data_remaining),
					data_remaining,
					getDisplayValue(data_remaining));
			// The suffix is singular only for exactly 1, so 1 gives "1 SMS" while 0 or 2 give "0
			// SMS's" or "2 SMS's".
			StateHelper.wallet_type[3] = new WalletType(
					WalletType.TYPE_SMS,
					sms_total,
					sms_remaining,
					decimal_formatter_2.format(sms_remaining),
					sms_remaining,
					decimal_formatter_2.format(sms_remaining) + ((sms_remaining == 1)?(" SMS"):(" SMS's")));
			
			
			/*
			 * getBalanceSummary
			 */

	    	params = new Hashtable<String,String>();
	    	params.put("token", LoginHelper.getAccessToken());

			// The summary call uses the v2 path with the same token.
			url_part = "/payments/v2/";

			server_response = ServerInterface.getFromServer(true, ServerInterface.server_url + url_part, "getBalanceSummary", params);
						
			json_received = new JSONObject(server_response.content);
			
			// An error here returns after the getBalance results are already in StateHelper, but
			// before they are saved and before the update date is stamped.
			if(json_received.has("errorDescription")){
				toreturn.put("status", (String)json_received.get("status"));
				toreturn.put("errorDescription", (String)json_received.get("errorDescription"));
				return toreturn;
			}
			toreturn.put("status","success");

			StateHelper.subscriber_type = (String)json_received.get("subType");
			StateHelper.price_plan = (String)json_received.get("priceplan");
			StateHelper.oob_rate[0] = null;
			StateHelper.oob_rate[1] = null;
			StateHelper.oob_rate[2] = null;

			// Rates from the summary replace those taken from getBalance, using the same slot
			// rules.
			if(json_received.has("oobRate")){
				JSONArray temp_json_array2 = (JSONArray)json_received.get("oobRate");
				JSONObject temp_json_object2;
				
				int temp_val;
				int num_items2 = temp_json_array2.length();
				
				StateHelper.oob_rate = new OOBRate[3];
				for(int i=0;i<num_items2;i++){
					temp_json_object2 = temp_json_array2.getJSONObject(i);
					if(temp_json_object2.get("type").toString().toLowerCase().compareTo("data")==0){
						temp_val = OOBRate.TYPE_DATA;
					}
					else if(temp_json_object2.get("type").toString().toLowerCase().compareTo("sms")==0){
						temp_val = OOBRate.TYPE_SMS;
					}
					else{
						temp_val = 0;
					}
					StateHelper.oob_rate[temp_val] = new OOBRate(
							temp_val,
							Float.parseFloat(temp_json_object2.get("rate").toString()),
							temp_json_object2.get("unit").toString(),
							temp_json_object2.get("rate").toString() + temp_json_object2.get("unit").toString());
				}				
			}			
			
			
			temp_json_array = (JSONArray)json_received.get("walletInformationList");
			
			num_items = temp_json_array.length();
			
			// The time based airtime remaining is kept from getBalance
			airtime_remaining_rands = 0;
			
			// Remaining data and SMS are recounted from the summary, while the totals set from
			// getBalance are kept.
			data_remaining = 0;
			
			sms_remaining = 0;
			
			float unbilled_usage = 0;
			String unit_of_measure;
			
			for(int i=0;i<num_items;i++){
				temp_json_object = temp_json_array.getJSONObject(i);
				temp_string_value = temp_json_object.get("name").toString();
				// Only exact names count here, compared case-insensitively, and other wallet names
				// in the summary are ignored.
				if(temp_string_value.toLowerCase().compareTo("unbilled usage")==0){
					unbilled_usage += Float.parseFloat(temp_json_object.get("value").toString());
					unit_of_measure = temp_json_object.getString("unit");
				}
				else if(temp_string_value.toLowerCase().compareTo("airtime")==0){
					airtime_remaining_rands += Float.parseFloat(temp_json_object.get("value").toString());
				}
				else if(temp_string_value.toLowerCase().compareTo("internet")==0){
					data_remaining += convertToByteValue(
							Float.parseFloat(temp_json_object.get("value").toString()),
							temp_json_object.get("unit").toString());
				}
				else if(temp_string_value.toLowerCase().compareTo("sms")==0){
					sms_remaining += Float.parseFloat(temp_json_object.get("value").toString());
				}
			}
			
			// Only the remaining amounts and their display text are replaced in the summaries
			// built above.
			StateHelper.wallet_type[0].remaining = airtime_remaining_rands;
			StateHelper.wallet_type[0].remaining_display = "R"+decimal_formatter.format(airtime_remaining_rands);
			
			StateHelper.wallet_type[1].remaining = airtime_remaining_minutes;
			StateHelper.wallet_type[1].remaining_display = getTimeDisplay(airtime_remaining_minutes,true);
			
			StateHelper.wallet_type[2].remaining = data_remaining;
			StateHelper.wallet_type[2].remaining_display = getDisplayValue(data_remaining);
			
			StateHelper.wallet_type[3].remaining = sms_remaining;
			StateHelper.wallet_type[3].remaining_display = decimal_formatter_2.format(sms_remaining) + ((sms_remaining == 1)?(" SMS"):(" SMS's"));
			
			StateHelper.unbilled_usage = unbilled_usage;
			StateHelper.unbilled_usage_display = "R"+decimal_formatter.format(unbilled_usage);
			
			// The purchase amount from getBalance is reformatted in the same two-decimal rand
			// style.
			StateHelper.wallet_type[0].remaining_for_purchase_display = "R"+decimal_formatter.format(StateHelper.wallet_type[0].remaining_for_purchase);
			
			// The update time, the available flag and the save all happen here, before the
			// optional postpaid and service-provider steps below change StateHelper again.
			setLastBalanceUpdateDate(Calendar.getInstance().getTime());
			
			Log.i(DEBUG_NAME,"Done parsing");
			Log.i(DEBUG_NAME,"Balance after Summary");
			StateHelper.printState();
		
			StateHelper.static_data_available = true;
			
			StateHelper.saveState();
			
			// Postpaid contracts, when present, replace the airtime and SMS wallet lists, while
			// the data list from getBalance is kept.
			JSONArray postpaidInfoList = json_received.optJSONArray("postpaidInfoList");
			if(postpaidInfoList != null){
				JSONObject productInfo;
				String unit_of_measure2 = "";
				float total_rands_remaing = 0;
				float total_rands_total = 0;
				float total_rands_carried_over = 0;
				
				float total_sms_remaing = 0;
				float total_sms_total = 0;
				float total_sms_carried_over = 0;
				
				StateHelper.wallet_list_airtime_1.clear();
				StateHelper.wallet_list_airtime_2.clear();
				StateHelper.wallet_list_sms.clear();
			
				int json_length = postpaidInfoList.length();
				for(int i=0;i<json_length;i++){
					JSONObject postpaidWalletObject = postpaidInfoList.getJSONObject(i);										
					
					ContractinfoItem contractinfo_item = new ContractinfoItem();
					contractinfo_item.date = postpaidWalletObject.optString("date",null);
					contractinfo_item.bundle_type_name = postpaidWalletObject.optString("bundleTypeName", null);
					contractinfo_item.bundle_type_code = postpaidWalletObject.optString("bundleTypeCode", null);

					contractinfo_item.wallet_type = postpaidWalletObject.optString("walletType", null);
					contractinfo_item.carried_over_units = postpaidWalletObject.optString("carriedOverUnits", null);
					contractinfo_item.cap = postpaidWalletObject.optString("cap", null);
					contractinfo_item.remaining_balance = postpaidWalletObject.optString("remainingBalance",null);
					contractinfo_item.unit_of_measure = postpaidWalletObject.optString("unitOfMeasure",null);
					
					// productInfo is required on each contract. product_info is overwritten for
					// each entry, so only the last product in the array supplies the dates and
					// status.
					JSONArray productInfoList = postpaidWalletObject.getJSONArray("productInfo");
					
					int num_products = productInfoList.length();
					for(int j=0;j<num_products;j++){
						productInfo = productInfoList.getJSONObject(j);
						
						ProductinfoItem productinfo_item = new ProductinfoItem();
						productinfo_item.bundle_type_code = productInfo.optString("bundleTypeCode", null);
						productinfo_item.activation_date = productInfo.optString("activationDate", null);
						productinfo_item.expiry_date = productInfo.optString("expiryDate", null);
						productinfo_item.refresh_date = productInfo.optString("refreshDate", null);
						productinfo_item.product_type = productInfo.optString("productType", null);
						productinfo_item.status = productInfo.optString("status", null);
						
						contractinfo_item.product_info = productinfo_item;
				    }

					balance_type = WalletType.TYPE_AIRTIME_1;
					temp_float_value = -1;
					temp_expirydate = null;
					Date renewal_date = null;
					int status;
					String temp_account_type = null;
					
					// Postpaid dates carry milliseconds and a numeric zone offset such as +0200. A
					// missing or differently shaped date throws and aborts the refresh.
					SimpleDateFormat date_formatter_type_2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
					
					temp_string_value = contractinfo_item.bundle_type_name;
					temp_expirydate = date_formatter_type_2.parse(contractinfo_item.product_info.expiry_date);
					renewal_date = date_formatter_type_2.parse(contractinfo_item.product_info.refresh_date);
					
					// Unlike in getBalance, the status is compared without lowering its case, so
					// only "active" and "loaded" match exactly.
					if(contractinfo_item.product_info.status.compareTo("active")==0){
		    			status = Wallet.STATE_ACTIVE;
		    		}
		    		else if(contractinfo_item.product_info.status.compareTo("loaded")==0){
		    			status = Wallet.STATE_LOADED;
		    		}
		    		else{
		    			status = Wallet.STATE_INACTIVE;
		    		}
					
					//expiry date - product_info.expiry_date
					//refresh date - product_info.refresh_date
					//bundle_type_name - offer name
					
					if(contractinfo_item.bundle_type_code.compareTo("RECURVALUE")==0){
						// RECURVALUE contracts go into airtime list 1 even when measured in time.
						// Rand amounts show as, for example, "R50.00", and other units as
						// condensed time, so 1800 seconds gives "30 mins". The unit also sets the
						// wording of the totals after the loop.
						unit_of_measure2 = contractinfo_item.unit_of_measure;
						balance_type = WalletType.TYPE_AIRTIME_1;
						
						if(unit_of_measure2.compareTo("Rand")==0){
							temp_float_value = Float.parseFloat(contractinfo_item.remaining_balance);
							temp_string = "R" + decimal_formatter.format(temp_float_value);
						}
						else{
							temp_float_value = getSeconds(contractinfo_item.remaining_balance,unit_of_measure2);
							temp_string = getTimeDisplay(temp_float_value,true);
						}
						Wallet temp_wallet = new Wallet(
		    					balance_type,
		    					temp_float_value,
		    					temp_string,
		    					temp_string_value,
		    					temp_account_type,
		    					temp_expirydate,
		    					renewal_date,
		    					"",
		    					status);
						StateHelper.wallet_list_airtime_1.add(temp_wallet);
						
						// The total is cap plus carried-over units. For example, cap 100 with 20
						// carried over gives 120. Units other than Rand are counted in minutes,
						// as the totals are then shown.
						float display_divisor = unit_of_measure2.compareTo("Rand")==0 ? 1 : 60;
						total_rands_remaing += getSeconds(contractinfo_item.remaining_balance,unit_of_measure2) / display_divisor;
						total_rands_total += (getSeconds(contractinfo_item.cap,unit_of_measure2) + getSeconds(contractinfo_item.carried_over_units,unit_of_measure2)) / display_divisor;
						total_rands_carried_over += getSeconds(contractinfo_item.carried_over_units,unit_of_measure2) / display_divisor;
					}
					else if(contractinfo_item.bundle_type_code.compareTo("RECURSMS")==0){
						
						// RECURSMS contracts become SMS wallets. Their total is cap plus
						// carried-over units, so cap 50 with 10 carried over gives 60. Contracts
						// with any other bundle type code are skipped.
						balance_type = WalletType.TYPE_SMS;
						
						temp_float_value = Float.parseFloat(contractinfo_item.remaining_balance);
						temp_string = String.valueOf((int)temp_float_value) + " SMS's";
						Wallet temp_wallet = new Wallet(
		    					balance_type,
		    					temp_float_value,
		    					temp_string,
		    					temp_string_value,
		    					temp_account_type,
		    					temp_expirydate,
		    					renewal_date,
		    					"",
		    					status);
						StateHelper.wallet_list_sms.add(temp_wallet);
						
						total_sms_remaing += temp_float_value;
						total_sms_total += Float.parseFloat(contractinfo_item.cap) + Float.parseFloat(contractinfo_item.carried_over_units);
						total_sms_carried_over += Float.parseFloat(contractinfo_item.carried_over_units);

					}
	
				}
				Collections.sort(StateHelper.wallet_list_airtime_1, new Wallet.WalletComparatorByExpirydateDate());
				Collections.sort(StateHelper.wallet_list_airtime_2, new Wallet.WalletComparatorByExpirydateDate());
				Collections.sort(StateHelper.wallet_list_sms, new Wallet.WalletComparatorByExpirydateDate());
				
				// These replace the summary values for rands and SMS, while the talk-time and data
				// summaries keep their earlier values.
				StateHelper.wallet_type[0].remaining = total_rands_remaing;
				StateHelper.wallet_type[0].total = total_rands_total;
				StateHelper.wallet_type[3].remaining = total_sms_remaing;
				StateHelper.wallet_type[3].total = total_sms_total;
				
				// The count is truncated before the comparison, so 1.7 carried over shows as "1
				// SMS".
				if((int)total_sms_carried_over == 1){
					StateHelper.wallet_type[3].carried_over = String.valueOf((int)total_sms_carried_over) + " SMS";
				}
				else{
					StateHelper.wallet_type[3].carried_over = String.valueOf((int)total_sms_carried_over) + " SMS's";
				}
				
				// unit_of_measure2 holds the unit of the last RECURVALUE contract, or "" when
				// there was none, in which case the minutes wording is used. For example, 5400
				// seconds remaining gives 90, shown as "90.00 minutes".
				if(unit_of_measure2.compareTo("Rand")==0){
					temp_string = "R" + decimal_formatter.format(total_rands_remaing);
					StateHelper.wallet_type[0].carried_over = "R" + decimal_formatter.format(total_rands_carried_over);
				}
				else{
					temp_string = decimal_formatter.format(total_rands_remaing) + " minutes";
					StateHelper.wallet_type[0].carried_over = decimal_formatter.format(total_rands_carried_over) + " minutes";
				}
				StateHelper.wallet_type[0].remaining_display = temp_string;
				// The same singular rule as the getBalance summary applies to the postpaid SMS
				// total.
				StateHelper.wallet_type[3].remaining_display = decimal_formatter_2.format(total_sms_remaing) + ((total_sms_remaing == 1)?(" SMS"):(" SMS's"));
			}
			
			
			/* Process service provider, if available */
			StateHelper.service_provider = json_received.optString("Service Provider",null);
			// If "Service Provider" was absent, "serviceProvider" and then "ServiceProvider" are
			// tried in turn.
			if (StateHelper.service_provider == null) {
				StateHelper.service_provider = json_received.optString("serviceProvider", null);
			}
			if (StateHelper.service_provider == null) {
				StateHelper.service_provider = json_received.optString("ServiceProvider", null);
			}
			// Without a provider name the number is cleared. Otherwise the number comes from
			// ServiceProviderHelper for that name.
			if (StateHelper.service_provider == null) {
				StateHelper.service_provider_number = null;
			}
			else{
				StateHelper.service_provider_number = ServiceProviderHelper.getInstance().getProviderNumber(
						StateHelper.service_provider);
			}
		} catch (Exception e) {
			// Any failure is logged and rethrown unchanged, so callers must handle network, JSON
			// and date errors themselves.
			e.printStackTrace();
			throw e;
		}

		return toreturn;
	}
	/**
	 * Asks the server to activate the fixed one-day data bundle (type BO_DATA, value 1Day). It
	 * returns "success", or the server's status and errorDescription. It does not refresh
	 * StateHelper, and exceptions pass straight to the caller.
	 */
	public Hashtable<String,String> activateBundle() throws Exception {
		/*
		 * Parse the activateBundle call
		 */
		String url_part = "/payments/v1/";
		
		Hashtable<String,String> toreturn = new Hashtable<String,String>();
		try {
			

	    	Hashtable<String,String> params;
	    	params = new Hashtable<String,String>();
	    	params.put("token", LoginHelper.getAccessToken());
	    	params.put("type", "BO_DATA");
	    	params.put("value", "1Day");
	    	
	    	HTTPReturnType server_response = ServerInterface.getFromServer(true, ServerInterface.server_url + url_part, "activateBundle", params);

	    	JSONObject json_received = new JSONObject(server_response.content);
	    	
			if(json_received.has("errorDescription")){
				toreturn.put("status", (String)json_received.get("status"));
				toreturn.put("errorDescription", (String)json_received.get("errorDescription"));
			}
			else{
				toreturn.put("status","success");
			}
		} catch (Exception e) {
			throw e;
		}		
		return toreturn;
	}
	/**
	 * Sends the same fixed parameters as activateBundle, but to deactivateBundle, and returns the
	 * status in the same map shape.
	 */
	public Hashtable<String,String> deactivateBundle() throws Exception {
		/*
		 * Parse the deactivateBundle call
		 */
		String url_part = "/payments/v1/";
		
		Hashtable<String,String> toreturn = new Hashtable<String,String>();
		try {
			

	    	Hashtable<String,String> params;
	    	params = new Hashtable<String,String>();
	    	params.put("token", LoginHelper.getAccessToken());
	    	params.put("type", "BO_DATA");
	    	params.put("value", "1Day");
	    	
	    	HTTPReturnType server_response = ServerInterface.getFromServer(true, ServerInterface.server_url + url_part, "deactivateBundle", params);

	    	JSONObject json_received = new JSONObject(server_response.content);
	    	
			if(json_received.has("errorDescription")){
				toreturn.put("status", (String)json_received.get("status"));
				toreturn.put("errorDescription", (String)json_received.get("errorDescription"));
			}
			else{
				toreturn.put("status","success");
			}
		} catch (Exception e) {
			throw e;
		}		
		return toreturn;
	}
	/**
	 * Scales down one unit at a time, multiplying by 1024 at each step until bytes are reached, so
	 * 2 GB becomes 2 * 1024 * 1024 * 1024 = 2147483648. Units are matched case-insensitively, and
	 * "b" or any unrecognised unit such as "Rand" returns the value unchanged.
	 */
	private float convertToByteValue(float cur_value, String cur_unit) {
		if(cur_unit.toLowerCase().compareTo("gb")==0){
			cur_value *= 1024;
			cur_value = convertToByteValue(cur_value,"mb");
		}
		else if(cur_unit.toLowerCase().compareTo("mb")==0){
			cur_value *= 1024;
			cur_value = convertToByteValue(cur_value,"kb");
		}
		else if(cur_unit.toLowerCase().compareTo("kb")==0){
			cur_value *= 1024;
			cur_value = convertToByteValue(cur_value,"b");
		}
		else if(cur_unit.toLowerCase().compareTo("b")==0){
		}		
		return cur_value;
	}

	/**
	 * Turns a byte count into text using the largest unit that keeps the number at or below 1024,
	 * and -1 means unlimited.
	 */
	private String getDisplayValue(float cur_value) {
		int pos = 0;
		final String units[] = {" b"," KB", " MB", " GB"};

		if (cur_value == -1) {
			return "Unlimited";
		}
		
		DecimalFormatSymbols custom_symbols = new DecimalFormatSymbols(Locale.ENGLISH);
		custom_symbols.setDecimalSeparator('.');
		custom_symbols.setGroupingSeparator(',');
		DecimalFormat decimal_formatter = new DecimalFormat();
		decimal_formatter.setMaximumFractionDigits(2);
		decimal_formatter.setDecimalSeparatorAlwaysShown(false);
		decimal_formatter.setDecimalFormatSymbols(custom_symbols);
		
		DecimalFormat decimal_formatter_2 = new DecimalFormat();
		decimal_formatter_2.setMaximumFractionDigits(0);
		decimal_formatter_2.setDecimalSeparatorAlwaysShown(false);
		decimal_formatter_2.setDecimalFormatSymbols(custom_symbols);
		
		// The loop divides while the value is above 1024, so 1572864 becomes 1536, then 1.5, and
		// shows as "1.5 MB". Exactly 1024 stays "1024 b".
		while (cur_value > 1024 && pos < 4 /*for sanity */) {
			cur_value /= 1024;
			pos++;
		}

		// Whole numbers drop the decimal point, giving "500 MB" rather than "500.00 MB", and other
		// values keep up to two decimals.
		if( cur_value % 1.0f == 0){
			return decimal_formatter_2.format(cur_value)+units[pos];
		}
		return decimal_formatter.format(cur_value)+units[pos];
	}
	
	
	/**
	 * Name of the private preferences file that holds the last update time.
	 */
	private final static String BALANCE_HELPER_PREFS_NAME = "balancehelper_preferences";
	
	/**
	 * Returns null when no time was stored, when the stored text is empty, or when it cannot be
	 * parsed.
	 */
	public static Date getLastBalanceUpdateDate(){
		SimpleDateFormat date_formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		SharedPreferences sharedPreferences =  MyApplication.getAppContext().getSharedPreferences(BALANCE_HELPER_PREFS_NAME, Context.MODE_PRIVATE);
		Date toreturn = null;
		try{
			toreturn = date_formatter.parse(sharedPreferences.getString("last_balance_update",""));
		}catch(Exception e){
			Log.i(DEBUG_NAME,"Could not parse last balance update date");
		}
		
		return toreturn;
	}
	
	/**
	 * Stores the time in the same zone-less pattern the getter reads. If formatting throws, for
	 * example on a null date, an empty string is stored so the getter returns null. commit writes
	 * the change synchronously.
	 */
	public static void setLastBalanceUpdateDate(Date toset){
		SimpleDateFormat date_formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		SharedPreferences settings =  MyApplication.getAppContext().getSharedPreferences(BALANCE_HELPER_PREFS_NAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		try{
			editor.putString("last_balance_update", date_formatter.format(toset));
		}catch(Exception e){
			editor.putString("last_balance_update", "");		
		}
		editor.commit();
	}
	
    /**
     * Converts a time amount to seconds. Unit "time" expects H:M:S, so "01:30:00" gives 5400.
     * "hours" and "minutes" scale by 3600 and 60, and any other unit is taken as seconds. A "time"
     * value with fewer than three parts throws ArrayIndexOutOfBoundsException, which the
     * NumberFormatException handlers in refreshBalanceData do not catch.
     */
    private static float getSeconds(String time,String unit){
    	float toreturn = 0;
    	unit = unit.toLowerCase();
    	if(unit.compareTo("time")==0){
	    	String[] tokens = time.split(":");
			toreturn += Float.parseFloat(tokens[0])*60*60;
			toreturn += Float.parseFloat(tokens[1])*60;
			toreturn += Float.parseFloat(tokens[2]);
    	}
    	else if(unit.compareTo("hours")==0){
    		toreturn += Float.parseFloat(time)*60*60;
    	}
    	else if(unit.compareTo("minutes")==0){
    		toreturn += Float.parseFloat(time)*60;
    	}
    	else{
    		toreturn += Float.parseFloat(time);
    	}
		return toreturn;
    }
    /**
     * Picks hours above 3600 seconds, minutes above 60, and seconds otherwise. condensed only
     * shortens the minute and second words, so 5400 gives "1.5 hours" and exactly 3600 gives "60
     * minutes".
     */
    private static String getTimeDisplay(float seconds, boolean condensed) {
		DecimalFormatSymbols custom_symbols = new DecimalFormatSymbols(Locale.ENGLISH);
		custom_symbols.setDecimalSeparator('.');
		custom_symbols.setGroupingSeparator(',');
		DecimalFormat decimal_formatter = new DecimalFormat();
		decimal_formatter.setMaximumFractionDigits(2);
		decimal_formatter.setDecimalSeparatorAlwaysShown(false);
		decimal_formatter.setDecimalFormatSymbols(custom_symbols);
		
		DecimalFormat decimal_formatter_2 = new DecimalFormat();
		decimal_formatter_2.setMaximumFractionDigits(0);
		decimal_formatter_2.setDecimalSeparatorAlwaysShown(false);
		decimal_formatter_2.setDecimalFormatSymbols(custom_symbols);
		
		String unit;
		if(seconds > 60*60){
			seconds /= (60*60);
			unit = " hours";
		}
		else if(seconds > 60){
			seconds /= 60;
			if(condensed){
				unit = " mins";
			}
			else{
				unit = " minutes";
			}
		}
    	else{
    		if(condensed){
    			unit = " secs";
			}
			else{
				unit = " seconds";
			}
    	}
		// Whole results lose the decimal point and others keep up to two decimals, so 100 seconds
		// gives "1.67 minutes".
		if( seconds % 1.0f == 0){
			return decimal_formatter_2.format(seconds)+unit;
		}
		return decimal_formatter.format(seconds)+unit;
	}
}
