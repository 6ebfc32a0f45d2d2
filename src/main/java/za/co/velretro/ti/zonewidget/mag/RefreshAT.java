package za.co.velretro.ti.zonewidget.mag;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trades the stored refresh token for a new access token, saves it as AccessToken in ZDInfo and
 * announces it with a PROCESSCOMPLETE broadcast. A rejected token or an empty response starts
 * GetCookie instead.
 */
public class RefreshAT extends IntentService {
	
	public RefreshAT(){
		super("RefreshAT");
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("RefreshATIntentService","STARTED");

		//Retrieve the Refresh Token from the Shared prefs file
		SharedPreferences sharedPref = this.getSharedPreferences("ZDInfo", Context.MODE_PRIVATE);
		//Retrive the New Refresh token and the cookie from the Sharedprefs file
		String refreshToken = sharedPref.getString("RefreshToken", "");
		String cookie = sharedPref.getString("cookie", "");
		
		Log.d("The Refreshtoken length test",String.valueOf(refreshToken.length()));

		///////Check that the retrieved Refresh Token is NOT blank
		if (refreshToken.length()>=2){
			// Tokens of length 0 or 1 count as blank and go to the SharedPrefsRefreshTokenBlank
			// report.
			Log.d("The Refreshtoken read from Sharedprefs in RefreshAT is: ", ":"+refreshToken.length());
		 
			String AccessToken = null;
			// Each entry's position chooses its query name in the switch below, so reordering
			// these entries means changing the case numbers too.
			String[] parameters = new String[] {
					"https://mag.operator.example/oauth/v1/refreshToken/?",// URL
					"YOUR_CLIENT_ID", //clientid
					URLEncoder.encode(refreshToken), //refresh token
					"refreshToken",//granttype
					"YOUR_CLIENT_SECRET", //client secret
					
			};
	        String url = parameters[0];
	        String tag = null;
	        boolean andFlag = false; //Set once a parameter has been appended to the url

	        // Builds base?clientId=...&refreshToken=...&grantType=refreshToken&clientSecret=...
	        // and leaves out a null entry together with its '&'.
	        for(int i = 1; i < parameters.length; i++)
	        {	        
	            // andFlag keeps the first parameter from getting a leading '&' right after the
	            // '?'.
	            if (andFlag && parameters[i] != null)
	            {
	                url += "&";
	            }
	            switch(i)
	            {
	            case 1:
	                tag = "clientId=";
	                break;
	            case 2:
	                tag = "refreshToken=";
	                break;
	            case 3:
	                tag = "grantType=";
	                break;
	            case 4:
	                tag = "clientSecret=";
	                break;
	            }
	            if (parameters[i] != null)
	            {
	                andFlag = true;
	                url += tag + parameters[i];
	            }
	        }
	        
		Log.d("The http post url for refreshAT is",":"+ parameters[0]);
		
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpResponse response;
		String responseString = null;
		try {
			response = httpclient.execute(new HttpGet(url));
			Log.d("response",response.toString());
			StatusLine statusLine = response.getStatusLine();
			Log.d("statusline",statusLine.toString());
			if(statusLine.getStatusCode() == HttpStatus.SC_OK){
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				responseString = out.toString();
			} else{
				//Closes the connection.
				response.getEntity().getContent().close();
				// The body was closed above to release the connection. Any non-200 status is
				// handled as an IOException below.
				throw new IOException(statusLine.getReasonPhrase());
			}
		} catch (ClientProtocolException e) {
			
			// The stored cookie travels with this report.
			Intent errorReport = new Intent();
			errorReport.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSERROR")
			.putExtra("ErrorProcessName", "RefreshAT")
			.putExtra("ErrorType", "ClientProtocolException")
			.putExtra("cookie", cookie);
			errorReport.setPackage(getPackageName());
			sendBroadcast(errorReport);
			
			Log.d("The ClientProtocolException responsestring(RefreshATProcess) is","url: "+ responseString);
			return;
		} catch (IOException e) {
			Log.d("The Actual Error here is by RefreshAT ", " and NOT GetCOOKIE"+ responseString);
			Intent errorReport = new Intent();
			errorReport.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSERROR")
			.putExtra("ErrorProcessName", "RefreshAT")
			.putExtra("ErrorType", "IOException");
			sendBroadcast(errorReport);
			
			// The receiver starts GetCookie again on this report, so nothing below runs.
			this.stopSelf();
			return;
		}
		Log.d("The result is(RefreshATProcess)","res: "+ (responseString != null));
			if ( responseString != null){
				try {
					JSONObject jsonObject = new JSONObject(responseString);

					// A missing status or accessToken key throws and goes to the JSON report. Any
					// status other than "successful" leaves AccessToken null.
					if (jsonObject.getString("status").equals("successful"))
					{	
						AccessToken = jsonObject.getString("accessToken");
					} else {
				
					//The Refresh token was not accepted: get a new cookie
					Intent intentz = new Intent(getApplicationContext(), GetCookie.class); 
					startService(intentz);
					}
				} catch (JSONException e) {
					Log.e("JSON Parser", "Error parsing data " + e.toString());
					
					Intent errorReport = new Intent();
					errorReport.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSERROR")
					.putExtra("ErrorProcessName", "RefreshAT")
					.putExtra("ErrorType", "JSON")
					.putExtra("cookie", cookie);
					errorReport.setPackage(getPackageName());
					sendBroadcast(errorReport);
				}

		}//If the HTTP result is not(((((((NULL)))))))
			else{
			// Not reached after a network failure or non-200 status: those are reported above.
			Intent intentz = new Intent(getApplicationContext(), GetCookie.class); 
			startService(intentz);
			this.stopSelf();
			}



		
			/////////////Writing the AccessToken to Sharedprefs ///////////////////////////////////////////
			Log.d("The AccessToken from RefreshAT", "AccessToken");
			/////Write the AccessToken out ONLY if it is NOT (((((NULL)))))
			if (AccessToken != null){
			// AccessToken is set only when the server answered "successful", so nothing is written
			// or announced otherwise.
			try
			{
				SharedPreferences sharedPref1 = getSharedPreferences("ZDInfo", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref1.edit();
				
				editor.putString("AccessToken", AccessToken);
				editor.commit();
				Log.d("Writing to file", "Completed successfully");

			}
			catch (Exception e) 
			{
				// When the write fails, this announces RefreshAT as complete with the cookie
				// instead of reporting an error. The RefreshAT completion below is still sent.
				e.printStackTrace();
				Log.d("GTINtentService is not complete", "I am mimicking its completion to restart ResfreshAT");
				Intent completionReport = new Intent();
				completionReport.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSCOMPLETE")
				.putExtra("ProcessName", "RefreshAT")
				.putExtra("cookie", cookie);
				completionReport.setPackage(getPackageName());
				sendBroadcast(completionReport);

			} 
			
			//Report the new AccessToken
			Intent completionReport = new Intent();
			// The new token is also carried in the AccessToken extra.
			completionReport.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSCOMPLETE")
			.putExtra("ProcessName", "RefreshAT").putExtra("AccessToken", AccessToken);
			completionReport.setPackage(getPackageName());
			sendBroadcast(completionReport);
			}
			


	} //No RefreshToken stored in SharedPrefs
	else {
		Log.d("The Refreshtoken length test", "Tested Positive - No Refresh Token");
		
			// The cookie is passed with this report, and it may itself be blank.
			Intent errorReport = new Intent();
			errorReport.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSERROR")
			.putExtra("ErrorProcessName", "RefreshAT")
			.putExtra("ErrorType", "SharedPrefsRefreshTokenBlank")
			.putExtra("cookie", cookie);
			errorReport.setPackage(getPackageName());
			sendBroadcast(errorReport);
	}///ELSE for refresh Token blank in shared prefs
		
	}///onHandleIntent

}//RefreshAT class
