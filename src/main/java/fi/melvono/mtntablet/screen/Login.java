/*
 * Runs the start-up sign-in screen, which shows one of two sections of one layout: a welcome
 * section when there is no Wi-Fi, and a number-entry login section when Wi-Fi is connected. A
 * connectivity broadcast receiver swaps between the two. Network work (connection check, balance
 * and usage refresh, access-token refresh) runs on background threads, and every view change is
 * posted back with runOnUiThread. A login is started with doLogin, and login_receiver handles the
 * login_end and login_error broadcasts; when pending_state_refresh is set, login_end re-runs the
 * state refresh instead of showing a result. Every success path calls
 * VariableManager.preLoginSetup, opens MainViewPager and finishes this activity.
 */
package fi.melvono.mtntablet.screen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import fi.melvono.mtntablet.MyApplication;
import fi.melvono.mtntablet.R;
import fi.melvono.mtntablet.VariableManager;
import fi.melvono.mtntablet.custom.base.CustomActivity;
import fi.melvono.mtntablet.custom.widget.CustomDialog;
import fi.melvono.mtntablet.datatypes.ErrorItem;
import fi.melvono.mtntablet.helper.FontHelper;
import fi.melvono.mtntablet.helper.MiscHelper;
import fi.melvono.mtntablet.helper.StateHelper;
import fi.melvono.mtntablet.server_interface.BalanceHelper;
import fi.melvono.mtntablet.server_interface.LoginHelper;
import fi.melvono.mtntablet.server_interface.UsageHelper;

import java.util.Hashtable;

public class Login extends CustomActivity {
	/**
	 * Result codes of getConnectionType; createWelcome and network_switcher compare against them
	 * to pick the section and to enable the login button.
	 */
	private static final int NONE 	= 0;
	private static final int DATA	= 1;
	private static final int WIFI 	= 2;
	private static final String DEBUG_NAME = "[Login]";
	
	private Activity current_activity;
	private ProgressDialog progress_dialog;
	private CustomDialog dialog_options;
	int last_state;
	/**
	 * Set just before the automatic relogin in RefreshStateRunnable, so the next login_end
	 * broadcast restarts the refresh instead of showing a result; login_receiver clears it when it
	 * does so.
	 */
	private boolean pending_state_refresh	= false;
	/**
	 * Limits the automatic relogin after a failed access-token refresh to one attempt. It is only
	 * ever set to true, so later failures in the same activity instance go straight to the error
	 * dialog.
	 */
	private boolean tried_relogin;
	/**
	 * Tells onResume and onPause whether network_switcher is registered. It is cleared while a
	 * number-based login is in flight, so layout switches cannot interrupt it, and set again when
	 * the user dismisses a login error.
	 */
	private boolean register_receiver		= true;
	/**
	 * Cleared when the connection check reports M14D; after that, LoginRunnable no longer starts a
	 * login or refresh even when a later check succeeds.
	 */
	private boolean continue_access_token	= true;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		current_activity = this;
		// A missing extra yields false.
		skip_previous_login	= getIntent().getBooleanExtra("skip_previous_login", false);
		
		// The welcome section is always shown first; network_switcher moves to the login section
		// once a connectivity broadcast reports Wi-Fi.
		createWelcome();
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// Receivers registered here are unregistered in onPause, so broadcasts are only handled
		// while the activity is in the foreground.
		IntentFilter i = new IntentFilter();
		i.addAction("fi.melvono.mtntablet.action.login_end");
		i.addAction("fi.melvono.mtntablet.action.login_error");
		registerReceiver(login_receiver, i);
		// onPause checks the same flag, which keeps register and unregister calls paired. Every
		// path that changes the flag also registers or unregisters network_switcher itself, and
		// that balance must hold.
		if(register_receiver) {
			IntentFilter nsfilter = new IntentFilter();
			nsfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(this.network_switcher, nsfilter);
		}
		// The analytics session opened here is closed in onPause.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onPause() {
		unregisterReceiver(login_receiver);
		if(register_receiver) {
			unregisterReceiver(this.network_switcher);
		}
		FlurryAgent.onEndSession(this);
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
	
	boolean	initial_run		= true;
	boolean skip_previous_login	= false;

	// Switches between the Wi-Fi login layout and the welcome layout when connectivity changes
	private BroadcastReceiver network_switcher = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both branches rebuild the section on every connectivity change, so createLogin
			// starts a new connection-check thread each time Wi-Fi is reported.
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				if(getConnectionType() == WIFI) {
					createLogin();
				} else {
					createWelcome();
				}
			}
		}
	};
	
	/**
	 * Loads the italic, regular and bold-italic faces from assets on every call and applies them
	 * to the login section's texts, number field and button; only the number field gets the
	 * regular face.
	 */
	public void setLoginTextFonts() {
		Typeface custom_font_body_italic 	= Typeface.createFromAsset(getAssets(), FontHelper.getFontString(FontHelper.FONT_MYRIADPRO, FontHelper.FONT_TYPE_OTF, FontHelper.STYLE_ITALIC));
		Typeface custom_font_body_regular 	= Typeface.createFromAsset(getAssets(), FontHelper.getFontString(FontHelper.FONT_MYRIADPRO, FontHelper.FONT_TYPE_OTF, FontHelper.STYLE_REGULAR));
		Typeface custom_font_body_bolditalic= Typeface.createFromAsset(getAssets(), FontHelper.getFontString(FontHelper.FONT_MYRIADPRO, FontHelper.FONT_TYPE_OTF, FontHelper.STYLE_ITALIC|FontHelper.STYLE_BOLD));
		
		((TextView)findViewById(R.id.login_heading)).setTypeface(custom_font_body_italic);
		((TextView)findViewById(R.id.login_text1)).setTypeface(custom_font_body_italic);
		((TextView)findViewById(R.id.login_text2)).setTypeface(custom_font_body_bolditalic);
		((TextView)findViewById(R.id.login_text3)).setTypeface(custom_font_body_italic);
		((TextView)findViewById(R.id.login_text4)).setTypeface(custom_font_body_italic);
		((TextView)findViewById(R.id.login_text5)).setTypeface(custom_font_body_italic);
		((TextView)findViewById(R.id.login_text6)).setTypeface(custom_font_body_italic);
		((EditText)findViewById(R.id.login_msisdn)).setTypeface(custom_font_body_regular);
		
		((TextView)findViewById(R.id.login_heading)).setTypeface(custom_font_body_italic);
		
		((Button)findViewById(R.id.login_button_login)).setTypeface(custom_font_body_italic);
	}
	
	/**
	 * Welcome-section counterpart of setLoginTextFonts, using only the italic and bold-italic
	 * faces.
	 */
	public void setWelcomeTextFonts() {
		Typeface custom_font_body_italic 	= Typeface.createFromAsset(getAssets(), FontHelper.getFontString(FontHelper.FONT_MYRIADPRO, FontHelper.FONT_TYPE_OTF, FontHelper.STYLE_ITALIC));
		Typeface custom_font_body_bolditalic= Typeface.createFromAsset(getAssets(), FontHelper.getFontString(FontHelper.FONT_MYRIADPRO, FontHelper.FONT_TYPE_OTF, FontHelper.STYLE_ITALIC|FontHelper.STYLE_BOLD));
		
		((TextView)findViewById(R.id.welcome_heading)).setTypeface(custom_font_body_italic);
		((TextView)findViewById(R.id.welcome_text1)).setTypeface(custom_font_body_italic);
		((TextView)findViewById(R.id.welcome_text2)).setTypeface(custom_font_body_bolditalic);
		((TextView)findViewById(R.id.welcome_text3)).setTypeface(custom_font_body_italic);
		((TextView)findViewById(R.id.welcome_text4)).setTypeface(custom_font_body_italic);
		
		((Button)findViewById(R.id.welcome_button_login)).setTypeface(custom_font_body_italic);
	}
	
	/**
	 * Dispatches login-section clicks by view id. The login button validates the number and asks
	 * for confirmation before any network call; the hotspot button skips number entry and
	 * refreshes state directly.
	 */
	public void loginClickHandler(View view) {
		 switch (view.getId()) {
		 	case R.id.login_button_login:
		 		String error 	= "";
		 		// Concatenating with "" turns the field's Editable into a String.
		 		String msisdn 	= "" + ((EditText)findViewById(R.id.login_msisdn)).getText();
		 		
		 		// Only length and first character are checked. Empty is rejected; 10 or 12
		 		// characters must start with '0'; 14 or 15 get a refusal message; any other length
		 		// gets the length hint. For example, "0821234567" passes, "8821234567" fails the
		 		// leading-zero test, and "12345" gets the 10/12 digit message.
		 		if(msisdn.compareTo("") == 0) {
		 			error += "Please enter a mobile number\n";
		 		} else if(msisdn.length() == 10 || msisdn.length() == 12){
		 			if(msisdn.charAt(0) != '0')
		 				error += "Please enter a valid mobile number\n";
		 		} else if(msisdn.length() == 14 || msisdn.length() == 15){
		 			error += "You are not allowed to use this service.\nPlease use the machine self-service portal.";
		 		} else {
		 			error += "Please enter a 10/12 digit mobile number\n";
		 		}
		 		
		 		// Any non-empty error stops the flow here; the toast is centred with half the
		 		// default offsets.
		 		if(error.compareTo("") != 0) {
					Toast toast = Toast.makeText(this, error, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
					toast.show();
		 		} else {
		 			
		 			// Drops the leading '0' and prefixes "27", so "0821234567" becomes
		 			// "27821234567". The confirmation text still shows the number as typed.
		 			final String international_mobile_number = "27" + msisdn.substring(1);
		 			
		 			CustomDialog.Builder alert = new CustomDialog.Builder(this);
					alert.setTitleTextView(MiscHelper.generateDialogTitleView(this, "Confirm security message"));
					alert.setView(MiscHelper.generateDialogContentView(this, "As part of the security check, " + msisdn + " will need to allow the myMTNza app access to their MTN account information.  A secure message will be sent to " + msisdn + " where you must select \n\"OK/Accept\" and then \"Allow Access\" in order to log on.\n\nYou will have 30 seconds to Allow Access when the message comes up."));
		 			// Not cancellable, so the user must pick OK or Cancel explicitly.
		 			alert.setCancelable(false);
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							progress_dialog = ProgressDialog.show(current_activity,
								getResources().getString(R.string.please_wait),
								getResources().getString(R.string.logging_in), true);
		
							// This number-based login marks the connection as not trusted, unlike
							// the hotspot and welcome paths, which set it to true.
							StateHelper.connection_trusted = false;
							// The flag is cleared together with the unregister, so onPause does
							// not unregister network_switcher a second time. It is re-registered
							// only when the user dismisses a failed-login dialog in
							// HandleResultRunnable.
							register_receiver = false;
							unregisterReceiver(network_switcher);
							
							// The progress dialog shown above stays open until
							// HandleResultRunnable or the login_error branch dismisses it.
							doLogin(current_activity, international_mobile_number);
							dialog.cancel();
						}
					});
					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					
					CustomDialog dialog = alert.create();
					dialog.show();
		 		}
		 		break;
		 	// Skips doLogin and goes straight to refreshing balance and usage with the connection
		 	// marked trusted. If that refresh fails, RefreshStateRunnable falls back to a token
		 	// refresh and then a single relogin.
		 	case R.id.login_hotspot:
				progress_dialog = ProgressDialog.show(this,
				getResources().getString(R.string.please_wait),
				getResources().getString(R.string.refreshing_data), true);
				
				StateHelper.connection_trusted = true;
				
				Thread thread2 = new Thread(null, new RefreshStateRunnable(this), "RefreshThread");
				thread2.start();
				
				
		 		break;
		 	case R.id.login_show_me_how:
				// Opens the Wi-Fi help screen.
				Intent i1 = new Intent(this, Wifi.class);	 
			    startActivity(i1);
				break;
		 	case R.id.login_terms_and_conditions:
		 		MiscHelper.createExternalDataNotification(current_activity, "http://portal.example/site/terms");
		 		break;
		 }
	}
	
	/**
	 * Dispatches welcome-section clicks by view id. The login button here is only enabled by
	 * createWelcome when a connection is reported.
	 */
	public void welcomeClickHandler(View view) {
		 switch (view.getId()) {
		 	case R.id.welcome_button_login:
				progress_dialog = ProgressDialog.show(current_activity,
				getResources().getString(R.string.please_wait),
				getResources().getString(R.string.logging_in), true);
				
				// The connection check is network work, so it runs off the UI thread. Its result
				// decides between a refusal dialog, an unreachable-server dialog, doLogin and a
				// state refresh.
				Thread thread = new Thread(null, new LoginRunnable(current_activity), "loginThread");
				thread.start();
		 		break;
		 	case R.id.welcome_button_show_me_how:
				Intent i1 = new Intent(this, Wifi.class);	 
			    startActivity(i1);
				break;
		 	case R.id.welcome_button_terms_and_conditions:
		 		MiscHelper.createExternalDataNotification(current_activity, "http://portal.example/site/terms");
		 		break;
		 }
	}
	
	/**
	 * Shows the login section and starts the background connection check that sets the hotspot
	 * image and button state.
	 */
	private void createLogin() {
    	findViewById(R.id.login_section).setVisibility(View.VISIBLE);
		findViewById(R.id.welcome_section).setVisibility(View.GONE);
		
		Log.i(DEBUG_NAME,"wifi on");
		
		Thread thread = new Thread(null, new handleMTNModemRunnable(current_activity), "handleMTNModemThread");
		thread.start();
		
		// The heading colour is the C3 resource in hex with its first two digits dropped, so
		// 0xFFFFCC00 gives "ffcc00" for the font tag. Any failure while filling texts or fonts
		// shows an error dialog whose OK finishes the activity.
		try {
		((TextView)findViewById(R.id.login_heading)).setText(Html.fromHtml("Welcome <font color='#"+ Integer.toHexString(getResources().getColor(R.color.C3)).substring(2)+"'>to my<b>MTN</b>za</font>"));
		((TextView)findViewById(R.id.login_text1)).setText("Check your balance, Load airtime & Buy Internet and SMS Bundles");
		// Pre-fills the number field with the stored logged-in number; an empty string leaves the
		// field untouched.
		String last_number = LoginHelper.getLoggedInMSISDN();
		if(last_number.compareTo("") != 0){
			((EditText)findViewById(R.id.login_msisdn)).setText(last_number);
		}
		setLoginTextFonts();
		
		} catch (Exception e) {
			e.printStackTrace();
			CustomDialog.Builder alert = new CustomDialog.Builder(this);
			alert.setTitleTextView(MiscHelper.generateDialogTitleView(this, getResources().getString(R.string.error)));
			alert.setView(MiscHelper.generateDialogContentView(this, getResources().getString(R.string.unexpected_error)));
			alert.setCancelable(false);
			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
					dialog.cancel();
				}
			});
			CustomDialog dialog = alert.create();
			dialog.show();
		}	
	}
	
	/**
	 * Shows the welcome section and sets its texts for the current connection state. It runs on
	 * create and whenever a connectivity broadcast does not report Wi-Fi.
	 */
	private void createWelcome() {
		Log.i(DEBUG_NAME,"wifi off");
		findViewById(R.id.login_section).setVisibility(View.GONE);
		findViewById(R.id.welcome_section).setVisibility(View.VISIBLE);
		
		try {
		((TextView)findViewById(R.id.welcome_heading)).setText(Html.fromHtml("Welcome <font color='#"+ Integer.toHexString(getResources().getColor(R.color.C3)).substring(2)+"'>to my<b>MTN</b>za</font>"));
		((TextView)findViewById(R.id.welcome_text1)).setText("Check your balance, Load airtime & Buy Internet and SMS Bundles");
		setWelcomeTextFonts();
		
		// With no connection the login button is disabled, so welcomeClickHandler can only start
		// LoginRunnable when getConnectionType gives WIFI or DATA.
		if(getConnectionType() == NONE) {
			((TextView)findViewById(R.id.welcome_text2)).setText("No Internet Connection Detected!");
			((TextView)findViewById(R.id.welcome_text3)).setText("Please enable your data connection. Alternatively, you can turn on your Wi-Fi and do the following:");
			((Button)findViewById(R.id.welcome_button_login)).setEnabled(false);
		} else {
			((TextView)findViewById(R.id.welcome_text2)).setText("Internet Connection Detected");
			((TextView)findViewById(R.id.welcome_text3)).setText("Alternatively, you can turn on your Wi-Fi and do the following:");
			((Button)findViewById(R.id.welcome_button_login)).setEnabled(true);
		}
		// As in createLogin, any failure in this block shows an error dialog whose OK finishes the
		// activity.
		VariableManager.setupFlurryForActivity(DEBUG_NAME);
		
		} catch (Exception e) {
			e.printStackTrace();
			CustomDialog.Builder alert = new CustomDialog.Builder(this);
			alert.setTitleTextView(MiscHelper.generateDialogTitleView(this, getResources().getString(R.string.error)));
			alert.setView(MiscHelper.generateDialogContentView(this, getResources().getString(R.string.unexpected_error)));
			alert.setCancelable(false);
			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
					dialog.cancel();
				}
			});
			CustomDialog dialog = alert.create();
			dialog.show();
		}		
	}
	
	/**
	 * Wi-Fi takes precedence: a connected Wi-Fi network gives WIFI even if other networks are up.
	 * Otherwise a missing or disconnected active network gives NONE, and anything else stays DATA.
	 * For example, Wi-Fi off with mobile data connected returns DATA.
	 */
	private int getConnectionType() {
		int toreturn = DATA;

		ConnectivityManager cm = (ConnectivityManager) 
			getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo wifi_conn = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(wifi_conn.isConnected()) {
			toreturn = WIFI;
		} else {
			NetworkInfo data_conn = cm.getActiveNetworkInfo();
			if(data_conn == null || !data_conn.isConnected()) {
				toreturn = NONE;
			}
		}
		return toreturn;
	}
	

	private BroadcastReceiver login_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Clears the inherited pending_intent before either action is handled.
			pending_intent = null;
			String action = intent.getAction();
			if(action.equals("fi.melvono.mtntablet.action.login_end")) {
				// A normal login_end hands the status extras to HandleResultRunnable on the UI
				// thread. A login_end that follows the automatic relogin restarts the state
				// refresh instead, leaving the progress dialog up.
				if(!pending_state_refresh) {
					String status 			= intent.getStringExtra("fi.melvono.mtntablet.broadcast.status");
					String error_desc 		= intent.getStringExtra("fi.melvono.mtntablet.broadcast.error_desc");
					String display_message 	= intent.getStringExtra("fi.melvono.mtntablet.broadcast.display_message");
					
					runOnUiThread(new HandleResultRunnable(context, status, error_desc, display_message));
				} else {
					pending_state_refresh = false;
					Thread thread = new Thread(null, new RefreshStateRunnable(context), "RefreshThread");
					thread.start();
				}
			} else if(action.equals("fi.melvono.mtntablet.action.login_error")) {
				// login error
				if(progress_dialog != null) {
					progress_dialog.dismiss();
				}
				// The dialog is not cancellable and its OK finishes the activity, so a login error
				// ends this screen; the failure is also written to the error log.
				CustomDialog.Builder alert = new CustomDialog.Builder(context);
				alert.setTitleTextView(MiscHelper.generateDialogTitleView(context, getResources().getString(R.string.error)));
				alert.setView(MiscHelper.generateDialogContentView(context, getResources().getString(R.string.unexpected_login_error)));
				alert.setCancelable(false);
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
						dialog.cancel();
					}
				});
				CustomDialog dialog = alert.create();
				dialog.show();
				ErrorItem.addErrorLog(LoginHelper.getLoggedInMSISDN(), "App start: Could not log in to MAG");
			}
		}
	};
	
	/**
	 * Refreshes balance and usage; when either fails, it tries a token refresh with a second
	 * balance and usage refresh, then a single relogin, then an error dialog. Example trace: the
	 * first refresh fails and the token refresh fails while tried_relogin is false, so doLogin
	 * runs with pending_state_refresh set. The next login_end starts this runnable again, and if
	 * the token refresh fails again, the error path is taken.
	 */
	private class RefreshStateRunnable implements Runnable {
	    Context context;
	    
	    public RefreshStateRunnable(Context context) {
	        this.context = context;
	    }
	    
	    public void run() {
	    	try {
				Hashtable<String, String> result_balance 	= BalanceHelper.getInstance().refreshBalanceData();
		    	Hashtable<String, String> result_usage 		= UsageHelper.getInstance().refreshUsageHistory();
		    	
		    	// Both results must report "success"; one failure is enough to take the
		    	// token-refresh path.
		    	if(result_balance.get("status").compareTo("success") == 0  && result_usage.get("status").compareTo("success") == 0 ) {
		    		// If reading the number fails, the stored logged-in and last-logged-in numbers
		    		// are cleared to "" and navigation still goes ahead.
		    		try {
		    			String msisdn = LoginHelper.getMSISDN();
		    			LoginHelper.setLoggedInMSISDN(msisdn);
		    			LoginHelper.setLastLoggedInMSISDN(msisdn);
		    		} catch (Exception e) {
		    			LoginHelper.setLoggedInMSISDN("");
		    			LoginHelper.setLastLoggedInMSISDN("");
		    		}
		    		// Navigation touches views and starts an activity, so it is posted to the UI
		    		// thread.
		    		runOnUiThread(new Runnable() {
		            	public void run() {
		            		progress_dialog.dismiss();
		            		VariableManager.preLoginSetup(MyApplication.getAppContext());
			            	Intent i1 = new Intent(Login.this, MainViewPager.class);	 
			    			startActivity(i1);
			    			current_activity.finish();
		            	}
		            });
		    	} else {
		    		// This retry path does not update the stored numbers, unlike the first success
		    		// path.
		    		Hashtable<String, String> result_access_token	= LoginHelper.getInstance().refreshAccessToken();
			    	if(result_access_token.get("status").compareTo("success") == 0) {
						Hashtable<String, String> result_balance1 	= BalanceHelper.getInstance().refreshBalanceData();
				    	Hashtable<String, String> result_usage1 	= UsageHelper.getInstance().refreshUsageHistory();
				    	
				    	if(result_balance1.get("status").compareTo("success") == 0  && result_usage1.get("status").compareTo("success") == 0 ) {
							runOnUiThread(new Runnable() {
				            	public void run() {
				            		progress_dialog.dismiss();
				            		VariableManager.preLoginSetup(MyApplication.getAppContext());
					            	Intent i1 = new Intent(Login.this, MainViewPager.class);	 
					    			startActivity(i1);
					    			current_activity.finish();
				            	}
				            });
				    	} else {
				    		// Thrown so the outer catch shows the connect-error dialog and writes
				    		// the error log.
				    		throw new Exception();
				    	}
			    	} else if(tried_relogin == false) {
			    		// Both flags are set before doLogin, so login_receiver already sees
			    		// pending_state_refresh when login_end arrives and restarts this refresh.
			    		tried_relogin = true;
			    		pending_state_refresh		 = true;
			    		StateHelper.connection_trusted = true;
			    		doLogin(context, "");
			    	} else {
			    		// On a second token failure, state is reset and an error dialog whose OK
			    		// finishes the activity is shown.
			    		VariableManager.resetState();
						if(progress_dialog != null) {
							progress_dialog.dismiss();
						}
						CustomDialog.Builder alert = new CustomDialog.Builder(context);
						alert.setTitleTextView(MiscHelper.generateDialogTitleView(context, getResources().getString(R.string.error)));
						alert.setView(MiscHelper.generateDialogContentView(context, getResources().getString(R.string.unexpected_login_error)));
						alert.setCancelable(false);
						alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
								dialog.cancel();
							}
						});
						CustomDialog dialog = alert.create();
						dialog.show();
						ErrorItem.addErrorLog(LoginHelper.getLoggedInMSISDN(), "App start: Could not log in to MAG");
			    	}
		    	}
	    	} catch (Exception e) {
	    		// Every exception lands here, including a missing status entry and the retry
	    		// failure thrown above. The dialog matches the login error, but the log entry says
	    		// the server could not be reached.
	    		e.printStackTrace();
	    		runOnUiThread(new Runnable() {
	            	public void run() {
	            		progress_dialog.dismiss();
						CustomDialog.Builder alert = new CustomDialog.Builder(context);
						alert.setTitleTextView(MiscHelper.generateDialogTitleView(context, getResources().getString(R.string.error)));
						alert.setView(MiscHelper.generateDialogContentView(context, getResources().getString(R.string.unexpected_login_error)));
						alert.setCancelable(false);
						alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
								dialog.cancel();
							}
						});
						CustomDialog dialog = alert.create();
						dialog.show();
						ErrorItem.addErrorLog(LoginHelper.getLoggedInMSISDN(), "App start: Could not connect to MAG");	
	            	}
				});
			}
	    }
	}	
	
	/**
	 * Runs the welcome-section login: it checks the connection first, then either logs in or
	 * refreshes state.
	 */
	private class LoginRunnable implements Runnable {
	    Context context;

	    public LoginRunnable(Context context) {
	        this.context = context;
	    }

	    public void run() {
	    	Log.i(DEBUG_NAME,"loginRunnable got");
	    	// Pre-set to success so that if checkMTNConnection throws, the swallowed exception
	    	// lets the flow continue as if the check passed.
	    	Hashtable<String, String> check_status = new Hashtable<String, String>();
	    	check_status.put("status", "success");
	    	try {
            	check_status = LoginHelper.getInstance().checkMTNConnection();
	    		Log.i(DEBUG_NAME, "checkmtnConnection test" + check_status.toString());
	    		
            } catch (Exception e) {
            	
            }
	    	
	    	if(check_status.get("status").compareTo("success") != 0) {
	    		Log.i(DEBUG_NAME,check_status.get("status"));
	    		
	    		// M14D shows a refusal dialog whose OK finishes the activity, and it blocks
	    		// further logins through continue_access_token. Any other non-success status shows
	    		// a dialog that only closes, leaving the welcome screen usable.
	    		if(check_status.get("status").compareTo("M14D") == 0) {
	    			Log.i(DEBUG_NAME,"m14D");
	    			continue_access_token = false;
	    			runOnUiThread(new Runnable() {
		            	public void run() {
		            		CustomDialog.Builder alert = new CustomDialog.Builder(current_activity);
		            		alert.setTitleTextView(MiscHelper.generateDialogTitleView(current_activity, "Error"));
		            		alert.setView(MiscHelper.generateDialogContentView(current_activity, "You are not allowed to use this service. Please use the machine self-service portal."));

							alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									finish();
									dialog.cancel();
								}
							});
							alert.setCancelable(true);
							
							dialog_options = alert.create();
							dialog_options.show();
							progress_dialog.dismiss();
		            	}
					});
	    		} else {
	    			Log.i(DEBUG_NAME,"not to run" + check_status.toString());
	    			runOnUiThread(new Runnable() {
		            	public void run() {
		            		CustomDialog.Builder alert = new CustomDialog.Builder(current_activity);
		            		alert.setTitleTextView(MiscHelper.generateDialogTitleView(current_activity, "Update available"));
		            		alert.setView(MiscHelper.generateDialogContentView(current_activity, "Our servers could not be reached using your current connection. Please switch to an MTN data or Wi-Fi connection to make use of this app."));
				            
				            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
							alert.setCancelable(true);
							
							dialog_options = alert.create();
							dialog_options.show();
							progress_dialog.dismiss();
		            	}
					});			    	
	    		}
	    	} else if(continue_access_token){
				// With no stored access token, a fresh login runs with the connection trusted.
				// With a token, the state refresh runs directly and handles a rejected token
				// itself.
				if(LoginHelper.getAccessToken().compareTo("") == 0) {
					Log.i(DEBUG_NAME, "access token empty and wifi off");
					
					StateHelper.connection_trusted = true;
					doLogin(current_activity, "");
				} else {
					Log.i(DEBUG_NAME, "access token not empty wifi off");
					Thread thread = new Thread(null, new RefreshStateRunnable(current_activity), "RefreshThread");
					thread.start();
				}
	    	}
	    }
	}
	
	/**
	 * Runs on the UI thread with the status extras from a login_end broadcast; an empty status
	 * means the login succeeded.
	 */
	private class HandleResultRunnable implements Runnable {
	    Context context;
	    String error_status;
	    String error_desc;
	    String display_message;
	    
	    public HandleResultRunnable(Context context, String error_status, String error_desc, String display_message) {
	        this.context 		= context;
	        this.error_status 	= error_status;
	        this.error_desc 	= error_desc;
	        this.display_message= display_message;
	    }
	    
	    public void run() {
	    	LinearLayout alert_layout 			= new LinearLayout(context);
            alert_layout.setOrientation(LinearLayout.VERTICAL);
            
            dialog_options	= null;
            if(progress_dialog != null) {
            	progress_dialog.dismiss();
            }

            // A non-empty status shows a login error dialog whose OK re-registers
            // network_switcher, which was removed when the login started, so layout switching
            // resumes. An empty status runs the same navigation as RefreshStateRunnable's success
            // path.
            if(error_status.compareTo("") != 0) {
            	CustomDialog.Builder alert = new CustomDialog.Builder(context);
				alert.setTitleTextView(MiscHelper.generateDialogTitleView(context, getResources().getString(R.string.error)));
				alert.setView(MiscHelper.generateDialogContentView(context, getResources().getString(R.string.unexpected_login_error)));
				alert.setCancelable(false);
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						register_receiver = true;
						IntentFilter nsfilter = new IntentFilter();
						nsfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
						registerReceiver(network_switcher, nsfilter);
						dialog.cancel();
					}
				});
				CustomDialog dialog = alert.create();
				dialog.show();
				ErrorItem.addErrorLog(LoginHelper.getLoggedInMSISDN(), "App start: Could not log in to MAG");	
            } else {
            	VariableManager.preLoginSetup(MyApplication.getAppContext());
            	Intent i1 = new Intent(Login.this, MainViewPager.class);	 
    			startActivity(i1);
    			current_activity.finish();
            }
	    }
	}	
	
	/**
	 * Checks the connection in the background after the login section appears and sets the hotspot
	 * image and button from the result. M14D shows the self-service image and any other failure
	 * the no-hotspot image, both with the button disabled; success shows the account image with
	 * the button enabled.
	 */
	private class handleMTNModemRunnable implements Runnable {
	    Context context;

	    public handleMTNModemRunnable(Context context) {
	        this.context = context;
	    }

	    public void run() {
	    	Hashtable<String, String> result = new Hashtable<String, String>();
	    	try {
             	result = LoginHelper.getInstance().checkMTNConnection();
             	Log.i(DEBUG_NAME,result.toString());
             	
             	// The same M14D update is applied again after the try block, so the image and
             	// button end up the same whichever branch runs.
             	if( result.get("status").compareTo("M14D") == 0) {
             		Log.i(DEBUG_NAME,"M14D hotspot inside try not catch");
	        			runOnUiThread(new Runnable() {
	        				
	        				public void run() {
	        					ImageView hotspot_image 	= ((ImageView)findViewById(R.id.login_hotspot_image));
	        					Button hotspot_button		= ((Button)findViewById(R.id.login_hotspot));
	        					hotspot_image.setImageResource(R.drawable.mtn_self_service_pic);
	        					hotspot_button.setEnabled(false);
	        				}
		    			});	
             	}
             } catch (Exception e) {
             	// Gives the failure a non-success status, so it takes the no-hotspot branch below
             	// instead of leaving the result without a status.
             	result.put("status", "10000");
             }
             
             if( result.get("status").compareTo("M14D") == 0) {
             	Log.i(DEBUG_NAME,"M14D hotspot");
		        		runOnUiThread(new Runnable() {
		        			
		                	public void run() {
		                		ImageView hotspot_image 	= ((ImageView)findViewById(R.id.login_hotspot_image));
		    					Button hotspot_button		= ((Button)findViewById(R.id.login_hotspot));
		    					hotspot_image.setImageResource(R.drawable.mtn_self_service_pic);
		    					hotspot_button.setEnabled(false);
	        				}
		    			});	
             } else if(result.get("status").compareTo("success") != 0)
             {
	        		runOnUiThread(new Runnable() {
	        			
	                	public void run() {
	                		ImageView hotspot_image 	= ((ImageView)findViewById(R.id.login_hotspot_image));
	    					Button hotspot_button		= ((Button)findViewById(R.id.login_hotspot));
	    					hotspot_image.setImageResource(R.drawable.view_account_info_no_hotspot);
	    					hotspot_button.setEnabled(false);

	        				}
	    				});	
             } else {
            	 // Only a "success" status enables the hotspot button, which is what lets the
            	 // login_hotspot click start a refresh.
            	 runOnUiThread(new Runnable() {
	        			
		                	public void run() {
		                		ImageView hotspot_image 	= ((ImageView)findViewById(R.id.login_hotspot_image));
		    					Button hotspot_button		= ((Button)findViewById(R.id.login_hotspot));
		    					hotspot_image.setImageResource(R.drawable.view_account_info);
		    					hotspot_button.setEnabled(true);
		    				}
		    			});	
             } 
	    }
	}
}
