package fi.melvono.mtntablet.server_interface;

import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import widget.android.example.com.server_interface.HttpInterface;

/**
 * Static class that acts as a single point of access to all server functions. Supports OAuth and standard calls.
 * 
 */
public class ServerInterface
{
	/**
	 * All of these stay null until init runs. A request made before init builds its URL from
	 * "null".
	 */
	public static String server_url;
	public static String omni_server_url;
	
	public static final String MAG_PROTOCOL_VERSION = "v1";
	public static final String MAG_PROTOCOL_VERSION2 = "v2";
	
	//OAuth
	public static String client_id;
	public static String client_secret;
	public static String client_id_untrusted;
	public static String client_secret_untrusted;	
	public static String encryption_key;		
	
	public static String redirect_url;	
	
	/**
	 * Response keys shared by every helper when reading replies and filling their result maps.
	 */
	public static final String RESPONSE_STATUS = "status";
	public static final String RESPONSE_ERROR_DESC = "errorDescription";
	public static final String RESPONSE_TOKEN = "token";
	public static final String RESPONSE_REDIRECT_URL = "redirect_url";
	public static final String RESPONSE_ALL_CONTENT = "content";
	
	/**
	 * Must run before any request. It chooses the endpoints and credentials and fills
	 * ignore_encoding_params. Calling it again only re-puts the same keys.
	 */
	public static void init(boolean live_environment)
	{		
		
		if(!live_environment)
		{
			server_url = "test.api.example";

			//OAuth client credentials
			client_id = "YOUR_TEST_CLIENT_ID";
			client_secret = "YOUR_TEST_CLIENT_SECRET";
			client_id_untrusted = "YOUR_TEST_CLIENT_ID";
			client_secret_untrusted = "YOUR_TEST_CLIENT_SECRET";			
			
			//Encryption key
			encryption_key = "YOUR_TEST_ENCRYPTION_KEY";

			//Content url
			omni_server_url = "content.api.example/api";
		}
		else
		{
			server_url = "live.api.example";

			//OAuth client credentials
			client_id = "YOUR_LIVE_CLIENT_ID";
			client_secret = "YOUR_LIVE_CLIENT_SECRET";
			client_id_untrusted = "YOUR_LIVE_UNTRUSTED_CLIENT_ID";
			client_secret_untrusted = "YOUR_LIVE_UNTRUSTED_CLIENT_SECRET";

			//Encryption key
			encryption_key = "YOUR_LIVE_ENCRYPTION_KEY";

			//Content url
			omni_server_url = "content.api.example/api";			
		}
		
		//This is the URL we send to magator to make sure we have someone to redirect back to
		redirect_url = "http://localhost/auth_done";
		
		//Init list of query param where we must not encode the contents;
		ignore_encoding_params.put("cookie", "");		
		// Values of the parameters named here go into the query string as given. They must already
		// be in the form the server expects.
		ignore_encoding_params.put("scope", "");
		ignore_encoding_params.put("redirectUri", "");
		ignore_encoding_params.put("code", "");
		ignore_encoding_params.put("refreshToken", "");
		ignore_encoding_params.put("token", "");
		ignore_encoding_params.put("pin", "");
		ignore_encoding_params.put("cellId", "");
	}
	
	
	//List of functions and their associated custom timeout. Add any requests that need a longer than default timeout here.
	static final String func_timeouts[][] = new String[][]{{"registerMeter", "120000"}};
	
	//Query parameter encoding, by name. Sometimes we don't want a query parameter to be encoded. For example
	//if the uri string is at all complex the magator server will do url encoding for us, so we send the entire uri string unencoded
	//as a parameter value
	static final HashMap<String, String> ignore_encoding_params = new HashMap<String, String>();
	
	/**
	 * Raw GET to server with parameters from an HashMap.
	 * 
	 * @param is_https Flag indicating if this should be done through HTTPS or HTTP
	 * @param url Host and path of the page required - the protocol is prepended
	 * @param function_name Name of the magator function to execute
	 * @param parameters String parameters to supply alongside function
	 * @return Complete raw response from the server
	 */
	public static HTTPReturnType getFromServer(boolean is_https, String url, String function_name, Hashtable<String, String> parameters) throws Exception
	{
		// Same as the five-argument form, with no extra headers.
		return getFromServer(is_https, url, function_name, parameters, null);
	}

	/**
	 * Raw GET to server with parameters from an HashMap.
	 * 
	 * @param is_https Flag indicating if this should be done through HTTPS or HTTP
	 * @param url Host and path of the page required - the protocol is prepended
	 * @param function_name Name of the magator function to execute
	 * @param parameters String parameters to supply alongside function
	 * @param headers String parameters to add to the request headers
	 * @return Complete raw response from the server
	 */		
	public static HTTPReturnType getFromServer(boolean is_https, String url, String function_name, Hashtable<String, String> parameters, Hashtable<String, String> headers ) throws Exception
	{
		HTTPReturnType server_response;
		String param_string = "";
		int custom_timeout = -1;
		
		int index = 0;
		
		//Build parameter list
		if(parameters != null)
		{
			// Hashtable enumeration order is unspecified, so parameter order in the URL can vary.
			// index only decides where "&" goes.
			for(Enumeration<?> names = parameters.keys(); names.hasMoreElements();)
			{
				Object name = names.nextElement();
				// Hashtable holds no null values, so value is never null here.
				Object value = parameters.get(name);
				
				try
				{
					//Templates and HTML make things more complex. Thus the only way to fully avoid ambiguity in parsing values we must use a standardized post url encoding scheme
					String encoded_value;
					if(ignore_encoding_params.containsKey(name.toString()))
						encoded_value = value.toString();
					else
						encoded_value = URLEncoder.encode(value.toString(),"utf-8"); //Required for reserved characters in values
					
					param_string += ((index == 0) ? "" : "&") + name.toString() + "=" + encoded_value;
					index++;
				}
				catch(Exception e)
				{
					throw e;
				}
			}
			
			// Added only when parameters is non-null. An empty table still yields a lone "?".
			param_string = "?" + param_string;
		}
		
		//Build the full URL with protocol
		if(is_https)
			url = "https://" + url + URLEncoder.encode(function_name, "utf-8") + param_string;
		else
			url = "http://" + url + URLEncoder.encode(function_name, "utf-8") + param_string;
		
		//Query parameters may carry tokens and pins, so they are kept out of the log
		String log_url = url.substring(0, url.length() - param_string.length());
		
		//Check if this URL has a custom timeout
		for(int i = 0; i < func_timeouts.length; i++)
		{
			// The function name must match exactly. If several entries match, the last one wins.
			// -1 means HttpInterface's default timeout is used.
			String url_sub = func_timeouts[i][0];
			if(url_sub.compareTo(function_name) == 0)
				custom_timeout = Integer.parseInt(func_timeouts[i][1]);
		}
		
		// log_url drops the query string, so the token and pin values are not logged.
		Log.i("[ServerInterface]", "Doing GET from: " + log_url);
		
		if(custom_timeout == -1) //No custom timeout, execute without loading timeout into memory
			server_response = HttpInterface.doGET(url, headers);
		else
		{
			Log.i("[ServerInterface]", "Using custom timeout for url " + log_url + " : " + custom_timeout);
			server_response = HttpInterface.doGET(url, headers, custom_timeout);
		}
		
		Log.i("[ServerInterface]", "Result is: |" + server_response + "|");
		
		return server_response;		
	}
	
	/**
	 * Unlike getFromServer, no protocol is prepended. url is passed through exactly as given.
	 */
	public static HTTPReturnType postJSONToServer(String url, JSONObject content) throws Exception
	{
		HTTPReturnType server_response;
		int custom_timeout = -1;
		
		//Check if this URL has a custom timeout
		for(int i = 0; i < func_timeouts.length; i++)
		{
			String url_sub = func_timeouts[i][0];
			// This compares the whole url, not a function name, so an entry matches only if it
			// equals the full url.
			if(url_sub.compareTo(url) == 0)
				custom_timeout = Integer.parseInt(func_timeouts[i][1]);
		}
		
		Log.i("[ServerInterface]", "Doing POST to: " + url);
		// Only the body's keys are logged: its values may hold credentials, pins or tokens.
		Log.i("[ServerInterface]", "sending: "+content.names());
		
		if(custom_timeout == -1) //No custom timeout, execute without loading timeout into memory
			server_response = HttpInterface.doJSONPOST(url, content);
		else
		{
			Log.i("[ServerInterface]", "Using custom timeout for url " + url + " : " + custom_timeout);
			server_response = HttpInterface.doJSONPOST(url, content, custom_timeout);
		}
				
		Log.i("[ServerInterface]", "Result is: |" + server_response + "|");
		
		return server_response;		
	}
	
	/**
	 * url is used as given. The custom timeout matches only when an entry equals the full url.
	 */
	public static HTTPReturnType postToServer(String url, ArrayList<NameValuePair> parameters) throws Exception
	{
		HTTPReturnType server_response;
		int custom_timeout = -1;
		
		//Check if this URL has a custom timeout
		for(int i = 0; i < func_timeouts.length; i++)
		{
			String url_sub = func_timeouts[i][0];
			if(url_sub.compareTo(url) == 0)
				custom_timeout = Integer.parseInt(func_timeouts[i][1]);
		}
		
		Log.i("[ServerInterface]", "Posting to: " + url);
		Log.i("[ServerInterface]", "Parameters is: " + parameters);
		
		if(custom_timeout == -1) //No custom timeout, execute without loading timeout into memory
			server_response = HttpInterface.doPOST(url, parameters);
		else
		{
			Log.i("[ServerInterface]", "Using custom timeout for url " + url + " : " + custom_timeout);
			server_response = HttpInterface.doPOST(url, parameters, custom_timeout);
		}
				
		Log.i("[ServerInterface]", "Result is: |" + server_response + "|");
		
		return server_response;		
	}	
}
