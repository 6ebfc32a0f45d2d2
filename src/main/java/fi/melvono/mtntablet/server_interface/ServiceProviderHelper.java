/*
 * Looks up a service provider's contact text through the content service's getContent function
 * over plain HTTP. Any failure in the request or in parsing is logged, and the method then returns
 * an empty string instead of throwing.
 */
package fi.melvono.mtntablet.server_interface;

import android.annotation.SuppressLint;
import android.util.Log;

import java.util.Hashtable;

import org.json.JSONObject;

public class ServiceProviderHelper
{
	private final static String DEBUG_NAME = "[ServiceProviderHelper]";
	
	//Singleton stuff
	public static ServiceProviderHelper instance;
	private ServiceProviderHelper(){}
	public static ServiceProviderHelper getInstance()
	{
		if(instance == null)
			instance = new ServiceProviderHelper();
		return instance;
	}	
	
	@SuppressLint("DefaultLocale")
	public String getProviderNumber(String provider)
	{
		String toreturn = "";
		
		String url = "content.api.example/api/";
		
		//Build request parameter list
		Hashtable<String, String> params = new Hashtable<String, String>();
		// The provider name becomes a lowercase key with spaces turned into underscores. For
		// example, "Help Desk" becomes SERVICEPROVIDERCONTACT_help_desk. A null provider fails
		// here, outside the try, so its exception reaches the caller.
		params.put("name", "SERVICEPROVIDERCONTACT_" + provider.toLowerCase().replace(" ", "_"));
		
		try
		{
			HTTPReturnType server_response = ServerInterface.getFromServer(false, url, "getContent", params);
			JSONObject json_received = new JSONObject(server_response.content);
			// optString gives an empty string when the content field is absent, so a reply without
			// content also yields "".
			toreturn = json_received.optString(ServerInterface.RESPONSE_ALL_CONTENT);
			toreturn = toreturn.trim();
		}
		catch(Exception e)
		{
			Log.e(DEBUG_NAME, e.toString());
		}		
		return toreturn;
	}	
}
