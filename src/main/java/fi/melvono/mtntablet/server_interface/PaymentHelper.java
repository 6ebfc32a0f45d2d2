package fi.melvono.mtntablet.server_interface;

import java.text.DecimalFormat;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Singleton for payment calls. Each call sends the current access token and turns the server's
 * JSON reply into a flat map of strings.
 */
public class PaymentHelper
{
	private static final String DEBUG_NAME = "[PaymentHelper]";
	
	//Singleton stuff
	private static PaymentHelper instance = null;
	private PaymentHelper(){}
	public static PaymentHelper getInstance()
	{
		if(instance == null)
			instance = new PaymentHelper();
		return instance;
	}
	
	//Members
	public boolean busy = false;
	
	/**
	 * Returns status plus either errorDescription or bundle_name. Any network or JSON failure is
	 * printed and then rethrown, so callers get an exception, never a partly filled map.
	 */
	public Hashtable<String, String> redeemVoucher(String pin) throws Exception
	{
		//Fixed pieces of the request
		String url_part = "/payments" + "/" + ServerInterface.MAG_PROTOCOL_VERSION + "/";
		
		//Setup a default string formatter -we'll be playing with numbers
		DecimalFormat decimal_formatter = new DecimalFormat();
		// This formatter uses the device's default locale symbols, so the decimal separator in
		// bundle_name depends on the locale.
		decimal_formatter.setMaximumFractionDigits(2);
		decimal_formatter.setDecimalSeparatorAlwaysShown(false);
		
		//Create the response set
		Hashtable<String, String> toreturn = new Hashtable<String, String>();
		
		try
		{
			//Build request parameter list
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("token", LoginHelper.getAccessToken());
			params.put("pin", pin);
			
			//Fire request to server
			HTTPReturnType server_response = ServerInterface.getFromServer(true, ServerInterface.server_url + url_part, 
					"doVoucherRecharge", params);
			
			//Parse result
			JSONObject json_received = new JSONObject(server_response.content);
			
			//Something went wrong - display error as appropriate
			if(json_received.has(ServerInterface.RESPONSE_ERROR_DESC))
			{
				// Both values are cast to String. A missing status key makes get throw
				// JSONException, which is rethrown below.
				toreturn.put(ServerInterface.RESPONSE_STATUS, (String)json_received.get(ServerInterface.RESPONSE_STATUS));
				toreturn.put(ServerInterface.RESPONSE_ERROR_DESC, (String)json_received.get(ServerInterface.RESPONSE_ERROR_DESC));				
			}
			//No network errors, and success
			else
			{
				JSONObject temp_object = json_received.getJSONObject("voucherRechargeResponse");
				toreturn.put(ServerInterface.RESPONSE_STATUS, "success");
				
				//Recharge value arrives in cents
				String value = decimal_formatter.format(Float.parseFloat((String)temp_object.get("rechargeValue"))/100);
				// rechargeType is read from the outer response object, not from
				// voucherRechargeResponse.
				String type = (String)json_received.get("rechargeType");

				// rechargeValue "1250" (cents) becomes 12.5 and gives "R12.5 <type> voucher".
				// "1000" gives "R10", with no trailing separator.
				toreturn.put("bundle_name", "R" + value + " " + type + " voucher");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		
		return toreturn;
	}

	/**
	 * Returns status plus either errorDescription or recharge_value. type must not be null,
	 * because compareTo is called on it after the request succeeds.
	 */
	public Hashtable<String, String> buyBundle(String type, String value) throws Exception
	{
		//Fixed pieces of the request
		String url_part = "/payments" + "/" + ServerInterface.MAG_PROTOCOL_VERSION + "/";
		
		//Create the response set
		Hashtable<String, String> toreturn = new Hashtable<String, String>();
		
		try
		{
			//Build request parameter list
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("token", LoginHelper.getAccessToken());
			params.put("type", type);
			params.put("value", value);
			
			//Fire request to server
			HTTPReturnType server_response = ServerInterface.getFromServer(true, ServerInterface.server_url + url_part, 
					"doLoadBundle", params);
			
			//Parse result
			JSONObject json_received = new JSONObject(server_response.content);
			
			//Something went wrong - display error as appropriate
			if(json_received.has(ServerInterface.RESPONSE_ERROR_DESC))
			{
				toreturn.put(ServerInterface.RESPONSE_STATUS, (String)json_received.get(ServerInterface.RESPONSE_STATUS));
				toreturn.put(ServerInterface.RESPONSE_ERROR_DESC, (String)json_received.get(ServerInterface.RESPONSE_ERROR_DESC));
			}
			//No network errors
			else
			{
				JSONObject temp_object = json_received.getJSONObject("loadBundleResponse");
				String display_value;
				// Exact, case-sensitive match. Only these two types get the " SMS's" suffix.
				if(type.compareTo("BO_SMS")==0 || type.compareTo("BR_SMS")==0)
					display_value = (String)temp_object.get("rechargeValue")+" SMS's";
				else
					display_value = (String)temp_object.get("rechargeValue");
				toreturn.put(ServerInterface.RESPONSE_STATUS, "success");
				toreturn.put("recharge_value", display_value);
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		
		return toreturn;
	}
}
