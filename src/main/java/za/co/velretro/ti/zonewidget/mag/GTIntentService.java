/*
 * Obtains a grant token by POSTing the cookie and client settings to the authorise endpoint with
 * redirects turned off, then reading the token from the reply's Location header. When a token is
 * found, it is broadcast with the cookie as PROCESSCOMPLETE, and BCReceiver answers by starting
 * ATRTIntentService. A network failure, or a reply with no "code=" in its Location, broadcasts
 * PROCESSERROR instead, and the receiver then starts GetCookie again.
 */
package za.co.velretro.ti.zonewidget.mag;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;

public class GTIntentService extends IntentService {

	//Storage for the value within the Location header
	String GrantToken = null;

	public GTIntentService() {
		super("GTIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		Log.d("Process Started","GTIntentService");
		//A failed request must not report the grant token of an earlier one.
		GrantToken = null;

		String cookie = intent.getStringExtra("cookie");
		
		//Build the url for the service
		String[] parameters = new String[6];
		// Slots 4 and 5 are never set, so scope and redirectUri are left out.
		parameters[0] = "https://gateway.example/oauth/v1/authoriseApp?";
		parameters[1] = cookie;
		parameters[2] = "YOUR_CLIENT_ID";
		parameters[3] = "code";			
				
		String geturl = parameters[0];
		boolean paramflag = false;
		String tag = null;
		
		// With cookie c the loop yields "?cookie=c&clientId=…&responseType=code". A null cookie
		// drops the first pair, and no '&' then leads the query.
		for(int i = 1; i < parameters.length;i++){
			
			//check to make sure there is a value set for the parameter. If not, don't add it to the url.
			if (paramflag == true && parameters[i] != null){
				//If a parameter has been added into the url then put a '&' before adding the next parameter
				//If the parameter is the first parameter being added then this will be skipped.
				geturl = geturl + "&";	
			}
			
			//Change a tag for every parameter.
			switch(i){
			case 1 :tag = "cookie=";
					break;
			case 2 :tag = "clientId=";
					break;
			case 3 :tag = "responseType=";
					break;
			case 4 :tag = "scope=";
					break;
			case 5 :tag = "redirectUri=";
					break;
			default : break;
			
			}
			
			//If there is a value for the parameter then add it to the url.
			if (parameters[i] != null){
				paramflag = true;
				geturl = geturl + tag + parameters[i];
				
			}
			
		}
		
		//The clients used to communicate with the service
		HttpClient httpclient = new DefaultHttpClient();
		//Stop redirections
		httpclient.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, false);
		//Make the connection to the service
		HttpPost httppost = new HttpPost(geturl);
		
		//Execute the POST to the service
		try {
			
			//Get the response from the service
			HttpResponse response = httpclient.execute(httppost);

			//Get the grant token after the "code" substring within the Location Header, if it has one.
			String headerLocation = response.containsHeader("Location") ? response.getFirstHeader("Location").getValue() : "";
			// Because redirects are off, this reply is the redirect itself and its Location header
			// can be read. Everything after the first "code=" is taken: ".../cb?code=abc" gives
			// "abc", while ".../cb?code=abc&state=1" gives "abc&state=1".
			if (headerLocation.contains("code=")) {
				GrantToken = headerLocation.substring(headerLocation.indexOf("code=") + 5);
			}
			   
			//turn the redirections back to active.
			httpclient.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, true);
			
		} catch (ClientProtocolException e) {
			
			Intent intenta = new Intent();
				intenta.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSERROR")
		    		.putExtra("ErrorProcessName","GTIntentService")
		    		.putExtra("ErrorType", "ClientProtocolException");
				sendBroadcast(intenta);
				
				Log.d("The ClientProtocolException responsestring is","url: " + GrantToken);
				return;

		} catch (IOException e) {
				Intent intenta = new Intent();
				intenta.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSERROR")
					.putExtra("ErrorProcessName","GTIntentService")
					.putExtra("ErrorType", "IOException");
        	sendBroadcast(intenta);
        	
        	Log.d("The IOException responsestring is","url: " + GrantToken);
        	return;
			}

		//Check if the grant token was retrieved.
		if(GrantToken != null){
		// BCReceiver passes this grant token and cookie on to ATRTIntentService.
		Intent intent1 = new Intent();
          intent1.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSCOMPLETE")
			.putExtra("ProcessName","GTIntentService")
			.putExtra("GrantToken", GrantToken)
			.putExtra("cookie", cookie)
			.setPackage(getPackageName());

    		sendBroadcast(intent1);
    	
		}else{
			// This branch runs when the reply had no Location header or one without "code="; the
			// empty-string default never contains it. These error intents carry no cookie, and the
			// receiver does not need one because it restarts from GetCookie.
			Intent intenta = new Intent();
			intenta.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSERROR")
    		.putExtra("ErrorProcessName","GTIntentService")
    		.putExtra("ErrorType", "NullGrantToken");
			sendBroadcast(intenta);
			}
	}

}
