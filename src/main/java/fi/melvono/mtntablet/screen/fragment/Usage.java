/*
 * Shows the subscriber's usage over a chosen number of past months: a total-cost label, then
 * either a pie chart of cost per usage type or, for a single type, a table or bar chart that a
 * toggle switches between. onCreateView builds the date and number formatters and the handler.
 * onActivityCreated restores whether the table or the graph was showing and calls setContent,
 * which fills the two spinners and posts the first refreshList. Every later redraw goes through
 * refreshList, triggered by a spinner change, the toggle or a pie-section click. It maps spinner
 * positions to a month count and a WalletType code, then hands them to drawPieGraph, drawBarGraph
 * or populateTable, which read UsageHelper's totals table or per-month history and parse its
 * string figures while drawing. The index fields, displayed_view and the selected colours are the
 * state these methods share.
 */
package fi.melvono.mtntablet.screen.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import fi.melvono.mtntablet.R;
import fi.melvono.mtntablet.custom.widget.BarChart;
import fi.melvono.mtntablet.custom.widget.PieChart;
import fi.melvono.mtntablet.datatypes.UsageMonth;
import fi.melvono.mtntablet.datatypes.WalletType;
import fi.melvono.mtntablet.helper.FontHelper;
import fi.melvono.mtntablet.helper.StateHelper;
import fi.melvono.mtntablet.server_interface.UsageHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

public class Usage extends Fragment {
    
    // Debug tag name
    private static final String DEBUG_NAME = "[Usage]";
    
    // class members
    private Typeface custom_typeface; 
    /**
     * Both faces are loaded in setContent from the app's assets. The italic one (custom_typeface)
     * is used for labels, chart text and table cells; the regular one is used only for the bold
     * table header labels.
     */
    private Typeface custom_typeface2; 
    private Spinner spinner_months;
    private Spinner spinner_type;
    private TextView label_cost;
    private ArrayAdapter<String> adapter_months;
    private ArrayAdapter<String> adapter_type;
    /**
     * dateformatter gives the long month-and-year text of the interval label; dateformatter_short
     * gives the short form used for bar labels and table rows. Both use the device's default
     * locale.
     */
    private SimpleDateFormat dateformatter;
    private SimpleDateFormat dateformatter_short;
    /**
     * Configured in onCreateView with two fixed fraction digits and explicit '.' and ',' symbols,
     * so every money and quantity label looks the same on any device locale, e.g. 42.5 prints as
     * 42.50.
     */
    private DecimalFormat decimal_formatter;
	/**
	 * Created in onCreateView on the thread that builds the view, so runnables posted to it run on
	 * that same thread. setContent posts the first redraw here and onDestroyView clears it.
	 */
	private Handler refresh_handler;
    
    // class variables
	private int displayed_view = 0;
	/**
	 * Gradient colours of the currently shown single type, written by refreshList before it draws.
	 * The start colour is also the bar colour in drawBarGraph, so it must be set before that call.
	 * displayed_view above holds 0 for the table and 1 for the bar chart, and survives recreation
	 * through the saved instance state.
	 */
	private int selected_colour_start = Color.BLACK;
	private int selected_colour_end = Color.BLACK;
	
	// spinner support
	private int index_data;
	/**
	 * Spinner position of each usage type, assigned as setContent adds the entries; -1 marks a
	 * type with no entry. refreshList and drawPieGraph translate between these positions and
	 * WalletType codes, so the order of the adapter_type.add calls decides every mapping.
	 */
	private int index_airtime_rand;
	private int index_sms;
	private int index_mms;
	private int index_recharge;
	private int index_all;

	
	/**
	 * @return new instance of fragment
	 */
	public static Usage newInstance() {
		// No arguments bundle is set. What the fragment shows depends only on StateHelper,
		// UsageHelper and the saved displayed_view.
		Usage f = new Usage();
		
		return f;
	}
	
	/**
	 * Interface which implementing class must adhere to
	 *  
	 */
	public interface UsageFragmentListener {
		/**
		 * Callback that the host activity must provide; onAttach refuses any activity that does
		 * not implement it.
		 */
		public void onUsageFragmentClicked(View v);
	}
	/**
	 * Set once in onAttach to the host activity cast to the interface.
	 */
	private UsageFragmentListener frag_listener;

	
	
	
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		
        // Check that the activity is using the interface
        try {
        	// A failed cast is rethrown with a message naming the activity, so attaching to a host
        	// without the interface fails at attach time rather than later.
        	frag_listener = (UsageFragmentListener)activity;
        } catch(ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement UsageFragmentListener");            
        }
		
	}
	
	
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    
    
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	// The formatters are rebuilt each time the view is created. refreshList and the draw
    	// methods depend on them being set before the first posted refresh runs.
    	dateformatter = new SimpleDateFormat("MMMM yyyy");
    	dateformatter_short = new SimpleDateFormat("MMM yy");
    	// Inflated without attaching; the framework adds the returned layout to container.
    	LinearLayout my_layout = (LinearLayout)inflater.inflate(R.layout.fragment_usage, container, false);

		// set up for decimal formatting
		DecimalFormatSymbols custom_symbols = new DecimalFormatSymbols(Locale.ENGLISH);
	    custom_symbols.setDecimalSeparator('.');
	    custom_symbols.setGroupingSeparator(',');
	    decimal_formatter = new DecimalFormat();
	    // A minimum and maximum of two fraction digits pad or round every value to exactly two
	    // places: 3 becomes 3.00 and 2.456 becomes 2.46.
	    decimal_formatter.setMinimumFractionDigits(2);
	    decimal_formatter.setMaximumFractionDigits(2);
	    decimal_formatter.setDecimalSeparatorAlwaysShown(true);
	    decimal_formatter.setDecimalFormatSymbols(custom_symbols);
    	
        
        // create new handler for async calls
        refresh_handler = new Handler();

        return my_layout;
    }
    
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores the table-or-graph choice after recreation. A fresh start keeps 0, the table.
        if (savedInstanceState != null) {
			displayed_view = savedInstanceState.getInt("displayed_view", 0);
        }
        
        // Called here rather than in onCreateView because setContent reaches its views through
        // getView(), which returns the created view only after onCreateView has returned.
        setContent();
    }
    
    
    
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.i(DEBUG_NAME, "saving instance state " + savedInstanceState);
		
		// Writes the same key that onActivityCreated reads back.
		if (savedInstanceState != null) {
			savedInstanceState.putInt("displayed_view", displayed_view);
		}
		
		super.onSaveInstanceState(savedInstanceState);
	}
    
    @Override
    public void onDestroyView() {
        // The first draw posted by setContent must not run on a view that is gone.
        refresh_handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
    

    
    
    /**
	 * Sets up the labels, spinners and toggle button, then schedules a refresh.
	 */
    public void setContent() {
    	
    	// Both faces are reloaded from the assets on every setContent call.
    	custom_typeface = Typeface.createFromAsset(getActivity().getAssets(), FontHelper.getFontString(FontHelper.FONT_MYRIADPRO, FontHelper.FONT_TYPE_OTF, FontHelper.STYLE_ITALIC));
		custom_typeface2 = Typeface.createFromAsset(getActivity().getAssets(), FontHelper.getFontString(FontHelper.FONT_MYRIADPRO, FontHelper.FONT_TYPE_OTF, FontHelper.STYLE_REGULAR));

	  	
        try {
	    	((TextView)getView().findViewById(R.id.fu_heading)).setText(Html.fromHtml("my<font color='#" + Integer.toHexString(getResources().getColor(R.color.C3)).substring(2) + "'>Usage</font> statistics"));
	    	// Contract subscribers get a fixed caption because their type spinner holds only Data
	    	// and is hidden below. The comparison ignores case.
	    	if (StateHelper.subscriber_type.compareToIgnoreCase("contract") == 0)
	    		((TextView)getView().findViewById(R.id.fu_text1)).setText(Html.fromHtml("View Statistics for Internet"));
	    	else
	    		((TextView)getView().findViewById(R.id.fu_text1)).setText(Html.fromHtml("View Statistics for:"));
	    	((TextView)getView().findViewById(R.id.fu_heading)).setTypeface(custom_typeface);
			((TextView)getView().findViewById(R.id.fu_text1)).setTypeface(custom_typeface);
			((TextView)getView().findViewById(R.id.fu_text_month)).setTypeface(custom_typeface);
			((TextView)getView().findViewById(R.id.fu_table_none)).setTypeface(custom_typeface);

			
			// Kept as a field because refreshList rewrites the total on every redraw.
			label_cost = (TextView)getView().findViewById(R.id.fu_text_total);
			label_cost.setTypeface(custom_typeface);
			
			
	    	// set up spinner for month
			spinner_months = (Spinner)getView().findViewById(R.id.fu_spinner_month);
			// The adapter starts empty; the entries are added only after the listener is attached.
			adapter_months = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
			adapter_months.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner_months.setAdapter(adapter_months);
			
			spinner_months.setOnItemSelectedListener(new OnItemSelectedListener() {
		    	// Starts at 1 to match setSelection(1) below, so the listener call for that
		    	// initial selection is skipped. Only a move to another position redraws.
		    	int selected_position = 1;
				
		    	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Remembering the last position makes picking the same entry again a no-op.
					if (position != selected_position) {
						selected_position = position;
						refreshList();
					}
				}
				
				public void onNothingSelected(AdapterView<?> parent) { }
			});
			
			// Positions 0, 1 and 2 stand for 1, 3 and 6 months. refreshList converts them in this
			// order, so reordering these entries also requires changing that mapping.
			adapter_months.add("1 month");
			adapter_months.add("3 months");
			adapter_months.add("6 months");
			// Three months is the default period.
			spinner_months.setSelection(1);

			// set up spinner for type
			spinner_type = (Spinner)getView().findViewById(R.id.fu_spinner_type);
			adapter_type = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
			adapter_type.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner_type.setAdapter(adapter_type);
			
			spinner_type.setOnItemSelectedListener(new OnItemSelectedListener() {
		    	// Starts at 0 to match setSelection(0): the first entry, which is All for prepaid
		    	// subscribers and Data for contract ones.
		    	int selected_position = 0;
				
		    	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (position != selected_position) {
						selected_position = position;
						refreshList();
					}
				}
				
				public void onNothingSelected(AdapterView<?> parent) { }
			});
			
			// Each index is read from getCount() just before its add, so it equals the new entry's
			// position. Contract gives Data at 0 and -1 for the rest. Otherwise the positions are
			// All 0, Calls 1, Data 2, SMS 3, MMS 4 and Recharges 5.
			if (StateHelper.subscriber_type.toLowerCase().compareTo("contract") == 0) {
				// contract
				index_all = -1;
				index_airtime_rand = -1;
				index_data = adapter_type.getCount();
				adapter_type.add("Data");
				index_sms = -1;
				index_mms = -1;
				index_recharge = -1;
			} else {
				index_all = adapter_type.getCount();
				adapter_type.add("All");
				index_airtime_rand = adapter_type.getCount();
				adapter_type.add("Calls");
				index_data = adapter_type.getCount();
				adapter_type.add("Data");
				index_sms = adapter_type.getCount();
				adapter_type.add("SMS");
				index_mms = adapter_type.getCount();
				adapter_type.add("MMS");
				index_recharge = adapter_type.getCount();
				adapter_type.add("Recharges");
			}
			
			// With a single entry, as in the contract case, there is nothing to choose, so the
			// spinner is hidden.
			if (adapter_type.getCount() < 2)
				spinner_type.setVisibility(View.GONE);
			spinner_type.setSelection(0);
			
			LinearLayout toggle_button = (LinearLayout)getView().findViewById(R.id.fu_button_toggle);
			toggle_button.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					// Flips between the table (0) and the bar chart (1) and redraws. The pie view
					// for All hides this button, so the toggle only acts while a single type is
					// shown.
					if (displayed_view == 0)
						displayed_view = 1;
					else
						displayed_view = 0;
					
					// Redraws immediately; the new value of displayed_view is also what
					// onSaveInstanceState will store.
					refreshList();
				}
			});
			
		} catch (Exception e) {
			// ignore errors while setting up the views
		}

        // Runs the first draw after setup. The spinner listeners skip their initial positions, so
        // without this call nothing is drawn until the user changes a selection. The handler comes
        // from onCreateView, which must run first; onDestroyView cancels the draw.
        refresh_handler.postDelayed(new Runnable() {
			public void run() {
		        refreshList();
			}
		}, 100);
    }
        
    
    /**
	 * Redraws the totals and the chart or table for the selected period and type.
	 */
    private void refreshList() {
    	
    	// set up variables
		Hashtable<Integer, Float> values = null;
    	// Spinner position 0, 1 or 2 becomes a month count of 1, 3 or 6. This count is what
    	// UsageHelper and getMonthIntervalName take.
    	int selected_month = spinner_months.getSelectedItemPosition();
		int selected_type;
		String month_name;
		
		// get month selected
    	if (selected_month == 0) {
    		selected_month = 1;
    	} else if (selected_month == 1) {
    		selected_month = 3;
    	} else if (selected_month == 2) {
    		selected_month = 6;
    	} else if (selected_month == 3) {
    		selected_month = 12;
    	}
		
		// get type selected
    	selected_type = spinner_type.getSelectedItemPosition();
		// Turns the type spinner position into a WalletType code, or -1 for All. With the contract
		// indices (-1 for everything but Data), position 0 passes the first two tests and reaches
		// the Data branch.
		if (selected_type == index_all)
			selected_type = -1;
		else if (selected_type == index_airtime_rand)
			selected_type = WalletType.TYPE_AIRTIME_1;
		else if (selected_type == index_data)
			selected_type = WalletType.TYPE_DATA;
		else if (selected_type == index_sms)
			selected_type = WalletType.TYPE_SMS;
		else if (selected_type == index_mms)
			selected_type = WalletType.TYPE_MMS;
		else if (selected_type == index_recharge)
			selected_type = WalletType.TYPE_RECHARGE;		

    	// label text
    	try {
    		// The label names the chosen number of whole months, ending with the previous month.
    		month_name = getMonthIntervalName(selected_month);
    		((TextView)getView().findViewById(R.id.fu_text_month)).setText(month_name);
        	
    		float total_cost = 0f;
    		// The totals table maps WalletType codes to cost over the period. For All the costs
    		// are summed: {Calls 12.5, Data 30} gives 42.5, shown as R42.50. For a single type the
    		// entry is unboxed. A missing entry or a null table throws, and the catch leaves the
    		// label unchanged.
    		values = UsageHelper.getInstance().getTotalUsageHistory(selected_month);
    		if (selected_type == -1)
    			// for total pie graph
	    		for(float value : values.values())
	    			total_cost += value;
    		else
    			total_cost = values.get(selected_type);
    		
    		label_cost.setText(Html.fromHtml("<b>Total cost:</b> R" + decimal_formatter.format(total_cost)));
    		
    	} catch (Exception e) {
    		// error
    	}
		
        
    	// get layouts
    	LinearLayout toggle_button = (LinearLayout)getView().findViewById(R.id.fu_button_toggle);
    	LinearLayout bar_chart_layout = (LinearLayout)getView().findViewById(R.id.fu_bar_chart_layout);
    	LinearLayout pie_chart_layout = (LinearLayout)getView().findViewById(R.id.fu_pie_chart_layout);
    	LinearLayout table_layout = (LinearLayout)getView().findViewById(R.id.fu_table_layout);
    	LinearLayout table_headers = (LinearLayout)getView().findViewById(R.id.fu_table_headers);
        
		// Each redraw adds new child views, so all four containers are emptied first. Without
		// this, charts and rows from earlier redraws would pile up.
		pie_chart_layout.removeAllViews();
		bar_chart_layout.removeAllViews();
		table_layout.removeAllViews();
		table_headers.removeAllViews();

		// check if this a type or not
		if (selected_type == -1) {
			// display pie graph and disable all others
			pie_chart_layout.setVisibility(View.VISIBLE);
			bar_chart_layout.setVisibility(View.GONE);
			table_layout.setVisibility(View.GONE);
			table_headers.setVisibility(View.GONE);
			toggle_button.setVisibility(View.GONE);
			getView().findViewById(R.id.fu_table_none).setVisibility(View.GONE);
			

			try {
				// values is still null here if the totals fetch threw above. drawPieGraph then
				// adds no sections and shows the empty-result view.
				drawPieGraph(values);

			} catch (Exception e) {
				Log.e(DEBUG_NAME, e.toString());
			}
		} else {
			// view 0 is tabular and 1 is graph
			try {
				toggle_button.setVisibility(View.VISIBLE);
		        RelativeLayout button_table = (RelativeLayout)getView().findViewById(R.id.fu_button_table);
		        RelativeLayout button_graph = (RelativeLayout)getView().findViewById(R.id.fu_button_graph);
		        // The colour is chosen from the spinner position, not the WalletType code, using
		        // the same index fields. MMS and Recharges pair a fixed start colour with the end
		        // colour of another wallet type.
		        int type = spinner_type.getSelectedItemPosition();
				
		        // set color of bar
		        if (type == index_airtime_rand) {
		        	selected_colour_start = StateHelper.wallet_type[WalletType.TYPE_AIRTIME_1].start_color;
		        	selected_colour_end = StateHelper.wallet_type[WalletType.TYPE_AIRTIME_1].end_color;
	        	} else if (type == index_data) {
	        		selected_colour_start = StateHelper.wallet_type[WalletType.TYPE_DATA].start_color;
		        	selected_colour_end = StateHelper.wallet_type[WalletType.TYPE_DATA].end_color;
	        	} else if (type == index_sms) {
	        		selected_colour_start = StateHelper.wallet_type[WalletType.TYPE_SMS].start_color;
		        	selected_colour_end = StateHelper.wallet_type[WalletType.TYPE_SMS].end_color;
	        	} else if (type == index_mms) {
	        		selected_colour_start = Color.parseColor("#AD0213");
		        	selected_colour_end = StateHelper.wallet_type[WalletType.TYPE_SMS].end_color;
	        	} else if (type == index_recharge) {
	        		selected_colour_start = Color.parseColor("#229EB2");
		        	selected_colour_end = StateHelper.wallet_type[WalletType.TYPE_AIRTIME_1].end_color;
	        	} 
	        	// The active half of the toggle gets this top-to-bottom gradient and the other
	        	// half plain black, so the buttons show which view is up.
	        	GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {selected_colour_start, selected_colour_end});
	    		gd.setCornerRadius(0f);

		        if (displayed_view == 0) {
			        button_table.setBackgroundDrawable(gd);
			        button_graph.setBackgroundColor(Color.BLACK);
		        } else {
			        button_table.setBackgroundColor(Color.BLACK);
			        button_graph.setBackgroundDrawable(gd);
		        }
		        
				// drawBarGraph reads selected_colour_start, set above, so the colour block must
				// stay before this call.
				if (displayed_view == 1) {
					// display bar graph and disable all others
					pie_chart_layout.setVisibility(View.GONE);
					bar_chart_layout.setVisibility(View.VISIBLE);
					table_layout.setVisibility(View.GONE);
					table_headers.setVisibility(View.GONE);
					// The empty-result view is hidden here. The draw method shows it again when
					// every month is zero.
					getView().findViewById(R.id.fu_table_none).setVisibility(View.GONE);
					drawBarGraph(selected_month, selected_type);
				} else {
					// display table and disable all others
					pie_chart_layout.setVisibility(View.GONE);
					bar_chart_layout.setVisibility(View.GONE);
					table_layout.setVisibility(View.VISIBLE);
					table_headers.setVisibility(View.VISIBLE);
					populateTable(selected_month, selected_type);
				}
				
	    	} catch (Exception e) {
	    		// Number-parse failures from the draw methods arrive here and are only logged. Any
	    		// views added before the failure stay on screen.
	    		Log.e(DEBUG_NAME, e.toString());
	    	}
		}
        
    	
    }
    
    
    

    /**
     * Draws the pie chart of total cost per usage type.
     * @param values total cost keyed by usage type
     * @throws Exception 
     */
    private void drawPieGraph(Hashtable<Integer, Float> values) throws Exception {
    	Log.i(DEBUG_NAME, "Build pie chart");
		float 						value;
		int 						type;
		boolean						no_results = true;
		
		// refreshList has just emptied this container, so the new chart becomes its only child.
		LinearLayout chart_layout = (LinearLayout)getView().findViewById(R.id.fu_pie_chart_layout);
		
		// set up temp colours
		int colour_airtime = StateHelper.wallet_type[WalletType.TYPE_AIRTIME_1].start_color;
		int colour_data = StateHelper.wallet_type[WalletType.TYPE_DATA].start_color;
		int colour_sms = StateHelper.wallet_type[WalletType.TYPE_SMS].start_color;
		int colour_mms = Color.parseColor("#AD0213");
		int colour_recharge = Color.parseColor("#229EB2");
		
		// set up parameters
		int width = getActivity().getWindowManager().getDefaultDisplay().getWidth() * 5 / 6;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width, 1f);
		params.gravity = Gravity.CENTER;
		
		// The type spinner position of each section, in the order the sections are added
		final ArrayList<Integer> section_positions = new ArrayList<Integer>();
		
		// set up pie chart
		PieChart graph = new PieChart(getActivity()) {
			// Sections follow the table's key order, so each one opens the spinner position stored
			// for it. Selecting a different position fires the listener, which redraws with that
			// type.
			protected void onClick(int sectionID) {
				// go to detailed usage screen
				spinner_type.setSelection(section_positions.get(sectionID), true);
			}
		};
 		graph.setLayoutParams(params);		
		graph.setBorderPadding(10);
		graph.drawBorder(true);
		graph.drawLegend(true);

		
		if (values != null) {
			// Hashtable key order is unspecified, so the sections come in whatever order this loop
			// meets the keys. section_positions is filled in the same step, so a click still maps
			// to the right type. Keys outside the five types add neither a section nor a position,
			// which keeps the two lists aligned.
			for (int key : values.keySet()) {
				type = key;
				value = values.get(type);
				
				// Only a total above zero counts as a result. A table holding only zero totals
				// shows the empty-result view instead of the chart.
				if (value > 0f)
					no_results = false;
				
				if (type == WalletType.TYPE_AIRTIME_1) {
		        	graph.add("Calls: ", "R" + decimal_formatter.format(value), value, colour_airtime);
		        	section_positions.add(index_airtime_rand);
				} else if (type == WalletType.TYPE_DATA) {
		        	graph.add("Data: ", "R" + decimal_formatter.format(value), value, colour_data);
		        	section_positions.add(index_data);
				} else if (type == WalletType.TYPE_SMS) {
		        	graph.add("SMS: ", "R" + decimal_formatter.format(value), value, colour_sms);
		        	section_positions.add(index_sms);
				} else if (type == WalletType.TYPE_MMS) {
		        	graph.add("MMS: ", "R" + decimal_formatter.format(value), value, colour_mms);
		        	section_positions.add(index_mms);
				} else if (type == WalletType.TYPE_RECHARGE) {
		        	graph.add("Recharge: ", "R" + decimal_formatter.format(value), value, colour_recharge);
		        	section_positions.add(index_recharge);
		        }
			}
			
	   	}
		
		// The chart is added even when it is empty; the check below hides its container in that
		// case.
		chart_layout.addView(graph);
		
		

		if (no_results) {
			// Display no results
			chart_layout.setVisibility(View.GONE);
			getView().findViewById(R.id.fu_table_none).setVisibility(View.VISIBLE);
		} else {
			chart_layout.setVisibility(View.VISIBLE);
			getView().findViewById(R.id.fu_table_none).setVisibility(View.GONE);
		}
    }

    
    
    
    
    /**
     * Draws the bar chart for the selected usage type.
     * @param selected_month number of months to show
     * @param selected_type usage type
     * @throws Exception 
     */
    private void drawBarGraph(int selected_month, int selected_type) throws Exception {
    	Log.i(DEBUG_NAME, "Build bar chart");
		ArrayList<UsageMonth> 		usage;
		int 						scale;
		float 						value;
		String 						label;
		float						max;
		boolean						no_results = true;
		
		LinearLayout chart_layout = (LinearLayout)getView().findViewById(R.id.fu_bar_chart_layout);
		
		// set up parameters
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
		params.gravity = Gravity.CENTER;
		
		// set up bar chart
		BarChart graph = new BarChart(getActivity());
		graph.setLayoutParams(params);		
		// Uses the start colour that refreshList set for the selected type just before this call.
		graph.setBarColour(selected_colour_start);
		graph.setBarHeight(20);
		graph.setBarSpacing(10);
		graph.setLabelPadding(10);
		graph.setTypeface(custom_typeface);
		
		// get data
		usage = UsageHelper.getInstance().getUsageHistory(selected_month);
		
		// add data depending upon type selected
		if (selected_type == WalletType.TYPE_AIRTIME_1) {
			// Calls bars plot money from calls_total_cost, while the SMS and MMS bars below plot
			// counts.
			graph.setXAxis("Total cost");
			for (UsageMonth data : usage) {
				label = dateformatter_short.format(data.date);
				value = Float.parseFloat(data.calls_total_cost);
				
				if (value != 0)
					no_results = false;
				
	        	graph.add(label, value);
			}
		} else if (selected_type == WalletType.TYPE_SMS) {
			graph.setXAxis("SMS's sent");
			for (UsageMonth data : usage) {
				label = dateformatter_short.format(data.date);
				// Counts are parsed as doubles and rounded, so "12.6" becomes a bar of 13.
				int quantity = (int)Math.round(Double.parseDouble(data.sms_quantity));
				
				if (quantity != 0)
					no_results = false;
				
	        	graph.add(label, quantity);
			}
		} else if (selected_type == WalletType.TYPE_MMS) {
			graph.setXAxis("MMSes sent");
			for (UsageMonth data : usage) {
				label = dateformatter_short.format(data.date);
				int quantity = (int)Math.round(Double.parseDouble(data.mms_quantity));
				
				if (quantity != 0)
					no_results = false;
				
	        	graph.add(label, quantity);
			}
		} else if (selected_type == WalletType.TYPE_DATA) {
			// Data uses one unit for all bars, chosen from the largest month so that every bar
			// shares the same scale.
			max = 0f;
			
			for (UsageMonth data : usage) {
				max = Math.max(max, Float.parseFloat(data.data_quantity));
			}
			// getScale(max) is 0 while max is at most 1024, giving an MB axis, and 1 while max /
			// 1024 is at most 1024, giving a GB axis. For example, a largest month of 2048 selects
			// GB, and a month of 1536 then draws as 1536 / 1024 = 1.5.
			scale = getScale(max);
			
			if (scale == 0)
				graph.setXAxis("MB Used");
			else if (scale == 1)
				graph.setXAxis("GB Used");
			
			for (UsageMonth data : usage) {
				
				if (scale == 0)
					value = Float.parseFloat(data.data_quantity);
				else
					value = Float.parseFloat(data.data_quantity) / (scale * 1024);
				
				label = dateformatter_short.format(data.date);
				
				if (value != 0)
					no_results = false;
				
	        	graph.add(label, value);
			}
		} else if (selected_type == WalletType.TYPE_RECHARGE) {
			graph.setXAxis("Total recharged");
			for (UsageMonth data : usage) {
				label = dateformatter_short.format(data.date);
				value = Float.parseFloat(data.recharge_amount);
				
				if (value != 0)
					no_results = false;
				
	        	graph.add(label, value);
			}
		}
		
		chart_layout.addView(graph);
		
		

		// When every month is zero, the whole bar container is hidden and the shared empty-result
		// view is shown.
		if (no_results) {
			// Display no results
			getView().findViewById(R.id.fu_bar_chart_layout).setVisibility(View.GONE);
			getView().findViewById(R.id.fu_table_none).setVisibility(View.VISIBLE);
		} else {
			getView().findViewById(R.id.fu_bar_chart_layout).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.fu_table_none).setVisibility(View.GONE);
		}
    }

    
    
    
    /**
     * Fills the table for the selected usage type.
     * @param selected_month number of months to show
     * @param selected_type usage type
     * @throws Exception 
     */
    private void populateTable(int selected_month, int selected_type) throws Exception {
        ArrayList<UsageMonth> 	usage;
        UsageMonth				data;
        LinearLayout 			column_month;
        LinearLayout 			column_calls_made;
        LinearLayout 			column_cost;
        LinearLayout 			column_outgoing;
        LinearLayout 			column_data;
        LinearLayout 			column_sms;
        LinearLayout 			column_mms;
        LinearLayout 			column_recharges;
        LinearLayout 			column_amount;
        LinearLayout 			row;
        TextView 				label;
        boolean					no_result = true;

		// get data
		usage = UsageHelper.getInstance().getUsageHistory(selected_month);

        LinearLayout table_layout = (LinearLayout)getView().findViewById(R.id.fu_table_layout);
        LinearLayout table_headers = (LinearLayout)getView().findViewById(R.id.fu_table_headers);
		
		// set up parameters
		LinearLayout.LayoutParams params_row = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
		LinearLayout.LayoutParams params_column = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		LinearLayout.LayoutParams params_label = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		// Five dp above and below each row, converted to pixels with the screen density.
		int margin = dipToPx(5);
		params_row.setMargins(0, margin, 0, margin);
        
		int color = getResources().getColor(R.color.table_grey);
		
		// insert headers
		if (selected_type == WalletType.TYPE_AIRTIME_1) {
			column_month = new LinearLayout(getActivity());
			column_calls_made = new LinearLayout(getActivity());
			column_cost = new LinearLayout(getActivity());
			column_outgoing = new LinearLayout(getActivity());
			column_month.setLayoutParams(params_column);
			column_calls_made.setLayoutParams(params_column);
			column_cost.setLayoutParams(params_column);
			column_outgoing.setLayoutParams(params_column);
			column_month.setOrientation(LinearLayout.VERTICAL);
			column_calls_made.setOrientation(LinearLayout.VERTICAL);		
			column_cost.setOrientation(LinearLayout.VERTICAL);		
			column_outgoing.setOrientation(LinearLayout.VERTICAL);		
			
			label = new TextView(getActivity());
			label.setLayoutParams(params_label);
			// Header text is made black through a font tag built from the colour resource, with
			// the alpha digits removed as for the heading in setContent.
			label.setText(Html.fromHtml("<font color='#" + Integer.toHexString(getResources().getColor(R.color.black)).substring(2) + "'><b>Month</b></font>" ));
			label.setGravity(Gravity.LEFT);
			label.setTypeface(custom_typeface2);
			column_month.addView(label);
			
			label = new TextView(getActivity());
			label.setLayoutParams(params_label);
			label.setText(Html.fromHtml("<font color='#" + Integer.toHexString(getResources().getColor(R.color.black)).substring(2) + "'><b>Calls Made</b></font>" ));
			label.setGravity(Gravity.LEFT);
			label.setTypeface(custom_typeface2);
			column_calls_made.addView(label);
			
			label = new TextView(getActivity());
			label.setLayoutParams(params_label);
			label.setText(Html.fromHtml("<font color='#" + Integer.toHexString(getResources().getColor(R.color.black)).substring(2) + "'><b>Total cost</b></font>" ));
			label.setGravity(Gravity.RIGHT);
			label.setTypeface(custom_typeface2);
			column_cost.addView(label);
			
			label = new TextView(getActivity());
			label.setLayoutParams(params_label);
			label.setText(Html.fromHtml("<font color='#" + Integer.toHexString(getResources().getColor(R.color.black)).substring(2) + "'><b>Outgoing Mins</b></font>" ));
			label.setGravity(Gravity.RIGHT);
			label.setTypeface(custom_typeface2);
			column_outgoing.addView(label);
			
			table_headers.addView(column_month);
			table_headers.addView(column_calls_made);
			table_headers.addView(column_cost);
			table_headers.addView(column_outgoing);
			
			for (int i = 0 ; i < usage.size() ; i++) {
				data = usage.get(i);
				row = new LinearLayout(getActivity());
				row.setLayoutParams(params_row);
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setBackgroundColor(Color.WHITE);

				label = new TextView(getActivity());
				label.setLayoutParams(params_label);
				label.setText(dateformatter_short.format(data.date));
				label.setGravity(Gravity.LEFT);
				label.setTypeface(custom_typeface);
				label.setTextColor(color);
				row.addView(label);
				
				label = new TextView(getActivity());
				label.setLayoutParams(params_label);
				// The quantity string is shown exactly as received, without number formatting.
				label.setText(data.calls_quantity);
				label.setGravity(Gravity.LEFT);
				label.setTypeface(custom_typeface);
				label.setTextColor(color);
				row.addView(label);
				
				label = new TextView(getActivity());
				label.setLayoutParams(params_label);
				label.setText("R" + decimal_formatter.format(Float.parseFloat(data.calls_total_cost)));
				label.setTypeface(custom_typeface);
				label.setGravity(Gravity.RIGHT);
				label.setTextColor(color);
				row.addView(label);
				
				label = new TextView(getActivity());
				label.setLayoutParams(params_label);
				// Outgoing time is divided by 60 before formatting, so 150 shows as 2.50 under the
				// Outgoing Mins header.
				label.setText(decimal_formatter.format(Float.parseFloat(data.calls_total_outgoing_time) / 60));
				label.setGravity(Gravity.RIGHT);
				label.setTypeface(custom_typeface);
				label.setTextColor(color);
				row.addView(label);
				
				table_layout.addView(row);
				
				// A row appears even when all its figures are zero. The flag only decides, after
				// all rows are built, whether the table gives way to the empty-result view.
				if (Double.parseDouble(data.calls_quantity) != 0 || Double.parseDouble(data.calls_total_cost) != 0 || Double.parseDouble(data.calls_total_outgoing_time) != 0)
					no_result = false;
			}
		} else if (selected_type == WalletType.TYPE_SMS) {
			column_month = new LinearLayout(getActivity());
			column_sms = new LinearLayout(getActivity());
			column_cost = new LinearLayout(getActivity());
			column_month.setLayoutParams(params_column);
			column_sms.setLayoutParams(params_column);
			column_cost.setLayoutParams(params_column);
			column_month.setOrientation(LinearLayout.VERTICAL);
			column_sms.setOrientation(LinearLayout.VERTICAL);		
			column_cost.setOrientation(LinearLayout.VERTICAL);		
			
			label = new TextView(getActivity());
			label.setLayoutParams(params_label);
			label.setText(Html.fromHtml("<font color='#" + Integer.toHexString(getResources().getColor(R.color.black)).substring(2) + "'><b>Month</b></font>" ));
			label.setGravity(Gravity.LEFT);
			label.setTypeface(custom_typeface2);
			column_month.addView(label);
			
			label = new TextView(getActivity());
			label.setLayoutParams(params_label);
			label.setText(Html.fromHtml("<font color='#" + Integer.toHexString(getResources().getColor(R.color.black)).substring(2) + "'><b>SMS's Sent</b></font>" ));
			label.setGravity(Gravity.LEFT);
			label.setTypeface(custom_typeface2);
			column_sms.addView(label);
			
			label = new TextView(getActivity());
			label.setLayoutParams(params_label);
			label.setText(Html.fromHtml("<font color='#" + Integer.toHexString(getResources().getColor(R.color.black)).substring(2) + "'><b>Total cost</b></font>" ));
			label.setGravity(Gravity.RIGHT);
			label.setTypeface(custom_typeface2);
			column_cost.addView(label);
			
			table_headers.addView(column_month);
			table_headers.addView(column_sms);
			table_headers.addView(column_cost);
			
			for (int i = 0 ; i < usage.size() ; i++) {
				data = usage.get(i);
				row = new LinearLayout(getActivity());
				row.setLayoutParams(params_row);
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setBackgroundColor(Color.WHITE);

				label = new TextView(getActivity());
				label.setLayoutParams(params_label);
				label.setText(dateformatter_short.format(data.date));
				label.setGravity(Gravity.LEFT);
				label.setTypeface(custom_typeface);
				label.setTextColor(color);
				row.addView(label);
				
				label = new TextView(getActivity());
				label.setLayoutParams(params_label);
				label.setText(data.sms_quantity);
				label.setGravity(Gravity.LEFT);
				label.setTypeface(custom_typeface);
				label.setTextColor(color);
				row.addView(label);
				
				label = new TextView(getActivity());
				label.setLayoutParams(params_label);
				label.setText("R" + decimal_formatter.format(Float.parseFloat(data.sms_total_cost)));
				label.setGravity(Gravity.RIGHT);
				label.setTypeface(custom_typeface);
				label.setTextColor(color);
				row.addView(label);
				
				table_layout.addView(row);
				
				if (Double.parseDouble(data.sms_quantity) != 0 || Double.parseDouble(data.sms_total_cost) != 0)
					no_result = false;
				
			}
		} else if (selected_type == WalletType.TYPE_MMS) {
			column_month = new LinearLayout(getActivity());
			column_mms = new LinearLayout(getActivity());
			column_cost = new LinearLayout(getActivity());
			column_month.setLayoutParams(params_column);
			column_mms.setLayoutParams(params_column);
			column_cost.setLayoutParams(params_column);
			column_month.setOrientation(LinearLayout.VERTICAL);
			column_mms.setOrientation(LinearLayout.VERTICAL);		
			column_cost.setOrientation(LinearLayout.VERTICAL);		
			
			label = new TextView(getActivity());
			label.setLayoutParams(params_label);
			label.setText(Html.fromHtml("<font color='#" + Integer.toHexString(getResources().getColor(R.color.black)).substring(2) + "'><b>Month</b></font>" ));
			label.setGravity(Gravity.LEFT);
			label.setTypeface(custom_typeface2);
			column_month.addView(label);
			
			label = new TextView(getActivity());
			label.setLayoutParams(params_label);
			label.setText(Html.fromHtml("<font color='#" + Integer.toHexString(getResources().getColor(R.color.black)).substring(2) + "'><b>MMSes Sent</b></font>" ));
			label.setGravity(Gravity.LEFT);
			label.setTypeface(custom_typeface2);
			column_mms.addView(label);
			
			label = new TextView(getActivity());
			label.setLayoutParams(params_label);
			label.setText(Html.fromHtml("<font color='#" + Integer.toHexString(getResources().getColor(R.color.black)).substring(2) + "'><b>Total cost</b></font>" ));
			label.setGravity(Gravity.RIGHT);
			label.setTypeface(custom_typeface2);
			column_cost.addView(label);
			
			table_headers.addView(column_month);
			table_headers.addView(column_mms);
			table_headers.addView(column_cost);
			
			for (int i = 0 ; i < usage.size() ; i++) {
				data = usage.get(i);
				row = new LinearLayout(getActivity());
				row.setLayoutParams(params_row);
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setBackgroundColor(Color.WHITE);

				label = new TextView(getActivity());
				label.setLayoutParams(params_label);
				label.setText(dateformatter_short.format(data.date));
				label.setGravity(Gravity.LEFT);
				label.setTypeface(custom_typeface);
				label.setTextColor(color);
				row.addView(label);
				
				label = new TextView(getActivity());
				label.setLayoutParams(params_label);
				label.setText(data.mms_quantity);
				label.setGravity(Gravity.LEFT);
				label.setTypeface(custom_typeface);
				label.setTextColor(color);
				row.addView(label);
				
				label = new TextView(getActivity());
				label.setLayoutParams(params_label);
				label.setText("R" + decimal_formatter.format(Float.parseFloat(data.mms_total_cost)));
				label.setGravity(Gravity.RIGHT);
				label.setTypeface(custom_typeface);
				label.setTextColor(color);
				row.addView(label);
				
				table_layout.addView(row);
				
				if (Double.parseDouble(data.mms_quantity) != 0 || Double.parseDouble(data.mms_total_cost) != 0)
					no_result = false;
			}
		} else if (selected_type == WalletType.TYPE_DATA) {
			String unit;
			float value;
			int scale;
			
			column_month = new LinearLayout(getActivity());
			column_data = new LinearLayout(getActivity());
			column_cost = new LinearLayout(getActivity());
			column_month.setLayoutParams(params_column);
			column_data.setLayoutParams(params_column);
			column_cost.setLayoutParams(params_column);
			column_month.setOrientation(LinearLayout.VERTICAL);
			column_data.setOrientation(LinearLayout.VERTICAL);		
			column_cost.setOrientation(LinearLayout.VERTICAL);		
			
			label = new TextView(getActivity());
			label.setLayoutParams(params_label);
			label.setText(Html.fromHtml("<font color='#" + Integer.toHexString(getResources().getColor(R.color.black)).substring(2) + "'><b>Month</b></font>" ));
			label.setGravity(Gravity.LEFT);
			label.setTypeface(custom_typeface2);
			column_month.addView(label);
			
			label = new TextView(getActivity());
			label.setLayoutParams(params_label);
			label.setText(Html.fromHtml("<font color='#" + Integer.toHexString(getResources().getColor(R.color.black)).substring(2) + "'><b>Data Used</b></font>" ));
			label.setGravity(Gravity.LEFT);
			label.setTypeface(custom_typeface2);
			column_data.addView(label);
			
			label = new TextView(getActivity());
			label.setLayoutParams(params_label);
			label.setText(Html.fromHtml("<font color='#" + Integer.toHexString(getResources().getColor(R.color.black)).substring(2) + "'><b>Total cost</b></font>" ));
			label.setGravity(Gravity.RIGHT);
			label.setTypeface(custom_typeface2);
			column_cost.addView(label);
			
			table_headers.addView(column_month);
			table_headers.addView(column_data);
			table_headers.addView(column_cost);
			
			for (int i = 0 ; i < usage.size() ; i++) {
				data = usage.get(i);

				// Unlike the bar chart, each row picks its unit from its own value: 512 shows as
				// 512.00MB and 1536 as 1.50GB. Only scale 1 switches to GB, and the unit follows
				// the number with no space.
				unit = "MB";
				value = Float.parseFloat(data.data_quantity);
				scale = getScale(value);
				if (scale == 1) {
					value = value / 1024;
					unit = "GB";
				}
				
				row = new LinearLayout(getActivity());
				row.setLayoutParams(params_row);
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setBackgroundColor(Color.WHITE);

				label = new TextView(getActivity());
				label.setLayoutParams(params_label);
				label.setText(dateformatter_short.format(data.date));
				label.setGravity(Gravity.LEFT);
				label.setTypeface(custom_typeface);
				label.setTextColor(color);
				row.addView(label);
				
				label = new TextView(getActivity());
				label.setLayoutParams(params_label);
				label.setText(decimal_formatter.format(value) + unit);
				label.setGravity(Gravity.LEFT);
				label.setTypeface(custom_typeface);
				label.setTextColor(color);
				row.addView(label);
				
				label = new TextView(getActivity());
				label.setLayoutParams(params_label);
				label.setText("R" + decimal_formatter.format(Float.parseFloat(data.data_total_cost)));
				label.setGravity(Gravity.RIGHT);
				label.setTypeface(custom_typeface);
				label.setTextColor(color);
				row.addView(label);
				
				table_layout.addView(row);
				
				// The zero tests use the unscaled strings, so the chosen unit does not affect the
				// result.
				if (Double.parseDouble(data.data_quantity) != 0 || Double.parseDouble(data.data_total_cost) != 0)
					no_result = false;
				
			}
		} else if (selected_type == WalletType.TYPE_RECHARGE) {
			column_month = new LinearLayout(getActivity());
			column_recharges = new LinearLayout(getActivity());
			column_amount = new LinearLayout(getActivity());
			column_month.setLayoutParams(params_column);
			column_recharges.setLayoutParams(params_column);
			column_amount.setLayoutParams(params_column);
			column_month.setOrientation(LinearLayout.VERTICAL);
			column_recharges.setOrientation(LinearLayout.VERTICAL);		
			column_amount.setOrientation(LinearLayout.VERTICAL);		
			
			label = new TextView(getActivity());
			label.setLayoutParams(params_label);
			label.setText(Html.fromHtml("<font color='#" + Integer.toHexString(getResources().getColor(R.color.black)).substring(2) + "'><b>Month</b></font>" ));
			label.setGravity(Gravity.LEFT);
			label.setTypeface(custom_typeface2);
			column_month.addView(label);
			
			label = new TextView(getActivity());
			label.setLayoutParams(params_label);
			label.setText(Html.fromHtml("<font color='#" + Integer.toHexString(getResources().getColor(R.color.black)).substring(2) + "'><b>Number of Recharges</b></font>" ));
			label.setGravity(Gravity.LEFT);
			label.setTypeface(custom_typeface2);
			column_recharges.addView(label);
			
			label = new TextView(getActivity());
			label.setLayoutParams(params_label);
			label.setText(Html.fromHtml("<font color='#" + Integer.toHexString(getResources().getColor(R.color.black)).substring(2) + "'><b>Recharge Amount</b></font>" ));
			label.setGravity(Gravity.RIGHT);
			label.setTypeface(custom_typeface2);
			column_amount.addView(label);
			
			table_headers.addView(column_month);
			table_headers.addView(column_recharges);
			table_headers.addView(column_amount);
			
			for (int i = 0 ; i < usage.size() ; i++) {
				data = usage.get(i);
				row = new LinearLayout(getActivity());
				row.setLayoutParams(params_row);
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setBackgroundColor(Color.WHITE);

				label = new TextView(getActivity());
				label.setLayoutParams(params_label);
				label.setText(dateformatter_short.format(data.date));
				label.setGravity(Gravity.LEFT);
				label.setTypeface(custom_typeface);
				label.setTextColor(color);
				row.addView(label);
				
				label = new TextView(getActivity());
				label.setLayoutParams(params_label);
				// The number of recharges is shown as received, while recharge_amount fills the
				// money column.
				label.setText(data.recharge_total);
				label.setGravity(Gravity.LEFT);
				label.setTypeface(custom_typeface);
				label.setTextColor(color);
				row.addView(label);
				
				label = new TextView(getActivity());
				label.setLayoutParams(params_label);
				label.setText("R" + decimal_formatter.format(Float.parseFloat(data.recharge_amount)));
				label.setGravity(Gravity.RIGHT);
				label.setTypeface(custom_typeface);
				label.setTextColor(color);
				row.addView(label);
				
				table_layout.addView(row);
				
				if (Double.parseDouble(data.recharge_total) != 0 || Double.parseDouble(data.recharge_amount) != 0)
					no_result = false;
			}
		}
		
		

		// The headers stay visible; only the rows give way to the empty-result view.
		if (no_result) {
			// Display no results
			table_layout.setVisibility(View.GONE);
			getView().findViewById(R.id.fu_table_none).setVisibility(View.VISIBLE);
		} else {
			table_layout.setVisibility(View.VISIBLE);
			getView().findViewById(R.id.fu_table_none).setVisibility(View.GONE);
		}
    }


    
    
    
    
    
	/**
	 * @param months number of months in the interval, ending last month
	 * @return display name of the interval
	 */
	private String getMonthIntervalName(int months) {
		// The interval ends with the previous calendar month, so months is reduced by one to get
		// the distance from the end back to the start. For 3, the start is three months before the
		// current month and the end one month before it; a count of 1 names only the previous
		// month.
		months--;
		Calendar c = Calendar.getInstance(); 
        c.setTime(new Date());
        // Calendar.add carries into the year, so stepping back from the first month of a year
        // lands in the last month of the year before.
        c.add(Calendar.MONTH, -1);
        Date end_month = c.getTime();
        String interval_name;
        
		if (months > 0) {
			c.add(Calendar.MONTH, -months);
	        Date start_month = c.getTime();
	    	interval_name = dateformatter.format(start_month) + " - " + dateformatter.format(end_month);
		} else {
	    	interval_name = dateformatter.format(end_month);
		}
		
		return interval_name;
	}
	
	

	/**
	 * @param cur_value current value
	 * @return number of times the value can be divided by 1024 (at most 4)
	 */
	private int getScale(float cur_value) {
		int pos = 0;
		
		// The test is strictly greater than 1024, so exactly 1024 stays at 0. 2048 gives 1, and
		// 3000000 gives 2 (about 2929.7, then about 2.86). The loop stops after at most four
		// divisions.
		while (cur_value > 1024 && pos < 4) {
			cur_value = cur_value / 1024;
			pos++;
		}
		
		return pos;
	}

	
	private int dipToPx(float dip) {
		float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds positive input to the nearest pixel: 5 dp at density
		// 1.5 is 7.5, which becomes 8.
		int toreturn = (int) (dip* scale + 0.5f);
		return toreturn;
	}
	 
}
