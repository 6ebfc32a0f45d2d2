/*
 * Runs a chain of blocking HTTP calls on an AsyncTask worker thread that logs the subscriber in,
 * obtains and refreshes tokens, and fetches balance, MSISDN and zone-discount data, then reports
 * the outcome to the UI. A caller gets an instance from getInstance, sets webservice_callindex,
 * load_details, show_dialog and delegate, and then calls one of the request methods.
 * doInBackground makes the first call, and onReplySuccess acts as a state machine: each step reads
 * the reply, advances webservice_callindex, makes the next call synchronously and recurses on its
 * reply. The step that ends the chain sets isSuccess and result, which onPostExecute reads on the
 * UI thread to call the delegate and send a broadcast.
 */
package widget.android.example.com.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import widget.android.example.com.app_specific.MyApplication;
import widget.android.example.com.app_specific.VariableManager;
import widget.android.example.com.models.BCReceiver;
import fi.melvono.mtntablet.server_interface.HTTPReturnType;
import fi.melvono.mtntablet.server_interface.ServerInterface;

public class ServerHelper {
	//******************  Properties
	private static  Context context;
	/**
	 * Sent as the redirectUri parameter in the authoriseApp and getToken queries; the constructor
	 * sets it again, so every new instance starts from this value.
	 */
	private static String redirectUrl = "http://localhost/auth_done";	
	/**
	 * Passed to the first request of a chain; requestFunction(String, Hashtable) leaves it
	 * untouched, so such a call uses true unless an earlier call on the same instance changed it.
	 */
	private boolean isSecure = true;
	/**
	 * Together with prev_load_step, holds the step and load_details that were active when a
	 * "11316" status forced a fresh cookie login, so the index 0 branch can resume the interrupted
	 * step afterwards.
	 */
	private int prev_load_details = -1;
	/**
	 * Chooses which data the chain fetches once it holds a token: 1 runs balance summary, MSISDN,
	 * zone discount and balance; 2 or 3 run balance summary, zone discount and balance; 4 skips to
	 * zone discount and balance. 88 marks a login that was started to recover from status "11316".
	 */
	public int load_details = -1;
	private int prev_load_step = -1;

	private String this_url = ""; 
	/**
	 * Names the step the next reply belongs to. The caller sets it before a request, and
	 * onReplySuccess moves it forward before each follow-up call. It defaults to -1, which
	 * webServiceFailed treats like a login step because -1 is below 3.
	 */
	public int webservice_callindex = -1; 
	private int current_index = -1; 
	/**
	 * Progress text that the steps update only while show_dialog is true, apart from a few steps
	 * that set it unconditionally.
	 */
	public String loading_message = "";
	public boolean show_dialog = false;
	private boolean donextcall	= false;
	private String app_version = "";
	/**
	 * With had_redo_auth, limits each kind of automatic re-login to one attempt per instance;
	 * nothing shown resets them, so a second such status on the same instance ends in failure or
	 * in the generic error handling.
	 */
	private boolean had_invalid_ip = false;
	private boolean had_redo_auth = false;


	/**
	 * Used only for the first request of a chain; the follow-up calls in onReplySuccess build
	 * their own headers or send none.
	 */
	private Hashtable encryptionHeaders = null;


	private ProgressDialog loading_dialog = null;
	/**
	 * Dereferenced in onPostExecute on success and in the stored-config fallback, so it must be
	 * set before the task finishes.
	 */
	public ServerHelperInterface delegate = null;

	/**
	 * errorMessage, isSuccess and result are written on the worker thread and read in
	 * onPostExecute, which AsyncTask runs on the UI thread after doInBackground returns.
	 */
	private String errorMessage = "";
	private boolean isSuccess = false;
	private JSONObject result = null;
	
	public String widget_size = "";
	

	//**************** Controller methods

	private ServerHelper(){
		// Reached only through getInstance, so every request works on fresh per-instance state.
		redirectUrl = "http://localhost/auth_done";
	}
	/**
	 * Sends the request to ServerInterface.omni_server_url instead of the default server and
	 * always without the secure flag; the second execute argument is what makes doInBackground
	 * switch base URLs.
	 */
	public void requestOmniFunction(String function_name,Hashtable headers){
		this.isSecure = false;
		this.encryptionHeaders = headers;
		// Adds a leading slash when it is missing, so "getBalance" becomes "/getBalance"; null or
		// empty names are passed on unchanged.
		if(function_name != null && function_name.length()>0 && !function_name.substring(0,1).equals("/"))
			function_name = "/"+function_name;
		new AsyncServerHelperTask().execute(function_name,ServerInterface.omni_server_url);
	}
	/**
	 * Sets the secure flag explicitly for this chain's first call and starts the task against
	 * ServerInterface.server_url.
	 */
	public void requestFunction(String function_name,Hashtable headers,boolean is_secure){
		Log.e("requestFunction","requestFunction :"+function_name);
		this.isSecure = is_secure;
		this.encryptionHeaders = headers;
		if(function_name != null && function_name.length()>0 && !function_name.substring(0,1).equals("/"))
			function_name = "/"+function_name;
		new AsyncServerHelperTask().execute(function_name);
	}

	/**
	 * Leaves isSecure as it was, so the flag from an earlier call on this instance, or the default
	 * true, applies.
	 */
	public void requestFunction(String function_name,Hashtable headers){
		Log.e("requestFunction","requestFunction :"+function_name);
		this.encryptionHeaders = headers;
		if(function_name != null && function_name.length()>0 && !function_name.substring(0,1).equals("/"))
			function_name = "/"+function_name;
		new AsyncServerHelperTask().execute(function_name);
	}

	public void requestFunction(String function_name){
		Log.e("requestFunction","requestFunction :"+function_name);
		// Clears headers that a previous request on this instance may have left behind.
		this.encryptionHeaders = null;//no encryption headers
		if(function_name != null && function_name.length()>0 && !function_name.substring(0,1).equals("/"))
			function_name = "/"+function_name;
		new AsyncServerHelperTask().execute(function_name);
	}
	//**************** End Controller methods

	//******  Static
	public static ServerHelper getInstance(Context _context){
		// The context is static, so the latest call replaces the context used by every instance,
		// including tasks already running.
		context = _context;
		return new ServerHelper();
	}
	//**********
	private class AsyncServerHelperTask extends AsyncTask{

		
		@Override 
		protected void onPreExecute() {
			// Creates the dialog only when the caller asked for one by setting show_dialog before
			// the request.
			if(show_dialog)
				loading_dialog = new ProgressDialog(context);
		}

		@Override 
		protected void onPostExecute(Object result) {
			// On success the delegate receives result first; BalanceConfig totals are then
			// rebuilt, and a REFRESH_VIEW broadcast tells the receiver to redraw. An exception in
			// these later steps is logged and no broadcast is sent.
			if(ServerHelper.this.isSuccess){
				Log.e("DOne onPostExecute isSuccess","RefreshView isSuccess from server helper"+webservice_callindex);
				ServerHelper.this.delegate.reloadData(ServerHelper.this.result);

				try{
					
					Log.i("DOne Before  adding all totals","DOne Before  adding all totals");
					boolean doReload = false;
					// Only the full load (load_details 1) asks BalanceConfig to reload.
					if(load_details == 1){
						doReload = true;
					}
					BalanceConfig.getInstance(context,doReload).addAllTotals();
					Log.i("DOne After  adding all totals","DOne After  adding all totals");
					Intent temp_intent = new Intent();
					temp_intent.setAction("widget.android.example.com.models.PROCESS")
					.putExtra(BCReceiver.METHOD_TO_START, BCReceiver.REFRESH_VIEW );
					MyApplication.getContext().sendBroadcast(temp_intent);
				}
				catch(Exception e){
					Log.e("Error with the ","Error REAL ERROR cal" +e.getMessage());
					e.printStackTrace();
				}
			}
			else {
				// Any failed chain except index 9999 ends in a BALANCE_ERROR broadcast, and the
				// delegate is not called.
				if(webservice_callindex != 9999){
					Log.i("DOne onPostExecute FAILED","RefreshView FAILED from server helper"+webservice_callindex);
					Intent balance_error_intent = new Intent();
					balance_error_intent.setAction("widget.android.example.com.models.PROCESS")
					.putExtra(BCReceiver.METHOD_TO_START, BCReceiver.BALANCE_ERROR );
					MyApplication.getContext().sendBroadcast(balance_error_intent);

				}
				else if(webservice_callindex == 9999){//means balance config catch
					
					Log.e("Error with the ","Error with the Balance config , default to local"+webservice_callindex);
					try{
						JSONObject data_sheet;
						// Tries the config saved under "BalanceConfig" in shared preferences
						// first. If that text fails to parse, the error is swallowed, the delegate
						// is not called, and REFRESH_VIEW is still broadcast.
						String stored_config = SharedPreferencesHelper.getString(context, "BalanceConfig");
						if(stored_config != null && !stored_config.equals("")){//if balanceconfig in memory
							try{
								Log.e("JSON Balance config foudn","JSON Balance config foudn");
								data_sheet = new JSONObject(stored_config);

								ServerHelper.this.result = data_sheet;
								delegate.reloadData(ServerHelper.this.result);


							}
							catch(Exception e){}
						}
						else{//use text file as default
							Log.e("JSON Balance config foudn","JSON Balance config NOT FOUND < DEFAULT TO text file");
							// With nothing stored, the bundled asset "balance-config.txt" is
							// parsed instead; a missing asset or bad JSON lands in the outer
							// catch, so no broadcast is sent.
							data_sheet = new JSONObject(getStringFromInputStream ( MyApplication.getContext().getAssets().open("balance-config.txt")));
							ServerHelper.this.result = data_sheet;
							delegate.reloadData(ServerHelper.this.result);
						}



						Intent temp_intent = new Intent();
						temp_intent.setAction("widget.android.example.com.models.PROCESS")
						.putExtra(BCReceiver.METHOD_TO_START, BCReceiver.REFRESH_VIEW );
						MyApplication.getContext().sendBroadcast(temp_intent);
					}
					catch(Exception e){
						Log.e("Error with the ","Error REAL ERROR cal");
					}
				}
			}







		}

		@Override
		public Object doInBackground(Object[] params) {
			// params[0] is the path and an optional params[1] replaces the base URL. Any
			// exception, either from the request or from anywhere in the recursive onReplySuccess
			// chain, such as getString on a missing key, becomes a generic failure. The returned
			// null is ignored because onPostExecute reads the outer fields.
			String server_to_use = ServerInterface.server_url;
			if(params.length > 1)
				server_to_use = (String) params[1];
			try{
				HTTPReturnType server_response = ServerInterface.getFromServer(isSecure,server_to_use+params[0],"",null, encryptionHeaders);
				onReplySuccess(server_response);
			}
			catch(Exception e){
				webServiceFailed("An unexpected error occurred. Please note that this error has automatically been reported to Northwind for investigation.");
			}
			return null;
		}





	}
	//**************************
	//*************************
	//*****************
	private void webServiceFailed(String errorDescription){

		// Records failure state only; onPostExecute decides what to broadcast.
		if(webservice_callindex == 5){
			//zone discount failed
		}
		// Steps -1, 0, 1 and 2 replace the caller's text with the login error, so a failed cookie
		// or token step always reports a login problem.
		if(webservice_callindex < 3)
			errorDescription = "An error was encountered while trying to log you in. Please note that this error has automatically been reported to Northwind for investigation.";
		isSuccess = false;
		errorMessage = errorDescription;
	}
	//
	private String getTokenResponse(HTTPReturnType server_response){
		// For step 1 the reply body is not used. The authorisation result is taken from the last
		// "?" part of a location header and turned into a small JSON string so the rest of
		// onReplySuccess can parse it like any other reply.
		if(webservice_callindex == 1){
			String[] splitted = server_response.header.get("mtn_location").split("\\?");

			int temp_listnumber = splitted.length -1;
			
			String temp_str = splitted[temp_listnumber];
			String temp_code = "";
			String key_pair[] = temp_str.split("=");
			// The key is the text before the first "=", and the value is everything after it. For
			// example, "code=abc" gives {"code":"abc"} and "error=denied" gives an
			// errorDescription with a fixed status, while "code=abc&x=1" keeps "abc&x=1" as the
			// value.
			int temp_pos = temp_str.indexOf('=');
			String temp_value = temp_str.substring(temp_pos+1);
			String temp_string = key_pair[0];
			if(temp_string.compareTo("error") == 0){
				temp_code = "{\"errorDescription\":\""+temp_value+"\""+
				","+"\"status\":\"424242\"}";
			}

			else if(temp_string.compareTo("code") == 0){
				temp_code = "{\"code\":"+"\""+temp_value+"\""+"}";

			}

			else
				temp_code = "{\"errorDescription\":\"Error : Should redirect to Webview URL\""+
				","+
				"\"status\":\"424242\"}";

			return temp_code;

		}
		else{
			return server_response.content;
		}
	}
	
	/**
	 * Handles one reply and then, for most steps, makes the next call and calls itself on that
	 * reply, so one task walks the whole login and data chain on the worker thread. Order of
	 * checks: an empty reply fails, then unparsable JSON fails, then a redirect ends the chain,
	 * then status codes may trigger a re-login, and only then does the step for
	 * webservice_callindex run.
	 */
	private void onReplySuccess(HTTPReturnType httpReturnType)throws JSONException,Exception{
		if(webservice_callindex == 1){
		}

		String reponse = getTokenResponse(httpReturnType);
		if(webservice_callindex == 1){
		}
		String redirect_to_url = "Exp";
		// A null or empty reply goes straight to the failure path at the end of the method.
		if (reponse != null && !"".equals(reponse)){
			donextcall =false;
			boolean isvalid = true;
			
			JSONObject dict = null;
			JSONObject json = null;
			
			try {
				 json = new JSONObject(reponse);
			} catch (Exception e) {
				webServiceFailed("An unexpected error occurred. Please note that this error has automatically been reported to Northwind for investigation.");
				return;
			}
			
			// A non-empty redirect_to_url counts as success with a null result, which is what the
			// delegate then receives.
			if (json.has("redirect_to_url")){//need to redirect
				 redirect_to_url = json.getString("redirect_to_url");
				if(!redirect_to_url.equals("")){
					isSuccess = true;
					result = null;
					return;
				}
			}
			dict = json;
			
			if(json.has("status")){
				
				final String status = json.getString("status");
				// At the cookie step any status field, including one later treated as an error, is
				// recorded as a cookie failure.
				if(webservice_callindex == 0){
					VariableManager.cookiefailed = true;
					VariableManager.cookieFailedReason = json.getString("status");
				}

				String refreshTokenStatus = "11336";

				// Status "11336" means the token must be renewed. With a stored refresh token the
				// chain continues at step 99; without one it restarts at the cookie step 0 by
				// authenticating the encrypted MSISDN.
				if(refreshTokenStatus.equals(json.getString("status"))){//try silent authentication
					
					String errorDescription = "";
					if(dict.has("errorDescription"))
						errorDescription = dict.getString("errorDescription");

					if(show_dialog){
						if(webservice_callindex == 101 && VariableManager.wasredirected ){
						}
						else{
							if(VariableManager.wasredirected){
								//dont show until silent login fails 
							}	
							else {
							}
						}
					}

					if(VariableManager.refreshToken != null && !VariableManager.refreshToken.equals("")){//do we even have a refresh token to use ?
						webservice_callindex = 99;
						String temp_url_ud = "?"+
						"refreshToken="+VariableManager.refreshToken+
						"&"+"grantType="+"refreshToken"+
						"&"+"clientId="+ServerInterface.client_id+
						"&"+"clientSecret="+ServerInterface.client_secret+""
						;
						isSecure = true;
						
						// Synchronous call on this worker thread; the reply is handled by the
						// recursive call below, and the return stops the current reply from also
						// running the step logic.
						HTTPReturnType server_response = ServerInterface.getFromServer(isSecure,ServerInterface.server_url+"/oauth/v1/refreshToken/"+temp_url_ud,"",null);

						if(show_dialog){
							loading_message = "Logging in...";
							donextcall = true;
						}
						
						onReplySuccess(server_response);
						return;
					}
					else{//refresh token is blank
						if(webservice_callindex != 1 && webservice_callindex == 2){
						}							
						webservice_callindex =0;

						Hashtable headers_to_use = new Hashtable();
						try {
							// If encryption throws, the Y-MSISDN header is simply left out and the
							// request is still sent.
							headers_to_use.put("Y-MSISDN", EncryptionHelper.encryptMSISDN(VariableManager.MSISDN).trim());
							VariableManager.header = (String) headers_to_use.get("Y-MSISDN");
						} catch (Exception e) {}
						
						headers_to_use.put("Cache-Control", "no-cache");

						HTTPReturnType server_response = ServerInterface.getFromServer(true,ServerInterface.server_url+"/oauth/v1/"+"authenticateSub","",null,headers_to_use);
						if(show_dialog){
							loading_message = "Logging in...";
							donextcall = true;
						}
						onReplySuccess(server_response);
						return;
					}
				}
				else if(json.getString("status").equals("11316")){
					//redo authentication only, once
					if(had_invalid_ip){
						// A second "11316" on this instance restores the saved load_details and
						// fails the chain instead of looping.
						load_details = prev_load_details;
						prev_load_step = -1;
						webServiceFailed("An unexpected error occurred. Please note that this error has automatically been reported to Northwind for investigation.");
						return;
					}
					else{
						// Saves the interrupted step and load_details, then marks the login with
						// 88 so the index 0 branch resumes prev_load_step instead of starting a
						// new data path.
						prev_load_step = webservice_callindex;
						prev_load_details = load_details;
						load_details = 88;
						had_invalid_ip = true;
					}
					loading_message = "Logging in...";

					// On Wi-Fi, VariableManager.non_mtn is switched on before logging in again; it
					// is never switched off here.
					if(connectedToWifi() && (!VariableManager.non_mtn)){
						VariableManager.non_mtn  = true;
					}

					webservice_callindex = 0;
					Hashtable headers_to_use = new Hashtable();
					try {
						headers_to_use.put("Y-MSISDN", EncryptionHelper.encryptMSISDN(VariableManager.MSISDN).trim());
						VariableManager.header = (String) headers_to_use.get("Y-MSISDN");
					} catch (Exception e) {}
					headers_to_use.put("Cache-Control", "no-cache");
					HTTPReturnType server_response = ServerInterface.getFromServer(true,ServerInterface.server_url+"/oauth/v1/"+"authenticateSub","",null,headers_to_use);
					onReplySuccess(server_response);
					return;
				}
				else{//authorisation fail
					// Any of these statuses triggers one fresh MSISDN login per instance, and that
					// login switches the chain to the full load path (load_details 1). Other
					// statuses, or a repeat, fall through to the errorDescription handling below.
					Vector redo_auth_statusses = new Vector();
					redo_auth_statusses.addElement("11321");
					redo_auth_statusses.addElement("11322");
					redo_auth_statusses.addElement("11326");
					redo_auth_statusses.addElement("11327");
					redo_auth_statusses.addElement("11328");
					redo_auth_statusses.addElement("11331");
					redo_auth_statusses.addElement("11332");
					redo_auth_statusses.addElement("11335");

					for(int idx =0; idx < redo_auth_statusses.size(); idx++){
						String status_code = (String)redo_auth_statusses.elementAt(idx);
						if(status_code.equals(json.getString("status")) && !had_redo_auth){
							had_redo_auth = true;
							if(connectedToWifi() && (!VariableManager.non_mtn))
								VariableManager.non_mtn  = true;

							String errorDescription = "";
							if(dict.has("errorDescription")){
								errorDescription = dict.getString("errorDescription");
								if(webservice_callindex == 101 && VariableManager.wasredirected ){//final server call before redirection
								}
								else{
								}
							}

							//fresh login with num
							if(webservice_callindex != 1 && webservice_callindex == 2){
							}	
							// Forcing load_details to 1 makes the restarted chain fetch balance
							// summary, MSISDN, zone discount and balance.
							load_details = 1;
							webservice_callindex =0;
							if(show_dialog){
								loading_message = "Logging in...";
								donextcall = true;
							}

							Hashtable headers_to_use = new Hashtable();
							try {
								headers_to_use.put("Y-MSISDN", EncryptionHelper.encryptMSISDN(VariableManager.MSISDN).trim());
								VariableManager.header = (String) headers_to_use.get("Y-MSISDN");
							} catch (Exception e) {}
							headers_to_use.put("Cache-Control", "no-cache");
							HTTPReturnType server_response = ServerInterface.getFromServer(true,ServerInterface.server_url+"/oauth/v1/"+"authenticateSub","",null,headers_to_use);
							onReplySuccess(server_response);
							return;

						}
					}



				}

				// A reply that has a status but no errorDescription keeps isvalid true and is
				// processed as a normal step below.
				if(json.has("errorDescription")){
					String error_message = json.getString("errorDescription");
					

					if(webservice_callindex == 101 && VariableManager.wasredirected ){//final server call before redirection
					}
					if(webservice_callindex == 102 && VariableManager.wasredirected ){//final server call before redirection
					}
					else{
						if(json.has("errorDescription")){
						}
					}




				
				

					// A zone-discount error is not fatal: the chain skips to the plain balance
					// call (step 6), leaving VariableManager.discount as it was.
					if(webservice_callindex == 5){
						webservice_callindex = 6;
						String temp_url = "?"+
						"token="+VariableManager.accessToken
						;
						HTTPReturnType server_response = ServerInterface.getFromServer(true,ServerInterface.server_url+"/payments/v1/getBalance"+temp_url,"",null);
						if(show_dialog){
							donextcall = true;
							loading_message = "Calculating balances...";
						}
						onReplySuccess(server_response);
						return;
					}
					else{
						// Marks the reply invalid so no step below runs. Because isSuccess stays
						// false, onPostExecute takes the failure path and error_message is used
						// only for the alert.
						isvalid = false;

						if(show_dialog){
							if(webservice_callindex < 3){
								error_message = "An error was encountered while trying to log you in. Please note that this error has automatically been reported to Northwind for investigation.";
							}

							if(webservice_callindex == 102){//voucher redeem

								if("11391".equals(status)){
									error_message = "The voucher PIN you entered has already been redeemed.";
								}
								else if("11388".equals(status)){
									error_message = "You have entered an invalid voucher PIN. Please check the PIN and try again.";
								}
								else if("11386".equals(status)){
									error_message = "You have entered an invalid voucher PIN too many times. Please try again later.";
								}
								else if("11386".equals(status)){
									error_message = "You have entered an invalid voucher PIN too many times. Please try again later.";
								}
								else
									error_message = "An unexpected error occurred. Please note that this error has automatically been reported to Northwind for investigation.";
							}
							if(webservice_callindex == 101){//data subs redeem
								if("11308".equals(status)){
									error_message = "An unexpected error occurred. Please note that this error has automatically been reported to Northwind for investigation.";
								}
								else if("11385".equals(status)){
									error_message = "You do not have sufficient funds to complete this purchase.";
								}
								else if("11387".equals(status)){
									error_message = "You have reached your data bundle cap. Your bundle purchase could not be completed.";
								}
								else
									error_message = "An unexpected error occurred. Please note that this error has automatically been reported to Northwind for investigation.";
							}
							alert("",error_message);//always show
						}
						// Tokens are cleared after a failed full load or a failed login step, so
						// the next attempt starts from the cookie login.
						if(load_details == 1){
							//user POST with wrong MSISDN clear
							VariableManager.refreshToken = null;
							VariableManager.accessToken = null;
						}
						if(webservice_callindex == 0){
							VariableManager.cookiefailed = true;
							VariableManager.cookieFailedReason = status;
						}

						if(webservice_callindex < 3){//join again
							VariableManager.refreshToken = null;
							VariableManager.accessToken = null;
						}
					}
				}
			}
			// Each branch below handles the reply for the current step and, except for the final
			// steps, sets the next index before making the next call.
			if(isvalid){//no error
				// Cookie step: stores the cookie and then authorises the app with it.
				if(webservice_callindex == 0){
					webservice_callindex = 1;
					VariableManager.cookieFailedReason = "";
					isSecure = true;
					String cookie = "";
					if(json.has("cookie")) {
						cookie = json.getString("cookie");
						VariableManager.cookie = cookie;
						VariableManager.cookieloaded = true;
					}
					webservice_callindex = 1 ;

					// getString throws when the reply has no cookie, so such a reply ends in a
					// generic failure through doInBackground's catch.
					cookie = json.getString("cookie");
					Log.e(" >>>>>>>> >> fekqjfgeiwgfwe","Cookie in ServerHelper received");
					// After a "11316" recovery, the login resumes whichever step was interrupted:
					// 2 repeats getToken with the saved VariableManager.code, 1 repeats
					// authoriseApp, 99 repeats the refresh, and anything else starts the data path
					// chosen by the restored load_details.
					if(load_details == 88){
						load_details = prev_load_details;
						if(prev_load_step == 2){
							prev_load_step = -1;
							webservice_callindex = 2 ;

							String temp_code = VariableManager.code;
							String temp_url_ud = "?"+
							"code="+temp_code+
							"&"+"redirectUri="+redirectUrl+
							"&"+"grantType="+"authorizationCode"+
							"&"+"clientId="+ServerInterface.client_id+
							"&"+"clientSecret="+ServerInterface.client_secret+""
							;
							Log.e("ServerHelper","n ServerHelper 2 "+ServerInterface.server_url+"/oauth/v1/"+"authoriseApp");
							HTTPReturnType server_response = ServerInterface.getFromServer(true,ServerInterface.server_url+"/oauth/v1/getToken/"+temp_url_ud,"",null);
							onReplySuccess(server_response);
						}
						else if(prev_load_step == 1){
							prev_load_step = -1;
							webservice_callindex = 1 ;

							final String client_id = ServerInterface.client_id;
							final String scope ="getBalance,v2_getbalancesummary,v2_getzonediscount,getmsisdn,v2_getmsisdn";

							String temp_url = "?"+
							"scope="+scope+
							"&"+"redirectUri="+redirectUrl+
							"&"+"responseType="+"code"+
							"&"+"cookie="+cookie+
							"&"+"clientId="+client_id
							;
							HTTPReturnType server_response = ServerInterface.getFromServer(true,ServerInterface.server_url+"/oauth/v1/"+"authoriseApp"+temp_url,"",null);
							VariableManager.waiting_for_auth = true;
							onReplySuccess(server_response);
						}
						else if(prev_load_step == 99){
							prev_load_step = -1;
							webservice_callindex = 99;
							String temp_url_ud = "?"+
							"refreshToken="+VariableManager.refreshToken+
							"&"+"grantType="+"refreshToken"+
							"&"+"clientId="+ServerInterface.client_id+
							"&"+"clientSecret="+ServerInterface.client_secret+""
							;
							HTTPReturnType server_response = ServerInterface.getFromServer(true,ServerInterface.server_url+"/oauth/v1/refreshToken/"+temp_url_ud,"",null);

							if(show_dialog){
								loading_message = "Logging in...";
								donextcall = true;
							}
							onReplySuccess(server_response);
						}
						else{
							// When no token step is resumed, load_details picks the data path
							// directly; 1 and 3 start with the balance summary, while 2 and 4 go
							// straight to zone discount.
							if (load_details == 1 || load_details == 3){
								webservice_callindex = 999;
								String temp_url = "?"+
								"token="+VariableManager.accessToken
								;
								HTTPReturnType server_response = ServerInterface.getFromServer(true,ServerInterface.server_url+"/payments/v2/getBalanceSummary"+temp_url,"",null);
								loading_message = "Calculating balances...";
								onReplySuccess(server_response);
							}
							else if(load_details == 2 ){

								webservice_callindex = 5;
								String cellid = "";
								int temp_cellid = getCellId();
								if(temp_cellid != -1)  
									cellid = "&"+"cellid="+String.valueOf(temp_cellid);
								String temp_url = "?"+
								"token="+VariableManager.accessToken+

								cellid
								;
								HTTPReturnType server_response = ServerInterface.getFromServer(true,ServerInterface.server_url+"/payments/v2/getZoneDiscount"+temp_url,"",null);
								loading_message = "Retrieving your Northwind Zone discounts...";
								onReplySuccess(server_response);
							}
							
							else if(load_details == 4){
								webservice_callindex = 5;
								if(show_dialog){
									loading_message = "Retrieving your Northwind Zone discounts...";
								}
								String cellid = "";
								int temp_cellid = getCellId();
								if(temp_cellid != -1)  
									cellid = "&"+"cellid="+String.valueOf(temp_cellid);
								String temp_url = "?"+
								"token="+VariableManager.accessToken+

								cellid
								;
								HTTPReturnType server_response = ServerInterface.getFromServer(true,ServerInterface.server_url+"/payments/v2/getZoneDiscount"+temp_url,"",null);
								onReplySuccess(server_response);
							}

						}
					}
					else if(VariableManager.logged_in || VariableManager.should_login){//authorise app with the cookie
						// If neither login flag is set, no call follows and isSuccess stays false,
						// so onPostExecute reports an error.
						webservice_callindex = 1 ;

						final String client_id = ServerInterface.client_id;
						final String scope ="getBalance,v2_getbalancesummary,v2_getzonediscount,getmsisdn,v2_getmsisdn";

						String temp_url = "?"+
						"scope="+scope+
						"&"+"redirectUri="+redirectUrl+
						"&"+"responseType="+"code"+
						"&"+"cookie="+cookie+
						"&"+"clientId="+client_id
						;
						Log.e("ServerHelper","n ServerHelper "+ServerInterface.server_url+"/oauth/v1/"+"authoriseApp");
						HTTPReturnType server_response = ServerInterface.getFromServer(true,ServerInterface.server_url+"/oauth/v1/"+"authoriseApp"+temp_url,"",null);
						onReplySuccess(server_response);
					}
				}
				else if( webservice_callindex == 1 ){//get auth_code from cookie
					// Reads the code produced by getTokenResponse and saves it in
					// VariableManager.code, so a later recovery can repeat getToken with it.
					webservice_callindex = 2 ;
					String temp_code = "";
					if(json.has("code"))

					temp_code = json.getString("code");
					VariableManager.code = temp_code;
					final String clientId = ServerInterface.client_id;
					final String clientSecret = ServerInterface.client_secret;
					String temp_url_ud = "?"+
					"code="+temp_code+
					"&"+"redirectUri="+redirectUrl+
					"&"+"grantType="+"authorizationCode"+
					"&"+"clientId="+clientId+
					"&"+"clientSecret="+clientSecret+""
					;
					Log.e("ServerHelper","n ServerHelper "+ServerInterface.server_url+"/oauth/v1/"+"getToken/");
					HTTPReturnType server_response = ServerInterface.getFromServer(true,ServerInterface.server_url+"/oauth/v1/"+"getToken/"+temp_url_ud,"",null);
					onReplySuccess(server_response);
				}
				else if( webservice_callindex == 2){//get access_token using auth_code from cookie


					webservice_callindex = 999;
					Log.e("Stoeeing access token n ne ne : accessToken" + app_version,"Stoeeing access token n ne ne : accessToken" + app_version);


					// Both tokens are required; a missing one throws and fails the chain. They are
					// kept in VariableManager for this run and in shared preferences for later
					// runs.
					String access_token = json.getString("accessToken");
					VariableManager.accessToken = access_token;
					VariableManager.refreshToken = json.getString("refreshToken");
					
					
					SharedPreferencesHelper.saveString(context, "access_token"+app_version,json.getString("accessToken"));

					SharedPreferencesHelper.saveString(context, "refresh_token"+app_version,json.getString("refreshToken"));


					String temp_url = "?"+
					"token="+access_token
					;
					HTTPReturnType server_response = ServerInterface.getFromServer(true,ServerInterface.server_url+"/payments/v2/getBalanceSummary"+temp_url,"",null);
					Log.e("ServerHelper","n ServerHelper "+ServerInterface.server_url+"/payments/v2/getBalanceSummary");
					onReplySuccess(server_response);
				}
				else if( webservice_callindex == 3){//get readable data from subscriber summary

					// The subType mapping here and in step 999 is Prepaid 1, Hybrid 2, Contract 3
					// and Converged 4; any other or missing value leaves the previous
					// VariableManager.subType. priceplan is required, because getString throws
					// without it.
					VariableManager.summarydetails = json;
					
					String sub_type_string= "";
					if(json.has("subType"))
					sub_type_string = json.getString("subType");
					if("Prepaid".equals(sub_type_string)){
						VariableManager.subType  =  1 ;
					}
					else if ("Hybrid".equals(sub_type_string)){
						VariableManager.subType  =  2 ;
					}
					else if ("Contract".equals(sub_type_string)){
						VariableManager.subType  =  3 ;
					}
					else if ("Converged".equals(sub_type_string)){
						VariableManager.subType  =  4 ;
					}
					VariableManager.pricePlan = VariableManager.summarydetails.getString("priceplan");
					StateHelper.priceplan = VariableManager.pricePlan.toLowerCase();




					webservice_callindex = 999;
					if(show_dialog){
						loading_message = "Calculating balances...";
						donextcall = true;
					}

					String temp_url = "?"+
					"token="+VariableManager.accessToken
					;

					HTTPReturnType server_response = ServerInterface.getFromServer(true,ServerInterface.server_url+"/payments/v2/getBalanceSummary"+temp_url,"",null);
					onReplySuccess(server_response);


				}





				else if( webservice_callindex == 999 ){//balance summary
					// Balance summary step: it stores the summary and then branches on
					// load_details. Values 1, 2 and 3 continue; any other value makes no further
					// call, so the chain ends without success.
					VariableManager.summarydetails_v2 = json;
					VariableManager.pricePlan = VariableManager.summarydetails_v2.getString("priceplan");
					StateHelper.priceplan = VariableManager.pricePlan.toLowerCase();

					String sub_type_string= "";
					if(json.has("subType"))
					sub_type_string = json.getString("subType");
					if("Prepaid".equals(sub_type_string)){
						VariableManager.subType  =  1 ;
					}
					else if ("Hybrid".equals(sub_type_string)){
						VariableManager.subType  =  2 ;
					}
					else if ("Contract".equals(sub_type_string)){
						VariableManager.subType  =  3 ;
					}
					else if ("Converged".equals(sub_type_string)){
						VariableManager.subType  =  4 ;
					}
					if(load_details == 1){
						webservice_callindex = 4 ;
						if(show_dialog)
							loading_message = "Logging in...";
						String temp_url = "?"+
						"token="+VariableManager.accessToken
						;
						HTTPReturnType server_response = ServerInterface.getFromServer(true,ServerInterface.server_url+"/subinfo/v1/getMSISDN"+temp_url,"",null);
						onReplySuccess(server_response);
					}
					else if(load_details == 2 ){

						// Both load paths 2 and 3 move on to zone discount here.
						webservice_callindex = 5;
						if(show_dialog){
							loading_message = "Retrieving your Northwind Zone discounts...";
						}
						String cellid = "";
						int temp_cellid = getCellId();
						if(temp_cellid != -1)  
							cellid = "&"+"cellid="+String.valueOf(temp_cellid);
						String temp_url = "?"+
						"token="+VariableManager.accessToken+

						cellid
						;
						HTTPReturnType server_response = ServerInterface.getFromServer(true,ServerInterface.server_url+"/payments/v2/getZoneDiscount"+temp_url,"",null);
						onReplySuccess(server_response);

					}
					
					else if(load_details == 3){

						webservice_callindex = 5;
						if(show_dialog){
							loading_message = "Retrieving your Northwind Zone discounts...";
						}
						String cellid = "";
						int temp_cellid = getCellId();
						if(temp_cellid != -1)  
							cellid = "&"+"cellid="+String.valueOf(temp_cellid);
						String temp_url = "?"+
						"token="+VariableManager.accessToken+

						cellid
						;
						HTTPReturnType server_response = ServerInterface.getFromServer(true,ServerInterface.server_url+"/payments/v2/getZoneDiscount"+temp_url,"",null);
						onReplySuccess(server_response);
					}
				}
				else if(webservice_callindex == 99){//token from refresh token
					// Refresh step: only the access token is replaced and saved; the stored
					// refresh token is kept.
					String access_token = dict.getString("accessToken");
					VariableManager.accessToken = access_token;
					SharedPreferencesHelper.saveString(context, "access_token"+app_version,access_token);

					
					// Load paths 1 to 3 go back through the balance summary; 4 goes straight to
					// zone discount.
					if(load_details == 1 || load_details == 3 || load_details == 2){
						webservice_callindex = 999 ;
						String temp_url = "?"+
						"token="+VariableManager.accessToken
						;
						HTTPReturnType server_response = ServerInterface.getFromServer(true,ServerInterface.server_url+"/payments/v2/getBalanceSummary"+temp_url,"",null);
						if(show_dialog){
							donextcall = true;
							loading_message =  "Calculating balances...";
						}
						onReplySuccess(server_response);

					}
					else if(load_details == 4){
						webservice_callindex = 5;
						String cellid = "";
						int temp_cellid = getCellId();
						if(temp_cellid != -1)
							cellid = "&"+"cellid="+String.valueOf(temp_cellid);
						String temp_url = "?"+
						"token="+VariableManager.accessToken+
						cellid
						;
						HTTPReturnType server_response = ServerInterface.getFromServer(true,ServerInterface.server_url+"/payments/v2/getZoneDiscount"+temp_url,"",null);
						onReplySuccess(server_response);
					}

				}
				else if( (webservice_callindex == 4)){//get MSISDN
					// Strips "tel", ":", "+" and spaces, then rewrites a number that starts with
					// "27" and has at least 11 characters. For example, "tel:+27123456789" becomes
					// "27123456789" and then "0123456789"; characters after the eleventh are
					// dropped.
					String tempISDN = json.getString("address");
					tempISDN = tempISDN.replace("tel","");
					tempISDN = tempISDN.replace(":","");
					tempISDN = tempISDN.replace("+","");
					tempISDN = tempISDN.replace(" ","");
					
					if(tempISDN != null && tempISDN.length()>2 && tempISDN.substring(0, 2).equals("27") && tempISDN.length()>= 11)
						tempISDN = "0" + tempISDN.substring(2, 11);
					
					SharedPreferencesHelper.saveString(context, "MSISDN",  tempISDN);
					if(load_details == 1){

						// Only the full load continues to zone discount; other values stop here
						// without success.
						webservice_callindex = 5;
						
						String cellid = "";
						int temp_cellid = getCellId();
						if(temp_cellid != -1)  
							cellid = "&"+"cellid="+String.valueOf(temp_cellid);
						String temp_url = "?"+
						"token="+VariableManager.accessToken+

						cellid
						;
						HTTPReturnType server_response = ServerInterface.getFromServer(true,ServerInterface.server_url+"/payments/v2/getZoneDiscount"+temp_url,"",null);
						onReplySuccess(server_response);

					}



				}
				else if(webservice_callindex == 5){

					// The zone discount reply is stored, and the plain balance call becomes the
					// final step.
					webservice_callindex = 6;
					VariableManager.discount = json; 
					String temp_url = "?"+
										"token="+VariableManager.accessToken
										;
					if(show_dialog)
						loading_message = "Calculating balances...";
					HTTPReturnType server_response = ServerInterface.getFromServer(true,ServerInterface.server_url+"/payments/v1/getBalance"+temp_url,"",null);

					onReplySuccess(server_response);


				}
				else if( webservice_callindex == 6 ){
					// End of a normal chain: the balance reply becomes the delegate's result.
					VariableManager.details = json;
					isSuccess = true;

					result = dict;


				}
				else if( webservice_callindex == 201 ){//download config file
					// Config download and any unrecognised step are single calls whose parsed
					// reply is returned as-is.
					isSuccess = true;
					result = json;
				}
				else {//unrecognised call index
					isSuccess = true;
					result = json;
				}
			}
		}
		else{
			// Reached for a null or empty reply at any step, including a follow-up reply inside
			// the recursion.
			webServiceFailed("An unexpected error occurred. Please note that this error has automatically been reported to Northwind for investigation.");
		}
	}
	

	//**********************
	public static boolean connectedToWifi(){
		boolean is_wifi = false;
		// Uses the static context from the last getInstance call.
		if(NetworkHelper.getConnectionType(context).equals(NetworkHelper.WifiConnection))
			is_wifi = true;
		return is_wifi;
	}
	private void alert(String title,String description){

	}

	//******
	public static String getStringFromInputStream(InputStream is) {

		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();

		String line;
		try {

			// Lines are joined without their line breaks, which is enough for the JSON assets read
			// here. On an IOException the text read so far is returned.
			br = new BufferedReader(new InputStreamReader(is));
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

		} catch (IOException e) {
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}

		return sb.toString();

	}
	//*****************
	
	private int getCellId(){
		// Returns -1 when the cell location cannot be read or is not a GsmCellLocation (the cast
		// or the null location throws). Callers then leave the cellid parameter out of the query.
		int cellid= -1;
		try{
			TelephonyManager tm = (TelephonyManager) MyApplication.getContext().getSystemService(MyApplication.getContext().TELEPHONY_SERVICE);
			GsmCellLocation location = (GsmCellLocation) tm.getCellLocation();
			// Keeps the low 16 bits only, so a cid of 0x12345 gives 0x2345, which is 9029.
			cellid= location.getCid() & 0xffff;
			
			SharedPreferencesHelper widget_prefs = new SharedPreferencesHelper("widget_shared_pref");
			String stored_cell_id = widget_prefs.getString("stored_cell_id");
			Log.e("Server getCellId","getCellId from "+stored_cell_id+" to "+String.valueOf(cellid) );
			
			// The stored value is written only when it changes; a failure while saving is caught,
			// and the cell id already computed is still returned.
			if(!stored_cell_id.equals(String.valueOf(cellid)))
				widget_prefs.saveString("stored_cell_id", String.valueOf(cellid));
		}
		catch(Exception e){}
		return cellid;
	}
	//**********
}
