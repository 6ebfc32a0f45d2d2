/*
 * Shows a help screen for logging in, using the last used number and the error status and
 * description passed in the launching intent. onCreate fills the heading, text and buttons in a
 * custom italic font and picks one of two step images by StateHelper.connection_trusted. It then
 * posts a delayed runnable that scales that image to its scroll layout's height once layout has
 * run. The OK button closes the screen. The report button opens a dialog whose Send action logs
 * the entered details, together with the intent values kept in fields, through
 * ErrorItem.addErrorLog and then closes the screen.
 */
package fi.melvono.mtntablet.screen;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import fi.melvono.mtntablet.R;
import fi.melvono.mtntablet.custom.base.CustomActivity;
import fi.melvono.mtntablet.custom.widget.CustomDialog;
import fi.melvono.mtntablet.datatypes.ErrorItem;
import fi.melvono.mtntablet.helper.FontHelper;
import fi.melvono.mtntablet.helper.MiscHelper;
import fi.melvono.mtntablet.helper.StateHelper;

public class LoginHelp extends CustomActivity 
{
	private final String DEBUG_NAME = "[LoginHelp]";
	/**
	 * Created in onCreate on the main thread, so runnables posted to it run on that thread, where
	 * the views can be changed.
	 */
	private Handler my_handler;
	/**
	 * Kept so the anonymous dialog listeners can reach the activity, since inside them "this"
	 * means the listener.
	 */
	private CustomActivity current_activity;
	/**
	 * The three fields below are set once in onCreate and read later by the report dialog; each is
	 * null when its extra was not supplied.
	 */
	private String last_used_number;
	private String error_status;
	private String error_desc;
	//---------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // The layout must be set before any findViewById below, or those lookups return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_help);
        current_activity = this; 
        my_handler = new Handler();
        
		// All setup sits in one try, so a failure such as a missing font asset skips the remaining
		// steps but leaves the screen open with the layout as inflated.
		try
		{
			//get input 
			last_used_number = getIntent().getStringExtra("fi.melvono.mtntablet.screen.lh.last_used_number");
			// getStringExtra returns null for an absent key, which the report later records as the
			// text "null".
			error_status = getIntent().getStringExtra("fi.melvono.mtntablet.screen.lh.error_status");
			error_desc = getIntent().getStringExtra("fi.melvono.mtntablet.screen.lh.error_desc");
			
	    	// The same typeface is rebuilt in createReportDialog, as no field keeps it.
	    	Typeface custom_typeface = Typeface.createFromAsset(getAssets(), FontHelper.getFontString(FontHelper.FONT_MYRIADPRO, 
	        															  FontHelper.FONT_TYPE_OTF, 
	        															  FontHelper.STYLE_ITALIC));
	    	((TextView) (findViewById(R.id.lh_heading))).setText(Html.fromHtml("Logging <font color='#"+Integer.toHexString(getResources().getColor(R.color.C3)).substring(2)+"'>into the myMTNza Application</font>"));
			((TextView) (findViewById(R.id.lh_text1))).setText(Html.fromHtml("The MTN application is specifically catered to ensure you have access to your account in the easiest possible way!<br/><br/>" +
																			"All we need is your mobile number and we will then send a security message to that number to authenticate its' use for the " +
																			"application. Please make sure to confirm the security messages in order to access your account."));
			
			
			((Button) (findViewById(R.id.lh_button_ok))).setText("Ok, got it");
			((Button) (findViewById(R.id.lh_button_report))).setText("Report issue");
			
			((TextView) (findViewById(R.id.lh_heading))).setTypeface(custom_typeface);
			((TextView) (findViewById(R.id.lh_text1))).setTypeface(custom_typeface);
			((Button) (findViewById(R.id.lh_button_ok))).setTypeface(custom_typeface);
			((Button) (findViewById(R.id.lh_button_report))).setTypeface(custom_typeface);

			
			//load the correct image
			if (StateHelper.connection_trusted == true)
				((ImageView) (findViewById(R.id.lh_image))).setImageDrawable(getResources().getDrawable(R.drawable.login_steps_trusted));
			else
				((ImageView) (findViewById(R.id.lh_image))).setImageDrawable(getResources().getDrawable(R.drawable.login_steps_untrusted));

			
			//delay the scaling of the image view until the layout has a height
			my_handler.postDelayed(new SetImageRunnable(this), 100);
		}
		catch (Exception e1)
		{
			//report the error and carry on
			e1.printStackTrace();				
		}		
    }
 
	/**
	 * Receives the clicked view; any id other than the two buttons is ignored.
	 */
	public void loginHelpClickHandler(View source)
    {
        switch (source.getId()) 
        {
	        case R.id.lh_button_ok:		
	        	// Closes only this help screen, returning to whatever activity launched it.
	        	finish();
	        	break;
	        	
	        case R.id.lh_button_report:		
	        	createReportDialog();
	        	break;
        }
    }   
	//---------------------------------------------------------------------
	//scale the image to the given height
	private void scaleImage(ImageView image_view, int scale_to_height)
	{
		// Called from SetImageRunnable after the layout delay, with the height of the image's
		// scroll layout.
		Drawable temp_drawable = image_view.getDrawable();
		// Without a drawable, or before the layout has a height, there is nothing to scale, and
		// the view is left unchanged.
		if(temp_drawable != null && scale_to_height > 0)
		{
			Bitmap temp_bitmap;
			// Assumes the image view holds a BitmapDrawable, as the drawables loaded in onCreate
			// are used here.
			temp_bitmap = ((BitmapDrawable)temp_drawable).getBitmap();
			int width = temp_bitmap.getWidth();
			int height = temp_bitmap.getHeight();
		
			// Height fixes the factor and width follows it, keeping the aspect ratio; for a
			// 300x400 bitmap and a 600 pixel layout the factor is 1.5, giving 450x600.
			float scale_factor = (float)scale_to_height / (float)height;
		
			Matrix temp_matrix = new Matrix();
			temp_matrix.postScale(scale_factor, scale_factor);
		
			// Passing true filters the bitmap while scaling, which smooths the enlarged or reduced
			// image.
			temp_bitmap = Bitmap.createBitmap(temp_bitmap, 0, 0, width, height, temp_matrix, true);
			// The size is read back from the new bitmap because the scaled size is rounded to
			// whole pixels.
			width = temp_bitmap.getWidth();
			height = temp_bitmap.getHeight();
		
			temp_drawable = new BitmapDrawable(temp_bitmap);
			image_view.setImageDrawable(temp_drawable);
		
			// The cast relies on the image view's parent being a LinearLayout; the view is then
			// sized to exactly fit the scaled bitmap.
			LinearLayout.LayoutParams temp_parameters = (LinearLayout.LayoutParams)image_view.getLayoutParams();
			temp_parameters.width = width;
			temp_parameters.height = height;
			image_view.setLayoutParams(temp_parameters);
		
			Log.i("Test", "done");
		}
	}
	
	//scales the help image to the height of its scroll layout
	private class SetImageRunnable implements Runnable
	{
	    /**
	     * The activity whose views are looked up when the runnable runs.
	     */
	    Activity context;
	  
	    public SetImageRunnable(Activity context)
	    {
	        this.context = context;
	    }
	 
	    @Override
	    public void run()
	    {
	    	// If layout has not finished within the 100 ms delay the height is 0, scaleImage then
	    	// leaves the image unchanged, and nothing posts the runnable again.
	    	LoginHelp.this.scaleImage((ImageView) (context.findViewById(R.id.lh_image)), context.findViewById(R.id.lh_layout_image_scroll).getHeight());
	    }
	}
	//---------------------------------------------------------------------
	private void createReportDialog()
	{
		//get custom font
    	Typeface custom_typeface = Typeface.createFromAsset(getAssets(), FontHelper.getFontString(FontHelper.FONT_MYRIADPRO, 
    																							  FontHelper.FONT_TYPE_OTF, 
    																							  FontHelper.STYLE_ITALIC));
    	
		//error contact dialog
		final LinearLayout temp_layout = (LinearLayout) current_activity.getLayoutInflater().inflate(R.layout.dialog_report, null, false);

		//set text in data entry form
		((TextView) (temp_layout.findViewById(R.id.dr_text1))).setText("You tried to log in with the following number:");
		((TextView) (temp_layout.findViewById(R.id.dr_text2))).setText(""+last_used_number);
		((TextView) (temp_layout.findViewById(R.id.dr_text3))).setText("Your number (if different from the above):");
		((TextView) (temp_layout.findViewById(R.id.dr_text4))).setText("Describe your issue (optional):");
		((TextView) (temp_layout.findViewById(R.id.dr_text5))).setText("Did you receive a network message asking you to allow access for this application?");
		
		((TextView) (temp_layout.findViewById(R.id.dr_text1))).setTypeface(custom_typeface);
		((TextView) (temp_layout.findViewById(R.id.dr_text2))).setTypeface(custom_typeface);
		((TextView) (temp_layout.findViewById(R.id.dr_text3))).setTypeface(custom_typeface);
		((TextView) (temp_layout.findViewById(R.id.dr_text4))).setTypeface(custom_typeface);
		((TextView) (temp_layout.findViewById(R.id.dr_text5))).setTypeface(custom_typeface);
		
		//create dialog
    	CustomDialog.Builder alert = new CustomDialog.Builder(current_activity);

    	// The title is a view built by MiscHelper rather than plain text.
    	alert.setTitleTextView(MiscHelper.generateDialogTitleView(current_activity, "Report a login issue"));
		// The inflated form is kept final so the Send listener can read its fields when pressed.
		alert.setView(temp_layout);
 
		// Back and outside touches do not close the dialog, so only Send or Cancel ends it.
		alert.setCancelable(false);
		
		alert.setPositiveButton("Send", new DialogInterface.OnClickListener() 
		{
        	public void onClick(DialogInterface dialog, int id) 
        	{                           		
        		String error_list = "";
        		// Only the Wi-Fi network is queried; any other state, including no connection at
        		// all, is recorded as Mobile.
        		final String connection_used = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() ? "Wifi" : "Mobile";
        		String number = "";
        		String description = "";
        		// Set from the two radio buttons, becoming "not specified" when neither is
        		// checked.
        		String got_wig = "";

        		//get entered number
        		number = ((EditText) (temp_layout.findViewById(R.id.dr_number))).getText().toString();
        		//get entered description
        		description = ((EditText) (temp_layout.findViewById(R.id.dr_description))).getText().toString();
        		//get did got wig
        		if(((RadioButton) (temp_layout.findViewById(R.id.dr_option_wig_yes))).isChecked() == true)
        			got_wig = "got wig push";
        		else if(((RadioButton) (temp_layout.findViewById(R.id.dr_option_wig_no))).isChecked() == true)
        			got_wig = "did not get wig push";
        		else
        			got_wig = "not specified";
        		
        		//error
        		if(error_list.compareTo("") != 0)
        		{
        			Toast msg = Toast.makeText(current_activity, error_list, Toast.LENGTH_LONG);
        			// Centres the toast and halves its default offsets.
        			msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
        			msg.show();  
        		}
        		//data entered fine 
        		else
        		{
        			//message to user
        			Toast msg = Toast.makeText(current_activity, "Report has been sent. Thank you for your feedback", Toast.LENGTH_LONG);
        			// The thanks toast is shown before the log call below runs.
        			msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
        			msg.show();  
        			        			
        			// Logged under the last used number as key=value pairs split by "|", so values
        			// that themselves contain "|" blur the field boundaries.
        			ErrorItem.addErrorLog(last_used_number, 
        								  "User Report: " +
        								  "last_used_number="+last_used_number+"|" +
        								  "number="+number+"|" +
        								  "description="+description+"|" +
        								  "connection used="+connection_used+"|" +
        								  "got_wig="+got_wig+"|"+
        								  "response status="+error_status+"|"+
        								  "response error description="+error_desc);

					// Closing the dialog before finish keeps it from outliving the activity, and
					// finishing also leaves the help screen.
					dialog.cancel(); 
					finish();
        		}
        	}
        });
		
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{
        	public void onClick(DialogInterface dialog, int id) 
        	{
				// Cancel only dismisses the dialog; the help screen stays open and nothing is
				// logged.
				dialog.cancel();
		  	}
        });
		
        //show dialog
    	alert.create().show();
	}
	//---------------------------------------------------------------------
}
