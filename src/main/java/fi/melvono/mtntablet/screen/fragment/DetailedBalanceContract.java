/*
 * Shows one balance category (airtime, data or SMS) in a fragment: a heading with the last update
 * time, a bar filled by the remaining share of the total, a carried-over line, and a list of
 * bundles with expiry and renewal dates. onCreate picks the category from saved state or arguments
 * and binds the matching StateHelper wallet list. onCreateView inflates the layout, wires the buy
 * button and fills the list, and onActivityCreated then fills the texts and bar from
 * StateHelper.wallet_type. User actions go to the host activity through the listener interface:
 * the buy button sends a type map, and for data bundles an activate/deactivate button asks for
 * confirmation before reporting the chosen direction. refreshList lets the host redraw the list
 * after the StateHelper lists change.
 */
package fi.melvono.mtntablet.screen.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.melvono.mtntablet.R;
import fi.melvono.mtntablet.custom.widget.BarGraph;
import fi.melvono.mtntablet.custom.widget.CustomDialog;
import fi.melvono.mtntablet.datatypes.Wallet;
import fi.melvono.mtntablet.datatypes.WalletType;
import fi.melvono.mtntablet.helper.FontHelper;
import fi.melvono.mtntablet.helper.MiscHelper;
import fi.melvono.mtntablet.helper.StateHelper;
import fi.melvono.mtntablet.server_interface.BalanceHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class DetailedBalanceContract extends Fragment
{
	/**
	 * Host activity, set in onAttach; it receives the buy clicks and the confirmed
	 * activate/deactivate choices.
	 */
	private DetailedBalanceContractFragmentListener frag_listener;
	private Typeface custom_typeface;
	private int balance_type;
	private DecimalFormat decimal_formatter;
	private SimpleDateFormat dateformatter;
	private ArrayList<Wallet> bundle_list;
	/**
	 * True only on instances built by newInstance, making onCreate prefer the arguments over any
	 * saved bundle.
	 */
	private boolean ignore_state_vars = false;
	private static final String DEBUG_NAME = "[DetailedBalance]";

	/**
	 * Host activities must implement this, since onAttach casts to it and throws otherwise. The
	 * first method gets the clicked view and a map whose "type" key names the category; the second
	 * gets true to activate or false to deactivate, without saying which bundle.
	 */
	public interface DetailedBalanceContractFragmentListener
	{
		public void onDetailedBalanceContractFragmentClicked(View view, HashMap<String, String> vars);
		public void onToggleBundleActiveClicked(boolean toActivate);
	}

	/**
	 * Uses -1, which onCreate maps to the SMS bundle list (type 3).
	 */
	public static DetailedBalanceContract newInstance()
	{
		return newInstance(-1);
	}

	/**
	 * Stores the type in the arguments and sets ignore_state_vars. The flag is a plain field, so
	 * an instance the framework recreates through the default constructor has it false and
	 * restores the saved type instead of the argument.
	 */
	public static DetailedBalanceContract newInstance(int balanceType)
	{

		Log.i(DEBUG_NAME,balanceType+"");
		DetailedBalanceContract f = new DetailedBalanceContract();
		Bundle args = new Bundle();
		args.putInt("balance_type", balanceType);
		f.setArguments(args);
		f.ignore_state_vars = true;
		
		return f;
	}

	@Override
	public void onAttach(Activity activity)
	{
	    super.onAttach(activity);
	    try
	    {
	    	frag_listener = (DetailedBalanceContractFragmentListener) activity;
	    }
	    catch (ClassCastException e)
	    {
	        throw new ClassCastException(activity.toString() + " must implement DashboardFragmentListener");
	    }
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		
		// Saved state is used only on instances not built by newInstance; for example,
		// newInstance(2) keeps type 2 even if a saved bundle is passed in.
		if (savedInstanceState!=null && !ignore_state_vars)
		{
			balance_type=savedInstanceState.getInt("balance_type");
			Log.i(DEBUG_NAME,"setup from previous instance "+savedInstanceState);
		}
		else
		{
			balance_type=args.getInt("balance_type",-1);
			Log.i(DEBUG_NAME,"setup from constructor variables "+balance_type);
		}
    	// The bundle list formats its dates with this formatter, so refreshHorizontalList must not
    	// run before onCreate has built it.
    	dateformatter = new SimpleDateFormat("dd-MM-yyyy");
    	
    	//0, 1: airtime, 2: data, otherwise sms
    	if (balance_type==WalletType.TYPE_AIRTIME_1)
    	{
    		// The list is shared with StateHelper rather than copied; refreshList looks it up again.
    		bundle_list=StateHelper.wallet_list_airtime_1;
    	}
    	else if (balance_type==WalletType.TYPE_AIRTIME_2)
    	{
    		bundle_list=StateHelper.wallet_list_airtime_2;
    	}
    	else if (balance_type==WalletType.TYPE_DATA)
    	{
    		bundle_list=StateHelper.wallet_list_data;
    	}
    	else
    	{
    		// -1 and any other value is the SMS type 3, which setContent indexes wallet_type with.
    		bundle_list=StateHelper.wallet_list_sms;
    		balance_type=WalletType.TYPE_SMS;
    	}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LinearLayout my_layout = (LinearLayout) inflater.inflate(R.layout.fragment_detailed_balance_contract,
    		container, false);
		
    	View buy_button=my_layout.findViewById(R.id.fdbc_button_buy);
    	buy_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				Log.i(DEBUG_NAME,"Buying");
	    		HashMap<String, String> vars=new HashMap<String, String>();
	    		
	    		
	    		// Types 0 and 1 send an empty type, 2 sends "data" and 3 sends "sms". onCreate
	    		// turns any other value into 3.
	    		if (balance_type==WalletType.TYPE_AIRTIME_1)
	    		{
	    			vars.put("type", "");
	    		}
	    		if (balance_type==WalletType.TYPE_AIRTIME_2)
	    		{
	    			vars.put("type", "");
	    		}
	    		else if (balance_type==WalletType.TYPE_DATA)
	    		{
	    			vars.put("type", "data");
	    		}
	    		else if (balance_type==WalletType.TYPE_SMS)
	    		{
	    			vars.put("type", "sms");
	    		}

	    		frag_listener.onDetailedBalanceContractFragmentClicked(v, vars);
			}
		});

		// The freshly inflated layout is passed in because getView() returns null until
		// onCreateView returns.
		refreshHorizontalList(my_layout);

		return my_layout;
	}
	
	public void onActivityCreated(Bundle savedInstanceState)
    {
    	super.onActivityCreated(savedInstanceState);
    	// setContent reads everything through getView(), so it can only run once the view exists,
    	// which is the case here.
    	setContent();
    }
	
	@Override
	public void onSaveInstanceState (Bundle savedInstanceState)
	{
		// Saves the type after onCreate has normalised it, so a fragment created with -1 is
		// restored as 3.
		savedInstanceState.putInt("balance_type",balance_type);
		Log.i(DEBUG_NAME,"saving instance state "+savedInstanceState);
		super.onSaveInstanceState(savedInstanceState);
	}

    /**
     * Fills the heading, the effective-date line, the category label, the remaining amount, the
     * bar and the carried-over text from StateHelper.wallet_type[balance_type]. Resource colours
     * go into the HTML as six hex digits by dropping the first two, alpha, digits of the ARGB
     * value. Any exception stops filling at that point and leaves the rest of the view as it was.
     */
    public void setContent()
    {
	    // The effective date prints the time first, then the day, as HH:mm:ss on dd/MM/yyyy.
	    SimpleDateFormat dateformatter_day = new SimpleDateFormat("dd/MM/yyyy");
	    SimpleDateFormat dateformatter_time = new SimpleDateFormat("HH:mm:ss");
	      
        custom_typeface = Typeface.createFromAsset(getActivity().getAssets(), 
            FontHelper.getFontString(FontHelper.FONT_MYRIADPRO, FontHelper.FONT_TYPE_OTF, 
            FontHelper.STYLE_ITALIC));
            
        DecimalFormatSymbols custom_symbols=new DecimalFormatSymbols(Locale.ENGLISH);
    	custom_symbols.setDecimalSeparator('.');
    	custom_symbols.setGroupingSeparator(',');
    	
        decimal_formatter = new DecimalFormat();
        decimal_formatter.setDecimalFormatSymbols(custom_symbols);
        
        if (balance_type==WalletType.TYPE_SMS)//sort out sms as special case
        {
        	decimal_formatter.setMinimumFractionDigits(0);
    		decimal_formatter.setMaximumFractionDigits(0);
    		decimal_formatter.setDecimalSeparatorAlwaysShown(false);
        }
        else
        {
        	decimal_formatter.setMinimumFractionDigits(2);
    		decimal_formatter.setMaximumFractionDigits(2);
    		decimal_formatter.setDecimalSeparatorAlwaysShown(true);
        }
	        
        //populate account details area
		try
		{
			((TextView) getView().findViewById(R.id.fdbc_heading)).setText(
				Html.fromHtml("my<font color='#"+Integer.toHexString(
				getResources().getColor(R.color.C3)).substring(2)+"'>Balances</font>"));
			
			((TextView) getView().findViewById(R.id.fdbc_text1)).setText(
			Html.fromHtml("To view more information simply <b>tap</b> one of the graphs."));
			
			((TextView) getView().findViewById(R.id.fdbc_text2)).setText(
			Html.fromHtml("<b>Effective date:</b> "+
		 	dateformatter_time.format(
		 	BalanceHelper.getLastBalanceUpdateDate())+
		 	" on "+
		 	dateformatter_day.format(
		 	BalanceHelper.getLastBalanceUpdateDate())));
			
			((TextView) getView().findViewById(
				R.id.fdbc_heading)).setTypeface(custom_typeface);
							
			((TextView) getView().findViewById(
				R.id.fdbc_text1)).setTypeface(custom_typeface);
				
			((TextView) getView().findViewById(
				R.id.fdbc_text2)).setTypeface(custom_typeface);
			
			/*
				do the bar layout
			*/
				String temp_string,remaining_string;
				float remaining,total,fill_perc;
				int start_color, end_color;
				String carried_over_string;
				
				// Indexing wallet_type by balance_type works only because onCreate maps every type
				// outside 0 to 2 to 3.
				remaining_string=StateHelper.wallet_type[balance_type].remaining_display;
				remaining=StateHelper.wallet_type[balance_type].remaining;
				total=StateHelper.wallet_type[balance_type].total;
				
				start_color=StateHelper.wallet_type[balance_type].start_color;
				end_color=StateHelper.wallet_type[balance_type].end_color;
				
				carried_over_string=StateHelper.wallet_type[balance_type].carried_over;
				
				// Airtime and SMS show the carried-over rows, while data hides them and shows the
				// buy button only when StateHelper.spending_limit is positive. In every other case
				// the buy button keeps the visibility the layout gives it.
				if (balance_type == WalletType.TYPE_AIRTIME_1 ||
					balance_type == WalletType.TYPE_AIRTIME_2)
				{
					temp_string="Airtime";
					getView().findViewById(R.id.fdbc_carried_over_text).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.fdbc_carried_over_available).setVisibility(View.VISIBLE);
				}
				else if (balance_type == WalletType.TYPE_DATA)
				{
					temp_string="Internet";

					if (StateHelper.spending_limit>0.0f)
					{
						getView().findViewById(R.id.fdbc_button_buy).setVisibility(View.VISIBLE);
					}
					getView().findViewById(R.id.fdbc_carried_over_text).setVisibility(View.GONE);
					getView().findViewById(R.id.fdbc_carried_over_available).setVisibility(View.GONE);
					
				}
				else /* if (balance_type == WalletType.TYPE_SMS) */
				{
					temp_string="SMS";
					getView().findViewById(R.id.fdbc_carried_over_text).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.fdbc_carried_over_available).setVisibility(View.VISIBLE);
				}
			
				((TextView) getView().findViewById(R.id.fdbc_bar_text)).setText(
					Html.fromHtml("<b>"+temp_string+"</b> "));
				
				((TextView) getView().findViewById(R.id.fdbc_bar_text_available)).setText(
					Html.fromHtml("<b>"+remaining_string+" available</b> "));

				//add chart elements	
					LinearLayout temp_graph_layout=(LinearLayout) getView().findViewById(R.id.fdbc_layout_bar);
					BarGraph graph;
					// Old bars are removed first, so repeated calls replace the bar rather than
					// stacking a new one.
					if (temp_graph_layout.getChildCount()>0){temp_graph_layout.removeAllViews();}
					
					// Fill share: remaining 250 of 1000 gives 0.25; zero or negative remaining
					// gives 0; a positive remaining with a zero total counts as full.
					if (remaining<=0.0f){fill_perc=0.0f;}
					else if (total==0.0f){fill_perc=1.0f;}
					else{fill_perc=(remaining/total);}
					// Caps overfull wallets, so remaining 1200 of 1000 gives 1.2, which is drawn
					// as 1.0.
					if (fill_perc>1.0f){fill_perc=1.0f;}

					graph=new BarGraph(getActivity());
					graph.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT,
							1.0f));
					graph.setBarTopColor(start_color);
					graph.setBarBottomColor(end_color);
					graph.setGraphFillPerc(fill_perc);
					graph.setShader(BarGraph.SHADER_LINEAR);
					temp_graph_layout.addView(graph);

				//carried over
					((TextView) getView().findViewById(
					R.id.fdbc_carried_over_text)).setText(Html.fromHtml("<font color='#"+
					Integer.toHexString(getResources().
					getColor(R.color.C13)). substring(2)+"'>Carried over</font>"));

					((TextView) getView().findViewById(
					R.id.fdbc_carried_over_available)).setText(Html.fromHtml("<font color='#"+
					Integer.toHexString(getResources().
					getColor(R.color.C13)). substring(2)+"'>"+carried_over_string+"</font>"));
			/*
				finish bar layout
			*/
		}
		catch(Exception e)
		{
			/*errors while filling the view are ignored*/
		}

    }
    
    public void refreshList()
    {
    	// A balance refresh replaces StateHelper's lists, so the list is looked up again here.
    	bundle_list = balance_type == WalletType.TYPE_AIRTIME_1 ? StateHelper.wallet_list_airtime_1 : balance_type == WalletType.TYPE_AIRTIME_2 ? StateHelper.wallet_list_airtime_2 : balance_type == WalletType.TYPE_DATA ? StateHelper.wallet_list_data : StateHelper.wallet_list_sms;
    	refreshHorizontalList(getView());
    }
    
    /**
     * Rebuilds the bundle rows in fdbc_layout_list from bundle_list, one inflated list_item_bundle
     * per wallet in list order; an empty list leaves the area blank. It looks views up in the
     * given layout instead of getView(), so it also works during onCreateView.
     */
    public void refreshHorizontalList(View fragment_layout)
    {
		Log.i(DEBUG_NAME,"Refreshing list");
		LinearLayout main_layout=
		    (LinearLayout) fragment_layout.findViewById(R.id.fdbc_layout_list);
		    
			LayoutInflater inflater = getActivity().getLayoutInflater();
	    	LinearLayout temp_layout;
	    	
			// During onCreateView setContent has not run yet, so the typeface is still null and is
			// loaded here.
			if (custom_typeface==null)
			{
			    	custom_typeface = Typeface.createFromAsset(getActivity().getAssets(), 
			            FontHelper.getFontString(FontHelper.FONT_MYRIADPRO, FontHelper.FONT_TYPE_OTF,
			            FontHelper.STYLE_ITALIC));
			}

	    	//remove previous content
	    		if (main_layout.getChildCount()>0){main_layout.removeAllViews();}
	    	
	    	//add new content
			int num_items=bundle_list.size();
	    	for (int i=0;i<num_items;i++)
	    	{
	    		temp_layout=(LinearLayout) inflater.inflate(R.layout.list_item_bundle, null, false);
	    		temp_layout.setBackgroundResource(R.drawable.background_white_grey);
	    		
	    		TextView temp_textview;
	    		Button temp_button;
	    		String temp_string;

	    		temp_textview=((TextView) temp_layout.findViewById(R.id.bundle_item_title));
	    		temp_textview.setText(Html.fromHtml(bundle_list.get(i).bundle_name));
	    		temp_textview.setTypeface(custom_typeface);
	    		
	    		temp_textview=((TextView) temp_layout.findViewById(R.id.bundle_item1));
	    		temp_textview.setText(Html.fromHtml("Available: "+bundle_list.get(i).available_display));
	    		temp_textview.setTypeface(custom_typeface);
	    		
	    		temp_textview=((TextView) temp_layout.findViewById(R.id.bundle_item2));
	    		temp_textview.setText(Html.fromHtml("Type: "+bundle_list.get(i).type));
	    		temp_textview.setTypeface(custom_typeface);
	    		// The type line is filled but hidden on every row.
	    		temp_textview.setVisibility(View.GONE);
	    		
	    		temp_textview=((TextView) temp_layout.findViewById(R.id.bundle_item3));
	    		// A missing expiry or renewal date is shown as "-" instead of being formatted.
	    		temp_textview.setText(Html.fromHtml("Expiry Date: "+(
	    				bundle_list.get(i).expiry_date==null ? "-" : dateformatter.format(bundle_list.get(i).expiry_date)
	    				)));
	    		temp_textview.setTypeface(custom_typeface);
	    		
	    		temp_textview=((TextView) temp_layout.findViewById(R.id.bundle_item4));
	    		temp_textview.setText(Html.fromHtml("Renewal Date: "+(
	    				bundle_list.get(i).renewal_date==null ? "-" : dateformatter.format(bundle_list.get(i).renewal_date)
	    				)));
	    		temp_textview.setTypeface(custom_typeface);

	    		temp_button=((Button) temp_layout.findViewById(R.id.bundle_item_buy));
	    		temp_button.setTypeface(custom_typeface);
	    		// Only data rows configure the activate/deactivate button; for other types the
	    		// button keeps the layout's own visibility and has no listener.
	    		if(balance_type==WalletType.TYPE_DATA)
	    		{
				    //set up activate/deactivate button
					temp_button.setVisibility(View.VISIBLE);
					// The row index is stored as a string tag, and toggleActiveClickListener
					// parses it back to find the wallet in bundle_list.
					temp_button.setTag(""+i);
					temp_button.setOnClickListener(new toggleActiveClickListener());
					temp_string="";
	    			//states 0 and 2: not active, 1: active
	    			if (bundle_list.get(i).state==Wallet.STATE_INACTIVE
	    					|| bundle_list.get(i).state==Wallet.STATE_LOADED)
	    			{
	    				temp_string="Activate";
	    				Log.i(DEBUG_NAME,i+": Currently Not Active");
	    			}
	    			else if (bundle_list.get(i).state==Wallet.STATE_ACTIVE)
	    			{
	    				temp_string="Deactivate";
	    				Log.i(DEBUG_NAME,i+": Currently Active");
	    			}
	    			else
	    			{
	    				// Any other state hides the button, so its empty label is never seen.
	    				Log.i(DEBUG_NAME,i+": N/A");
	    				temp_button.setVisibility(View.GONE);
	    			}
	    			temp_button.setText(temp_string);
	    		}
	    		
	    		main_layout.addView(temp_layout);
	    	}
    }
    
    /**
     * Confirms an activate or deactivate request for the data bundle whose index is in the clicked
     * button's tag. The dialog text follows the bundle's state at click time, and Cancel only
     * closes the dialog. Any state other than inactive or loaded is treated as active, which in
     * practice means active only, because refreshHorizontalList hides the button for every other
     * state.
     */
    class toggleActiveClickListener implements View.OnClickListener{
    	public void onClick(View v){
			String title_string, content_string;
			final int position = Integer.parseInt(""+v.getTag());
			Log.i(DEBUG_NAME,"position="+position);
			if (bundle_list.get(position).state==Wallet.STATE_INACTIVE ||
					bundle_list.get(position).state==Wallet.STATE_LOADED)
			{
				title_string="Activate Bundle";
				content_string="Are you sure you want to activate this bundle? The bundle will remain active for 24 hours after activation";
			}
			else
			{
				title_string="Deactivate Bundle";
				content_string="Are you sure you want to deactivate this bundle? This will cause your bundle to become expired";
			}

			CustomDialog.Builder alert = new CustomDialog.Builder(getActivity());
			alert.setTitleTextView(
				MiscHelper.generateDialogTitleView(getActivity(), 
				title_string));
			alert.setView(
				MiscHelper.generateDialogContentView(getActivity(), 
				content_string));
			alert.setCancelable(true);
			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int id) 
				{
						dialog.cancel();
						// The state is read again when Ok is pressed, and only the direction, true
						// for inactive or loaded and false otherwise, reaches the host, never the
						// position.
						if (bundle_list.get(position).state==Wallet.STATE_INACTIVE
								|| bundle_list.get(position).state==Wallet.STATE_LOADED)
						{
							frag_listener.onToggleBundleActiveClicked(true);
						}
						else
						{
							frag_listener.onToggleBundleActiveClicked(false);
						}
				}
			});
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int id) 
				{
					dialog.cancel();
				}
			});
			alert.create().show();
		}
    }
}
