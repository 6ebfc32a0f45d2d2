/*
 * Fetches a session cookie from the authenticateSub endpoint as the first step of the chain. The
 * "cookie" field of the JSON reply is saved under "ZDInfo" and broadcast as PROCESSCOMPLETE, and
 * BCReceiver then starts RefreshAT, GTIntentService or GetZoneDiscount. The ErrorType this service
 * was started with is passed on only when it is "InvalidIP", which tells the receiver to repeat
 * just GetZoneDiscount. Every failure broadcasts PROCESSERROR named GetCookie, and the receiver
 * answers that by starting this service again.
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

public class GetCookie extends IntentService {

	/**
	 * Set from each successful reply and kept on the instance between intents.
	 */
	public String cookie = null;

	public GetCookie() {
		super("GetCookie");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// Null on a plain start; BCReceiver sets "InvalidIP" or "unknown" when a GetZoneDiscount
		// error led here.
		String ErrorType = intent.getStringExtra("ErrorType");
		
		Log.d("Process Started", "GetCookie");
		Log.d("ErrorType that GetCookie Received", ErrorType + "");

		// Build service authenticateSub URL
		String uri = "https://gateway.example/oauth/v1/authenticateSub";
		HttpClient httpclient = new DefaultHttpClient();
		String responseString = null;
		try {
			HttpResponse response = httpclient.execute(new HttpGet(uri));
			StatusLine statusLine = response.getStatusLine();
			// Only status 200 reaches the JSON step; any other status becomes an IOException.
			if ((statusLine.getStatusCode() == HttpStatus.SC_OK)) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				responseString = out.toString();
			} else {
				// Closes the connection.
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}
		} catch (ClientProtocolException e) {
			Intent intenta = new Intent();
			intenta.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSERROR")
					.putExtra("ErrorProcessName", "GetCookie")
					.putExtra("ErrorType", "ClientProtocolException");
			sendBroadcast(intenta);
			Log.d("The GetCookie ClientProtocolException responsestring is",
					"url: " + responseString);
			return;
		} catch (IOException e) {
			Intent intenta = new Intent();
			intenta.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSERROR")
					.putExtra("ErrorProcessName", "GetCookie")
					.putExtra("ErrorType", "IOException");
			sendBroadcast(intenta);
			Log.d("The GetCookie IOException responsestring is",
					"url: " + responseString);
			return;
		}

		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(responseString);
			// getString throws JSONException when the key is absent, so a reply without "cookie"
			// ends in the JSON catch rather than in the else branch.
			if (jsonObject.getString("cookie") != null) {
				// get the received cookie
				cookie = jsonObject.getString("cookie");

				// Store the cookie in shared preferences for later use.
				try {
					SharedPreferences sharedPref = getSharedPreferences(
							"ZDInfo", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putString("cookie", cookie);
					editor.commit();
				} catch (Exception e) {
					// The error broadcast restarts GetCookie, yet the completion broadcast below
					// is still sent with the cookie from the reply, so both paths go ahead.
					Intent intenta = new Intent();
					intenta.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSERROR")
							.putExtra("ErrorProcessName", "GetCookie")
							.putExtra("ErrorType", "SharedPrefs");
					sendBroadcast(intenta);
				}

				if (ErrorType != null) {
					Log.d("The GetCookie ErrorType", "is not null");
					if (ErrorType.equals("InvalidIP")) {
						Log.d("The GetCookie ErrorType", "is InvalidIP");
						Intent intent1 = new Intent();
						intent1.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSCOMPLETE")
								.putExtra("ProcessName",
										"GetCookie")
								.putExtra("cookie", cookie)
								.putExtra("ErrorType", "InvalidIP")
								.setPackage(getPackageName());
						sendBroadcast(intent1);
					} else {
						// Any other incoming ErrorType, such as "unknown", is dropped, so the
						// receiver treats this as a normal run and checks the stored refresh
						// token.
						Intent intent1 = new Intent();
						intent1.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSCOMPLETE")
								.putExtra("ProcessName",
										"GetCookie")
								.putExtra("cookie", cookie)
								.setPackage(getPackageName());
						sendBroadcast(intent1);
					}
				} else {
					Intent intent1 = new Intent();
					intent1.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSCOMPLETE")
							.putExtra("ProcessName",
									"GetCookie")
							.putExtra("cookie", cookie)
							.setPackage(getPackageName());
					sendBroadcast(intent1);
				}

			} else {
				Intent intenta = new Intent();
				intenta.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSERROR")
						.putExtra("ErrorProcessName", "GetCookie");
				sendBroadcast(intenta);
			}

		} catch (JSONException e) {
			Intent intenta = new Intent();
			intenta.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSERROR")
					.putExtra("ErrorProcessName", "GetCookie")
					.putExtra("ErrorType", "JSON");
			sendBroadcast(intenta);
		} catch (Exception e) {
			// Any other runtime failure while parsing, storing or broadcasting is reported in the
			// same way, under its own ErrorType.
			Intent intenta = new Intent();
			intenta.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSERROR")
					.putExtra("ErrorProcessName", "GetCookie")
					.putExtra("ErrorType", "Exception E");
			sendBroadcast(intenta);
		}

	}

}
