/*
 * Fetches the zone discount for the phone's current GSM cell and shows it on every placed
 * ZoneDiscountWidget. The flow is: read the stored access token from the "ZDInfo" preferences, get
 * the cell id, call the zone-discount endpoint, parse the JSON, store the zone text, then redraw
 * the widgets. Failures are sent as PROCESSERROR broadcasts carrying ErrorProcessName
 * "GetZoneDiscount" and an ErrorType. Malformed JSON is sent instead as a PROCESSCOMPLETE
 * broadcast for "ATRTIntentService" that carries the token. The fields carry parsed values from
 * the parsing step to the widget step within one onHandleIntent call.
 */
package za.co.velretro.ti.zonewidget.mag;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.widget.RemoteViews;

import fi.melvono.mtntablet.R;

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

import za.co.velretro.ti.zonewidget.ZoneDiscountWidget;

public class GetZoneDiscount extends IntentService {

	/**
	 * Both discount fields must be non-null before any widget is updated.
	 */
	String offNetDiscount = null;
	String onNetDiscount = null;
	String ZoneText = null;
	/**
	 * locationCellid holds the raw cid. cellId holds its low 16 bits and is -1 until a cell is
	 * read.
	 */
	int locationCellid = 0;
	int cellId = -1 ;

	public GetZoneDiscount(){
		super("GetZoneDiscount");

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("Process Started", "GetZoneDiscount");

		//Retrieve the Access Token 

		SharedPreferences sharedPref = this.getSharedPreferences("ZDInfo", Context.MODE_PRIVATE);
		// A missing key yields "", whose length 0 falls through to the NOAT report at the end.
		// Tokens of length 1 or 2 are treated the same way.
		String AccessToken = sharedPref.getString("AccessToken", "");
		Log.d("The AccessToken we read from the Sharedprefs file is",String.valueOf(AccessToken.length()));

		///////Check that the retrieved Access Token is NOT blank
		if (AccessToken.length()>2){
			String responseString = null;

			//Get the cell ID
			TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE); 
			// With no SIM or service, or on a network other than GSM, there is no GSM cell id to ask for.
			if (!(telephonyManager.getCellLocation() instanceof GsmCellLocation)) {
				Intent errorReport = new Intent();
				errorReport.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSERROR")
				.putExtra("ErrorProcessName", "GetZoneDiscount")
				.putExtra("ErrorType", "unknown");
				sendBroadcast(errorReport);
				return;
			}
			GsmCellLocation cellLocation = (GsmCellLocation)telephonyManager.getCellLocation();
			locationCellid = cellLocation.getCid();
			// Only the low 16 bits are sent. For example, cid 0x1A2B3C4 becomes 0xB3C4 = 46020,
			// and an unknown cid of -1 becomes 65535.
			cellId = locationCellid & 0xffff;
			Log.d("Cellid",String.valueOf(cellId));

			//append the AccessToken And Cell id to URL
			String URL = "https://mag.operator.example/payments/v2/getZoneDiscount?token="+AccessToken+"&cellid="+cellId;

			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response;
			
			try {
				// Network and protocol failures thrown here skip the parsing and land in the catch
				// blocks below.
				response = httpclient.execute(new HttpGet(URL));
				StatusLine statusLine = response.getStatusLine();
				if(statusLine.getStatusCode() == HttpStatus.SC_OK){
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					// Only this 200 branch sets responseString, so only a successful call reaches
					// the discount parsing further down.
					responseString = out.toString();
					Log.d("The response from mag is",responseString);
				} //The Http response code is 400
				else if (statusLine.getStatusCode() == HttpStatus.SC_BAD_REQUEST) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					String ErrorDescription = out.toString(); //Report Error
					Log.d("The HTTP Response in GetZoneDiscount from Mag is",ErrorDescription);


					// Open the HTTP response to get the ErrorDescription.
					if (ErrorDescription != null) {
						try {
							JSONObject jsonObject = new JSONObject(ErrorDescription);
							// org.json getString throws JSONException when the key is absent, so a
							// 400 body without errorDescription ends in the catch below.
							if (jsonObject.getString("errorDescription") != null) {
								ErrorDescription = jsonObject.getString("errorDescription");
								
								// Catering for responses from Mag
								
								if (ErrorDescription.equals("Access Token not found")){
										Intent erroreporttoRefresh = new Intent();
										erroreporttoRefresh.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSERROR")
										.putExtra("ErrorProcessName", "GetZoneDiscount")
										.putExtra("ErrorType", "NOAT");
										sendBroadcast(erroreporttoRefresh);
								}else if (ErrorDescription.equals("Invalid IP")){
										Intent erroreporttoGetcookie = new Intent();
										erroreporttoGetcookie.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSERROR")
										.putExtra("ErrorProcessName", "GetZoneDiscount")
										.putExtra("ErrorType", "InvalidIP");
										sendBroadcast(erroreporttoGetcookie);
								}else if(ErrorDescription.equals("Access Token Expired")){
										Intent errorReport = new Intent();
										errorReport.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSERROR")
										.putExtra("ErrorProcessName", "GetZoneDiscount")
										.putExtra("ErrorType", "Access Token Expired");
										sendBroadcast(errorReport);
								} 
							
								// Any other error description
								else {//Report as an unknown error
									Intent errorReport = new Intent();
									errorReport.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSERROR")
									.putExtra("ErrorProcessName", "GetZoneDiscount")
									.putExtra("ErrorType", "unknown");
									sendBroadcast(errorReport);
								}
							
							}
						} catch (JSONException e) {
							Log.d("JSON Error","GetZoneDiscount");
							Log.e("JSON Parser", "Error parsing data " + e.toString());

							// A 400 body that is not valid JSON is reported as a completion of
							// ATRTIntentService with the current token, not as an error.
							// setPackage keeps this broadcast inside the app, which the error
							// broadcasts in this method do not do.
							Intent completionReport = new Intent();
							completionReport.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSCOMPLETE")
							.putExtra("ProcessName", "ATRTIntentService")
							.putExtra("AccessToken", AccessToken);
							completionReport.setPackage(getPackageName());
							sendBroadcast(completionReport);

						}		
					}
					
				}else { //Actual Server response is a failure
					//Closes the connection.
					response.getEntity().getContent().close();
					// Any status other than 200 or 400 closes the body and rethrows, so it is
					// reported by the IOException handler with ErrorType IOException.
					throw new IOException(statusLine.getReasonPhrase());
				} 
			} catch (ClientProtocolException e) {
				// ClientProtocolException extends IOException, so this handler must come before
				// the IOException one or it would never be reached.
				Intent errorReport = new Intent();
				errorReport.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSERROR")
				.putExtra("ErrorProcessName", "GetZoneDiscount")
				.putExtra("ErrorType", "ClientProtocolException");

				sendBroadcast(errorReport);

				Log.d("The ClientProtocolException responsestring is","url: "+ responseString);
			} catch (IOException e) {
				Intent errorReport = new Intent();
				errorReport.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSERROR")
				.putExtra("ErrorProcessName", "GetZoneDiscount")
				.putExtra("ErrorType", "IOException");

				sendBroadcast(errorReport);
				Log.d("The IOException responsestring is","url: "+ responseString);
			}
			
			if (responseString!=null){
				try {
					JSONObject jsonObject = new JSONObject(responseString);

					// Each getString throws if its key is missing. Fields set before the throw
					// keep their values. For example, with offNetDiscount present and text
					// missing, onNetDiscount stays null and no widget is drawn.
					if (jsonObject.getString("offNetDiscount")!= null) {
						offNetDiscount = jsonObject.getString("offNetDiscount");
					}

					if (jsonObject.getString("text")!= null) {
						ZoneText = jsonObject.getString("text");
						//Write the Zone Text to the Sharedprefs file ZDInfo
						try
						{
							Log.d("The ZoneText written to the Sharedprefs file is",ZoneText);
							// commit writes synchronously. Its boolean result is ignored, so only
							// thrown exceptions reach the error report.
							SharedPreferences sharedPref1 = getSharedPreferences("ZDInfo", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sharedPref1.edit();
							editor.putString("ZoneText", ZoneText);
							editor.commit();

							Log.d("Writing to file", "Completed successfully");

						}
						catch (Exception e) 
						{	
							e.printStackTrace();
							Log.d("Error in Writing the text to"," the sharedprefs file");

							Intent errorReport = new Intent();
							errorReport.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSERROR")
							.putExtra("ErrorProcessName", "GetZoneDiscount")
							.putExtra("ErrorType", "unknown");
							sendBroadcast(errorReport);
						} 
					}

					if (jsonObject.getString("onNetDiscount")!= null) {
						onNetDiscount = jsonObject.getString("onNetDiscount");
					}
				} catch (JSONException e) {
					// Unparseable 200 content gets the same ATRTIntentService completion broadcast
					// as an unparseable 400 body.
					Log.d("JSON error2","GetZoneDiscount");
					Log.e("JSON Parser", "Error parsing data " + e.toString());
					Intent completionReport = new Intent();
					completionReport.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSCOMPLETE")
					.putExtra("ProcessName", "ATRTIntentService")
					.putExtra("AccessToken", AccessToken);
					completionReport.setPackage(getPackageName());
					sendBroadcast(completionReport);
				}
			}
		// This check sits inside the token branch, so it runs after every non-returning path,
		// including error paths, where the fields are still null.
		if ((offNetDiscount != null) && (onNetDiscount !=null)){
		//////////////// BUILDING YOUR WIDGET CONTENTS WITH THE EXTRACTED RESPONSES ///////////////////////////
		//1.Always Retrieve the Percentages out of  the retrieved Contents
			String OffNetDiscountextracted = offNetDiscount.split("\\%")[0];
			String OnNetDiscountextracted = onNetDiscount.split("\\%")[0];
			Log.d("OffNetDiscountExrracted is",OffNetDiscountextracted);
			Log.d("OffNetDiscountExrracted is",OnNetDiscountextracted);

		//2.Build up your widget remote view 
		
			ComponentName thisWidget = new ComponentName(getApplicationContext(), ZoneDiscountWidget.class);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		//retrieve a list of all ids of your widget.
			int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
			for (int widgetId : allWidgetIds) {
			//Construct RemoteViews object.
				RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(),
															R.layout.widget_layout);
			//coloring text
				remoteViews.setTextColor(R.id.textView1, Color.WHITE);
				remoteViews.setTextColor(R.id.textView2, Color.WHITE);
			
			//Longer on-net values get a smaller text size
				if (OnNetDiscountextracted.length()>2){

					// setFloat calls TextView.setTextSize(float) by name, which takes the size in
					// sp.
					remoteViews.setFloat(R.id.textView1, "setTextSize",15);
					remoteViews.setFloat(R.id.textView2, "setTextSize",15);
					// For example, "100" (length 3) is drawn at size 15 as " 100%", with the
					// off-net value shown as " " plus the value and no "%". "15" is drawn as "15%"
					// and the off-net value with "%".
					remoteViews.setTextViewText(R.id.textView1,
												  " " + OnNetDiscountextracted + "%");
					remoteViews.setTextViewText(R.id.textView2,
							  					  " " + OffNetDiscountextracted );
				}else{
					remoteViews.setTextViewText(R.id.textView1,
												 OnNetDiscountextracted + "%");
					remoteViews.setTextViewText(R.id.textView2,
												 OffNetDiscountextracted + "%");
				}
			//3.Use a Widget Manager to set a Remote view for your widget to display
			// Tell the AppWidgetManager to perform an update on the current app widget
				appWidgetManager.updateAppWidget(widgetId, remoteViews);
			}//for loop ends
			
	}
	}
		else {//No Access Token stored
			// Uses the same NOAT type as the server's "Access Token not found", so both cases get
			// the same handling from whatever receives the broadcast.
			Intent errorReport = new Intent();
			errorReport.setAction("za.co.velretro.ti.zonewidget.mag.PROCESSERROR")
			.putExtra("ErrorProcessName", "GetZoneDiscount")
			.putExtra("ErrorType", "NOAT");
			sendBroadcast(errorReport);
		}


	

		}//END of OnHandleIntent




	
}//END OF CLASS
