/*
 * Fetches up to six months of usage history from the subinfo service and turns each month's JSON
 * into a UsageMonth kept in one list on the singleton. From that list it serves a date-windowed
 * view and per-category cost totals. refreshUsageHistory must run before the two readers, which
 * only filter the cached list and never contact the server.
 */
package fi.melvono.mtntablet.server_interface;

import android.util.Log;

import fi.melvono.mtntablet.datatypes.UsageMonth;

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

public class UsageHelper
{
	private final static String DEBUG_NAME = "[UsageHelper]";
	
	//Singleton stuff
	private static UsageHelper instance = null;
	
	/**
	 * The symbols fix the output to '.' for decimals and ',' for grouping on any device locale,
	 * with at most two fraction digits. For example, 1234.567 formats as "1,234.57", and
	 * refreshUsageHistory then strips the grouping comma.
	 */
	private UsageHelper()
	{
		DecimalFormatSymbols custom_symbols = new DecimalFormatSymbols(Locale.ENGLISH);
		custom_symbols.setDecimalSeparator('.');
		custom_symbols.setGroupingSeparator(',');
		
		//Setup a default string formatter -we'll be playing with numbers
		decimal_formatter = new DecimalFormat();
		decimal_formatter.setMaximumFractionDigits(2);
		decimal_formatter.setDecimalSeparatorAlwaysShown(false);
		decimal_formatter.setDecimalFormatSymbols(custom_symbols);
		
		//Setup structures
		usage_data = new ArrayList<UsageMonth>();
	}
	
	public static UsageHelper getInstance()
	{
		if(instance == null)
			instance = new UsageHelper();
		return instance;
	}
	
	//Const
	private final static int MAX_MONTHS = 6;
	private final SimpleDateFormat dateformatter = new SimpleDateFormat("yyyy-MM");
	
	//Members
	public boolean busy = false;
	private final DecimalFormat decimal_formatter;
	private final ArrayList<UsageMonth> usage_data;
	
	/**
	 * The window ends at the first of last month and starts `months` months earlier, both at the
	 * current time of day. On 15 June at 10:30 with months=3, it runs from 1 Feb 10:30 to 1 May
	 * 10:30. The strict after/before tests keep the midnight-dated March, April and May entries
	 * and drop February, so exactly `months` months are returned. With months=0 the result is
	 * empty, and entries with a null date are skipped.
	 */
	public ArrayList<UsageMonth> getUsageHistory(int months) throws Exception
	{
		//Get date nMonths months ago, since that is the start date of this range
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		c.set(Calendar.DATE, 1); //Start from the first of the current month
		c.add(Calendar.MONTH, -1); //Offset for the current month, which we don't care about
		Date end_date = c.getTime();	
		
		c.add(Calendar.MONTH, -months);
		Date start_date = c.getTime();
					
		ArrayList<UsageMonth> toreturn = new ArrayList<UsageMonth>();
		for(UsageMonth entry : usage_data)
			if(entry.date != null && entry.date.after(start_date) && entry.date.before(end_date))
				toreturn.add(entry);
		
		return toreturn;
	}
	
	/**
	 * Sums each category's cost over the window chosen by getUsageHistory. A cost string that
	 * cannot be parsed throws NumberFormatException to the caller. Commas were already stripped
	 * during refresh, so "1,234.50" arrives here as "1234.50".
	 */
	public Hashtable<Integer, Float> getTotalUsageHistory(int months) throws Exception
	{
		float calls = 0, data = 0, sms = 0, mms = 0, recharge = 0;
		ArrayList<UsageMonth> usage = getUsageHistory(months);
		
		for(UsageMonth entry : usage)
		{
			calls += Float.parseFloat(entry.calls_total_cost);
			data += Float.parseFloat(entry.data_total_cost);
			sms += Float.parseFloat(entry.sms_total_cost);
			mms += Float.parseFloat(entry.mms_total_cost);
			recharge += Float.parseFloat(entry.recharge_amount);
		}
				
		//Keys per usage category: calls, data, sms, mms, recharge
		Hashtable<Integer, Float> toreturn = new Hashtable<Integer, Float>();
		// Key 1 is never set, so callers must read only keys 0, 2, 3, 4 and 5.
		toreturn.put(0, calls);
		toreturn.put(2, data);
		toreturn.put(3, sms);
		toreturn.put(4, mms);
		toreturn.put(5, recharge);
		
		return toreturn;
	}
	
	/**
	 * The cached list is cleared before the request. After a failure it therefore holds only the
	 * months parsed before the error, or none at all. Exceptions are caught and logged here, so
	 * the caller gets an empty table with no status key, not an exception.
	 */
	public Hashtable<String, String> refreshUsageHistory() throws Exception
	{		
		//Refresh the dataset so we have a complete usage history
		usage_data.clear();
		
		//Fixed pieces of the request
		String url_part = "/subinfo" + "/" + ServerInterface.MAG_PROTOCOL_VERSION + "/";
		
		//Build request parameter list
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("token", LoginHelper.getAccessToken());
		// The server is always asked for MAX_MONTHS, whatever window the readers later use, so
		// getUsageHistory can serve at most six months.
		params.put("monthsBack", String.valueOf(MAX_MONTHS));
		
		//Create the response set
		Hashtable<String, String> toreturn = new Hashtable<String, String>();
		
		try
		{
			//Fire request to server
			HTTPReturnType server_response = ServerInterface.getFromServer(true, ServerInterface.server_url + url_part, 
					"getUsageHistory", params);
			
			//Parse result
			JSONObject json_received = new JSONObject(server_response.content);
			
			//Something went wrong - display error as appropriate
			if(json_received.has(ServerInterface.RESPONSE_ERROR_DESC))
			{
				// On an error reply the server's own status and description are passed through as
				// they are.
				toreturn.put(ServerInterface.RESPONSE_STATUS, (String)json_received.get(ServerInterface.RESPONSE_STATUS));
				toreturn.put(ServerInterface.RESPONSE_ERROR_DESC, (String)json_received.get(ServerInterface.RESPONSE_ERROR_DESC));		
			}
			//No network errors - parse our result
			else
			{
				Log.i(DEBUG_NAME, "Parsing response");
				JSONArray usage = json_received.getJSONArray("usageHistory");
				
				int length = usage.length();
				for (int i = 0; i < length; i++)
				{
					// This local hides the field of the same name, which is why the field is
					// reached through this.usage_data further down.
					UsageMonth usage_data = new UsageMonth();
					
					JSONObject entry= usage.getJSONObject(i);
					
					//Month may be missing, in which case the date stays null
					String month = entry.optString("month");
					// A month that does not match yyyy-MM throws ParseException. That ends the
					// whole loop, and the months already added stay unsorted.
					if(!month.equals(""))					
						usage_data.date = dateformatter.parse(month);		
					else
						usage_data.date = null;
					
					
					//Calls
					JSONObject calls = entry.optJSONObject("calls");
					if(calls != null)
					{
						// Thousands separators are removed from every numeric string so that
						// Float.parseFloat in getTotalUsageHistory can read them.
						usage_data.calls_quantity = calls.optString("quantity", "0").replace(",", "");
						usage_data.calls_total_cost = calls.optString("totalCost", "0").replace(",", "");
						usage_data.calls_total_outgoing_time = calls.optString("totalOutgoingTime", "0").replace(",", "");
						
						usage_data.calls_on_net_peak = calls.optString("onNetPeak", "0").replace(",", "");
						usage_data.calls_on_net_off_peak = calls.optString("onNetOffPeak", "0").replace(",", "");
						usage_data.calls_on_net_standard = calls.optString("onNetStandard", "0").replace(",", "");
						
						usage_data.calls_off_net_peak = calls.optString("offNetPeak", "0").replace(",", "");
						usage_data.calls_off_net_off_peak = calls.optString("offNetOffPeak", "0").replace(",", "");
						usage_data.calls_off_net_standard = calls.optString("offNetStandard", "0").replace(",", "");
	
						usage_data.calls_fixed_peak = calls.optString("fixedPeak", "0").replace(",", "");
						usage_data.calls_fixed_off_peak = calls.optString("fixedOffPeak", "0").replace(",", "");
						usage_data.calls_fixed_standard = calls.optString("fixedStandard", "0").replace(",", "");
					}
					//SMS's
					JSONObject sms = entry.optJSONObject("sms");
					if(sms != null)
					{
						usage_data.sms_quantity = sms.optString("quantity", "0").replace(",", "");
						usage_data.sms_total_cost = sms.optString("totalCost", "0").replace(",", "");
						
						usage_data.sms_on_net_peak = sms.optString("onNetPeak", "0").replace(",", "");
						usage_data.sms_on_net_off_peak = sms.optString("onNetOffPeak", "0").replace(",", "");
						
						usage_data.sms_off_net_peak = sms.optString("offNetPeak", "0").replace(",", "");
						usage_data.sms_off_net_off_peak = sms.optString("offNetOffPeak", "0").replace(",", "");
	
						usage_data.sms_free_sms = sms.optString("freeSms", "0").replace(",", "");
						usage_data.sms_bundle_sms = sms.optString("bundleSms", "0").replace(",", "");
					}
					
					//MMS's
					JSONObject mms = entry.optJSONObject("mms");
					if(mms != null)
					{
						usage_data.mms_quantity = mms.optString("quantity", "0").replace(",", "");
						usage_data.mms_total_cost = mms.optString("totalCost", "0").replace(",", "");
					}
					
					//Data
					JSONObject data = entry.optJSONObject("data");
					if(data != null)
					{
						usage_data.data_quantity = data.optString("quantity", "0").replace(",", "");
						usage_data.data_total_cost = data.optString("totalCost", "0").replace(",", "");
						//Attempt to format
						try
						{
							// The data quantity is rounded to two decimals, so "1536.456" becomes
							// "1536.46". If the value is not numeric, the raw string is kept.
							double bytes = Double.parseDouble(usage_data.data_quantity.replace(",", ""));
							usage_data.data_quantity = decimal_formatter.format(bytes).replace(",", "");
						}
						catch(Exception e){}
					}
					
					//Recharges
					JSONObject recharge = entry.optJSONObject("recharge");
					if(recharge != null)
					{
						usage_data.recharge_airtime = recharge.optString("airtime", "0").replace(",", "");	
						usage_data.recharge_expiry = recharge.optString("expiry", "0").replace(",", "");	
						usage_data.recharge_total = recharge.optString("total", "0").replace(",", "");
						usage_data.recharge_amount = recharge.optString("amount", "0").replace(",", "");
					}
					
					//Misc
					JSONObject misc = entry.optJSONObject("misc");
					if(misc != null)
					{
						usage_data.misc_migrations = misc.optString("migrations", "0").replace(",", "");	
						usage_data.misc_voicemail = misc.optString("voicemail", "0").replace(",", "");	
						usage_data.misc_content = misc.optString("content", "0").replace(",", "");	
					}
					
					// A month already in the list, as judged by UsageMonth.equals, is not added a
					// second time.
					if(!this.usage_data.contains(usage_data))
						this.usage_data.add(usage_data);
				}
				Log.i(DEBUG_NAME, "Parsing completed");
				// Status is set only after every entry has parsed, so an empty table means the
				// refresh did not complete.
				toreturn.put(ServerInterface.RESPONSE_STATUS, "success");
				
				//Sort the usage data
				Collections.sort(this.usage_data);
			}
		}
		catch(Exception e)
		{
			Log.d(DEBUG_NAME, e.toString());
		}
		return toreturn;
	}
}
