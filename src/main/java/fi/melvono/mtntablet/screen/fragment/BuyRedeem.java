/*
 * Shows a screen for topping up airtime with a 16-character voucher and for buying data or SMS
 * bundles, with its text and options depending on StateHelper.subscriber_type. The user picks a
 * bundle type and then a bundle through ChooseBundleDialog, which is started for a result.
 * onActivityResult passes the chosen index to setItemSelection, which reloads wheel2_list through
 * BundleItem.retrieveFromDB and calls setDescription to rebuild the detail area. That area shows
 * either the reason a purchase is refused or a Buy Bundle button, whose listener asks for
 * terms-and-conditions confirmation before the host activity gets onPurchaseBundle. Voucher
 * redemption goes to the host through onBuyRedeemFragmentClicked, and the failure count and
 * 600-second lock it checks are static StateHelper fields, so they are not tied to one fragment
 * instance.
 */
package fi.melvono.mtntablet.screen.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fi.melvono.mtntablet.R;
import fi.melvono.mtntablet.VariableManager;
import fi.melvono.mtntablet.custom.widget.CustomDialog;
import fi.melvono.mtntablet.datatypes.BundleItem;
import fi.melvono.mtntablet.helper.FontHelper;
import fi.melvono.mtntablet.helper.MiscHelper;
import fi.melvono.mtntablet.helper.StateHelper;
import fi.melvono.mtntablet.screen.ChooseBundleDialog;
import fi.melvono.mtntablet.screen.TandC;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

public class BuyRedeem extends Fragment{
	private static final String DEBUG_NAME = "[BuyRedeem]";
	
	/**
	 * Italic font loaded from assets in setContent; setDescription loads it itself if it is still
	 * null, and the views built at runtime in setDescription and in the purchase dialog use it.
	 */
	private Typeface custom_typeface;
	private boolean ignore_state_vars;
	
	// 0-Wheel1 | 1-Wheel2 //
	private ArrayList<Hashtable<String, String>> wheel1_list;
	/**
	 * Bundles of the currently selected type, replaced on every successful refreshWheel2Data call;
	 * selected_index_bundle indexes into it, and the bundle picker lists its entries in the same
	 * order so a returned index maps straight back.
	 */
	private ArrayList<BundleItem> wheel2_list;
	
	/**
	 * Index into wheel1_list of the chosen bundle type, or -1 when none is chosen; onCreate
	 * presets 0 for "data" and 1 for "sms", and setMenuVisibility clears it when the fragment is
	 * hidden.
	 */
	public int selected_index_type;
	/**
	 * Index into wheel2_list of the chosen bundle, or -1; each change of type resets it to -1,
	 * because the bundle list is reloaded for the new type.
	 */
	public int selected_index_bundle;
	
	// fragment callbacks
	private BuyRedeemFragmentListener frag_listener;
	/**
	 * Callbacks the host activity must provide; onAttach casts the activity to this interface, so
	 * an activity that does not implement it fails as soon as the fragment attaches.
	 */
	public interface BuyRedeemFragmentListener {
		// Redeem button clicked
		public void onBuyRedeemFragmentClicked(View view, HashMap<String, String> params);
		
		/**
		 * Receives "type" (BR_SMS, BO_SMS, BR_DATA or BO_DATA) and "value" (the bundle's value
		 * field), sent only after the user ticks the terms checkbox and presses Yes.
		 */
		public void onPurchaseBundle(HashMap<String, String> params);
	};
	/**
	 * Stores preselected_type in the arguments Bundle so that the framework keeps it when it
	 * re-creates the fragment; onCreate reads it back, and null means no preselection.
	 */
	public static BuyRedeem newInstance(String preselected_type){
		BuyRedeem f = new BuyRedeem();

	    // populate and save the passed in parameters
	    Bundle args = new Bundle();
	    args.putString("preselected_type", preselected_type);
	    f.setArguments(args);

	    // setup state to ignore if we are passed in any params
	    if ( preselected_type == null)
	    	f.ignore_state_vars = false;
	    else
	    	f.ignore_state_vars = true;
	    
	    return f;
	}
	
	
	/**
	 * Keeps the activity as frag_listener; a failed cast is rethrown with the activity's name in
	 * the message, so a wrong host fails at attach time instead of at the first button press.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
        	frag_listener = (BuyRedeemFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement BuyRedeemFragmentListener");
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Read argument data
		Bundle arguments = getArguments();
		
		// Check if we store the state or assign state variables from constructor
		Log.i(DEBUG_NAME, "setup from constructor variables");
		// Always false after onCreate, whatever value newInstance stored.
		this.ignore_state_vars = false;
		
		
		String preselected_type;
		// getArguments() is used without a null check, so the fragment has to be created through
		// newInstance; with no arguments set, this line throws.
		preselected_type = arguments.getString("preselected_type");
		selected_index_type = -1;
		selected_index_bundle = -1;
		
		// Only "data" and "sms" map to an index (0 and 1, the order refreshWheel1Data adds them
		// in); any other non-null string leaves the type at -1 but still shows the toast.
		if ( preselected_type != null ){
			if ( preselected_type.compareTo("data")==0 ){
				selected_index_type = 0;
			} else if ( preselected_type.compareTo("sms")==0 ){
				selected_index_type = 1;
			}
			
			// User guidance tooltip
			Toast msg = Toast.makeText(getActivity(), "Please select your bundle", Toast.LENGTH_SHORT);
			// Centres the toast, keeping half of its default offsets; the other toasts here use
			// the same placement.
			msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2,msg.getYOffset() / 2);
			msg.show();
		}
		
		// setup wheel1 list
		wheel1_list = new ArrayList<Hashtable<String,String>>();
		wheel2_list = new ArrayList<BundleItem>();
		
		// Bundles are not loaded here: wheel2_list stays empty until a type is known, through
		// setItemSelection or the refresh in onResume.
		refreshWheel1Data();
	}
	
	@Override
	public void setMenuVisibility(boolean menuvisible){
		super.setMenuVisibility(menuvisible);
		
		// When the fragment is hidden, the type and bundle selection is cleared, so it starts
		// empty next time, and the details with their Buy button are hidden with it. getView() is
		// null if this runs before the view exists, and the NullPointerException is caught.
		if ( menuvisible == false ){
			Log.i(DEBUG_NAME, "reset selection");
			selected_index_type = -1;
			selected_index_bundle = -1;
			try{
				((TextView) getView().findViewById(R.id.fb_type_text)).setText( Html.fromHtml( "<b>Select Bundle Type</b> " ) );
				((LinearLayout) getView().findViewById(R.id.fb_bundle_select)).setVisibility(View.GONE);
    			
    			// With both indexes now -1, setItemSelection returns without doing anything and
    			// setDescription takes its hiding branch, so the details and their Buy button
    			// become invisible.
    			setItemSelection(false, selected_index_type);
    			setDescription(selected_index_bundle);
    			
    			((LinearLayout) getView().findViewById(R.id.fb_type_select)).setBackgroundColor( getActivity().getResources().getColor(R.color.C4) );
				((LinearLayout) getView().findViewById(R.id.fb_bundle_select)).setBackgroundColor( getActivity().getResources().getColor(R.color.C4) );
			}catch(NullPointerException e){}
		}
	}
	
	/**
	 * Inflates the layout and wires the redeem, type and bundle controls; texts, fonts and
	 * visibility are set later in setContent, which runs from onActivityCreated once getView()
	 * returns this layout.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Glue our xml with the java
		LinearLayout my_layout = (LinearLayout) inflater.inflate(R.layout.fragment_buy, container, false);
		
		// Redeem button
		Button button_redeem = (Button) my_layout.findViewById(R.id.fb_button_redeem);
		// Every validation error is added to one string, so the user sees all problems in a single
		// toast; the host callback runs only when the string is still empty.
		button_redeem.setOnClickListener( new OnClickListener(){
			@Override
			public void onClick(View v) {
				// get handle to variables
				String error_list = "";
				
				// First field
				String voucher_num = ((TextView) getActivity().findViewById(R.id.fb_voucher_number)).getText().toString();
				
				// Only the length is checked, so any 16 characters pass, spaces included.
				if ( voucher_num.length() != 16 ){
					error_list = error_list + "Voucher must have 16 characters\n";
				}
				
				// Check if we are going to let user pass through based on failed recharge state
				Log.i(DEBUG_NAME, "lock date = " + StateHelper.voucher_lock_date);
				Log.i(DEBUG_NAME, "(System.nanoTime() - StateHelper.voucher_lock_date)/1000000000 = " + ((System.nanoTime() - StateHelper.voucher_lock_date)/1000000000));
				// voucher_lock_date is a System.nanoTime() stamp, with 0 meaning no lock. Integer
				// division turns the elapsed nanoseconds into whole seconds: a lock set 125.7 s
				// ago gives 125, and the message shows 600 - 125 = 475 seconds. nanoTime has no
				// fixed origin, so the stamp can only be compared within the same running process.
				if ( StateHelper.voucher_lock_date != 0 && (System.nanoTime() - StateHelper.voucher_lock_date)/1000000000 < 600 ){
					error_list = error_list + "Functionality currently disabled, please try again in " + (600 - (System.nanoTime() - StateHelper.voucher_lock_date)/1000000000) + " seconds\n";
				} else{
					// The first redeem attempt after the 600 seconds clears the flag, the failure
					// count and the stamp together, so three new failures are needed before the
					// next lock.
					if ( StateHelper.voucher_is_locked == true ){
						// reset lock
						StateHelper.voucher_is_locked = false;
						StateHelper.voucher_recharge_fail_count = 0;
						StateHelper.voucher_lock_date = 0;
					}
				}
				
				if ( error_list.compareTo("") != 0 ){
					Toast msg = Toast.makeText(getActivity(), error_list, Toast.LENGTH_LONG);
					msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2,msg.getYOffset() / 2);
					msg.show();
				} else{
					// Only the voucher number goes to the host, together with the clicked view.
					HashMap<String, String> vars = new HashMap<String, String>();
					vars.put("voucher_num",		voucher_num);
					
					frag_listener.onBuyRedeemFragmentClicked(v, vars);
				}
			}
		});
		
		// type select button
		LinearLayout button_type = (LinearLayout) my_layout.findViewById(R.id.fb_type_select);
		// Turns the type list into single-line picker items in the same order as wheel1_list, so
		// the index the picker returns can be used directly on wheel1_list; the result arrives in
		// onActivityResult under RESULT_CODE_SELECT_BUNDLE_ITEM.
		button_type.setOnClickListener( new OnClickListener(){
			@Override
			public void onClick(View v) {
				int num_items = wheel1_list.size();
				Hashtable<String, String> temp_item;
				ArrayList<Hashtable<String, String>> temp_list = new ArrayList<Hashtable<String, String>>();
				
				// With an empty list a toast is shown and the picker is not opened.
				if ( num_items > 0 ){
        			for ( int i = 0; i < num_items; i++){
        				temp_item = new Hashtable<String, String>();
        				temp_item.put("item_top", wheel1_list.get(i).get("name"));
        				
        				
        				temp_list.add(temp_item);
        			}
        			Intent intent = new Intent(getActivity(), ChooseBundleDialog.class);
	          		intent.putExtra("fi.melvono.mtntablet.screen.cbd.item_type_single", true);
	          		intent.putExtra("fi.melvono.mtntablet.screen.cbd.item_list", temp_list );
	          		startActivityForResult(intent,VariableManager.RESULT_CODE_SELECT_BUNDLE_ITEM);
				} else{
					Toast msg = Toast.makeText(getActivity(), "Items still loading, please try again later", Toast.LENGTH_LONG);
					msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2,msg.getYOffset() / 2);
					msg.show();
				}
			}
		});
		
		// bundle select button
		LinearLayout button_bundle = (LinearLayout) my_layout.findViewById(R.id.fb_bundle_select);
		// Works like the type picker but with two lines per item: the second line adds the cost to
		// name_bottom, so a cost of 29.5 appends " (R29.5)" and a cost of 50 appends " (R50)".
		button_bundle.setOnClickListener( new OnClickListener(){
			@Override
			public void onClick(View v) {
				int num_items = wheel2_list.size();
				Hashtable<String, String> temp_item;
				ArrayList<Hashtable<String, String>> temp_list = new ArrayList<Hashtable<String, String>>();
				
				// An empty wheel2_list, when no bundles have been loaded for the current type,
				// shows a toast in place of the picker.
				if ( num_items > 0 ){
					// English symbols with '.' and ',' set explicitly keep amounts in the same
					// format whatever the device locale is.
					DecimalFormatSymbols custom_symbols = new DecimalFormatSymbols(Locale.ENGLISH);
			        custom_symbols.setDecimalSeparator('.');
			        custom_symbols.setGroupingSeparator(',');
			        
			        DecimalFormat decimal_formatter = new DecimalFormat();
			        decimal_formatter.setMaximumFractionDigits(2);
			        decimal_formatter.setDecimalSeparatorAlwaysShown(false);
			        decimal_formatter.setDecimalFormatSymbols(custom_symbols);
			        
        			for ( int i = 0; i < num_items; i++){
        				temp_item = new Hashtable<String, String>();
        				temp_item.put("item_top", wheel2_list.get(i).name_top);
        				temp_item.put("item_bottom", wheel2_list.get(i).name_bottom + " (R" + decimal_formatter.format(wheel2_list.get(i).cost) + ")");
        				
        				temp_list.add(temp_item);
        			}
        			
        			Intent intent = new Intent(getActivity(), ChooseBundleDialog.class);
	          		intent.putExtra("fi.melvono.mtntablet.screen.cbd.item_type_single", false);
	          		intent.putExtra("fi.melvono.mtntablet.screen.cbd.item_list", temp_list );
	          		startActivityForResult(intent,VariableManager.RESULT_CODE_SELECT_BUNDLE_ITEM);
				} else{
					Toast msg = Toast.makeText(getActivity(), "Items still loading, please try again later", Toast.LENGTH_LONG);
					msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2,msg.getYOffset() / 2);
					msg.show();
				}
			}
		});
        
        return my_layout;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// setContent has to run first: it loads the font and, when a type was preselected, selects
		// it, which loads wheel2_list; setDescription then hides the details because no bundle is
		// chosen yet.
		setContent();
		setDescription( selected_index_bundle );
	}
	
	@Override
    public void onResume() {
		// Both lists are rebuilt on every resume so they follow the current subscriber type and
		// database contents; the empty type string makes refreshWheel2Data fall back to the type
		// at selected_index_type.
		refreshWheel1Data();
		refreshWheel2Data("",selected_index_bundle);
		
        super.onResume();
    }
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		
		// Only the superclass state is saved; the selection indexes are not put in the Bundle.
		Log.i(DEBUG_NAME, "saving instance state " + savedInstanceState);
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Each reported voucher failure adds one to the shared count, and every call that leaves it at
	 * 3 or more sets a new lock stamp: counts 1 and 2 change nothing, and count 3 locks redemption
	 * for 600 seconds.
	 */
	public void addUnsuccessfulVoucherRecharge(){
		StateHelper.voucher_recharge_fail_count++;
		
		Log.i(DEBUG_NAME, "Adding fail count now " + StateHelper.voucher_recharge_fail_count);
		if ( StateHelper.voucher_recharge_fail_count >= 3 ){
			lockVoucherRecharge();
		}
	}
	
	/**
	 * The redeem button measures the 600-second lock from this nanoTime stamp, and
	 * voucher_is_locked tells it that the stamp and count have to be reset once the lock is over.
	 */
	private void lockVoucherRecharge(){
		// lock date set to current time
		StateHelper.voucher_lock_date = System.nanoTime();
		StateHelper.voucher_is_locked = true;
	}
	
	/**
	 * Sets the static texts, fonts and the heading and balance line that depend on the subscriber
	 * type, then restores any preselected type. It needs getView() and getActivity() to be
	 * available, so it runs from onActivityCreated.
	 */
	public void setContent(){
    	// Screen content
    	custom_typeface = Typeface.createFromAsset(getActivity().getAssets(),  FontHelper.getFontString(FontHelper.FONT_MYRIADPRO, FontHelper.FONT_TYPE_OTF, FontHelper.STYLE_ITALIC));
    	
    	DecimalFormatSymbols custom_symbols = new DecimalFormatSymbols(Locale.ENGLISH);
        custom_symbols.setDecimalSeparator('.');
        custom_symbols.setGroupingSeparator(',');
        
        // At most two decimals and no trailing separator: 12.5 gives "12.5", 12 gives "12"; used
        // for the contract spending limit.
        DecimalFormat decimal_formatter = new DecimalFormat();
        decimal_formatter.setMaximumFractionDigits(2);
        decimal_formatter.setDecimalSeparatorAlwaysShown(false);
        decimal_formatter.setDecimalFormatSymbols(custom_symbols);
        
        // Always two decimals: 12.5 gives "12.50", 12 gives "12.00"; used for the converged
        // balance.
        DecimalFormat decimal_formatter2 = new DecimalFormat();
        decimal_formatter2.setMaximumFractionDigits(2);
        decimal_formatter2.setMinimumFractionDigits(2);
        decimal_formatter2.setDecimalSeparatorAlwaysShown(false);
        decimal_formatter2.setDecimalFormatSymbols(custom_symbols);
        
    	// All steps share one try block, so a missing view or failing state read skips the rest
    	// and only prints the stack trace. Contract users see spending_limit, shown as "0" when it
    	// is -1.0F, and lose the second voucher row; converged users see wallet 0's
    	// remaining_for_purchase plus remaining_usage; all other types see wallet 0's preformatted
    	// display string. setDescription uses the same three-way split.
    	try{
    		// Static text
    		((TextView) getView().findViewById(R.id.fb_text1)).setText( Html.fromHtml("Select the buttons to choose the bundle you want to buy.") );
    		((TextView) getView().findViewById(R.id.fb_text2)).setText( Html.fromHtml("Top Up Airtime.") );
    		
    		// show customized text for converged / prepaid
	        if ( StateHelper.subscriber_type.toLowerCase().compareTo("contract") == 0 ){
	        	((TextView) getView().findViewById(R.id.fb_voucher_text)).setText(Html.fromHtml("Available Airtime for Internet Bundle purchases: <b>R" + (StateHelper.spending_limit == -1.0F ? "0" : decimal_formatter.format(StateHelper.spending_limit)) + "</b>"));
        		((TextView) getView().findViewById(R.id.fb_heading)).setText( Html.fromHtml("Buy <font color='#" + Integer.toHexString(getResources().getColor(R.color.C3)).substring(2) + "'>Internet Bundles</font>") );
	        }else if ( StateHelper.subscriber_type.toLowerCase().compareTo("converged") == 0 ){
	        	((TextView) getView().findViewById(R.id.fb_heading)).setText( Html.fromHtml("Top Up Airtime & <font color='#" + Integer.toHexString(getResources().getColor(R.color.C3)).substring(2) + "'>buy Internet and SMS Bundles</font>") );
	        	((TextView) getView().findViewById(R.id.fb_voucher_text)).setText(Html.fromHtml("Available Airtime for Bundle purchases: <b>R" + decimal_formatter2.format(StateHelper.wallet_type[0].remaining_for_purchase + StateHelper.remaining_usage) + "</b>"));
	        } else{
	        	((TextView) getView().findViewById(R.id.fb_heading)).setText( Html.fromHtml("Top Up Airtime & <font color='#" + Integer.toHexString(getResources().getColor(R.color.C3)).substring(2) + "'>buy Internet and SMS Bundles</font>") );
	        	((TextView) getView().findViewById(R.id.fb_voucher_text)).setText(Html.fromHtml("Available Airtime for Bundle purchases: <b>" + StateHelper.wallet_type[0].remaining_for_purchase_display + "</b>"));
	        }
    		
    		((TextView) getView().findViewById(R.id.fb_label_type)).setText(Html.fromHtml("<b>Type:</b>"));
    		((TextView) getView().findViewById(R.id.fb_label_cost)).setText(Html.fromHtml("<b>Cost:</b>"));
    		((TextView) getView().findViewById(R.id.fb_label_size)).setText(Html.fromHtml("<b>Size:</b>"));
    		((TextView) getView().findViewById(R.id.fb_type_text)).setText(Html.fromHtml("<b>Select Bundle Type</b> "));
    		((TextView) getView().findViewById(R.id.fb_bundle_text)).setText(Html.fromHtml("<b>Select Bundle</b> "));
    		
    		// Set font
    		((TextView) getView().findViewById(R.id.fb_heading)).setTypeface(custom_typeface);
    		((TextView) getView().findViewById(R.id.fb_text1)).setTypeface(custom_typeface);
    		((TextView) getView().findViewById(R.id.fb_text2)).setTypeface(custom_typeface);
    		((TextView) getView().findViewById(R.id.fb_voucher_text)).setTypeface(custom_typeface);
    		((TextView) getView().findViewById(R.id.fb_label_type)).setTypeface(custom_typeface);
    		((TextView) getView().findViewById(R.id.fb_type)).setTypeface(custom_typeface);
    		((TextView) getView().findViewById(R.id.fb_label_cost)).setTypeface(custom_typeface);
    		((TextView) getView().findViewById(R.id.fb_cost)).setTypeface(custom_typeface);
    		((TextView) getView().findViewById(R.id.fb_label_size)).setTypeface(custom_typeface);
    		((TextView) getView().findViewById(R.id.fb_size)).setTypeface(custom_typeface);
    		((Button) getView().findViewById(R.id.fb_button_redeem)).setTypeface(custom_typeface);
    		((TextView) getView().findViewById(R.id.fb_type_text)).setTypeface(custom_typeface);
    		((TextView) getView().findViewById(R.id.fb_bundle_text)).setTypeface(custom_typeface);
    		
    		// Hide dropdown
    		((LinearLayout) getView().findViewById(R.id.fb_bundle_select)).setVisibility(View.INVISIBLE);
    		
            // make sure voucher number is blank
    		((EditText) getView().findViewById(R.id.fb_voucher_number)).setText("");
    		
    		// if contract, hide 2nd voucher
    		if ( StateHelper.subscriber_type.toLowerCase().compareTo("contract") == 0 ){
    			((RelativeLayout) getView().findViewById(R.id.fb_layout_voucher2)).setVisibility(View.GONE);
    			((TextView) getView().findViewById(R.id.fb_text2)).setVisibility(View.GONE);
    		}
    		
    		// Request selected if preselected was selected previously
    		if ( selected_index_type != -1 ){
    			((LinearLayout) getView().findViewById(R.id.fb_bundle_select)).setVisibility(LinearLayout.VISIBLE);
    			// Reached when onCreate preselected a type: setItemSelection marks the type, loads
    			// its bundles, colours the type button and keeps the details hidden until a bundle
    			// is picked. Otherwise both buttons get the C4 background and the bundle dropdown
    			// stays invisible, as set above.
    			setItemSelection(true, selected_index_type);
    			
    			((LinearLayout) getView().findViewById(R.id.fb_bundle_select)).setBackgroundColor( getActivity().getResources().getColor(R.color.C4) );
    		}else{
    			((LinearLayout) getView().findViewById(R.id.fb_type_select)).setBackgroundColor( getActivity().getResources().getColor(R.color.C4) );
    			((LinearLayout) getView().findViewById(R.id.fb_bundle_select)).setBackgroundColor( getActivity().getResources().getColor(R.color.C4) );
    		}
    	} catch(Exception e){
			e.printStackTrace();
		}
    }
	
	/**
	 * Rebuilds the detail area for bundle current_item. It is shown only when both a type and a
	 * bundle are chosen and hidden otherwise. The description container is cleared and then gets
	 * at most one outcome, tested in this order: SMS for contract users, data for contract users
	 * whose spending_limit_total is -1.0F, a cost above the available funds, or the Buy Bundle
	 * controls.
	 */
	public void setDescription(int current_item){
		
		// setup units
		DecimalFormatSymbols custom_symbols = new DecimalFormatSymbols(Locale.ENGLISH);
        custom_symbols.setDecimalSeparator('.');
        custom_symbols.setGroupingSeparator(',');
        
        DecimalFormat decimal_formatter = new DecimalFormat();
        decimal_formatter.setMaximumFractionDigits(2);
        decimal_formatter.setDecimalSeparatorAlwaysShown(false);
        decimal_formatter.setDecimalFormatSymbols(custom_symbols);
        
        // Show if not default to -1
        if ( selected_index_type != -1 && current_item != -1 ){
	    	((LinearLayout) getView().findViewById(R.id.fb_layout_details)).setVisibility(LinearLayout.VISIBLE);
	    	((LinearLayout) getView().findViewById(R.id.fb_layout_details_desc)).setVisibility(LinearLayout.VISIBLE);
	    	
	    	// Loaded here only when setContent has not set the font yet.
	    	if ( this.custom_typeface == null ){
	    		this.custom_typeface = Typeface.createFromAsset(getActivity().getAssets(),  FontHelper.getFontString(FontHelper.FONT_MYRIADPRO, FontHelper.FONT_TYPE_OTF, FontHelper.STYLE_ITALIC));
	    	}
	    	
	    	float cost = 0;
	    	// Whenever wheel2_list is non-empty, current_item must be a valid index into it; this
	    	// read is outside the try block below, so an index out of range throws to the caller.
	    	if ( wheel2_list.size() != 0 )
	    		cost = wheel2_list.get(current_item).cost;
	    	
	    	// Funds the cost is compared against: contract uses spending_limit, converged adds
	    	// remaining_usage to wallet 0's remaining_for_purchase, and any other type uses
	    	// remaining_for_purchase alone. Example: a converged user with 20 and 15 has 35, so a
	    	// bundle costing 40 gets the low-airtime message.
	    	float available_funds;
	    	if ( StateHelper.subscriber_type.toLowerCase().compareTo("contract") == 0 ){
	    		available_funds = StateHelper.spending_limit;
	    	} else if ( StateHelper.subscriber_type.toLowerCase().compareTo("converged") == 0 ) {
	    		available_funds = StateHelper.wallet_type[0].remaining_for_purchase + StateHelper.remaining_usage;
	    	} else{
	    		available_funds = StateHelper.wallet_type[0].remaining_for_purchase;
	    	}
	    		
	    	
    		try{
    			// With no bundles loaded, the fields are blanked so they do not keep an earlier
    			// bundle's values.
    			if ( wheel2_list.size()!=0 ){
	    			((TextView) getView().findViewById(R.id.fb_type)).setText(wheel1_list.get(selected_index_type).get("name"));
		    		((TextView) getView().findViewById(R.id.fb_cost)).setText( "R" + decimal_formatter.format(wheel2_list.get(current_item).cost) );
		    		((TextView) getView().findViewById(R.id.fb_size)).setText(wheel2_list.get(current_item).size);
    			}
	    		else{
	    			((TextView) getView().findViewById(R.id.fb_type)).setText( "" );
		    		((TextView) getView().findViewById(R.id.fb_cost)).setText( "" );
		    		((TextView) getView().findViewById(R.id.fb_size)).setText( "" );
	    		}
	    		
	    		LinearLayout desc_layout = (LinearLayout) getView().findViewById(R.id.fb_layout_details_desc);
		    	// Clearing first keeps repeated calls from stacking messages or buttons in the
		    	// container.
		    	desc_layout.removeAllViews();
	    		
    			// check if user is trying to buy from the wrong dropdown
    			if ( wheel1_list.size()!=0 && wheel2_list.size()!=0 ){
    				// The first matching rule wins, so a contract user who picks an SMS type gets
    				// this message even when the funds would be enough.
    				if ( StateHelper.subscriber_type.toLowerCase().compareTo("contract") == 0 && wheel1_list.get(selected_index_type).get("type").compareTo("sms") == 0){
		    			TextView temp_text = new TextView(getActivity());
		    			temp_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		    			temp_text.setTextColor(Color.parseColor("#FFFFFFFF"));
		    			temp_text.setTypeface(custom_typeface);
		    			// The colour resource becomes an HTML hex code: for an opaque colour such
		    			// as 0xFFCC0000, toHexString gives "ffcc0000" and substring(2) drops the
		    			// alpha byte, leaving "cc0000".
		    			temp_text.setText( Html.fromHtml("<font color='#" + Integer.toHexString(getResources().getColor(R.color.text_red)).substring(2) + "'>SMS bundle purchases not available to contract customers.</font>") );
		    			temp_text.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1) );
		    			LinearLayout.LayoutParams layout_params = (LinearLayout.LayoutParams) temp_text.getLayoutParams();
		    			layout_params.leftMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, this.getResources().getDisplayMetrics()));
		    			layout_params.rightMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, this.getResources().getDisplayMetrics()));			    			
		    			temp_text.setLayoutParams(layout_params);
		    			
		    			desc_layout.addView( temp_text );
		    			desc_layout.invalidate();
    				} else if ( StateHelper.subscriber_type.toLowerCase().compareTo("contract") == 0 && StateHelper.spending_limit_total == -1.0F && wheel1_list.get(selected_index_type).get("type").compareTo("data") == 0) {
    					TextView temp_text = new TextView(getActivity());
		    			temp_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		    			temp_text.setTextColor(Color.parseColor("#FFFFFFFF"));
		    			temp_text.setTypeface(custom_typeface);
		    			temp_text.setText( Html.fromHtml("<font color='#" + Integer.toHexString(getResources().getColor(R.color.text_red)).substring(2) + "'>To buy internet bundles, please contact your service provider to activate your Self Service Purchase Limit.</font>") );
		    			temp_text.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0) );
		    			LinearLayout.LayoutParams layout_params = (LinearLayout.LayoutParams) temp_text.getLayoutParams();
		    			layout_params.bottomMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getResources().getDisplayMetrics()));
		    			layout_params.leftMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, this.getResources().getDisplayMetrics()));
		    			layout_params.rightMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, this.getResources().getDisplayMetrics()));
		    			temp_text.setLayoutParams(layout_params);
		    			
		    			desc_layout.addView( temp_text );
		    			desc_layout.invalidate();
    				} else if ( cost > available_funds ){
    					TextView temp_text = new TextView(getActivity());
		    			temp_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		    			temp_text.setTextColor(Color.parseColor("#FFFFFFFF"));
		    			temp_text.setTypeface(custom_typeface);
		    			temp_text.setText( Html.fromHtml("<font color='#" + Integer.toHexString(getResources().getColor(R.color.text_red)).substring(2) + "'>Oops! It seems as if you do not have sufficient AIRTIME to buy this bundle. If you have a recharge voucher, then you can top up your airtime below.</font>") );
		    			temp_text.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1) );
		    			LinearLayout.LayoutParams layout_params = (LinearLayout.LayoutParams) temp_text.getLayoutParams();
		    			layout_params.leftMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, this.getResources().getDisplayMetrics()));
		    			layout_params.rightMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, this.getResources().getDisplayMetrics()));			    			
		    			temp_text.setLayoutParams(layout_params);
		    			
		    			desc_layout.addView( temp_text );
		    			desc_layout.invalidate();
    				} else{
		    			// add the custom checkboxes
		    			LinearLayout button_layout = new LinearLayout(getActivity());
		    			button_layout.setOrientation(LinearLayout.HORIZONTAL);
		    			button_layout.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0) );
		    			button_layout.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
		    			
		    			// modify layout
		    			button_layout.setPadding(0, 0, 0, (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, this.getResources().getDisplayMetrics())));
		    			LinearLayout.LayoutParams layout_params = (LinearLayout.LayoutParams) button_layout.getLayoutParams();
		    			layout_params.leftMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, this.getResources().getDisplayMetrics()));
		    			layout_params.rightMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, this.getResources().getDisplayMetrics()));
		    			layout_params.topMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getResources().getDisplayMetrics()));
		    			button_layout.setLayoutParams(layout_params);
		    			
		    			
		    			Button temp_button = new Button(getActivity());
		    			temp_button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		    			temp_button.setTextColor(getResources().getColor(R.color.C2));
		    			temp_button.setTypeface(custom_typeface);
		    			temp_button.setText("Buy Bundle");
		    	    	temp_button.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0) );
		    	    	temp_button.setOnClickListener( new buyClickListener() );
		    	    	button_layout.addView(temp_button);
		    			
		    			LinearLayout temp_layout = new LinearLayout(getActivity());
		    			temp_layout.setOrientation(LinearLayout.HORIZONTAL);
		    			temp_layout.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0) );
		    			temp_layout.setGravity(Gravity.CENTER_VERTICAL);
		    			
		    			// modify layout
		    			layout_params = (LinearLayout.LayoutParams) temp_layout.getLayoutParams();
		    			layout_params.leftMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, this.getResources().getDisplayMetrics()));
		    			layout_params.rightMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, this.getResources().getDisplayMetrics()));
		    			temp_layout.setLayoutParams(layout_params);
		    			
		    			CheckBox temp_check = new CheckBox(getActivity());
		    			temp_check.setButtonDrawable( getActivity().getResources().getDrawable(R.drawable.checkbox_yesno_drawable) );
		    			temp_check.setLayoutParams( new RelativeLayout.LayoutParams((int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, this.getResources().getDisplayMetrics())),(int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.getResources().getDisplayMetrics())) ) );
		    			RelativeLayout.LayoutParams layout_params2 = (RelativeLayout.LayoutParams) temp_check.getLayoutParams();
		    			layout_params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		    			temp_check.setLayoutParams(layout_params2);
		    			
		    			TextView temp_text = new TextView(getActivity());
		    			temp_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		    			temp_text.setTextColor(getResources().getColor(R.color.C4));
		    			temp_text.setTypeface(custom_typeface);
		    			temp_text.setText( Html.fromHtml("<b>I Want a Recurring Bundle</b>") );
		    			temp_text.setGravity(Gravity.CENTER_VERTICAL);
		    			temp_text.setLayoutParams( new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) );
		    			layout_params2 = (RelativeLayout.LayoutParams) temp_text.getLayoutParams();
		    			layout_params2.addRule(RelativeLayout.RIGHT_OF, temp_check.getId());
		    			layout_params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		    			layout_params2.leftMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getResources().getDisplayMetrics()));
		    			temp_text.setLayoutParams(layout_params2);
		    			
		    	    	temp_layout.addView(temp_check);
		    	    	temp_layout.addView(temp_text);
		    	    	
		    	    	// Only prepaid users get the recurring checkbox, and only then is it
		    	    	// stored as the button's tag; buyClickListener reads that tag, so for
		    	    	// other subscriber types it finds none and buys once-off.
		    	    	if ( StateHelper.subscriber_type.toLowerCase().compareTo("prepaid") == 0 ){
			    	    	temp_button.setTag(temp_check);
			    	    	desc_layout.addView( temp_layout );
		    	    	}
		    	    	
		    	    	temp_text = new TextView(getActivity());
		    			temp_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		    			temp_text.setTextColor(getResources().getColor(R.color.C4));
		    			temp_text.setTypeface(custom_typeface);
		    			temp_text.setText( "A Recurring Bundle refers to a bundle subscription which will be deducted from your airtime once a month." );
		    			temp_text.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0) );
		    			// modify layout
		    			layout_params = (LinearLayout.LayoutParams) temp_text.getLayoutParams();
		    			layout_params.topMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getResources().getDisplayMetrics()));
		    			layout_params.leftMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, this.getResources().getDisplayMetrics()));
		    			layout_params.rightMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, this.getResources().getDisplayMetrics()));
		    			temp_text.setLayoutParams(layout_params);
		    			
		    			if ( StateHelper.subscriber_type.toLowerCase().compareTo("prepaid") == 0 ){
		    				desc_layout.addView( temp_text );
		    			}
		    	    	
		    			// The button row is added last, so for prepaid users it sits below the
		    			// checkbox and its explanation.
		    			desc_layout.addView( button_layout );
		    			desc_layout.invalidate();
    				}
    			}
	    	} catch(Exception e){
				e.printStackTrace();
			}
    	} else{
    		((LinearLayout) getView().findViewById(R.id.fb_layout_details)).setVisibility(LinearLayout.INVISIBLE);
	    	((LinearLayout) getView().findViewById(R.id.fb_layout_details_desc)).setVisibility(LinearLayout.INVISIBLE);
    	}
	}
	
	/**
	 * Builds the type list in a fixed order: Internet Bundles (type "data") at index 0, then SMS
	 * Bundles (type "sms") at index 1 unless the subscriber type is contract. A new list replaces
	 * the old one, so repeated calls never duplicate entries; onCreate's preselection indexes
	 * depend on this order.
	 */
	private void refreshWheel1Data(){
		Hashtable<String, String> temp_item;
		
		wheel1_list = new ArrayList<Hashtable<String,String>>();
		
		// List items
		temp_item = new Hashtable<String, String>();
		temp_item.put("id", "id" + 2);
		temp_item.put("name", "Internet Bundles");
		temp_item.put("type", "data");
		wheel1_list.add(temp_item);
		if ( StateHelper.subscriber_type.toLowerCase().compareTo("contract") != 0 ){
			temp_item = new Hashtable<String, String>();
			temp_item.put("id", "id" + 1);
			temp_item.put("name", "SMS Bundles");
			temp_item.put("type", "sms");
			wheel1_list.add(temp_item);
		}
	}
	
	// connect to DB and load data
	public void refreshWheel2Data(String selected_type){
		// The one-argument form passes -1 as the position.
		refreshWheel2Data( selected_type, -1 );
	}
	public void refreshWheel2Data(String selected_type, int selected_pos){
		// try to grab the item type from wheel1 selection as a default
		try{
			// An empty type is replaced by the "type" of the chosen entry; with no type chosen,
			// get(-1) throws, the exception is dropped, and the empty string is kept.
			if ( selected_type.compareTo("") == 0 ){
				selected_type = wheel1_list.get(selected_index_type).get("type");
			}
		} catch ( Exception e ){}
		
		try{
			// The type is put in quotes inside the where clause; if the lookup throws, wheel2_list
			// keeps its previous contents.
			wheel2_list= BundleItem.retrieveFromDB("bundle_item_type = '" + selected_type + "'",null,null,true);
		} catch(Exception e){}
	}
	
	/**
	 * Applies a picker result: type_selected true chooses a bundle type, false chooses a bundle
	 * within the current type; an index of -1 changes nothing.
	 */
	private void setItemSelection(boolean type_selected, int selected_index){
    	if ( selected_index != -1 ){
        	if ( type_selected ){
        		// Reset subsequent selection
        		selected_index_type = selected_index;
        		// A new type makes the bundle index invalid, because wheel2_list is reloaded for
        		// that type just below; setDescription(-1) then hides the details.
        		selected_index_bundle = -1;
        		
        		// Load text
        		((TextView) getView().findViewById(R.id.fb_type_text)).setText( Html.fromHtml( "<b>" + wheel1_list.get(selected_index_type).get("name") + "</b> " ) );
    			refreshWheel2Data( wheel1_list.get(selected_index_type).get("type") );
    			((TextView) getView().findViewById(R.id.fb_bundle_text)).setText( Html.fromHtml( "<b>Select Bundle</b> " ) );
    			((LinearLayout) getView().findViewById(R.id.fb_type_select)).setBackgroundColor( wheel1_list.get(selected_index_type).get("type").compareTo("data")==0 ? getActivity().getResources().getColor(R.color.C16):getActivity().getResources().getColor(R.color.C5) );
				((LinearLayout) getView().findViewById(R.id.fb_bundle_select)).setVisibility(View.VISIBLE);
				setDescription(selected_index_bundle);
        	}else{
        		// Load text
    			selected_index_bundle = selected_index;
    			((LinearLayout) getView().findViewById(R.id.fb_type_select)).setBackgroundColor( wheel1_list.get(selected_index_type).get("type").compareTo("data")==0 ? getActivity().getResources().getColor(R.color.C16):getActivity().getResources().getColor(R.color.C5) );
    			((TextView) getView().findViewById(R.id.fb_type_text)).setText( Html.fromHtml( "<b>" + wheel1_list.get(selected_index_type).get("name") + "</b> " ) );
    			// The list is reloaded before the index is read, so selected_index is applied to
    			// the reloaded list, which has to be in the same order as the list the picker
    			// showed.
    			refreshWheel2Data( wheel1_list.get(selected_index_type).get("type"), selected_index );
    			((TextView) getView().findViewById(R.id.fb_bundle_text)).setText( Html.fromHtml( "<b>" + wheel2_list.get(selected_index_bundle).name_top + " " + wheel2_list.get(selected_index_bundle).name_bottom + "</b> " ) );
        		setDescription(selected_index_bundle);
        	}
    	}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Both pickers use the same request code; the type_selected extra (default true) decides
		// which selection the index belongs to, and a missing index defaults to -1, which
		// setItemSelection ignores.
		if ( requestCode == VariableManager.RESULT_CODE_SELECT_BUNDLE_ITEM && resultCode == Activity.RESULT_OK ){
			boolean type_selected = data.getBooleanExtra("fi.melvono.mtntablet.screen.cbd.type_selected",true);
			int selected_index = data.getIntExtra("fi.melvono.mtntablet.screen.cbd.selected_index",-1);
			
			setItemSelection(type_selected,selected_index);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	 /**
	  * Handles the Buy Bundle button: it turns the selected bundle and the recurring checkbox into
	  * a purchase type code, then shows a confirmation dialog that forwards the purchase only when
	  * the terms checkbox is ticked.
	  */
	 class buyClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			
			String type;
			String value;
			HashMap<String, String> temp_vars = new HashMap<String, String>();
	        
	        boolean checkbox_checked = false;
	        DecimalFormatSymbols custom_symbols = new DecimalFormatSymbols(Locale.ENGLISH);
	        custom_symbols.setDecimalSeparator('.');
	        custom_symbols.setGroupingSeparator(',');
	        
	        DecimalFormat decimal_formatter = new DecimalFormat();
	        decimal_formatter.setMaximumFractionDigits(2);
	        decimal_formatter.setDecimalSeparatorAlwaysShown(false);
	        decimal_formatter.setDecimalFormatSymbols(custom_symbols);
			try{
				// The tag is the recurring checkbox only for prepaid users; otherwise it is null,
				// the call throws, and checkbox_checked stays false.
				CheckBox checkbox = (CheckBox) v.getTag();
				checkbox_checked = checkbox.isChecked();
			} catch ( Exception e) {
				// keep setting at false
			}
			
			type="";
			try{
				// Any bundle type other than "sms" counts as data; BR_ marks a recurring purchase
				// (checkbox ticked) and BO_ a once-off purchase.
				if ( ((BundleItem) wheel2_list.get(selected_index_bundle)).type.compareTo("sms") == 0 ){ // sms
					if ( checkbox_checked == true ){
						// SMS Recurring
						type = "BR_SMS";
					} else{
						// SMS Once Off
						type = "BO_SMS";
					}
				} else{ // data
					if ( checkbox_checked == true ){
						// Data Recurring
						type = "BR_DATA";
					} else{
						// Data Once Off
						type = "BO_DATA";
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			// The bundle's value string is passed on unchanged as the purchase value.
			value = ((BundleItem) wheel2_list.get(selected_index_bundle)).value;
			
			temp_vars.put("type", type);
			temp_vars.put("value", value);
			
			// setup the string for dialog
			String title_string = "Purchase Bundle";
			// The cost uses the same format as the bundle list: 29.5 shows as "@ R29.5" and 50 as
			// "@ R50".
			String content_string = "We just need your confirmation:\n" +
					"You chose to buy the " +
					((BundleItem) wheel2_list.get(selected_index_bundle)).name_top + " " +
					((BundleItem) wheel2_list.get(selected_index_bundle)).name_bottom + " @ R" + decimal_formatter.format(((BundleItem) wheel2_list.get(selected_index_bundle)).cost);
			
			// TandC checkbox
			final HashMap<String, String> temp_temp_vars = temp_vars;
			LinearLayout temp_layout;
			LinearLayout.LayoutParams layout_params;
			LinearLayout.LayoutParams layout_params1;
			RelativeLayout.LayoutParams layout_params2;
			LinearLayout layout_content = new LinearLayout(getActivity());
			layout_content.setOrientation(LinearLayout.VERTICAL);
			// Content
			TextView temp_text = new TextView(getActivity());
			temp_text.setText(content_string);
			temp_text.setTextAppearance(getActivity(), R.style.DialogText);
			temp_text.setTypeface(custom_typeface);
			temp_text.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1) );
			layout_params = (LinearLayout.LayoutParams) temp_text.getLayoutParams();
			layout_params.bottomMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
			temp_text.setLayoutParams(layout_params);
			layout_content.addView(temp_text);
			// TandC link
			temp_layout = new LinearLayout(getActivity());
			temp_layout.setOrientation(LinearLayout.HORIZONTAL);
			temp_layout.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0) );
			temp_layout.setGravity(Gravity.CENTER_VERTICAL);
			
			// modify layout
			layout_params1 = (LinearLayout.LayoutParams) temp_layout.getLayoutParams();
			layout_params1.rightMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
			layout_params1.bottomMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
			temp_layout.setLayoutParams(layout_params1);
			
			// Final so that the Yes handler can read whether it is ticked at the moment the button
			// is pressed.
			final CheckBox temp_check = new CheckBox(getActivity());
			temp_check.setLayoutParams( new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT) );
			layout_params2 = (RelativeLayout.LayoutParams) temp_check.getLayoutParams();
			layout_params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			temp_check.setLayoutParams(layout_params2);
			
			TextView temp_text1 = new TextView(getActivity());
			temp_text1.setTextAppearance(getActivity(), R.style.DialogText);
			temp_text1.setTypeface(custom_typeface);
			temp_text1.setText( Html.fromHtml("I accept the <i><u>Terms and Conditions</u></i>") );
			temp_text1.setGravity(Gravity.CENTER_VERTICAL);
			temp_text1.setLayoutParams( new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) );
			layout_params2 = (RelativeLayout.LayoutParams) temp_text1.getLayoutParams();
			layout_params2.addRule(RelativeLayout.RIGHT_OF, temp_check.getId());
			layout_params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			temp_text1.setLayoutParams(layout_params2);
			temp_text1.setClickable(true);
			// Tapping the terms text opens the TandC screen and leaves the checkbox as it is.
			temp_text1.setOnClickListener( new OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i(DEBUG_NAME, "clicked");
					Intent i1 = new Intent(getActivity(), TandC.class);
					startActivity(i1);
				}
		    });
			
			temp_layout.addView(temp_check);
			temp_layout.addView(temp_text1);
			layout_content.addView(temp_layout);
			
			// validation text
			final TextView error_text = new TextView(getActivity());
			error_text.setText("Please agree to the Terms and Conditions to continue");
			error_text.setTextAppearance(getActivity(), R.style.DialogText);
			error_text.setTextColor(getActivity().getResources().getColor(R.color.text_red));
			error_text.setTypeface(custom_typeface);
			error_text.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1) );
			layout_params = (LinearLayout.LayoutParams) error_text.getLayoutParams();
			layout_params.bottomMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
			error_text.setLayoutParams(layout_params);
			// INVISIBLE rather than GONE keeps the space for the message, so the dialog does not
			// change size when it appears.
			error_text.setVisibility(View.INVISIBLE);
			layout_content.addView(error_text);
			
			CustomDialog.Builder alert = new CustomDialog.Builder(getActivity());
			alert.setTitleTextView( MiscHelper.generateDialogTitleView(getActivity(), title_string) );
			alert.setView( layout_content );
			alert.setCancelable(true);
			alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// make sure the TandC is ticked
					if ( temp_check.isChecked() ){
						dialog.cancel();
						// The map built when Buy Bundle was pressed is what the host receives.
						frag_listener.onPurchaseBundle(temp_temp_vars);
					} else{
						error_text.setVisibility(View.VISIBLE);
					}
				}
			});
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			alert.create().show();
		}
	    
	}
	 
	/**
	 * Shows a message dialog that cannot be cancelled, so the user has to press Ok, which closes
	 * it.
	 */
	public void displayDialog(String title, String message){
		CustomDialog.Builder alert = new CustomDialog.Builder(getActivity());
		alert.setTitleTextView( MiscHelper.generateDialogTitleView(getActivity(), title) );
		alert.setView( MiscHelper.generateDialogContentView(getActivity(), message) );
		alert.setCancelable(false);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Log.i(DEBUG_NAME, "Ok clicked");
				dialog.cancel();
			}
		});
		alert.create().show();
	}
	
}
