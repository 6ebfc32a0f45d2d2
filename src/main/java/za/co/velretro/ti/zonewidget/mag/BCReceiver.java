/*
 * Routes the services' status broadcasts and so drives the chain GetCookie, GTIntentService,
 * ATRTIntentService, GetZoneDiscount, GetBalances, one service per step. PROCESSCOMPLETE names the
 * finished process and starts the next one, passing on the cookie, grant token or access token
 * from the extras. PROCESSERROR names the failing process and starts the service that recovers
 * from it. State between steps travels only in intent extras and in the "ZDInfo" preferences,
 * where a stored refresh token lets the grant-token steps be skipped.
 */
package za.co.velretro.ti.zonewidget.mag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

public class BCReceiver extends BroadcastReceiver {

	@Override
	public IBinder peekService(Context myContext, Intent service) {
		return super.peekService(myContext, service);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d("BroadcastReceiver","Initiated");
		
		
		// ErrorProcessName must be set because equals is called on it; every shown sender sets it.
		if(intent.getAction().equals("za.co.velretro.ti.zonewidget.mag.PROCESSERROR")){
	
			// get the information the process and type of error
			String ErrorProcess = intent.getStringExtra("ErrorProcessName");
			String ErrorType = intent.getStringExtra("ErrorType");
			Intent intentz;
			
			Log.d("Process that had Error", ErrorProcess);
			Log.d("Type of Error", ErrorType + "");

			// Each of these four failures restarts the chain from GetCookie with no ErrorType, so
			// a step that keeps failing is started again every time, with no count or delay.
			if (ErrorProcess.equals("GetCookie")) {
				// Get the cookie again.
				intentz = new Intent(context.getApplicationContext(),
						GetCookie.class);
				context.startService(intentz);
			}

			if (ErrorProcess.equals("GTIntentService")) {
				// Get the cookie again.
				intentz = new Intent(context.getApplicationContext(),
						GetCookie.class);
				context.startService(intentz);
			}

			if (ErrorProcess.equals("RefreshAT")) {
				// Get the cookie again.
				intentz = new Intent(context.getApplicationContext(),
						GetCookie.class);
				context.startService(intentz);
			}

			if (ErrorProcess.equals("ATRTIntentService")) {
				// Get the cookie again.
				intentz = new Intent(context.getApplicationContext(),
						GetCookie.class);
				context.startService(intentz);
			}
			
			// Only GetZoneDiscount errors branch on ErrorType. InvalidIP and unrecognised types go
			// back to GetCookie, while a missing or expired access token goes straight to
			// RefreshAT, skipping the cookie step.
			if (ErrorProcess.equals("GetZoneDiscount")) {
				if (ErrorType != null && ErrorType.equals("InvalidIP")) {
					// Get a new cookie if the cookie is invalid
					intentz = new Intent(context.getApplicationContext(),GetCookie.class)
							.putExtra("ErrorType", "InvalidIP");
					// The InvalidIP tag travels through GetCookie and comes back in its completion
					// broadcast, which then sends the chain straight back to GetZoneDiscount.
					context.startService(intentz);
				}else if(ErrorType != null && ErrorType.equals("NOAT")){
					//Get a new access Token or refresh token if there is no access token
					intentz = new Intent(context.getApplicationContext(),RefreshAT.class)
							.putExtra("ErrorType", "NOAT");
					context.startService(intentz);
				}else if(ErrorType != null && ErrorType.equals("Access Token Expired")){
					//Get a new access token if the access token has expired
					intentz = new Intent(context.getApplicationContext(),RefreshAT.class)
							.putExtra("ErrorType", "Access Token Expired");
					context.startService(intentz);
				} else {
					intentz = new Intent(context.getApplicationContext(),GetCookie.class)
							.putExtra("ErrorType", "unknown");
					context.startService(intentz);
				}
			}

		}
		
		if(intent.getAction().equals("za.co.velretro.ti.zonewidget.mag.PROCESSCOMPLETE")) {
			
			// get the information for the completed process
			String Process = intent.getStringExtra("ProcessName");
			String ErrorType = intent.getStringExtra("ErrorType");
			
			Intent intentz;
			
			// A completion without an ErrorType gets "NoErrorDetected". That value matches none of
			// the cases below, so it takes the default branch and avoids calling equals on null.
			if (ErrorType == null){
				ErrorType = "NoErrorDetected";
			} 
			
			// ProcessName must be set because equals is called on it; every shown sender sets it.
			Log.d("process complete", Process);
			Log.d("The ErrorType is ", ErrorType);

			//The process that just completed has completed successfully and 
			//the next process can be started.
			if (Process.equals("GetCookie")) {
	
				// The tokens from the earlier run are still stored, so only GetZoneDiscount is
				// repeated after a cookie refresh for InvalidIP.
				if (ErrorType.equals("InvalidIP")) {
					Log.d("Match on ", "InvalidIP");
					intentz = new Intent(
							context.getApplicationContext(),
							GetZoneDiscount.class);
					context.startService(intentz);

				} else  if (ErrorType.equals("Access Token not found")){
					Log.d("Match on ", "Access Token not found");
					intentz = new Intent(
							context.getApplicationContext(),
							RefreshAT.class);
					context.startService(intentz);


				} else {
					// Determine if there is a refreshtoken in storage
					// if there is no refresh token. Get a grant token.
					// if there is a refresh token get a new Access token
					// and Refresh token.
					String RefreshToken = "";
					SharedPreferences sharedPref = context
							.getSharedPreferences("ZDInfo",
									Context.MODE_PRIVATE);
					RefreshToken = sharedPref.getString("RefreshToken", "");
					Log.d("The Refreshtoken length test", String.valueOf(RefreshToken.length()));

					String cookie;
					// A stored refresh token longer than two characters sends the chain to
					// RefreshAT. An empty one, the default when none was ever saved, falls to
					// GTIntentService, which needs the cookie from this broadcast. Once
					// ATRTIntentService has saved a refresh token, later runs skip the grant-token
					// steps.
					if (RefreshToken.length() > 2) {
						Log.d("The Refreshtoken length test", "There is a RefreshToken");
						intentz = new Intent(
								context.getApplicationContext(),
								RefreshAT.class);
						context.startService(intentz);

					} else {
						// Run the GTIntentService
						cookie = intent.getStringExtra("cookie");
						intentz = new Intent(
								context.getApplicationContext(),
								GTIntentService.class)
								.putExtra("cookie", cookie);
						context.startService(intentz);
					}
				}
			}
			

			if (Process.equals("GTIntentService")){
				// Get the Grant Token from the incoming intent
				
				String GrantToken = intent.getStringExtra("GrantToken");

				String cookie = intent.getStringExtra("cookie");
				intentz = new Intent(context.getApplicationContext(),
						ATRTIntentService.class)
						.putExtra("GrantToken", GrantToken)
						.putExtra("cookie", cookie);
				context.startService(intentz);
			}

			// Both token sources lead here, and GetZoneDiscount receives the access and grant
			// tokens from the extras.
			if (Process.equals("ATRTIntentService")
					|| Process.equals("RefreshAT")) {

				String AccessToken = intent.getStringExtra("AccessToken");
				String GrantToken = intent.getStringExtra("GrantToken");
				intentz = new Intent(context.getApplicationContext(),
						GetZoneDiscount.class)
						.putExtra("AccessToken", AccessToken)
						.putExtra("GrantToken", GrantToken);

				context.startService(intentz);

			}

			if (Process.equals("GetZoneDiscount")) {

				// GetBalances reads its access token from the preferences, not from this extra.
				String AccessToken = intent.getStringExtra("AccessToken");
				intentz = new Intent(context.getApplicationContext(),
						GetBalances.class)
						.putExtra("AccessToken", AccessToken);
				context.startService(intentz);
			}

		}

	}
	
}
