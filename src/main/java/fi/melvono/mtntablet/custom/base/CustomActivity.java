/*
 * Base screen for the app's activities that sets up the window title and runs the two-phase phone
 * number login. onCreate chooses between no title and a custom title bar, using manifest meta-data
 * and an intent extra. doLogin starts phase 1 on a background thread. Phase 1 either goes straight
 * into phase 2, opens AuthWebView and waits for its result in onActivityResult, or broadcasts a
 * login_end or login_error intent. Each outcome intent is also kept in pending_intent, and
 * onResume sends it again, so a screen that was not listening when the outcome arrived still
 * receives it.
 */
package fi.melvono.mtntablet.custom.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import fi.melvono.mtntablet.MyApplication;
import fi.melvono.mtntablet.R;
import fi.melvono.mtntablet.helper.SimHelper;
import fi.melvono.mtntablet.helper.StateHelper;
import fi.melvono.mtntablet.server_interface.AuthWebView;
import fi.melvono.mtntablet.server_interface.BalanceHelper;
import fi.melvono.mtntablet.server_interface.LoginHelper;
import fi.melvono.mtntablet.server_interface.UsageHelper;

import java.util.Hashtable;

public abstract class CustomActivity extends Activity {

	private final String DEBUG_NAME = "[CustomActivity]";
	private boolean got_title_bar;
	/**
	 * Last login outcome intent. The login threads and onActivityResult write it, and onResume
	 * reads it. Only onCreate resets it to null, so every resume of this instance resends the same
	 * intent.
	 */
	public Intent pending_intent;
	private ProgressDialog progress_dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		pending_intent = null;

		Bundle activity_info_bundle = null;
		// Reads this activity's manifest meta-data. If the lookup throws, the bundle stays null
		// and the title bar choice depends on the intent extra alone.
		try {
			activity_info_bundle = getPackageManager().getActivityInfo(getComponentName(),
															 PackageManager.GET_META_DATA).metaData;
		} catch (NameNotFoundException e) {
			
		} catch (NullPointerException e) {
		}

		if (activity_info_bundle != null) {
			boolean is_launcher_activity = activity_info_bundle.getBoolean("fi.melvono.mtntablet.custom.base.customactivity.launcher_activity",
																		   false);
			// The meta-data boolean marks a launcher activity. Writing false into its own start
			// intent makes the read below choose no title bar, whatever the starting intent
			// carried.
			if (is_launcher_activity) {
				getIntent().putExtra("fi.melvono.mtntablet.custom.base.customactivity.got_title_bar",
									 false);
			}

		}
		
		// Defaults to true, so a screen started without the extra and not marked as launcher gets
		// the custom title bar. A caller can pass false to open a screen without it.
		got_title_bar = getIntent().getBooleanExtra("fi.melvono.mtntablet.custom.base.customactivity.got_title_bar",
												 true);
		// Window features have to be requested before setContentView, so this choice comes before
		// the layout is set.
		if (!got_title_bar) {
			// Hide title bar.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			// Display custom title bar.
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
				
		setContentView(R.layout.main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		// The resend runs on its own thread after a one second sleep, so the broadcast goes out
		// after this resume call has returned. An interrupted sleep only makes it go out sooner.
		if (pending_intent != null) {
			Thread thread = new Thread(null, new Runnable() {
								public void run() {
									try {
										Thread.sleep(1000);
									} catch (Exception e) {
									
									}
									sendBroadcast(pending_intent);
								}
							}, "ResendThread");
			thread.start();
		}
		
		// The flag is static on StateHelper, so it is shared by every screen. Once
		// retrieveLastState reports success, later resumes skip the restore; after a failure it is
		// tried again on the next resume.
		if (!StateHelper.static_data_available) {
			// Retrieve last state.
			StateHelper.static_data_available = StateHelper.retrieveLastState();
		}
		
		super.onResume();
	}
	
	@Override
	public void onWindowFocusChanged(boolean has_focus) {
		super.onWindowFocusChanged(has_focus);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}
	
	public void setButtonRefreshVisible() {
		((ImageView)findViewById(R.id.title_bar_refresh)).setVisibility(View.VISIBLE);
	}
	
	/**
	 * The refresh icon is found by id in this window, so the current layout or title bar has to
	 * contain it. INVISIBLE keeps the space it takes in the bar.
	 */
	public void setButtonRefreshInVisible() {
		((ImageView)findViewById(R.id.title_bar_refresh)).setVisibility(View.INVISIBLE);
	}

	/**
	 * Starts login for the number on a thread named LoginThread, so the server calls of both
	 * phases stay off the UI thread. The activity itself is passed on as the context for both
	 * phases.
	 */
	public void doLogin(Context context, String mobile_number) {
		
		Thread thread = new Thread(null, new LoginRunnablePhase1(this, mobile_number),
								   "LoginThread");
		thread.start();
	}
	
    @Override
    protected void onActivityResult(int request_code, int result_code, Intent data) {
    	// Only results from AuthWebView are handled here; every request code reaches the
    	// superclass call at the end.
    	if (request_code == AuthWebView.AUTH_WEBVIEW_REQUEST_CODE) {
	    	// RESULT_OK brings status, token and msisdn extras from the web view. A missing status
	    	// extra would make compareTo throw.
	    	if (result_code == RESULT_OK) {
    			String status = data.getStringExtra("fi.melvono.mtntablet.server_interface.authwebview.status");
    			String token = data.getStringExtra("fi.melvono.mtntablet.server_interface.authwebview.token");
    			String msisdn = data.getStringExtra("fi.melvono.mtntablet.server_interface.authwebview.msisdn");
    			// On success, Phase 2 runs on a login thread, off the thread that delivers the
    			// activity result.
    			if (status.compareTo("success") == 0) {
    				// Login process second step.
    				new Thread(null, new LoginRunnablePhase2(this, msisdn, token), "LoginThread").start();

    			} else {
    				// Login failed.
					Intent intent = new Intent();
					intent.putExtra("fi.melvono.mtntablet.broadcast.status",
									status);
					intent.putExtra("fi.melvono.mtntablet.broadcast.error_desc",
									"");
					intent.putExtra("fi.melvono.mtntablet.broadcast.display_message",
									"");
					intent.putExtra("fi.melvono.mtntablet.broadcast.msisdn",
									msisdn);
					// Kept in pending_intent, so the resend on resume reaches the receivers, which
					// register only once this screen resumes.
					intent.setAction("fi.melvono.mtntablet.action.login_end");
					intent.setPackage(getPackageName());
					pending_intent = intent;
					// Also sent at once, for any receiver that is already registered.
					sendBroadcast(intent);					
    			}
    		} else  {
    			// Any result other than RESULT_OK counts as a cancel, for example the user backing
    			// out of the web view.
    			if (progress_dialog != null) {
    				progress_dialog.dismiss();
    			}
				Toast msg = Toast.makeText(this, "Authentication canceled, cannot continue",
							Toast.LENGTH_LONG);
					msg.setGravity(Gravity.CENTER,
					    msg.getXOffset() / 2, msg.getYOffset() / 2);
					msg.show();	    		
					// The screen waiting for the login is told it ended. The receivers register on
					// resume, which follows this call, so the resend on resume delivers it.
					Intent intent = new Intent();
					intent.putExtra("fi.melvono.mtntablet.broadcast.reason",
									"Authentication canceled");
					intent.setAction("fi.melvono.mtntablet.action.login_error");
					intent.setPackage(getPackageName());
					pending_intent = intent;
	    	} 
    	}
    
    	super.onActivityResult(request_code, result_code, data);
    }
    
	// --------------------------------------------------------------------------------
    // Inner classes.
    // --------------------------------------------------------------------------------

    private class LoginRunnablePhase1 implements Runnable {
    	
    	/**
    	 * Number the user entered. It goes to the server and to AuthWebView, and every login_end
    	 * broadcast carries it as the msisdn extra.
    	 */
    	String mobile_number;    	
    	Context context;	
    	
    	public LoginRunnablePhase1(Context context, String mobile_number) {
    		this.context = context;
    		this.mobile_number = mobile_number;
    	}
    	
    	/**
    	 * Runs on LoginThread. Any exception, including a failed server call, ends in a
    	 * login_error broadcast.
    	 */
    	public void run() {
    		try {
    			// Login, phase 1.
    			Hashtable<String, String> result = 
    				LoginHelper.getInstance().doLoginPhase1(mobile_number);
    			
        		Log.i(DEBUG_NAME, "" + result.get("status"));					// DEBUG

        		// The order of checks matters. A success status wins even if a redirect_url is
        		// also present, and phase 2 then runs on this same thread with the returned token.
        		// A missing status key makes get return null and compareTo throw, and the catch
        		// below turns that into login_error.
        		if (result.get("status").compareTo("success") == 0) {
    			
    				// Everything is ok, ready to proceed.
    				new LoginRunnablePhase2(context, mobile_number, result.get("token")).run();
        		
        		} else if (result.containsKey("redirect_url")) {

        			// Getting redirect to authentication page.
    				Intent intent = new Intent(context, AuthWebView.class);
    				// AuthWebView receives the number and the redirect URL to open.
    				intent.putExtra("fi.melvono.mtntablet.server_interface.authwebview.msisdn",
									mobile_number);
    				intent.putExtra("fi.melvono.mtntablet.server_interface.authwebview.url",
									result.get("redirect_url"));    				
    				// The outcome comes back through onActivityResult.
    				startActivityForResult(intent, AuthWebView.AUTH_WEBVIEW_REQUEST_CODE);

        		} else if (result.get("status").compareTo("M14D") == 0) {
        		
    				// Problem with login process, display error message.
    				Intent intent = new Intent();
    				// M14D produces the same login_end intent as any other failure. It carries the
    				// server status, its errorDescription and the unexpected_login_error text for
    				// display.
    				intent.putExtra("fi.melvono.mtntablet.broadcast.status",
    								result.get("status"));
    				intent.putExtra("fi.melvono.mtntablet.broadcast.error_desc",
    								result.get("errorDescription"));
    				intent.putExtra("fi.melvono.mtntablet.broadcast.display_message",
    								context.getResources().getString(R.string.unexpected_login_error));
					intent.putExtra("fi.melvono.mtntablet.broadcast.msisdn",
									mobile_number);
    				intent.setAction("fi.melvono.mtntablet.action.login_end");
    				// pending_intent holds the same object that setPackage changes next, so the
    				// resend on resume also goes only to this app's package.
    				pending_intent = intent;
    				intent.setPackage(getPackageName());
    				sendBroadcast(intent);
	        			
        		} else {
    			
    				// Problem with login process, display error message.
    				Intent intent = new Intent();
    				intent.putExtra("fi.melvono.mtntablet.broadcast.status",
    								result.get("status"));
    				intent.putExtra("fi.melvono.mtntablet.broadcast.error_desc",
    								result.get("errorDescription"));
    				intent.putExtra("fi.melvono.mtntablet.broadcast.display_message",
    								context.getResources().getString(R.string.unexpected_login_error));
					intent.putExtra("fi.melvono.mtntablet.broadcast.msisdn",
									mobile_number);
    				intent.setAction("fi.melvono.mtntablet.action.login_end");
    				pending_intent = intent;
    				intent.setPackage(getPackageName());
    				sendBroadcast(intent);
        		}

        	} catch (Exception e) {
        		e.printStackTrace();
        		Intent intent = new Intent();
        	    // e.getMessage() can be null, and then the reason extra is null.
        	    intent.putExtra("fi.melvono.mtntablet.broadcast.reason",
						        e.getMessage());
        	    intent.setAction("fi.melvono.mtntablet.action.login_error");
        	    intent.setPackage(getPackageName());
        	    pending_intent = intent;
        	    sendBroadcast(intent);
        	}
    	}
    }

    private class LoginRunnablePhase2 implements Runnable {
    	
    	/**
    	 * Token from phase 1 or from AuthWebView. doLoginPhase2 exchanges it for the access token.
    	 */
    	String grant_token;
    	String mobile_number;    	
    	Context context;	
    	
	    public LoginRunnablePhase2(Context context, String mobile_number, String grant_token) {
    		this.context = context;
    		this.mobile_number = mobile_number;
    		this.grant_token = grant_token;
    	}
    	
    	/**
    	 * Both refreshes run before either result is checked, so usage history is fetched even
    	 * when the balance fetch failed. status and error_desc are empty only when both report
    	 * success, so an empty status in login_end marks a completed login.
    	 */
    	public void run() {
    		String status;
			String error_desc;
			
    		try {

    			// Fetch access token.
    			LoginHelper.getInstance().doLoginPhase2(mobile_number, grant_token);

    			// Fetch account balance.
    			Hashtable<String, String> result_balance = 
    				BalanceHelper.getInstance().refreshBalanceData();

    			// Fetch usage history.
    			Hashtable<String, String> result_usage = 
    				UsageHelper.getInstance().refreshUsageHistory();
    			
    			// Balance is checked first; if it failed, its status and description are reported
    			// and the usage result is ignored. For example, balance success with usage status
    			// X reports X together with the usage errorDescription.
    			if (result_balance.get("status").compareTo("success") == 0) {
            		if (result_usage.get("status").compareTo("success") == 0) {
	            		
            			// Carry on, everything went well.
	            		status = "";
	            		error_desc = "";
            		} else {
						
            			// Problem fetching usage history.
						status = result_usage.get("status");
						error_desc = result_usage.get("errorDescription");
						// On either failure the stored MSISDN, the access and refresh tokens and
						// the logged-in number are all set to empty, so no partial login stays
						// stored.
						SimHelper.setMSISDN(MyApplication.getAppContext(), "");
		    			LoginHelper.setAccessToken("");
		    			LoginHelper.setRefreshToken("");
		    			LoginHelper.setLoggedInMSISDN("");
            		}
        		} else {
    			
        			// Problem fetching account balance.
    				status = result_balance.get("status");
    				error_desc = result_balance.get("errorDescription");
    				SimHelper.setMSISDN(MyApplication.getAppContext(), "");
	    			LoginHelper.setAccessToken("");
	    			LoginHelper.setRefreshToken("");
	    			LoginHelper.setLoggedInMSISDN("");
        		}
    			
				// Send login finished.
				Intent intent = new Intent();
				intent.putExtra("fi.melvono.mtntablet.broadcast.status",
								status);
				intent.putExtra("fi.melvono.mtntablet.broadcast.error_desc",
								error_desc);
				intent.putExtra("fi.melvono.mtntablet.broadcast.display_message",
								"");
				intent.putExtra("fi.melvono.mtntablet.broadcast.msisdn",
								mobile_number);
				intent.setAction("fi.melvono.mtntablet.action.login_end");
				intent.setPackage(getPackageName());
				// Stored before sending, so onResume can deliver this outcome again.
				pending_intent = intent;
				sendBroadcast(intent);

        	} catch (Exception e) {
        		// An exception from doLoginPhase2 or either refresh skips the status checks. This
        		// path sends login_error with the exception message and leaves the stored MSISDN
        		// and tokens as they are.
        		e.printStackTrace();
        		Intent intent = new Intent();
        	    intent.putExtra("fi.melvono.mtntablet.broadcast.reason",
						        e.getMessage());
        	    intent.setAction("fi.melvono.mtntablet.action.login_error");
        	    intent.setPackage(getPackageName());
        	    pending_intent = intent;
        	    sendBroadcast(intent);
        	}
    	}
    }

}
