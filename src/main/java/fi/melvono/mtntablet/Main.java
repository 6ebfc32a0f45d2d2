/*
 * Runs the launch screen: it sets up the shared helpers, starts the zone, omni and error-log
 * services, and plays a card-flip intro before sending the user on. On the first window focus it
 * schedules eight flips on the UI-thread handler. Each flip turns the "a" image to 90 degrees,
 * swaps in the "b" image and turns that back to flat. A background thread waits out the intro,
 * then starts another thread that asks the server for the app version. That thread posts its
 * outcome to the UI thread, which shows a forced or optional update dialog or opens Login, and
 * then finishes this activity.
 */
package fi.melvono.mtntablet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import fi.melvono.mtntablet.custom.animation.Flip3dAnimation;
import fi.melvono.mtntablet.custom.base.CustomActivity;
import fi.melvono.mtntablet.custom.widget.CustomDialog;
import fi.melvono.mtntablet.helper.MiscHelper;
import fi.melvono.mtntablet.helper.StateHelper;
import fi.melvono.mtntablet.screen.Login;
import fi.melvono.mtntablet.server_interface.AppVersionHelper;
import fi.melvono.mtntablet.server_interface.ServerInterface;
import fi.melvono.mtntablet.service.ErrorLogService;
import fi.melvono.mtntablet.service.OmniService;
import fi.melvono.mtntablet.service.ZoneService;

import java.util.Hashtable;
import java.util.List;

public class Main extends CustomActivity
{
    /**
     * Set to this in onCreate. The update dialogs and the finish() calls all go through it, and
     * the version runnables pass it as their Context.
     */
    private Activity current_activity;
    private ProgressDialog progress_dialog;
    private boolean first_focus;
	private boolean pending_state_refresh;
	boolean init_done;
	private int pending_activity_to_launch;
	
	private boolean tried_relogin;
	/**
	 * Set in onDestroy and read by AppVersionResultRunnable on the UI thread, so a result that
	 * arrives after a configuration-change teardown is dropped.
	 */
	private boolean recreated;
	
	private String DEBUG_NAME="[" + Main.class.getSimpleName() + "]";
	
	/**
	 * Built with the activity on the main thread, so every flip posted here runs on the UI thread,
	 * where views may be changed.
	 */
	private Handler mHandler = new Handler();
	private ImageView image11a;
	private ImageView image11b;
	private ImageView image12a;
	private ImageView image12b;
	private ImageView image21a;
	private ImageView image21b;
	private ImageView image22a;
	private ImageView image22b;
	private ImageView image31a;
	private ImageView image31b;
	private ImageView image32a;
	private ImageView image32b;
	private ImageView image41a;
	private ImageView image41b;
	private ImageView image42a;
	private ImageView image42b;
	private static int FLIP_TIME = 1000; //ms
	private static int FLIP_WAIT_TIME = 200; //ms
	private static int FLIP_SECOND_ROW_WAIT_TIME = 300; //ms	
	private static int FLIP_START_TIME = 1000; //ms
	private static int INTRO_TOTAL_TIME = 4000; //ms
	private static int GO_TO_INSTRUCTIONS_POPUP = 10;
	private static int GO_TO_LOGIN_SCREEN = 20;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // init_done comes from onSaveInstanceState. first_focus starts true in every instance: the
        // version check's result reaches only the instance that asked, so a recreated activity
        // runs the intro and the check again.
        if (savedInstanceState != null) {
        	init_done = savedInstanceState.getBoolean("init_done");
        	first_focus = true;
        } else {
        	init_done = false;
        	first_focus = true;
        }
        	
        // A fresh launch has a null bundle, so init_done is false and every step below runs.
        if (!init_done) {
        
	        VariableManager.initDatabase(MyApplication.getAppContext());
	        VariableManager.init(true);
	        ServerInterface.init(true);
	        StateHelper.resetState();
	        
	        
	        current_activity = this;
	        pending_state_refresh = false;
	        tried_relogin = false;
	        pending_activity_to_launch = -1;
	        
	        
	        //refresh zone status
	        Intent service_intent1 = new Intent(this, ZoneService.class);
	        startService(service_intent1);

	        //refresh omni status
	        Intent service_intent2 = new Intent(this, OmniService.class);
	        startService(service_intent2);

	        //refresh error logs
	        Intent service_intent3 = new Intent(this, ErrorLogService.class);
	        startService(service_intent3);
	        // The error-log alarm action is broadcast once right away, so the first error-log pass
	        // does not wait for an alarm.
	        Intent log_error_intent = new Intent();
	        log_error_intent.setAction("fi.melvono.mtntablet.action.errorlog_alarm_fire");
	        sendBroadcast(log_error_intent);
	        
	
	        // Each cell has two stacked images: the "a" image is shown first and is hidden halfway
	        // through its flip, when the "b" image is turned in.
	        image11a = (ImageView) findViewById(R.id.flip_image11a);
	        image11b = (ImageView) findViewById(R.id.flip_image11b);
	        image12a = (ImageView) findViewById(R.id.flip_image12a);
	        image12b = (ImageView) findViewById(R.id.flip_image12b);
	        
	        image21a = (ImageView) findViewById(R.id.flip_image21a);
	        image21b = (ImageView) findViewById(R.id.flip_image21b);
	        image22a = (ImageView) findViewById(R.id.flip_image22a);
	        image22b = (ImageView) findViewById(R.id.flip_image22b);
	        
	        image31a = (ImageView) findViewById(R.id.flip_image31a);
	        image31b = (ImageView) findViewById(R.id.flip_image31b);
	        image32a = (ImageView) findViewById(R.id.flip_image32a);
	        image32b = (ImageView) findViewById(R.id.flip_image32b);
	        
	        image41a = (ImageView) findViewById(R.id.flip_image41a);
	        image41b = (ImageView) findViewById(R.id.flip_image41b);
	        image42a = (ImageView) findViewById(R.id.flip_image42a);
	        image42b = (ImageView) findViewById(R.id.flip_image42b);

		}
        
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	IntentFilter filter;
    	
    	filter = new IntentFilter();
        filter.addAction(VariableManager.ACTION_LOGIN_END);
        filter.addAction(VariableManager.ACTION_LOGIN_ERROR);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }
    
    @Override
    public void onDestroy() {
    	// Read before super; it is true only when the activity is being torn down for a
    	// configuration change and will be recreated.
    	recreated = isChangingConfigurations();
    	super.onDestroy();
    }
    

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		
		
		// first_focus limits this to one schedule per instance; a later focus loss and regain does
		// not replay the intro.
		if (first_focus && hasFocus )
		{
			first_focus = false;
			
			
			// Start times from focus are 1000, 1200, 1300 and 1500 ms. Each flip has two 1000 ms
			// halves, so the last one ends at about 1500 + 2000 = 3500 ms, inside
			// INTRO_TOTAL_TIME.
			mHandler.postDelayed(new RoatationRunnable(image11a, image11b), FLIP_START_TIME);
	        mHandler.postDelayed(new RoatationRunnable(image12a, image12b), FLIP_START_TIME+FLIP_WAIT_TIME);
	        mHandler.postDelayed(new RoatationRunnable(image21a, image21b), FLIP_START_TIME+FLIP_SECOND_ROW_WAIT_TIME);
	        mHandler.postDelayed(new RoatationRunnable(image22a, image22b), FLIP_START_TIME+FLIP_SECOND_ROW_WAIT_TIME+FLIP_WAIT_TIME);
	        
			// Rows three and four reuse the offsets of rows one and two, so each pair of rows
			// flips in step.
			mHandler.postDelayed(new RoatationRunnable(image31a, image31b), FLIP_START_TIME);
	        mHandler.postDelayed(new RoatationRunnable(image32a, image32b), FLIP_START_TIME+FLIP_WAIT_TIME);
	        mHandler.postDelayed(new RoatationRunnable(image41a, image41b), FLIP_START_TIME+FLIP_SECOND_ROW_WAIT_TIME);
	        mHandler.postDelayed(new RoatationRunnable(image42a, image42b), FLIP_START_TIME+FLIP_SECOND_ROW_WAIT_TIME+FLIP_WAIT_TIME);

	        // check the app version once the intro animation has finished
	        Runnable run_app_version_thread = new Runnable() {
	    		// The sleep runs on its own thread, so the UI thread stays free to run the flips.
	    		// The check starts 4000 ms after focus, after the last flip should have ended.
	    		public void run() {
                    try {
	        			Thread.sleep(INTRO_TOTAL_TIME);
	        			// The server call gets a further thread, and its result comes back only
	        			// through runOnUiThread inside AppVersionRunnable.
	        			Thread thread =  new Thread(null, new AppVersionRunnable(current_activity), "AppVersionScreenRunnable");
	                    thread.start();
                       
                    } catch (InterruptedException e) {
						e.printStackTrace();
					}
	    		}
	    	};
	    	Thread thread =  new Thread(run_app_version_thread, "runAppVersionRunnable");
	        thread.start();              
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		// A recreated activity reads only init_done back; it replays the intro and the version
		// check, as the instance that started them is gone.
		savedInstanceState.putBoolean("init_done", init_done);
		savedInstanceState.putBoolean("first_focus", first_focus);
		super.onSaveInstanceState(savedInstanceState);
    }
	
	/**
	 * Runs the first half of a flip, turning image1 from start to end degrees about its centre.
	 * For a 200×100 view the pivot is (100, 50). When that half ends, the listener starts the
	 * swap.
	 */
	private void applyRotation(float start, float end, ImageView image1, ImageView image2) {
        // Find the center of image
        final float centerX = image1.getWidth() / 2.0f;
        final float centerY = image1.getHeight() / 2.0f;

        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        final Flip3dAnimation rotation =
                new Flip3dAnimation(start, end, centerX, centerY);
        rotation.setDuration(FLIP_TIME);
        // Fill-after holds image1 edge-on at 90 degrees until SwapViews hides it, so it does not
        // flash back to flat.
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new DisplayNextView(image1, image2));

        image1.startAnimation(rotation);
    }

	
    /**
	 * This class listens for the end of the first half of the animation. 
	 * It then posts a new action that effectively swaps the views when the container
	 * is rotated 90 degrees and thus invisible.
	 */
	public final class DisplayNextView implements Animation.AnimationListener {
	    ImageView image1;
	    ImageView image2;
	    public DisplayNextView(ImageView image1, ImageView image2) {
	        this.image1 = image1; 
	        this.image2 = image2; 
	    }

	    public void onAnimationStart(Animation animation) { 
	    }

	    /**
	     * Posting defers the swap until after this callback returns, and keeps it on the UI
	     * thread.
	     */
	    public void onAnimationEnd(Animation animation) {
	        image1.post(new SwapViews(image1, image2));
	    }

	    public void onAnimationRepeat(Animation animation) {
	    }
	}
	
	public final class SwapViews implements Runnable {
		ImageView image1;
		ImageView image2;
	    public SwapViews(ImageView image1, ImageView image2) {
	    	this.image1 = image1; 
	    	this.image2 = image2; 
	    }

	    public void run() {
	        // The pivot is measured from image1 while it is still visible, before it is set GONE
	        // below.
	        final float centerX = image1.getWidth() / 2.0f;
	        final float centerY = image1.getHeight() / 2.0f;

	        image1.setVisibility(View.GONE);
	        image2.setVisibility(View.VISIBLE);
	        image2.requestFocus();

	        // Starting at -90 puts image2 edge-on on the far side, so turning it to 0 continues
	        // the same spin. The decelerate curve mirrors the accelerate curve of the first half.
	        Flip3dAnimation rotation = new Flip3dAnimation(-90.0f, 0.0f, centerX, centerY);

	        rotation.setDuration(FLIP_TIME);
	        rotation.setFillAfter(true);
	        rotation.setInterpolator(new DecelerateInterpolator());

	        image2.startAnimation(rotation);
	    }
	}
	
	/**
	 * Starts only the 0-to-90 half; the second half follows through DisplayNextView and SwapViews.
	 */
	private class RoatationRunnable implements Runnable {
		ImageView image1;
		ImageView image2;
	    public RoatationRunnable(ImageView image1, ImageView image2) {
	    	this.image1 = image1;
	    	this.image2 = image2;
	    }

	    public void run() {
	    	applyRotation(0.0f, 90.0f, image1, image2);
	    }
	}
	
	private class AppVersionResultRunnable implements Runnable {
		Context context;
		String type;
		String details;
		String latest_version;
	    public AppVersionResultRunnable(Context context, String type, String details, String latest_version) {
	    	this.context=context;
	    	this.type=type;
	    	this.details=details;
	    	this.latest_version=latest_version;
	    }

	    /**
	     * Runs on the UI thread. type is matched exactly against the two update strings, and any
	     * other value opens Login.
	     */
	    public void run() {
	    	// An instance destroyed to be recreated drops its result; the new one runs its own check.
	    	if (recreated) {
	    		return;
	    	}
	    	try {
		    	
		    	// A forced update offers no way on to Login: the dialog cannot be cancelled, and
		    	// its only button ends the activity.
		    	if( type.compareTo("force update") == 0 ) {
                	CustomDialog.Builder alert = new CustomDialog.Builder(context);
                	alert.setTitleTextView(MiscHelper.generateDialogTitleView(context, "Update app"));
                	alert.setView(MiscHelper.generateDialogContentView(context, "Please note your current application version is outdated. An update is required.\n\nNew features include:\n\n" + details + "\n\nPlease press \"Continue\" to proceed."));
                	alert.setCancelable(false);
                    alert.setPositiveButton("Continue",
                	    new DialogInterface.OnClickListener() {
                		@Override
                		public void onClick(DialogInterface dialog, int id) {
                			Intent i = new Intent(Intent.ACTION_VIEW);
                			i.setData(Uri.parse("market://search?q=foo"));
                			List<ResolveInfo> list = current_activity.getPackageManager().queryIntentActivities(i, 0);
                			// The store details page is opened only when something resolves the
                			// market query; in either case the activity then finishes.
                			if(list.size()>0) {
                			    current_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + current_activity.getPackageName())));
                			}

                			current_activity.finish();
		                        dialog.cancel();
                		}
                	    });
                    CustomDialog alertDialog;
                    alertDialog = alert.create();
                    alertDialog.show();
                    
		    	} else if( type.compareTo("request update") == 0 ) {
		    		CustomDialog.Builder alert = new CustomDialog.Builder(context);
                	alert.setTitleTextView(MiscHelper.generateDialogTitleView(context, "Update available"));
                	alert.setView(MiscHelper.generateDialogContentView(context, "Please note a new version of the application is avaialble.\n\nNew features include:\n\n" + details + "\n\nWould you like to upgrade to version " + latest_version + "?"));
                	alert.setCancelable(false);
                    alert.setPositiveButton("Yes, please",
                	    new DialogInterface.OnClickListener() {
                		@Override
                		public void onClick(DialogInterface dialog, int id) {
                			Intent i = new Intent(Intent.ACTION_VIEW);
                			i.setData(Uri.parse("market://search?q=foo"));
                			List<ResolveInfo> list = current_activity.getPackageManager().queryIntentActivities(i, 0);
                			if(list.size()>0) {
                			    current_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + current_activity.getPackageName())));
                			}

                			current_activity.finish();
		                        dialog.cancel();
                		}
                	    });
                    // Declining an optional update goes on to Login exactly as the no-update path
                    // does.
                    alert.setNegativeButton("Continue",
                			new DialogInterface.OnClickListener() {
                		public void onClick(DialogInterface dialog, int id) {

                			Intent i = new Intent(Main.this, Login.class);
    					startActivity(i);
                			current_activity.finish();
                			dialog.cancel();
                		}
                		});    
                    CustomDialog alertDialog;
                    alertDialog = alert.create();
                    alertDialog.show();
		    	}
		    	else {
                	Intent i = new Intent(Main.this, Login.class);
    				startActivity(i);
                    current_activity.finish();
        		}
	    	}
	    	catch ( Exception e ) {
	    		Intent i = new Intent(Main.this, Login.class);
				startActivity(i);
                current_activity.finish();
	    	}
	    }
	}
	
	private class AppVersionRunnable implements Runnable {
		Context context;
	    public AppVersionRunnable(Context context) {
	    	this.context=context;
	    }

	    /**
	     * Runs off the UI thread. Each path, including a thrown exception, posts exactly one
	     * AppVersionResultRunnable.
	     */
	    public void run() {
	    	try{
    			Hashtable<String, String> version_info = AppVersionHelper.getInstance().doAPIupdate();

    		    	
    		   	// A missing "status" or "type" key makes get return null. The compareTo on it then
    		   	// throws, and the catch below turns that into "no update".
    		   	if( version_info.get("status").compareTo("success") == 0)
    		   	{
    		   	    //success 	
    		   		if( version_info.get("type").toLowerCase().compareTo("force update") == 0)
    		   		{
    		   			//force update
    		   			runOnUiThread(new AppVersionResultRunnable(current_activity, "force update", version_info.get("details"), version_info.get("latest_version")));
    		   	    
    		   		}
    		   		else if( version_info.get("type").toLowerCase().compareTo("request update") == 0)
    		   		{
    		   			//suggested update
    		   			runOnUiThread(new AppVersionResultRunnable(current_activity, "request update", version_info.get("details"), version_info.get("latest_version")));
    		   	    
    		   		}
    		   		else 
    		   		{
    		   			//no update
    		   			runOnUiThread(new AppVersionResultRunnable(current_activity, "no update", version_info.get("details"), version_info.get("latest_version")));
    		   	    
    		   		}
    		   	}
    		   	else {
    		   	//failure
    		   		runOnUiThread(new AppVersionResultRunnable(current_activity, "no update", "", ""));
    		   		
    		   	}
    		    	
    		}
          
    		catch(Exception e){
    			
    			e.printStackTrace();

    			runOnUiThread(new AppVersionResultRunnable(current_activity, "no update", "", ""));
    		}
	    }
	}

	
   
}
