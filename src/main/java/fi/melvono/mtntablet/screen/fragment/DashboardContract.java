/*
 * Shows a contract subscriber's balances for airtime, internet, SMS and purchase limit as bar
 * graphs, next to help and news panels. onAttach casts the host activity to the listener
 * interface. onCreateView inflates the layout and gives each button and panel a click handler; all
 * of them except the help panel pass the clicked view to that listener. onActivityCreated then
 * calls setContent, which reads the wallet figures held in StateHelper and rebuilds each section.
 * setContent needs getView() to be non-null, so it can only run after onCreateView, and any
 * exception inside it is caught, which leaves the screen as far as it got.
 */
package fi.melvono.mtntablet.screen.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fi.melvono.mtntablet.R;
import fi.melvono.mtntablet.custom.widget.BarGraph;
import fi.melvono.mtntablet.datatypes.WalletType;
import fi.melvono.mtntablet.helper.FontHelper;
import fi.melvono.mtntablet.helper.StateHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Fragment that holds no balance data of its own; every figure it shows is read from StateHelper's
 * static fields each time setContent runs.
 */
public class DashboardContract extends Fragment {
	
	/**
	 * Member variables
	 */
	private final String DEBUG_NAME			= "[DashboardContract]";
	
	/**
	 *	Interface
	 */
    public interface DashboardContractFragmentListener {
        /**
         * Receives the view that was clicked, unchanged. Every handler passes its own view, so the
         * host can only tell actions apart by that view's id.
         */
        public void onDashboardContractFragmentClicked(View btn);
    }
 
	
	/**
	 * Member classes
	 */
	private DashboardContractFragmentListener		frag_listener;		
	
	/**
	 * Construction
	 */
	public DashboardContract(){}
	
	/**
	 * Attaches an empty Bundle so getArguments() in onCreate returns a bundle rather than null.
	 */
	public static DashboardContract newInstance() {
		DashboardContract f 				= new DashboardContract();
        Bundle args 						= new Bundle();
        f.setArguments(args);

        return f;
    }
	
	/**
	 * Overidded Fragment Methods
	 */
	@Override
    
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener. Checking here makes a wrong host fail
            // when the fragment attaches, not later with a null listener on the first click.
            frag_listener 					= (DashboardContractFragmentListener) activity;
        } catch(ClassCastException e) {
            // Rethrows with the activity's name in the message, so the log shows which host lacks
            // the interface.
            throw new ClassCastException(activity.toString() + " must implement DashboardContractFragmentListener");
        }
 
    }	
	
    @Override 
    public void onCreate(Bundle savedInstanceState) {
		// Nothing is restored from savedInstanceState; both branches below only log, and
		// setContent rebuilds the screen from StateHelper either way.
		super.onCreate(savedInstanceState);
		
		// Collect attached variables
		getArguments();
		
		
		// Prepare fragment
		if (savedInstanceState != null) {
			Log.i(DEBUG_NAME,"setup from previous instance"); 
		}
		else {
			Log.i(DEBUG_NAME,"setup from constructor variables"); 
		}
	}
    
    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// attachToRoot is false because the fragment manager adds the returned view to the
    	// container itself. The layout's root must be a LinearLayout, or this cast throws.
    	LinearLayout my_layout							= (LinearLayout) inflater.inflate(R.layout.fragment_dashboard_contract, container, false);
    	
		Button buy_airtime_minutes_button		= (Button) my_layout.findViewById(R.id.fdc_button_buy_airtime_minutes);
		buy_airtime_minutes_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Log.i(DEBUG_NAME, "Buying airtime (minutes)");
				
				// Logs the action, then forwards the button to the host, which does the purchase
				// handling.
				frag_listener.onDashboardContractFragmentClicked(v);
			}
		});
		
		Button buy_data_button			= (Button) my_layout.findViewById(R.id.fdc_button_buy_data);
		buy_data_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Log.i(DEBUG_NAME, "Buying data");
				
				frag_listener.onDashboardContractFragmentClicked(v);
			}
		});
		
		Button buy_sms_button			= (Button) my_layout.findViewById(R.id.fdc_button_buy_sms);
		buy_sms_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Log.i(DEBUG_NAME, "Buying sms");
				
				frag_listener.onDashboardContractFragmentClicked(v);
			}
		});

    	Button button_logout		= (Button) my_layout.findViewById(R.id.fdc_button_logout);
		button_logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				frag_listener.onDashboardContractFragmentClicked(v);
			}
		});
		
		// The info panel is used as a refresh trigger. It only forwards the click, like the other
		// panels.
		LinearLayout refresh_button			= (LinearLayout) my_layout.findViewById(R.id.fdc_layout_info);
    	refresh_button.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(final View v) {
    			frag_listener.onDashboardContractFragmentClicked(v);
    		}
    	});
    	
    	// This panel also holds the airtime graph. setContent swaps out its children, but the
    	// click listener stays on the container, so tapping the graph still reaches the host.
    	LinearLayout layout_airtime		= (LinearLayout) my_layout.findViewById(R.id.fdc_layout_airtime);
    	layout_airtime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				frag_listener.onDashboardContractFragmentClicked(v);
			}
		});
    	
    	LinearLayout layout_airtime_minutes		= (LinearLayout) my_layout.findViewById(R.id.fdc_layout_airtime_minutes);
    	layout_airtime_minutes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				frag_listener.onDashboardContractFragmentClicked(v);
			}
		});
    	
    	LinearLayout layout_data		= (LinearLayout) my_layout.findViewById(R.id.fdc_layout_data);
    	layout_data.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				frag_listener.onDashboardContractFragmentClicked(v);
			}
		});
    	
    	LinearLayout layout_sms		= (LinearLayout) my_layout.findViewById(R.id.fdc_layout_sms);
    	layout_sms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				frag_listener.onDashboardContractFragmentClicked(v);
			}
		});
    	
    	
    	// Like the other panels, the news panel has no behaviour here beyond forwarding the click
    	// to the host.
    	LinearLayout layout_news		= (LinearLayout) my_layout.findViewById(R.id.fdc_layout_news);
    	layout_news.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				frag_listener.onDashboardContractFragmentClicked(v);
			}
		});
    	
    	LinearLayout layout_help		= (LinearLayout) my_layout.findViewById(R.id.fdc_layout_help);
    	layout_help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				try {
					// ACTION_DIAL opens the dialler with the number filled in and does not place
					// the call, so no call permission is needed.
					getActivity().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:083 173")));
	    	    }
	    	    catch(Exception e) {
	    	    	// On a device with no dialler, startActivity throws, and the catch shows this
	    	    	// notice in place of a crash.
	    	    	Toast msg			= Toast.makeText(getActivity(), "Calls not supported by device", Toast.LENGTH_LONG);
				    // Moves the toast towards the centre, using half of its default offsets.
				    msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
				    msg.show();
	    	    }
			}
		});
		
		return my_layout;
	}

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here and not in onCreateView because setContent looks views up through getView(),
		// which is only set once onCreateView has returned.
		this.setContent();
	}
    
	@Override 
	public void onSaveInstanceState(Bundle savedInstanceState) { 
		// Only logs; the fragment stores nothing of its own, and the base class saves the
		// fragment's standard state.
		Log.i(DEBUG_NAME,"saving instance state " + savedInstanceState);
		super.onSaveInstanceState(savedInstanceState);
	}


    /**
     * public methods
     */
    public void setContent() {
    	// Date formatter
    	SimpleDateFormat sdf_date			= new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat sdf_time			= new SimpleDateFormat("HH:mm:ss");
    	
		// Setup font
		Typeface custom_typeface			= Typeface.createFromAsset(getActivity().getAssets(), FontHelper.getFontString(FontHelper.FONT_MYRIADPRO, FontHelper.FONT_TYPE_OTF, FontHelper.STYLE_ITALIC));
		Typeface regular_typeface			= Typeface.createFromAsset(getActivity().getAssets(), FontHelper.getFontString(FontHelper.FONT_MYRIADPRO, FontHelper.FONT_TYPE_OTF, FontHelper.STYLE_REGULAR));
				
		// Cater for formatting of decimals for balances rather than just the default (comma and not period)
    	DecimalFormatSymbols custom_symbols 	= new DecimalFormatSymbols(Locale.ENGLISH);
    	// Fixes the separators whatever the device locale, so a balance reads 1,234.50 and not
    	// 1.234,50.
    	custom_symbols.setDecimalSeparator('.');
    	custom_symbols.setGroupingSeparator(',');
		
		// Starts from the default pattern, which groups thousands; the symbols set below replace
		// the locale's. With exactly two fraction digits, 12.5 formats as "12.50" and 1234 as
		// "1,234.00".
		DecimalFormat decimal_formatter		= new DecimalFormat();
		decimal_formatter.setMinimumFractionDigits(2);
		decimal_formatter.setMaximumFractionDigits(2);
		decimal_formatter.setDecimalSeparatorAlwaysShown(true);
		decimal_formatter.setDecimalFormatSymbols(custom_symbols);
		
		// A missing view id or a wrong cast anywhere below skips all of the later sections, not
		// just the one that failed.
		try {
			// make sure the main heading is correctly applied
			TextView temp_text_view				= (TextView) this.getView().findViewById(R.id.fdc_heading);
			// getColor gives an ARGB int. toHexString of 0xFF112233 is "ff112233", and
			// substring(2) drops the alpha pair to leave "112233" for the font tag. This assumes
			// an eight-digit hex string, which holds when the alpha byte is 0x10 or more.
			temp_text_view.setText(Html.fromHtml("my<font color='#" + Integer.toHexString(getResources().getColor(R.color.C3)).substring(2) + "'>Balances</font>"));
			
			temp_text_view						= (TextView) this.getView().findViewById(R.id.fdc_text1);
			temp_text_view.setText(Html.fromHtml("To view more information simply <b>tap</b> one of the graphs."));
			
			temp_text_view						= (TextView) this.getView().findViewById(R.id.fdc_text2);
			temp_text_view.setText("Please note that contract subscribers' balances are not calculated in real-time. The balance information may not reflect your latest calls, SMS's and data usage.");
			
			// make sure the help heading is correctly applied
			temp_text_view				= (TextView) this.getView().findViewById(R.id.fdc_help_heading);
			temp_text_view.setText(Html.fromHtml("<font color='#" + Integer.toHexString(getResources().getColor(R.color.C18)).substring(2) + "'>Help</font> Centre"));
			
			temp_text_view						= (TextView) this.getView().findViewById(R.id.fdc_help_text1);
			// The same colour lookup is repeated for both phone numbers, so they always share the
			// C5 colour.
			temp_text_view.setText(Html.fromHtml("For any help or enquiries call us by dialling <font color='#" + Integer.toHexString(getResources().getColor(R.color.C5)).substring(2) + "'>173</font> from your MTN cellphone or <font color='#" + Integer.toHexString(getResources().getColor(R.color.C5)).substring(2) + "'>083 173</font> from any other phone"));
			
			// make sure the news heading is correctly applied
			temp_text_view				= (TextView) this.getView().findViewById(R.id.fdc_news_heading);
			temp_text_view.setText(Html.fromHtml("<font color='#" + Integer.toHexString(getResources().getColor(R.color.C5)).substring(2) + "'>MTN</font> News"));
			
			temp_text_view						= (TextView) this.getView().findViewById(R.id.fdc_news_text1);
			temp_text_view.setText("Check out the latest news from MTN");
			
			// logout button label
			temp_text_view				= (TextView) this.getView().findViewById(R.id.fdc_button_logout);
			// Button extends TextView, so the TextView cast works for the logout button.
			temp_text_view.setText(Html.fromHtml("Logout"));
			
			((TextView) this.getView().findViewById(R.id.fdc_heading)).setTypeface(custom_typeface);
			((TextView) this.getView().findViewById(R.id.fdc_text1)).setTypeface(custom_typeface);
			((TextView) this.getView().findViewById(R.id.fdc_text2)).setTypeface(custom_typeface);
			((TextView) this.getView().findViewById(R.id.fdc_help_heading)).setTypeface(custom_typeface);
			((TextView) this.getView().findViewById(R.id.fdc_help_text1)).setTypeface(custom_typeface);
			((TextView) this.getView().findViewById(R.id.fdc_news_heading)).setTypeface(custom_typeface);
			((TextView) this.getView().findViewById(R.id.fdc_news_text1)).setTypeface(custom_typeface);
			
			((TextView) this.getView().findViewById(R.id.fdc_text_buy_airtime)).setTypeface(custom_typeface);
			((TextView) this.getView().findViewById(R.id.fdc_text_buy_data)).setTypeface(custom_typeface);
			((TextView) this.getView().findViewById(R.id.fdc_text_buy_sms)).setTypeface(custom_typeface);
			((TextView) this.getView().findViewById(R.id.fdc_text_buy_spending_limit)).setTypeface(custom_typeface);
			
			((TextView) this.getView().findViewById(R.id.fdc_text_unbilled_airtime)).setTypeface(custom_typeface);
			((TextView) this.getView().findViewById(R.id.fdc_text_unbilled_airtime_minutes)).setTypeface(custom_typeface);
			((TextView) this.getView().findViewById(R.id.fdc_text_unbilled_data)).setTypeface(custom_typeface);
			((TextView) this.getView().findViewById(R.id.fdc_text_unbilled_sms)).setTypeface(custom_typeface);
			((TextView) this.getView().findViewById(R.id.fdc_text_unbilled_limit)).setTypeface(custom_typeface);
			
			((Button) this.getView().findViewById(R.id.fdc_button_logout)).setTypeface(custom_typeface);
			
			// Show the airtime balance section
				this.getView().findViewById(R.id.fdc_airtime_section).setVisibility(View.VISIBLE);
				
				((TextView) this.getView().findViewById(R.id.fdc_airtime_text)).setText(Html.fromHtml("<b>Airtime</b> "));
				((TextView) this.getView().findViewById(R.id.fdc_airtime_text_available)).setText(Html.fromHtml("<b>" + StateHelper.wallet_type[WalletType.TYPE_AIRTIME_1].remaining_display + " available</b> "));
				
					// airtime graph is either full or empty
					float fill_perc													= 0;
					// The airtime bar only shows full or empty, never a ratio: any remaining
					// balance above zero, even 0.01, gives a full bar.
					if (StateHelper.wallet_type[WalletType.TYPE_AIRTIME_1].remaining > 0) {
						fill_perc 													= 1;
					}
	
					// prepare the temp graph for display
					LinearLayout temp_graph_layout								= (LinearLayout) this.getView().findViewById(R.id.fdc_layout_airtime);
					// Clearing first means that each call to setContent replaces the graph;
					// without it, repeated calls would stack bars in the panel.
					temp_graph_layout.removeAllViews();
					BarGraph graph 												= new BarGraph(this.getActivity());
					
					// MATCH_PARENT width with weight 1 makes the bar take up the panel's free
					// space.
					graph.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
					graph.setBarTopColor(StateHelper.wallet_type[WalletType.TYPE_AIRTIME_1].start_color);
					graph.setBarBottomColor(StateHelper.wallet_type[WalletType.TYPE_AIRTIME_1].end_color);
					graph.setGraphFillPerc(fill_perc);
					graph.setShader(BarGraph.SHADER_LINEAR);
	
					// add the temp graph for display
					temp_graph_layout.addView(graph);
			
			// Show the data balance section
			((LinearLayout) this.getView().findViewById(R.id.fdc_data_section)).setVisibility(View.VISIBLE);
					
					((TextView) this.getView().findViewById(R.id.fdc_data_text)).setText(Html.fromHtml("<b>Internet</b> "));
					((TextView) this.getView().findViewById(R.id.fdc_data_text_available)).setText(Html.fromHtml("<b>" + StateHelper.wallet_type[WalletType.TYPE_DATA].remaining_display + " available</b> "));
						
						// Draws a graph only when at least one data wallet is loaded. With an
						// empty list the graph area is hidden, the "none" view is shown, and a buy
						// option appears.
						if(StateHelper.wallet_list_data.size() > 0){
							this.getView().findViewById(R.id.fdc_layout_data).setVisibility(View.VISIBLE);
							this.getView().findViewById(R.id.fdc_data_none).setVisibility(View.GONE);
							this.getView().findViewById(R.id.fdc_button_buy_data).setVisibility(View.GONE);
							this.getView().findViewById(R.id.fdc_text_buy_data).setVisibility(View.GONE);
							
							LinearLayout temp_graph_layout1							= (LinearLayout) this.getView().findViewById(R.id.fdc_layout_data);
							temp_graph_layout1.removeAllViews();
							
							// work out the correct percentage to display
							if (StateHelper.wallet_type[WalletType.TYPE_DATA].remaining <= 0) {
								fill_perc 												= 0;
							}
							else if (StateHelper.wallet_type[WalletType.TYPE_DATA].total == 0) {
								// Guards the division below. A positive balance with a zero total
								// counts as a full bar.
								fill_perc 												= 1;
							}
							else {
								fill_perc 												= StateHelper.wallet_type[WalletType.TYPE_DATA].remaining / StateHelper.wallet_type[WalletType.TYPE_DATA].total;
							}
							
							// A balance above its total, for example 1200 remaining of 1000, would
							// give 1.2; it is capped so the bar never draws past full.
							if (fill_perc > 1) {
								fill_perc 												= 1;
							}
			
							// prepare the temp graph for display
							BarGraph graph1 											= new BarGraph(this.getActivity());
							
							graph1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
							graph1.setBarTopColor(StateHelper.wallet_type[WalletType.TYPE_DATA].start_color);
							graph1.setBarBottomColor(StateHelper.wallet_type[WalletType.TYPE_DATA].end_color);
							graph1.setGraphFillPerc(fill_perc);
							graph1.setShader(BarGraph.SHADER_LINEAR);
			
							// add the temp graph for display
							temp_graph_layout1.addView(graph1);
						}
						else{
							this.getView().findViewById(R.id.fdc_layout_data).setVisibility(View.GONE);
							this.getView().findViewById(R.id.fdc_data_none).setVisibility(View.VISIBLE);
							// A spending_limit of -1 means no self-service limit is set up (see
							// the text at the end of this method). Only with a limit in place is
							// the buy button offered; otherwise a "No bundles loaded" text is
							// shown.
							if(StateHelper.spending_limit != -1){
								this.getView().findViewById(R.id.fdc_button_buy_data).setVisibility(View.VISIBLE);
							}else{
								TextView temp_view	= (TextView) this.getView().findViewById(R.id.fdc_text_buy_data);
								temp_view.setVisibility(View.VISIBLE);
								temp_view.setText("No bundles loaded");
							}
						}
			
			// Show the sms balance section
			((TextView) this.getView().findViewById(R.id.fdc_sms_text)).setText(Html.fromHtml("<b>SMS</b> "));
			((TextView) this.getView().findViewById(R.id.fdc_sms_text_available)).setText(Html.fromHtml("<b>" + StateHelper.wallet_type[WalletType.TYPE_SMS].remaining_display + " available</b> "));

			((LinearLayout) this.getView().findViewById(R.id.fdc_sms_section)).setVisibility(View.VISIBLE);
			
					// Same rules as the Internet section, using wallet_type[WalletType.TYPE_SMS]. fill_perc is
					// shared, so each branch sets it afresh.
					if(StateHelper.wallet_list_sms.size() > 0){
						this.getView().findViewById(R.id.fdc_layout_sms).setVisibility(View.VISIBLE);
						this.getView().findViewById(R.id.fdc_sms_none).setVisibility(View.GONE);
						
						LinearLayout temp_graph_layout1								= (LinearLayout) this.getView().findViewById(R.id.fdc_layout_sms);
						temp_graph_layout1.removeAllViews();
						
						// work out the correct percentage to display
						if (StateHelper.wallet_type[WalletType.TYPE_SMS].remaining <= 0) {
							fill_perc 												= 0;
						}
						else if (StateHelper.wallet_type[WalletType.TYPE_SMS].total == 0) {
							fill_perc 												= 1;
						}
						else {
							fill_perc 												= StateHelper.wallet_type[WalletType.TYPE_SMS].remaining / StateHelper.wallet_type[WalletType.TYPE_SMS].total;
						}
						
						if (fill_perc > 1) {
							fill_perc 												= 1;
						}
		
						// prepare the temp graph for display
						BarGraph graph1 											= new BarGraph(this.getActivity());
						
						graph1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
						graph1.setBarTopColor(StateHelper.wallet_type[WalletType.TYPE_SMS].start_color);
						graph1.setBarBottomColor(StateHelper.wallet_type[WalletType.TYPE_SMS].end_color);
						graph1.setGraphFillPerc(fill_perc);
						graph1.setShader(BarGraph.SHADER_LINEAR);
		
						// add the temp graph for display
						temp_graph_layout1.addView(graph1);				
					}
					else{
						this.getView().findViewById(R.id.fdc_layout_sms).setVisibility(View.GONE);
						this.getView().findViewById(R.id.fdc_sms_none).setVisibility(View.VISIBLE);
						
						// Unlike the internet section, this does not look at spending_limit and
						// never changes the SMS buy button, so that button keeps whatever
						// visibility the layout gives it.
						TextView temp_view	= (TextView) this.getView().findViewById(R.id.fdc_text_buy_sms);
						temp_view.setVisibility(View.VISIBLE);
						temp_view.setText("No bundles loaded");						
					}
			
			((TextView) this.getView().findViewById(R.id.fdc_spending_limit_text)).setText(Html.fromHtml("<b>Purchase Limit</b> "));
			// Clamps the -1 "no limit" value to zero, so the label reads "R0.00 available" rather
			// than a negative amount.
			double spending_limit_available											= Math.max(StateHelper.spending_limit, 0.0);
			((TextView) this.getView().findViewById(R.id.fdc_spending_limit_text_available)).setText(Html.fromHtml("<b>R" + decimal_formatter.format(spending_limit_available) + " available</b> "));
			
			((LinearLayout) this.getView().findViewById(R.id.fdc_spending_limit_section)).setVisibility(View.VISIBLE);
			// Same -1 convention as the internet section: a graph only when a limit exists,
			// otherwise an explanation of how to activate one.
			if(StateHelper.spending_limit != -1){
				// The top colour is fixed, while the bottom colour is taken from the airtime
				// wallet so the two bars match at their base.
				int start_color = Color.parseColor("#229EB2"); 
				int end_color = StateHelper.wallet_type[WalletType.TYPE_AIRTIME_1].end_color;
				
				this.getView().findViewById(R.id.fdc_layout_spending_limit).setVisibility(View.VISIBLE);
				this.getView().findViewById(R.id.fdc_spending_limit_none).setVisibility(View.GONE);				
				
				LinearLayout temp_graph_layout1								= (LinearLayout) this.getView().findViewById(R.id.fdc_layout_spending_limit);
				temp_graph_layout1.removeAllViews();
				
				// work out the correct percentage to display
				if (StateHelper.spending_limit_total == 0) {
					// A zero total would make the division below fail or give nothing useful, so
					// it shows as a full bar.
					fill_perc 												= 1;
				}
				else {
					// Available limit as a share of the total limit. There is no separate check
					// for a zero or negative balance as there is for data and SMS.
					fill_perc 												= StateHelper.spending_limit / StateHelper.spending_limit_total;
				}
				
				// Capped as in the other sections, so a limit above its total still draws only a
				// full bar.
				if (fill_perc > 1) {
					fill_perc 												= 1;
				}

				// prepare the temp graph for display
					BarGraph graph1 											= new BarGraph(this.getActivity());
					
					graph1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
					graph1.setBarTopColor(start_color);
					graph1.setBarBottomColor(end_color);
					graph1.setGraphFillPerc(fill_perc);
					graph1.setShader(BarGraph.SHADER_LINEAR);
	
					// add the temp graph for display
					temp_graph_layout1.addView(graph1);
			}else{
				this.getView().findViewById(R.id.fdc_layout_spending_limit).setVisibility(View.GONE);
				this.getView().findViewById(R.id.fdc_spending_limit_none).setVisibility(View.VISIBLE);
				
				TextView temp_view	= (TextView) this.getView().findViewById(R.id.fdc_text_buy_spending_limit);
				temp_view.setVisibility(View.VISIBLE);
				temp_view.setText("You do not have a self service spending limit activated on your account. To activate it, please contact your Service Provider.");
			}
			
		} catch(Exception e) {
			// Only prints the trace. Views updated before the failure keep their new values, and
			// later sections keep their old ones.
			e.printStackTrace();
		}
	}
	
	/**
	 * Formats a balance for display: -1 becomes "Unlimited", whole numbers lose their fraction,
	 * and other values get up to two decimals with '.' and ','.
	 */
	private String getDisplayValue(float cur_value){
    	// Cater for formatting of decimals for balances rather than just the default (comma and not period)
    	DecimalFormatSymbols custom_symbols 	= new DecimalFormatSymbols(Locale.ENGLISH);
    	custom_symbols.setDecimalSeparator('.');
    	custom_symbols.setGroupingSeparator(',');
    	
    	// Check if we have unlimited
    	if(cur_value == -1){return("Unlimited");}
    	
    	// if not an integer then display with a decimal
    	DecimalFormat decimal_formatter		= new DecimalFormat();
		// At most two fraction digits with no minimum, so 2.5 gives "2.5" and 1234.567 rounds to
		// "1,234.57".
		decimal_formatter.setMaximumFractionDigits(2);
		decimal_formatter.setDecimalSeparatorAlwaysShown(false);
		decimal_formatter.setDecimalFormatSymbols(custom_symbols);
		
		// if the number is a integer then display without a decimal
		DecimalFormat decimal_formatter_without_fraction		= new DecimalFormat();
		// Used only for whole values, so dropping the fraction loses nothing: 5.0 prints as "5",
		// not "5.0".
		decimal_formatter_without_fraction.setMaximumFractionDigits(0);
		decimal_formatter_without_fraction.setDecimalSeparatorAlwaysShown(false);
		decimal_formatter_without_fraction.setDecimalFormatSymbols(custom_symbols);
				
		// cur_value % 1 is zero only for whole floats. A value such as 1.999 goes to the two-digit
		// formatter and still prints as "2", because rounding happens after this test.
		return(cur_value % 1 == 0 ? decimal_formatter_without_fraction.format(cur_value) : decimal_formatter.format(cur_value));
    }
}
