/*
 * Exchanges the grant token from its start intent for an access token and a refresh token, using
 * an HTTP GET whose JSON reply must hold both. On success it saves the two tokens, the grant token
 * and the cookie under the "ZDInfo" preferences. It then broadcasts PROCESSCOMPLETE with the
 * tokens, and BCReceiver answers by starting GetZoneDiscount. Network, status and JSON failures
 * broadcast PROCESSERROR naming this service, and the receiver answers that by starting GetCookie
 * again, so the whole sign-in chain reruns.
 */
package za.co.velretro.ti.zonewidget.mag;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ATRTIntentService extends IntentService {

	public ATRTIntentService() {
		super("ATRTIntentService");
		
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Log.d("Process Started","ATRTIntentService");

		//Get the cookie and grant token from the incoming intent
		String AccessToken = null;
		String RefreshToken = null;
		String GrantToken = intent.getStringExtra("GrantToken");
		String cookie = intent.getStringExtra("cookie");
		//Build the url for the service that exchanges the grant token for the access and refresh tokens.
		String[] parameters = new String[6];
		// Slot 0 is the base and slots 1 to 5 are values; slot 5 is never set, so no redirectUri
		// pair is added.
		parameters[0] = "https://gateway.example/oauth/v1/getToken/?";
		parameters[1] = GrantToken;
		parameters[2] = "authorizationCode";
		parameters[3] = "YOUR_CLIENT_ID";
		parameters[4] = "YOUR_CLIENT_SECRET";
		
		String url = parameters[0];
		boolean paramflag = false;
		String tag = null;
		
		// Each non-null value is added with its tag, with '&' placed only after the first pair.
		// With grant token g the URL ends
		// "?code=g&grantType=authorizationCode&clientId=…&clientSecret=…". A null grant token
		// drops the code pair, so the query starts at grantType.
		for(int i = 1; i < parameters.length;i++){
			
			//check to make sure there is a value set for the parameter. If not, don't add it to the url.
			if (paramflag == true && parameters[i] != null){
				//If a parameter has been added into the url then put a '&' before adding the next parameter
				//If the parameter is the first parameter being added then this will be skipped.
				url = url + "&";	
			}
			
			//Change a tag for every parameter.
			switch(i){
			case 1 :tag = "code=";
					break;
			case 2 :tag = "grantType=";
					break;
			case 3 :tag = "clientId=";
					break;
			case 4 :tag = "clientSecret=";
					break;
			case 5 :tag = "redirectUri=";
					break;
			default : break;
			
			}
			
			//If there is a value for the parameter then add it to the url.
			if (parameters[i] != null){
				paramflag = true;
				url = url + tag + parameters[i];
				
			}
			
		}
		
		HttpClient httpclient = new DefaultHttpClient();
		String responsestring = null;
		try {
			HttpResponse response = httpclient.execute(new HttpGet(url));
			StatusLine statusLine = response.getStatusLine();
			// Only status 200 reads the body; any other status closes the stream and becomes an
			// IOException, so it takes the same error broadcast as a network failure.
			if(statusLine.getStatusCode() == HttpStatus.SC_OK){
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				responsestring = out.toString();
			} else{
				//Closes the connection.
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}
		}catch (ClientProtocolException e) {
			// The error carries the cookie along, but for this process name the receiver starts
			// GetCookie whatever the ErrorType.
			Intent intenta = new Intent();
			intenta.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSERROR")
					.putExtra("ErrorProcessName", "ATRTIntentService")
					.putExtra("ErrorType", "ClientProtocolException")
					.putExtra("cookie", cookie)
					.setPackage(getPackageName());
			sendBroadcast(intenta);

			Log.d("The ClientProtocolException responsestring is", "url: " + responsestring);
			return;

		}catch (IOException e) {
			Intent intenta = new Intent();
			intenta.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSERROR")
					.putExtra("ErrorProcessName", "ATRTIntentService")
					.putExtra("ErrorType", "IOException")
					.putExtra("cookie", cookie)
					.setPackage(getPackageName());
			sendBroadcast(intenta);

			Log.d("The IOException responsestring is", "url: " + responsestring);
			return;
		}
		
		if(responsestring != null){
			
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(responsestring);
				// org.json's getString throws JSONException when a key is absent rather than
				// returning null, so a reply lacking either token ends in the JSON catch below.
				if(jsonObject.getString("accessToken") != null){
					//store the access token
					AccessToken = jsonObject.getString("accessToken");
				} 
				
				if(jsonObject.getString("refreshToken") != null){
					//store the refresh token
					RefreshToken = jsonObject.getString("refreshToken");
				}
				
				
			} catch (JSONException e) {
				Log.e("JSON Parser", "Error parsing data " + e.toString());
				//Inform the Broadcast Receiver that the process failed.
				Intent intent1 = new Intent();
				intent1.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSERROR")
						.putExtra("ErrorProcessName","ATRTIntentService")
						.putExtra("ErrorType", "JSON")
						.putExtra("cookie", cookie)
						.setPackage(getPackageName());
				sendBroadcast(intent1);
				return;
			
			}

		}
		
		if (AccessToken != null && RefreshToken != null){

			//Storing the Access Token, Refresh Token and Grant Token in a Shared Preferences Mechanism,
			//The task must allow exception handling to ensure that the failure of this mechanism 
			//does not cause the wiget to not work properly
			try{
				// This is the same "ZDInfo" file that BCReceiver reads RefreshToken from and
				// GetBalances reads AccessToken from. commit writes it before the broadcasts below
				// go out.
				SharedPreferences sharedPref = getSharedPreferences("ZDInfo",Context.MODE_PRIVATE);

				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("RefreshToken",RefreshToken);
				editor.putString("AccessToken",AccessToken);
				editor.putString("GrantToken",GrantToken);
				editor.putString("cookie",cookie);
				editor.commit();
			}catch(Exception e){
				//Inform the Broadcast Receiver that the process is complete.
				Intent intent1 = new Intent();
				// A storage failure broadcasts completion without tokens, and execution then falls
				// through, so the token-bearing broadcast below is sent as well.
				intent1.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSCOMPLETE")
						.putExtra("ProcessName","ATRTIntentService")
						.putExtra("cookie", cookie)
						.setPackage(getPackageName());
				sendBroadcast(intent1);
				}
			
			//Inform Broadcast Receiver that this process has finished.
			Intent intent1 = new Intent();
			// BCReceiver passes AccessToken and GrantToken from this intent on to GetZoneDiscount;
			// it does not read RefreshToken.
			intent1.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSCOMPLETE")
					.putExtra("ProcessName","ATRTIntentService")
					.putExtra("AccessToken", AccessToken)
					.putExtra("RefreshToken", RefreshToken)
					.putExtra("GrantToken",GrantToken)
					.setPackage(getPackageName());
			sendBroadcast(intent1);
			
		} else {
			
			
			// Reported as a completed GetCookie with no ErrorType, so the receiver checks the
			// stored refresh token and starts either RefreshAT or GTIntentService. This intent
			// carries no cookie extra.
			Intent intent1 = new Intent();
			intent1.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSCOMPLETE")
					.putExtra("ProcessName","GetCookie");
			sendBroadcast(intent1);
		}
		
	}

}
