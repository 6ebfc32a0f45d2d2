/*
 * Shows a full-screen instruction popup whose text and buttons depend on whether the caller
 * reports an active Wi-Fi connection. onCreate inflates a fixed layout and then builds one of two
 * vertical lists in code: a heading, a line of text, indented items, and buttons placed among
 * them. Every button either closes the screen at once with RESULT_OK, or opens the system Wi-Fi
 * settings under a request code. When the settings screen returns, onActivityResult closes the
 * screen with the same RESULT_OK, so the caller gets one identical result however the user leaves.
 * Back presses are swallowed, so the buttons and the settings round trip are the only ways the
 * code itself closes the screen.
 */
package fi.melvono.mtntablet.screen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioGroup;
import android.widget.TextView;

import fi.melvono.mtntablet.R;
import fi.melvono.mtntablet.helper.FontHelper;
import fi.melvono.mtntablet.server_interface.LoginHelper;

/*
 * Purpose: The purpose of this activity is to help guide users on setting up and using the correct interface
 * to use login with.
 */

public class ConnectionInstructions extends Activity{
	/**
	 * Tag passed to Log calls in this class. The brackets are part of the tag string itself.
	 */
	private static final String DEBUG_NAME = "[ConnectionInstructions]";
	
	/**
	 * Request code given to both startActivityForResult calls and checked in onActivityResult. Any
	 * other request code arriving there is ignored and the screen stays open.
	 */
	private static final int GO_TO_WIFI_SETTINGS = 0;
	/** The activity handler onCreate. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The platform requires the super call before anything else in onCreate, or it throws when
        // the method returns.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        setContentView(R.layout.how_to_connect_popup);

        // Container that receives the whole built list at the end of either branch. If the layout
        // has no view with this id, this is null and the final addView throws a
        // NullPointerException.
        LinearLayout instructions_layout = (LinearLayout) findViewById(R.id.connection_instructions_linear_layout);
        
        // Set that this will be the first instance of the instructions 
        LoginHelper.setFirstTimeUseApp(true);
        
        // A missing extra defaults to false, so a launch with no "wifi_on" extra shows the
        // non-Wi-Fi branch.
        boolean wifi_on = getIntent().getBooleanExtra("wifi_on", false);
        
        // Both branches build the same kind of structure with their own copies of every view and
        // margin. Any change to styling or spacing has to be made in both branches to keep the two
        // screens consistent.
        if(wifi_on){
        	// Get the bold italic and italic fonts so that we can apply to elements.
        	Typeface custom_typeface = Typeface.createFromAsset(getAssets(), FontHelper.getFontString(FontHelper.FONT_MYRIADPRO, FontHelper.FONT_TYPE_OTF, FontHelper.STYLE_ITALIC));
        	// The two style flags are combined with bitwise OR to request the bold italic file;
        	// this face is used only for the heading. Typeface.createFromAsset throws at runtime
        	// if the asset path that FontHelper returns does not exist.
        	Typeface custom_typeface2 = Typeface.createFromAsset(getAssets(), FontHelper.getFontString(FontHelper.FONT_MYRIADPRO, FontHelper.FONT_TYPE_OTF, FontHelper.STYLE_ITALIC | FontHelper.STYLE_BOLD));
        	LinearLayout layout_content = new LinearLayout(this);
        	layout_content.setOrientation(LinearLayout.VERTICAL);

        	// now add the title for this screen
        	TextView heading_text = new TextView(this);
        	heading_text.setText("WiFi Connection Detected");
        	heading_text.setTextAppearance(this, R.style.DialogTextTitle);
        	heading_text.setGravity(Gravity.CENTER_HORIZONTAL);
        	heading_text.setTypeface(custom_typeface2);
        	// The imported LayoutParams is LinearLayout.LayoutParams; the RadioGroup constants are
        	// just the inherited MATCH_PARENT and WRAP_CONTENT values. The weight of 1f only
        	// matters if the parent has spare height to share among its children.
        	heading_text.setLayoutParams(new LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,RadioGroup.LayoutParams.WRAP_CONTENT, 1f));
        	// Now define the margins for this element.
        	LinearLayout.LayoutParams layout_params = (LinearLayout.LayoutParams) heading_text.getLayoutParams();
        	layout_params.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()); // set the margin at the bottom
        	// Setting the params again after changing the margin makes the view request a new
        	// layout, which changing the field alone does not.
        	heading_text.setLayoutParams(layout_params);

        	TextView temp_text1 = new TextView(this);
        	temp_text1.setText("With this connection you can:");
        	temp_text1.setTextAppearance(this,R.style.DialogText);
        	temp_text1.setTypeface(custom_typeface);
         	temp_text1.setLayoutParams(new LayoutParams(
                    RadioGroup.LayoutParams.MATCH_PARENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT, 1f));
        	// Now define the margins for this element.
        	LinearLayout.LayoutParams layout_params1 = (LinearLayout.LayoutParams) temp_text1.getLayoutParams();
        	// Same 12 dp bottom margin as the heading. Every text view and button in both branches
        	// gets this spacing.
        	layout_params1.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()); // set the margin at the bottom
        	temp_text1.setLayoutParams(layout_params1);

        	TextView temp_text2 = new TextView(this);
        	// Set the paddings
        	temp_text2.setPadding(10, 0, 0, 0);
        	// Html.fromHtml returns the text unchanged when it has no tags or entities, as here.
        	// Markup added later to this string would be rendered rather than shown as literal
        	// text.
        	temp_text2.setText(Html.fromHtml("Enter any MTN number to view its respective account information (if access is allowed)"));
        	temp_text2.setTextAppearance(this,R.style.DialogText);
        	temp_text2.setTypeface(custom_typeface);
        	temp_text2.setLayoutParams(new LayoutParams(
                    RadioGroup.LayoutParams.MATCH_PARENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT, 1f));
        	// Now define the margins for this element.
        	LinearLayout.LayoutParams layout_params2 = (LinearLayout.LayoutParams) temp_text2.getLayoutParams();
        	layout_params2.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()); // set the margin at the bottom
        	temp_text2.setLayoutParams(layout_params2);

        	TextView temp_text3 = new TextView(this);
        	// Same 10 px indent marks this line as a list item under the line of text above it.
        	temp_text3.setPadding(10, 0, 0, 0);
        	temp_text3.setText(Html.fromHtml("View the account information for your WiFi hotspot (if it is connected to the MTN network)"));
        	temp_text3.setTextAppearance(this,R.style.DialogText);
        	temp_text3.setTypeface(custom_typeface);
        	temp_text3.setLayoutParams(new LayoutParams(
        			RadioGroup.LayoutParams.MATCH_PARENT,
        			RadioGroup.LayoutParams.WRAP_CONTENT, 1f));
        	// Now define the margins for this element.
        	LinearLayout.LayoutParams layout_params3 = (LinearLayout.LayoutParams) temp_text3.getLayoutParams();
        	layout_params3.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()); // set the margin at the bottom
        	temp_text3.setLayoutParams(layout_params3);

        	TextView temp_text4 = new TextView(this);
        	// Heading line for the second group of options; it has no indent, like temp_text1.
        	temp_text4.setText("Alternatively, if you can turn off your devices WiFi you can:");
        	temp_text4.setTextAppearance(this,R.style.DialogText);
        	temp_text4.setTypeface(custom_typeface);
        	temp_text4.setLayoutParams(new LayoutParams(
        			RadioGroup.LayoutParams.MATCH_PARENT,
        			RadioGroup.LayoutParams.WRAP_CONTENT, 1f));
        	// Now define the margins for this element.
        	LinearLayout.LayoutParams layout_params4 = (LinearLayout.LayoutParams) temp_text4.getLayoutParams();
        	layout_params4.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()); // set the margin at the bottom
        	temp_text4.setLayoutParams(layout_params4);

        	TextView temp_text5 = new TextView(this);
        	temp_text5.setPadding(10, 0, 0, 0);
        	temp_text5.setText(Html.fromHtml("View the account information for the device you are holding (if it is connected to the MTN network)"));
        	temp_text5.setTextAppearance(this,R.style.DialogText);
        	temp_text5.setTypeface(custom_typeface);
        	temp_text5.setLayoutParams(new LayoutParams(
        			RadioGroup.LayoutParams.MATCH_PARENT,
        			RadioGroup.LayoutParams.WRAP_CONTENT, 1f));
        	// Now define the margins for this element.
        	LinearLayout.LayoutParams layout_params5 = (LinearLayout.LayoutParams) temp_text5.getLayoutParams();
        	layout_params5.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()); // set the margin at the bottom
        	temp_text5.setLayoutParams(layout_params5);

        	// First of three buttons in this branch; each copies the same style, background and
        	// margin steps.
        	Button button_enter_mtn_number = new Button(this);

        	button_enter_mtn_number.setText("Enter MTN number");
        	button_enter_mtn_number.setTextAppearance(this,R.style.DialogText);
        	button_enter_mtn_number.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_black_drawable));
        	button_enter_mtn_number.setTypeface(custom_typeface);
        	button_enter_mtn_number.setLayoutParams(new LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,RadioGroup.LayoutParams.WRAP_CONTENT, 1f));
        	// Now define the margins for this element.
        	LinearLayout.LayoutParams layout_params6 = (LinearLayout.LayoutParams) button_enter_mtn_number.getLayoutParams();
        	layout_params6.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()); // set the margin at the bottom
        	layout_params6.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()); // set the margin at the left
        	button_enter_mtn_number.setLayoutParams(layout_params6);
        	button_enter_mtn_number.setOnClickListener(new OnClickListener() {
        		@Override
        		public void onClick(View v){
        			setResult(RESULT_OK);
        			finish();
        		}
        	});

        	Button button_see_router_info = new Button(this);
        	button_see_router_info.setText("See my router's account information");
        	button_see_router_info.setTextAppearance(this,R.style.DialogText);
        	button_see_router_info.setTypeface(custom_typeface);
        	button_see_router_info.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_black_drawable));
        	button_see_router_info.setLayoutParams(new LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,RadioGroup.LayoutParams.WRAP_CONTENT, 1f));
        	// Now define the margins for this element.
        	LinearLayout.LayoutParams layout_params7 = (LinearLayout.LayoutParams) button_see_router_info.getLayoutParams();
        	layout_params7.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()); // set the margin at the bottom
        	layout_params7.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()); // set the margin at the left
        	button_see_router_info.setLayoutParams(layout_params7);
        	button_see_router_info.setOnClickListener(new OnClickListener() {
        		@Override
        		public void onClick(View v){
        			setResult(RESULT_OK);
        			finish();
        		}
        	});

        	Button button_wifi_settings = new Button(this);
        	// Button that leads to the system Wi-Fi settings instead of closing the screen.
        	button_wifi_settings.setText("Know how to turn off my WiFi");
        	button_wifi_settings.setTextAppearance(this,R.style.DialogText);
        	button_wifi_settings.setTypeface(custom_typeface);
        	button_wifi_settings.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_black_drawable));
        	button_wifi_settings.setLayoutParams(new LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,RadioGroup.LayoutParams.WRAP_CONTENT, 1f));
        	// Now define the margins for this element.
        	LinearLayout.LayoutParams layout_params8 = (LinearLayout.LayoutParams) button_wifi_settings.getLayoutParams();
        	layout_params8.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()); // set the margin at the bottom
        	layout_params8.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()); // set the margin at the left
        	button_wifi_settings.setLayoutParams(layout_params8);
        	button_wifi_settings.setOnClickListener(new OnClickListener() {
        		@Override
        		public void onClick(View v){
        			// Opens the system Wi-Fi settings over this screen. The screen stays open
        			// below it and is closed from onActivityResult once the settings screen
        			// returns.
        			startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), GO_TO_WIFI_SETTINGS);
        		}
        	});

        	// addView order sets the on-screen order: heading, line of text, the number-entry item
        	// and its button, the hotspot item and its button, then the Wi-Fi-off text, its item
        	// and the settings button.
        	layout_content.addView(heading_text);
        	layout_content.addView(temp_text1);
        	layout_content.addView(temp_text2);
        	layout_content.addView(button_enter_mtn_number);
        	layout_content.addView(temp_text3);
        	layout_content.addView(button_see_router_info);
        	layout_content.addView(temp_text4);
        	layout_content.addView(temp_text5);
        	layout_content.addView(button_wifi_settings);
        	// Attaching the finished list last places the whole group inside the inflated layout
        	// in one step.
        	instructions_layout.addView(layout_content);
        }
        else{
        	// Get the bold italic and italic fonts so that we can apply to elements.
        	Typeface custom_typeface = Typeface.createFromAsset(getAssets(), FontHelper.getFontString(FontHelper.FONT_MYRIADPRO, FontHelper.FONT_TYPE_OTF, FontHelper.STYLE_ITALIC));
        	// Same italic and bold italic faces as the Wi-Fi branch, loaded again because each
        	// branch keeps its own locals.
        	Typeface custom_typeface2 = Typeface.createFromAsset(getAssets(), FontHelper.getFontString(FontHelper.FONT_MYRIADPRO, FontHelper.FONT_TYPE_OTF, FontHelper.STYLE_ITALIC | FontHelper.STYLE_BOLD));
        	LinearLayout layout_content = new LinearLayout(this);
        	layout_content.setOrientation(LinearLayout.VERTICAL);

        	// now add the title for this screen
        	TextView heading_text = new TextView(this);
        	// Branch for no reported Wi-Fi connection; it uses the same structure with different
        	// text and only two buttons.
        	heading_text.setText("Internet Connection Detected");
        	heading_text.setTextAppearance(this, R.style.DialogTextTitle);
        	heading_text.setGravity(Gravity.CENTER_HORIZONTAL);
        	heading_text.setTypeface(custom_typeface2);
        	heading_text.setLayoutParams(new LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,RadioGroup.LayoutParams.WRAP_CONTENT, 1f));
        	// Now define the margins for this element.
        	LinearLayout.LayoutParams layout_params = (LinearLayout.LayoutParams) heading_text.getLayoutParams();
        	layout_params.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()); // set the margin at the bottom
        	heading_text.setLayoutParams(layout_params);

        	TextView temp_text1 = new TextView(this);
        	temp_text1.setText("With this connection you can:");
        	temp_text1.setTextAppearance(this,R.style.DialogText);
        	temp_text1.setTypeface(custom_typeface);
         	temp_text1.setLayoutParams(new LayoutParams(
                    RadioGroup.LayoutParams.MATCH_PARENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT, 1f));
        	// Now define the margins for this element.
        	LinearLayout.LayoutParams layout_params1 = (LinearLayout.LayoutParams) temp_text1.getLayoutParams();
        	layout_params1.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()); // set the margin at the bottom
        	temp_text1.setLayoutParams(layout_params1);

        	TextView temp_text2 = new TextView(this);
        	// Set the paddings
        	temp_text2.setPadding(10, 0, 0, 0);
        	// Same device-account text as temp_text5 in the Wi-Fi branch, here listed as the first
        	// option.
        	temp_text2.setText(Html.fromHtml("View the account information for the device you are holding (if it is connected to the MTN network)"));
        	temp_text2.setTextAppearance(this,R.style.DialogText);
        	temp_text2.setTypeface(custom_typeface);
        	temp_text2.setLayoutParams(new LayoutParams(
                    RadioGroup.LayoutParams.MATCH_PARENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT, 1f));
        	// Now define the margins for this element.
        	LinearLayout.LayoutParams layout_params2 = (LinearLayout.LayoutParams) temp_text2.getLayoutParams();
        	layout_params2.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()); // set the margin at the bottom
        	temp_text2.setLayoutParams(layout_params2);

        	TextView temp_text3 = new TextView(this);
        	// Unindented line that introduces the options available after turning Wi-Fi on.
        	temp_text3.setText(Html.fromHtml("Alternatively, if you turn on your device's WiFi you can:"));
        	temp_text3.setTextAppearance(this,R.style.DialogText);
        	temp_text3.setTypeface(custom_typeface);
        	temp_text3.setLayoutParams(new LayoutParams(
        			RadioGroup.LayoutParams.MATCH_PARENT,
        			RadioGroup.LayoutParams.WRAP_CONTENT, 1f));
        	// Now define the margins for this element.
        	LinearLayout.LayoutParams layout_params3 = (LinearLayout.LayoutParams) temp_text3.getLayoutParams();
        	layout_params3.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()); // set the margin at the bottom
        	temp_text3.setLayoutParams(layout_params3);

        	TextView temp_text4 = new TextView(this);
        	temp_text4.setPadding(10, 0, 0, 0);
        	// Plain setText, unlike the other items; for tag-free text the result on screen is the
        	// same as with Html.fromHtml.
        	temp_text4.setText("Enter any MTN number to view its respective account information (if access is allowed)");
        	temp_text4.setTextAppearance(this,R.style.DialogText);
        	temp_text4.setTypeface(custom_typeface);
        	temp_text4.setLayoutParams(new LayoutParams(
        			RadioGroup.LayoutParams.MATCH_PARENT,
        			RadioGroup.LayoutParams.WRAP_CONTENT, 1f));
        	// Now define the margins for this element.
        	LinearLayout.LayoutParams layout_params4 = (LinearLayout.LayoutParams) temp_text4.getLayoutParams();
        	layout_params4.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()); // set the margin at the bottom
        	temp_text4.setLayoutParams(layout_params4);

        	TextView temp_text5 = new TextView(this);
        	temp_text5.setPadding(10, 0, 0, 0);
        	// Same hotspot text as temp_text3 in the Wi-Fi branch, here placed under the
        	// turn-on-Wi-Fi heading.
        	temp_text5.setText(Html.fromHtml("View the account information for your WiFi hotspot (if it is connected to the MTN network)"));
        	temp_text5.setTextAppearance(this,R.style.DialogText);
        	temp_text5.setTypeface(custom_typeface);
        	temp_text5.setLayoutParams(new LayoutParams(
        			RadioGroup.LayoutParams.MATCH_PARENT,
        			RadioGroup.LayoutParams.WRAP_CONTENT, 1f));
        	// Now define the margins for this element.
        	LinearLayout.LayoutParams layout_params5 = (LinearLayout.LayoutParams) temp_text5.getLayoutParams();
        	layout_params5.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()); // set the margin at the bottom
        	temp_text5.setLayoutParams(layout_params5);

        	// Single button that closes the screen directly in this branch.
        	Button button_continue = new Button(this);

        	button_continue.setText("Continue");
        	button_continue.setTextAppearance(this,R.style.DialogText);
        	button_continue.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_black_drawable));
        	button_continue.setTypeface(custom_typeface);
        	button_continue.setLayoutParams(new LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,RadioGroup.LayoutParams.WRAP_CONTENT, 1f));
        	// Now define the margins for this element.
        	LinearLayout.LayoutParams layout_params6 = (LinearLayout.LayoutParams) button_continue.getLayoutParams();
        	layout_params6.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()); // set the margin at the bottom
        	layout_params6.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()); // set the margin at the left
        	button_continue.setLayoutParams(layout_params6);
        	button_continue.setOnClickListener(new OnClickListener() {
        		@Override
        		public void onClick(View v){
        			// Same RESULT_OK with no data as the buttons in the Wi-Fi branch, so the
        			// caller sees no difference between the two branches either.
        			setResult(RESULT_OK);
        			finish();
        		}
        	});

        	Button button_show_me_how = new Button(this);
        	button_show_me_how.setText("Show me how");
        	button_show_me_how.setTextAppearance(this,R.style.DialogText);
        	button_show_me_how.setTypeface(custom_typeface);
        	button_show_me_how.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_black_drawable));
        	button_show_me_how.setLayoutParams(new LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,RadioGroup.LayoutParams.WRAP_CONTENT, 1f));
        	// Now define the margins for this element.
        	LinearLayout.LayoutParams layout_params7 = (LinearLayout.LayoutParams) button_show_me_how.getLayoutParams();
        	layout_params7.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()); // set the margin at the bottom
        	layout_params7.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()); // set the margin at the left
        	button_show_me_how.setLayoutParams(layout_params7);
        	button_show_me_how.setOnClickListener(new OnClickListener() {
        		@Override
        		public void onClick(View v){
        			startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), GO_TO_WIFI_SETTINGS);
        		}
        	});

        	// Order here differs from the Wi-Fi branch: Continue follows the device item, and Show
        	// me how comes last, after both Wi-Fi-dependent items.
        	layout_content.addView(heading_text);
        	layout_content.addView(temp_text1);
        	layout_content.addView(temp_text2);
        	layout_content.addView(button_continue);
        	layout_content.addView(temp_text3);
        	layout_content.addView(temp_text4);
        	layout_content.addView(temp_text5);
        	layout_content.addView(button_show_me_how);
        	instructions_layout.addView(layout_content);
        }
    }

    // Purpose: Do not allow user to press the back button and lose the instance of the screen
    @Override
    public void onBackPressed(){
    	
    }
    
    /**
     * Runs when the Wi-Fi settings screen launched by either settings button returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
    		Intent data) {
    	// resultCode and data are not read, so the screen closes however the user left the
    	// settings screen, including with Back.
    	if(requestCode == GO_TO_WIFI_SETTINGS){
    		// Logs at error level even though this is the normal return path.
    		Log.e(DEBUG_NAME, "WIFI SETTINGS finished");
    		// Closing here with RESULT_OK gives the caller the same result as the direct buttons,
    		// after the user has had the chance to change Wi-Fi.
    		setResult(RESULT_OK);
    		finish();
    	}
    }
}
