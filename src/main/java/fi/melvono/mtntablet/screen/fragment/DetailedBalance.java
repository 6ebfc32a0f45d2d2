/*
 * Shows the detailed balance screen for one wallet category: airtime 1, airtime 2, data or SMS. A
 * factory stores the category in the fragment arguments, and onCreate resolves it, falling back to
 * SMS, and picks the matching wallet list from StateHelper. onCreateView then builds one row per
 * wallet, and onActivityCreated fills in the heading, the available amount and three summary bars
 * through setContent. Data rows get Activate or Deactivate buttons, and their confirmation dialog
 * reports the choice to the host activity, which must implement DetailedBalanceFragmentListener.
 * The wallet lists, the per-category totals in StateHelper.wallet_type and the last update time
 * from BalanceHelper are only read here.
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
import java.util.Hashtable;
import java.util.Locale;

public class DetailedBalance extends Fragment {
	private static final String DEBUG_NAME = "[DetailedBalance]";
	/**
	 * Host activity cast in onAttach; the buy button and the confirmed activate or deactivate
	 * dialogs call back through it.
	 */
	private DetailedBalanceFragmentListener frag_listener;
	private SimpleDateFormat dateformatter;
	/**
	 * After onCreate this always holds one of the four WalletType constants, because any unknown
	 * value has already been turned into the SMS type.
	 */
	private int balance_type;
	private Typeface custom_typeface;
	/**
	 * True only on an instance built by newInstance. An instance the framework recreates starts
	 * with false, so onCreate takes the type from the saved state instead of the arguments.
	 */
	private boolean ignore_state_vars = false;
	/**
	 * Holds a reference to one of StateHelper's lists rather than a copy, so the rows show
	 * whatever that list holds when they are built. refreshList picks the list again.
	 */
	private ArrayList<Wallet> bundle_list;
	
	/**
	 * Contract the host activity must fulfil. onAttach fails when the activity does not implement
	 * it.
	 */
	public interface DetailedBalanceFragmentListener {
		void onDetailedBalanceFragmentClicked(View view, HashMap<String, String> vars);
		void onToggleBundleActiveClicked(boolean do_activate);
	}
	
	/**
	 * With -1 as the type, onCreate falls through to the SMS list (type 3).
	 */
	public static DetailedBalance newInstance() {
		return newInstance(-1);
	}

	/**
	 * Writes the type into the arguments Bundle so it survives recreation, and marks this instance
	 * so onCreate reads the arguments first.
	 */
	public static DetailedBalance newInstance(int balance_type) {
		Log.i(DEBUG_NAME, "" + balance_type);
		final DetailedBalance f = new DetailedBalance();
		final Bundle args = new Bundle(); // Supply data input as an argument
		args.putInt("balance_type", balance_type);
		f.setArguments(args);
		f.ignore_state_vars = true;

		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the host activity has implemented the callback interface
		// If not, it throws an exception
		try {
			frag_listener = (DetailedBalanceFragmentListener) activity;
		} catch (ClassCastException e) {
			// Rethrows with the activity's description added, so a host without the interface
			// fails at attach time rather than at the first click.
			throw new ClassCastException(activity.toString() + " must implement DashboardFragmentListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retrieve arguments passed in via newInstance()
		final Bundle arguments = getArguments();

		// A fresh start, or any instance created through the factory, uses the arguments, with -1
		// when the key is missing. Only a framework-recreated instance with saved state reads the
		// value stored by onSaveInstanceState.
		if (savedInstanceState == null || ignore_state_vars) {
			balance_type = arguments.getInt("balance_type", -1);
			Log.i(DEBUG_NAME, "setup from constructor variables " + balance_type);
		} else {
			balance_type = savedInstanceState.getInt("balance_type");
			Log.i(DEBUG_NAME, "setup from previous instance " + savedInstanceState);
		}

		// Date pattern used for the expiry and renewal lines in the list rows. It must be set
		// here, before onCreateView calls refreshHorizontalList.
		dateformatter = new SimpleDateFormat("dd-MM-yyyy");
		
		// Mapping: 0 is airtime_1, 1 is airtime_2, 2 is data. Any other value, including the -1
		// default from newInstance(), selects the SMS list and becomes the SMS type 3.
		if (balance_type == WalletType.TYPE_AIRTIME_1) {
			bundle_list = StateHelper.wallet_list_airtime_1;
		} else if (balance_type == WalletType.TYPE_AIRTIME_2) {
			bundle_list = StateHelper.wallet_list_airtime_2;
		} else if (balance_type == WalletType.TYPE_DATA) {
			bundle_list = StateHelper.wallet_list_data;
		} else {
			bundle_list = StateHelper.wallet_list_sms;
			// Normalising the type here lets later code, including the index into
			// StateHelper.wallet_type in setContent, assume one of the four known types.
			balance_type = WalletType.TYPE_SMS;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout my_layout = (LinearLayout) inflater.inflate(R.layout.fragment_detailed_balance, container, false);
		
		// Registers an empty click handler on the info area, so it takes clicks but does nothing
		// with them.
		LinearLayout refresh_button = (LinearLayout) my_layout.findViewById(R.id.fdb_layout_info);
		refresh_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		Button buy_button = (Button) my_layout.findViewById(R.id.fdb_button_buy);
		buy_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(DEBUG_NAME, "Buying");
				HashMap<String, String> vars = new HashMap<String, String>();
				
				// Both airtime types send an empty type string. onCreate turns any other value into
				// 3, so a "type" key is always sent.
				if (balance_type == WalletType.TYPE_AIRTIME_1) {
					vars.put("type", "");
				} else if (balance_type == WalletType.TYPE_AIRTIME_2) {
					vars.put("type", "");
				} else if (balance_type == WalletType.TYPE_DATA) {
					vars.put("type", "data");
				} else if (balance_type == WalletType.TYPE_SMS) {
					vars.put("type", "sms");
				}
				
				// The host gets the clicked view and the map. With the SMS type, for example, the
				// map is {type=sms}.
				frag_listener.onDetailedBalanceFragmentClicked(v, vars);
			}
		});
		
		LinearLayout layout_bar_area = (LinearLayout) my_layout.findViewById(R.id.fdb_layout_bar_area);
		layout_bar_area.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the bar area behaves like the back key.
				getActivity().onBackPressed();
			}
		});
		
		// Passes the inflated layout directly, because getView() does not return it until
		// onCreateView has returned.
		refreshHorizontalList(my_layout);
		return my_layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// setContent looks up its views through getView(), which is available only after
		// onCreateView, so it runs here and not earlier.
		setContent();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Stores the already normalised type, so a recreated instance restores one of the four
		// known types.
		savedInstanceState.putInt("balance_type", balance_type);
		Log.i(DEBUG_NAME, "saving instance state " + savedInstanceState);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Fills the summary area in three steps: it picks the heading, colours and three bar slots for
	 * the current type, then works out the remaining fraction, then writes texts and fonts into
	 * the views. It needs a view from onCreateView and an attached activity.
	 */
	public void setContent() {
		SimpleDateFormat dateformatter_day = new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat dateformatter_time = new SimpleDateFormat("HH:mm:ss");
		SimpleDateFormat dateformatter_short = new SimpleDateFormat("dd MMM");
		
		// Kept in the field so refreshHorizontalList can reuse it. The second face, regular rather
		// than italic, is used only for the available amount.
		custom_typeface = Typeface.createFromAsset(getActivity().getAssets(), FontHelper.getFontString(FontHelper.FONT_MYRIADPRO, FontHelper.FONT_TYPE_OTF, FontHelper.STYLE_ITALIC));
		Typeface custom_typeface2 = Typeface.createFromAsset(getActivity().getAssets(), FontHelper.getFontString(FontHelper.FONT_MYRIADPRO, FontHelper.FONT_TYPE_OTF, FontHelper.STYLE_REGULAR));
		int available_color;
		// Makes sure at most one padding slot in the airtime branches is filled with the undated
		// "airtime" wallet.
		boolean evergreen_airtime_added = false;
		String graph_heading;
		// Every branch below loops until this list holds exactly three tables with exp_date,
		// amount and type keys, so indexes 0 to 2 further down always exist.
		ArrayList<Hashtable<String, String>> bar_data = new ArrayList<Hashtable<String, String>>();
		int bar1_color;
		int bar2_color;
		int bar3_color;
		float graph_perc_remaining;
		
		if (balance_type == WalletType.TYPE_AIRTIME_1) {
			((Button) getView().findViewById(R.id.fdb_button_buy)).setVisibility(View.VISIBLE);
			
			graph_heading = "Airtime";
			available_color = getActivity().getResources().getColor(R.color.C18);
			bar1_color = getActivity().getResources().getColor(R.color.bar_airtime1);
			bar2_color = getActivity().getResources().getColor(R.color.bar_airtime2);
			bar3_color = getActivity().getResources().getColor(R.color.bar_airtime3);
			
			int i = 0;
			// Slot filling: wallets are taken in list order while they last, and later slots are
			// padded. With one wallet named "Airtime", slot 0 is that wallet with its date, slot 1
			// is the same wallet again with "-" as date, and slot 2 is blank. With three or more
			// wallets, only the first three are shown.
			while (bar_data.size() < 3) {
				Hashtable<String, String> temp_table = new Hashtable<String, String>();
				
				if (i < StateHelper.wallet_list_airtime_1.size()) {
					// If any value here throws, no slot is added for this wallet, but i still
					// advances, so the next wallet or a padding slot takes its place.
					try {
						temp_table.put("exp_date", dateformatter_short.format(StateHelper.wallet_list_airtime_1.get(i).expiry_date));
						temp_table.put("amount", StateHelper.wallet_list_airtime_1.get(i).available_display);
						temp_table.put("type", StateHelper.wallet_list_airtime_1.get(i).bundle_name);
						bar_data.add(temp_table);
					} catch (Exception e) {
						
					}
				} else {
					// The first padding slot searches the whole list for a wallet whose name,
					// ignoring case, equals "airtime". The loop does not stop at a match, so the
					// last matching wallet is the one shown.
					if (evergreen_airtime_added == false) {
						for (int j = 0; j < StateHelper.wallet_list_airtime_1.size(); j += 1) {
							if (StateHelper.wallet_list_airtime_1.get(j).bundle_name.toLowerCase().compareTo("airtime") == 0) {
								temp_table.put("exp_date", "-");
								temp_table.put("amount", StateHelper.wallet_list_airtime_1.get(j).available_display);
								temp_table.put("type", StateHelper.wallet_list_airtime_1.get(j).bundle_name);
								evergreen_airtime_added = true;
							}
						}
						
						// With no matching wallet the slot stays blank, but the flag is still set,
						// so later padding slots skip the search.
						if (evergreen_airtime_added == false) {
							temp_table.put("exp_date", "");
							temp_table.put("amount", "");
							temp_table.put("type", "");
							evergreen_airtime_added = true;
						}
					} else {
						temp_table.put("exp_date", "");
						temp_table.put("amount", "");
						temp_table.put("type", "");
					}
					
					bar_data.add(temp_table);
				}
				
				i += 1;
			}
		} else if (balance_type == WalletType.TYPE_AIRTIME_2) {
			((Button) getView().findViewById(R.id.fdb_button_buy)).setVisibility(View.GONE);
			
			// Same three-slot filling as the first airtime branch, applied to the second airtime
			// list. The buy button is hidden for this type.
			graph_heading = "Airtime";
			available_color = getActivity().getResources().getColor(R.color.C18);
			bar1_color = getActivity().getResources().getColor(R.color.bar_airtime1);
			bar2_color = getActivity().getResources().getColor(R.color.bar_airtime2);
			bar3_color = getActivity().getResources().getColor(R.color.bar_airtime3);
			
			int i = 0;
			while (bar_data.size() < 3) {
				Hashtable<String, String> temp_table = new Hashtable<String, String>();
				
				if (i < StateHelper.wallet_list_airtime_2.size()) {
					try {
						temp_table.put("exp_date", dateformatter_short.format(StateHelper.wallet_list_airtime_2.get(i).expiry_date));
						temp_table.put("amount", StateHelper.wallet_list_airtime_2.get(i).available_display);
						temp_table.put("type", StateHelper.wallet_list_airtime_2.get(i).bundle_name);
						bar_data.add(temp_table);
					} catch (Exception e) {
					
					}
				} else {
					if (evergreen_airtime_added == false) {
						for (int j = 0; j < StateHelper.wallet_list_airtime_2.size(); j += 1) {
							if (StateHelper.wallet_list_airtime_2.get(j).bundle_name.toLowerCase().compareTo("airtime") == 0) {
								temp_table.put("exp_date", "-");
								temp_table.put("amount", StateHelper.wallet_list_airtime_2.get(j).available_display);
								temp_table.put("type", StateHelper.wallet_list_airtime_2.get(j).bundle_name);
								evergreen_airtime_added = true;
							}
						}
						
						if (evergreen_airtime_added == false) {
							temp_table.put("exp_date", "");
							temp_table.put("amount", "");
							temp_table.put("type", "");
							evergreen_airtime_added = true;
						}
					} else {
						temp_table.put("exp_date", "");
						temp_table.put("amount", "");
						temp_table.put("type", "");
					}
					
					bar_data.add(temp_table);
				}
				
				i += 1;
			}
		} else if (balance_type == WalletType.TYPE_DATA) {
			((Button) getView().findViewById(R.id.fdb_button_buy)).setVisibility(View.VISIBLE);
			
			graph_heading = "Internet";
			available_color = getActivity().getResources().getColor(R.color.C16);
			bar1_color = getActivity().getResources().getColor(R.color.bar_data1);
			bar2_color = getActivity().getResources().getColor(R.color.bar_data2);
			bar3_color = getActivity().getResources().getColor(R.color.bar_data3);
			
			int i = 0;
			while (bar_data.size() < 3) {
				Hashtable<String, String> temp_table = new Hashtable<String, String>();
				
				if (i < StateHelper.wallet_list_data.size()) {
					try {
						// A wallet with no expiry date shows its renewal date instead.
						temp_table.put("exp_date", StateHelper.wallet_list_data.get(i).expiry_date == null ? dateformatter_short.format(StateHelper.wallet_list_data.get(i).renewal_date) : dateformatter_short.format(StateHelper.wallet_list_data.get(i).expiry_date));
						temp_table.put("amount", StateHelper.wallet_list_data.get(i).available_display);
						temp_table.put("type", StateHelper.wallet_list_data.get(i).bundle_name);
						bar_data.add(temp_table);
					} catch (Exception e) {
					
					}
				} else {
					// Data and SMS have no undated wallet slot, so every padding slot is blank.
					temp_table.put("exp_date", "");
					temp_table.put("amount", "");
					temp_table.put("type", "");
					
					bar_data.add(temp_table);
				}
				
				i += 1;
			}
		} else {
			((Button) getView().findViewById(R.id.fdb_button_buy)).setVisibility(View.VISIBLE);
			
			graph_heading = "SMS";
			available_color = getActivity().getResources().getColor(R.color.C5);
			bar1_color = getActivity().getResources().getColor(R.color.bar_sms1);
			bar2_color = getActivity().getResources().getColor(R.color.bar_sms2);
			bar3_color = getActivity().getResources().getColor(R.color.bar_sms3);
			
			int i = 0;
			while (bar_data.size() < 3) {
				Hashtable<String, String> temp_table = new Hashtable<String, String>();
				
				if (i < StateHelper.wallet_list_sms.size()) {
					try {
						// As with data, a wallet with no expiry date falls back to its renewal
						// date.
						temp_table.put("exp_date", StateHelper.wallet_list_sms.get(i).expiry_date == null ? dateformatter_short.format(StateHelper.wallet_list_sms.get(i).renewal_date) : dateformatter_short.format(StateHelper.wallet_list_sms.get(i).expiry_date));
						temp_table.put("amount", StateHelper.wallet_list_sms.get(i).available_display);
						temp_table.put("type", StateHelper.wallet_list_sms.get(i).bundle_name);
						bar_data.add(temp_table);
					} catch (Exception e) {
					
					}
				} else {
					temp_table.put("exp_date", "");
					temp_table.put("amount", "");
					temp_table.put("type", "");
					
					bar_data.add(temp_table);
				}
				
				i += 1;
			}
		}
		
		// The remaining check comes first, so a category with nothing left gives 0 even when its
		// total is 0. A total of 0 with something remaining gives 1. Any other case gives the
		// fraction remaining / total.
		if (StateHelper.wallet_type[balance_type].remaining <= 0) {
			graph_perc_remaining = 0f;
		} else if (StateHelper.wallet_type[balance_type].total == 0f) {
			graph_perc_remaining = 1f;
		} else {
			graph_perc_remaining = (StateHelper.wallet_type[balance_type].remaining / StateHelper.wallet_type[balance_type].total);
		}
		
		// Any exception while writing the views is printed, and the rest of the view updates in
		// this block are skipped.
		try {
			((TextView) getView().findViewById(R.id.fdb_heading)).setText(Html.fromHtml("my <font color='#" + Integer.toHexString(getResources().getColor(R.color.C3)).substring(2) + "'>Balance</font>"));
			((TextView) getView().findViewById(R.id.fdb_text1)).setText(Html.fromHtml("To view more information simply <b>tap</b> one of the graphs."));
			((TextView) getView().findViewById(R.id.fdb_text2)).setText(Html.fromHtml("<b>Effective date:</b> " + dateformatter_time.format(BalanceHelper.getLastBalanceUpdateDate()) + " on " + dateformatter_day.format(BalanceHelper.getLastBalanceUpdateDate())));
			((TextView) getView().findViewById(R.id.fdb_title)).setText(Html.fromHtml("<b>" + graph_heading + "</b> "));
			((TextView) getView().findViewById(R.id.fdb_available)).setText(Html.fromHtml("<b><font color='#" + Integer.toHexString(available_color).substring(2) + "'>" + StateHelper.wallet_type[balance_type].remaining_display + " Available</font></b> "));
			((TextView) getView().findViewById(R.id.fdb_title_expiry)).setText(Html.fromHtml("<b>Expiry/Renewal</b> "));
			
			((TextView) getView().findViewById(R.id.fdb_heading)).setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.fdb_text1)).setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.fdb_text2)).setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.fdb_bar_time1)).setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.fdb_bar_time2)).setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.fdb_bar_time3)).setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.fdb_bar_title1)).setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.fdb_bar_title2)).setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.fdb_bar_title3)).setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.fdb_bar_empty1)).setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.fdb_bar_empty2)).setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.fdb_bar_empty3)).setTypeface(custom_typeface);
			((Button) getView().findViewById(R.id.fdb_button_buy)).setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.fdb_title)).setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.fdb_available)).setTypeface(custom_typeface2);
			((TextView) getView().findViewById(R.id.fdb_title_expiry)).setTypeface(custom_typeface);
			
			/***** Format text nicer *****/
			DecimalFormatSymbols custom_symbols = new DecimalFormatSymbols(Locale.ENGLISH);
			custom_symbols.setDecimalSeparator('.');
			custom_symbols.setGroupingSeparator(',');
			DecimalFormat decimal_formatter = new DecimalFormat();
			decimal_formatter.setMaximumFractionDigits(0);
			decimal_formatter.setDecimalFormatSymbols(custom_symbols);
			
			// An empty amount marks a padding slot. Its title and date are hidden and a "-"
			// placeholder is shown instead. The colour hex drops the alpha byte, so opaque
			// 0xFF3366CC becomes "3366cc" in the font tag.
			if (bar_data.get(0).get("amount").compareTo("") != 0) {
				((TextView) getView().findViewById(R.id.fdb_bar_title1)).setText(Html.fromHtml("<font color='#" + Integer.toHexString(bar1_color).substring(2) + "'>" + bar_data.get(0).get("type") + "</font>"));
				((TextView) getView().findViewById(R.id.fdb_bar_time1)).setText(Html.fromHtml("<b>" + bar_data.get(0).get("exp_date") + "</b>"));
			} else {
				((TextView) getView().findViewById(R.id.fdb_bar_title1)).setVisibility(View.GONE);
				((TextView) getView().findViewById(R.id.fdb_bar_time1)).setVisibility(View.GONE);
				((TextView) getView().findViewById(R.id.fdb_bar_empty1)).setVisibility(View.VISIBLE);
				
				((TextView) getView().findViewById(R.id.fdb_bar_empty1)).setText("-");
			}
			
			// Same slot rule for the second bar, using its own colour.
			if (bar_data.get(1).get("amount").compareTo("") != 0) {
				((TextView) getView().findViewById(R.id.fdb_bar_title2)).setText(Html.fromHtml("<font color='#" + Integer.toHexString(bar2_color).substring(2) + "'>" + bar_data.get(1).get("type") + "</font>"));
				((TextView) getView().findViewById(R.id.fdb_bar_time2)).setText(Html.fromHtml("<b>" + bar_data.get(1).get("exp_date") + "</b>"));
			} else {
				((TextView) getView().findViewById(R.id.fdb_bar_title2)).setVisibility(View.GONE);
				((TextView) getView().findViewById(R.id.fdb_bar_time2)).setVisibility(View.GONE);
				((TextView) getView().findViewById(R.id.fdb_bar_empty2)).setVisibility(View.VISIBLE);
				
				((TextView) getView().findViewById(R.id.fdb_bar_empty2)).setText("-");
			}
			
			// Same slot rule for the third bar.
			if (bar_data.get(2).get("amount").compareTo("") != 0) {
				((TextView) getView().findViewById(R.id.fdb_bar_title3)).setText(Html.fromHtml("<font color='#" + Integer.toHexString(bar3_color).substring(2) + "'>" + bar_data.get(2).get("type") + "</font>"));
				((TextView) getView().findViewById(R.id.fdb_bar_time3)).setText(Html.fromHtml("<b>" + bar_data.get(2).get("exp_date") + "</b>"));
			} else {
				((TextView) getView().findViewById(R.id.fdb_bar_title3)).setVisibility(View.GONE);
				((TextView) getView().findViewById(R.id.fdb_bar_time3)).setVisibility(View.GONE);
				((TextView) getView().findViewById(R.id.fdb_bar_empty3)).setVisibility(View.VISIBLE);
				
				((TextView) getView().findViewById(R.id.fdb_bar_empty3)).setText("-");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the rows for the current type. It needs getView() to be non-null, so call it only
	 * while the fragment's view exists.
	 */
	public void refreshList() {
		// A balance refresh replaces StateHelper's lists, so the list is looked up again here.
		bundle_list = balance_type == WalletType.TYPE_AIRTIME_1 ? StateHelper.wallet_list_airtime_1 : balance_type == WalletType.TYPE_AIRTIME_2 ? StateHelper.wallet_list_airtime_2 : balance_type == WalletType.TYPE_DATA ? StateHelper.wallet_list_data : StateHelper.wallet_list_sms;
		refreshHorizontalList(getView());
	}

	/**
	 * Clears the list container and inflates one row per wallet, showing name, available amount,
	 * type, expiry and renewal. Only data rows set up the activate button.
	 */
	public void refreshHorizontalList(View fragment_layout) {
		Log.i(DEBUG_NAME, "Refreshing list");
		LinearLayout temp_layout;
		LinearLayout main_layout = (LinearLayout) fragment_layout.findViewById(R.id.fdb_layout_list);
		TextView temp_textview;
		LayoutInflater inflater = getActivity().getLayoutInflater();
		Button temp_button;

		// On the first call from onCreateView, setContent has not yet loaded the typeface, so it
		// is loaded here.
		if (custom_typeface == null) {
			custom_typeface = Typeface.createFromAsset(getActivity().getAssets(), FontHelper.getFontString(FontHelper.FONT_MYRIADPRO, FontHelper.FONT_TYPE_OTF, FontHelper.STYLE_ITALIC));
		}

		// Clearing the container first keeps repeated refreshes from stacking duplicate rows.
		main_layout.removeAllViews();

		// An empty list leaves the container empty.
		int num_items = bundle_list.size();

		for (int i1 = 0; i1 < num_items; i1 += 1) {
			// Inflated without a parent, then added to the container at the end of each pass.
			temp_layout = (LinearLayout) inflater.inflate(R.layout.list_item_bundle, null, false);

			temp_textview = (TextView) temp_layout.findViewById(R.id.bundle_item_title);
			temp_textview.setText(Html.fromHtml(bundle_list.get(i1).bundle_name));
			temp_textview.setTypeface(custom_typeface);

			temp_textview = (TextView) temp_layout.findViewById(R.id.bundle_item1);
			temp_textview.setText(Html.fromHtml("Available: " + bundle_list.get(i1).available_display));
			temp_textview.setTypeface(custom_typeface);

			temp_textview = (TextView) temp_layout.findViewById(R.id.bundle_item2);
			temp_textview.setText(Html.fromHtml("Type: " + bundle_list.get(i1).type));
			temp_textview.setTypeface(custom_typeface);

			temp_textview = (TextView) temp_layout.findViewById(R.id.bundle_item3);
			// A missing date shows "-" rather than being formatted.
			temp_textview.setText(Html.fromHtml("Expiry Date: " + (bundle_list.get(i1).expiry_date == null ? "-" : dateformatter.format(bundle_list.get(i1).expiry_date))));
			temp_textview.setTypeface(custom_typeface);

			temp_textview = (TextView) temp_layout.findViewById(R.id.bundle_item4);
			temp_textview.setText(Html.fromHtml("Renewal Date: " + (bundle_list.get(i1).renewal_date == null ? "-" : dateformatter.format(bundle_list.get(i1).renewal_date))));
			temp_textview.setTypeface(custom_typeface);

			temp_button = (Button) temp_layout.findViewById(R.id.bundle_item_buy);
			temp_button.setTypeface(custom_typeface);
			
			// Only the data type sets the per-row button's text, visibility and click handler.
			// Other types leave the button as the layout defines it.
			if (balance_type == WalletType.TYPE_DATA) {
				String temp_string;
				temp_button.setVisibility(View.VISIBLE);
				// The row index is stored as a string tag, and the click listener parses it back
				// to find the wallet.
				temp_button.setTag("" + i1);
				
				// Inactive and loaded wallets both offer activation, and active wallets offer
				// deactivation. Any other state hides the button.
				if (bundle_list.get(i1).state == Wallet.STATE_INACTIVE || bundle_list.get(i1).state == Wallet.STATE_LOADED) {
					Log.i(DEBUG_NAME, "" + i1 + ": Currently Not Active");
					temp_string = "Activate";
					temp_button.setOnClickListener(new toggleActiveClickListener());
				} else if (bundle_list.get(i1).state == Wallet.STATE_ACTIVE) {
					Log.i(DEBUG_NAME, "" + i1 + ": Currently Active");
					temp_string = "Deactivate";
					temp_button.setOnClickListener(new toggleActiveClickListener());
				} else {
					Log.i(DEBUG_NAME, "" + i1 + ": N/A");
					temp_string = "";
					temp_button.setVisibility(View.GONE);
				}
				
				temp_button.setText(temp_string);
			}
			
			main_layout.addView(temp_layout);
		}
	}
	
	/**
	 * Confirms an activate or deactivate request for the row whose index is in the clicked
	 * button's tag, then tells the host which direction was chosen.
	 */
	class toggleActiveClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			// The tag is set with the row index in refreshHorizontalList, so this parse gives the
			// position in bundle_list.
			final int position = Integer.parseInt("" + v.getTag());
			Log.i(DEBUG_NAME, "position=" + position);
			
			String title_string;
			String content_string;
			
			// The dialog text depends on the wallet's state at click time, using the same grouping
			// as the button label.
			if (bundle_list.get(position).state == Wallet.STATE_INACTIVE || bundle_list.get(position).state == Wallet.STATE_LOADED) {
				title_string = "Activate Bundle";
				content_string = "Are you sure you want to activate this bundle? The bundle will remain active for 24 hours after activation";
			} else {
				title_string = "Deactivate Bundle";
				content_string = "Are you sure you want to deactivate this bundle? This will cause your bundle to become expired";
			}
			
			CustomDialog.Builder alert = new CustomDialog.Builder(getActivity());
			alert.setTitleTextView(MiscHelper.generateDialogTitleView(getActivity(), title_string));
			alert.setView(MiscHelper.generateDialogContentView(getActivity(), content_string));
			alert.setCancelable(true);
			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					
					// The state is read again when Ok is pressed. Only true for activate or false
					// for deactivate reaches the host, not the row position.
					if (bundle_list.get(position).state == Wallet.STATE_INACTIVE || bundle_list.get(position).state == Wallet.STATE_LOADED) {
						frag_listener.onToggleBundleActiveClicked(true);
					} else {
						frag_listener.onToggleBundleActiveClicked(false);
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
	 * Shows a modal message with a single Ok button that only closes it.
	 */
	public void displayDialog(String title, String message) {
		CustomDialog.Builder alert = new CustomDialog.Builder(getActivity());
		alert.setTitleTextView(MiscHelper.generateDialogTitleView(getActivity(), title));
		alert.setView(MiscHelper.generateDialogContentView(getActivity(), message));
		// Not cancelable, so back or an outside tap does not close it. Only Ok does.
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
