/*
 * Final step of the chain. It reads the access token saved by ATRTIntentService, takes the
 * device's current GSM cell id and sends both to the zone discount endpoint, then logs the reply.
 * It broadcasts nothing, so success and every failure end the chain here. It does not read the
 * AccessToken extra it is started with.
 */
package za.co.velretro.ti.zonewidget.mag;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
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

public class GetBalances extends IntentService {
	
	//Get the Cellid of the device
	int locationCellid = 0;
	/**
	 * Holds the low 16 bits of locationCellid; it stays -1 until a lookup succeeds.
	 */
	int cellId = -1;
	
	String OnNetDiscount = null;
	String OffNetDiscount = null;

	public GetBalances() {
		super("GetBalances");
	
		}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		String AccessToken;
    	//Get the stored Access Token from the Shared preferences of ZDInfo
    	SharedPreferences sharedPref =
    			getSharedPreferences("ZDInfo",Context.MODE_PRIVATE);
    	AccessToken = sharedPref.getString("AccessToken","");
    	
    	//Ensure that there is an Access Token stored. 
    	if(AccessToken.length() > 2){
        	// An empty string is the default when no token was saved, so in that case the request
        	// is skipped without any broadcast.
        	Log.d("AccessTokenReceived",String.valueOf(AccessToken.length()));
        	
        	//Get the cellid of the handset.
        			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        			// With no SIM or service, or on a network other than GSM, there is no GSM cell id to ask for.
        			if (!(tm.getCellLocation() instanceof GsmCellLocation)) {
        				return;
        			}
        			GsmCellLocation location = (GsmCellLocation) tm.getCellLocation();
        			locationCellid = location.getCid();
        			// Keeps the low 16 bits of the cell id: a cid of 0x1A2B3C gives 0x2B3C, which
        			// is 11068, and a cid of -1 gives 65535.
        			cellId = locationCellid&0xffff;
        			Log.d("Cellid",String.valueOf(cellId));
        			
        			String URL = "https://gateway.example/payments/v2/getZoneDiscount?token=" + AccessToken + "&cellid=" + cellId;
        			// The token is masked so it does not appear in the log.
        			Log.d("The Zonev2 url is",URL.replace(AccessToken, "***"));
        			
            		HttpClient httpclient = new DefaultHttpClient();
            		
            		try {
            				HttpResponse response = httpclient.execute(new HttpGet(URL));

            				StatusLine statusLine = response.getStatusLine();
            				if(statusLine.getStatusCode() == HttpStatus.SC_OK){

            					ByteArrayOutputStream out = new ByteArrayOutputStream();
            					response.getEntity().writeTo(out);
            					out.close();
            					String balanceenq = out.toString();
            					Log.d("the zonev2 response from mag is",balanceenq);
            					
            				} else{
            					// A non-200 status becomes an IOException, which the empty catches
            					// below absorb in the same way as network failures.
            					response.getEntity().getContent().close();
            					throw new IOException(statusLine.getReasonPhrase());
            				}

            			}catch(ClientProtocolException e){
                    
            			}catch (IOException e) {
                  
            			}	
            			
  	}
 	}
}
