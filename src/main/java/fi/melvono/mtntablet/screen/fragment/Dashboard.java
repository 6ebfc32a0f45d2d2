/*
 * Builds the balances dashboard: a fragment whose layout shows bar graphs for the airtime, data
 * and SMS wallets, next to help, LTE and zone panels. onAttach binds the host activity as the
 * click listener, and onCreateView inflates the layout and wires the tappable views.
 * onActivityCreated then calls setContent, which reads the static fields of StateHelper to set the
 * texts, fonts, visibilities and graph fill levels. Most taps are handed straight to the activity,
 * while the help, call and SMS views also start dialer or messaging activities themselves. Nothing
 * is stored in the saved-state bundle, so every refresh redraws from StateHelper.
 */
package fi.melvono.mtntablet.screen.fragment;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fi.melvono.mtntablet.R;
import fi.melvono.mtntablet.custom.widget.BarGraph;
import fi.melvono.mtntablet.datatypes.WalletType;
import fi.melvono.mtntablet.helper.FontHelper;
import fi.melvono.mtntablet.helper.MiscHelper;
import fi.melvono.mtntablet.helper.StateHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Must be hosted by an activity that implements DashboardFragmentListener, because onAttach
 * rejects any other host and the click handlers call that listener directly.
 */
public class Dashboard extends Fragment {
	/**
	 * Tag passed to every Log call in this class, so dashboard messages can be filtered together.
	 */
	private final String DEBUG_NAME = "[Dashboard]";
	
	/**
	 * Set to true only by newInstance, and read only by onCreate to pick which setup path it logs.
	 * A copy rebuilt by the framework through the empty constructor keeps false, so when a saved
	 * bundle is present it logs the restore path instead.
	 */
	private boolean ignore_state_vars = false;
	
	// interface to activity
	public interface DashboardFragmentListener {
		/**
		 * Receives the view that was tapped, so the activity can tell the sources apart by that
		 * view; the handlers that also start their own activity call it after that attempt.
		 */
		public void onDashboardFragmentClicked(View v); 
	}
	/**
	 * Assigned in onAttach and read by the click handlers; views are only created after attach, so
	 * it is set by the time a handler can run.
	 */
	private DashboardFragmentListener frag_listener;
	
	/**
	 * The framework recreates fragments through this public no-argument constructor, so it must
	 * stay empty; setup belongs in newInstance or the lifecycle methods.
	 */
	public Dashboard() {
		// Empty constructor required for fragment subclasses
	}

	/**
	 * Factory for fresh dashboards: it attaches an empty arguments bundle and marks the instance
	 * so onCreate logs it as newly built rather than restored.
	 */
	public static Dashboard newInstance() {
		// Create new instance of this class
		Dashboard f = new Dashboard();
		// Supply params as an argument.
		Bundle args = new Bundle();
		f.setArguments(args);
		f.ignore_state_vars = true;

		return f;
	}

	/**
	 * Binds the host as the listener. A host that does not implement the interface fails at once
	 * with a ClassCastException that names it, rather than with a null listener at the first tap.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			frag_listener = (DashboardFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement DashboardFragmentListener");
		}

	}

	/**
	 * Only logs which setup path applies: a saved bundle counts as a restore unless this instance
	 * came from newInstance. No fields are restored here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		
		if (savedInstanceState != null && ignore_state_vars == false) {
			Log.i(DEBUG_NAME, "setup from previous instance");
		} else {
			Log.i(DEBUG_NAME, "setup from constructor variables");
		}
	}
	
	public void test() {
		Log.i(DEBUG_NAME, "here");
	}

	/**
	 * Inflates the layout with attachToRoot false, so the framework adds the returned view itself,
	 * and attaches the click handlers. Texts and graphs are filled in later, by setContent, once
	 * onActivityCreated runs.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		LinearLayout my_layout = (LinearLayout) inflater.inflate(
				R.layout.fragment_dashboard, container, false);
		
		LinearLayout refresh_button = (LinearLayout) my_layout.findViewById(R.id.dc_layout_info);
		// The info row, the logout and buy buttons and the four wallet rows all forward the tapped
		// view to the activity unchanged, and leave it to decide what to do.
		refresh_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frag_listener.onDashboardFragmentClicked(v);
			}
		});
		
		Button button_logout = (Button) my_layout.findViewById(R.id.dc_button_logout);
		button_logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frag_listener.onDashboardFragmentClicked(v);
			}
		});
		
		// Wallet rows keep this listener, but setContent turns their clickability on or off,
		// depending on whether a graph is drawn in them.
		LinearLayout layout_airtime_1 = (LinearLayout) my_layout.findViewById(R.id.dc_layout_airtime_1);
		layout_airtime_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frag_listener.onDashboardFragmentClicked(v);
			}
		});
		
		Button button_buy_airtime_1 = (Button) my_layout.findViewById(R.id.dc_button_buy_airtime_1);
		button_buy_airtime_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frag_listener.onDashboardFragmentClicked(v);
			}
		});
		
		LinearLayout layout_airtime_2 = (LinearLayout) my_layout.findViewById(R.id.dc_layout_airtime_2);
		layout_airtime_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frag_listener.onDashboardFragmentClicked(v);
			}
		});
		
		Button button_buy_airtime_2 = (Button) my_layout.findViewById(R.id.dc_button_buy_airtime_2);
		button_buy_airtime_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frag_listener.onDashboardFragmentClicked(v);
			}
		});
		
		LinearLayout layout_data = (LinearLayout) my_layout.findViewById(R.id.dc_layout_data);
		layout_data.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frag_listener.onDashboardFragmentClicked(v);
			}
		});
		
		Button button_buy_data = (Button) my_layout.findViewById(R.id.dc_button_buy_data);
		button_buy_data.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frag_listener.onDashboardFragmentClicked(v);
			}
		});
		
		LinearLayout layout_sms = (LinearLayout) my_layout.findViewById(R.id.dc_layout_sms);
		layout_sms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frag_listener.onDashboardFragmentClicked(v);
			}
		});
		
		Button button_buy_sms = (Button) my_layout.findViewById(R.id.dc_button_buy_sms);
		button_buy_sms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frag_listener.onDashboardFragmentClicked(v);
			}
		});
		
		LinearLayout layout_help = (LinearLayout) my_layout.findViewById(R.id.dc_layout_help);
		// The help row dials the provider number held in StateHelper and does not notify the
		// activity. ACTION_DIAL only opens the dialer with the number filled in; it places no
		// call.
		layout_help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        try {
		            // startActivity throws when no app handles the intent, for example on a device
		            // without a dialer, and each failure falls through to the next attempt.
		            getActivity().startActivity(new Intent(
		            		Intent.ACTION_DIAL, 
		            		Uri.parse("tel:" + StateHelper.service_provider_number)
		            		));
		        } catch (Exception e) {
		        	// Falls back to a fixed support number
		            try {
			            // The second attempt uses the fixed support number; a device that has no
			            // dialer fails here as well and drops to the toast.
			            getActivity().startActivity(new Intent(
			            		Intent.ACTION_DIAL, 
			            		Uri.parse("tel:" + "000 555")
			            		));
		            } catch (Exception e2) {
		            	Toast msg = Toast.makeText(getActivity(), "Calls not supported by device", Toast.LENGTH_LONG);
		            	// Centres the toast on the screen and halves its default offsets; the call
		            	// and SMS handlers show their toasts the same way.
		            	msg.setGravity(
			    				Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 
			    				msg.getXOffset() / 2, msg.getYOffset() / 2);
		            	msg.show();
		            }
		        }
			}
		});
		
		LinearLayout layout_lte = (LinearLayout) my_layout.findViewById(R.id.dc_layout_lte);
		layout_lte.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Posts a notification pointing at an external article, then still forwards the
				// tap to the activity.
				MiscHelper.createExternalDataNotification(getActivity(), "http://blog.example/internet-at-the-speed-of-lte/");
				frag_listener.onDashboardFragmentClicked(v);
			}
		});
		
		RelativeLayout button_call = (RelativeLayout) my_layout.findViewById(R.id.dc_button_call);
		button_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        try {
		            // A dial intent with no data opens an empty dialer. The activity is notified
		            // afterwards whether or not the dialer opened.
		            getActivity().startActivity(new Intent(
		            		Intent.ACTION_DIAL,
		            		null
		            		));
		        } catch (Exception e) {
	            	Toast msg = Toast.makeText(getActivity(), "Calls not supported by device", Toast.LENGTH_LONG);
	            	msg.setGravity(
		    				Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 
		    				msg.getXOffset() / 2, msg.getYOffset() / 2);
	            	msg.show();
		        }
		        frag_listener.onDashboardFragmentClicked(v);
			}
		});
		
		RelativeLayout button_sms = (RelativeLayout) my_layout.findViewById(R.id.dc_button_sms);
		button_sms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        // A default-category view intent with this MIME type asks for the device's
		        // messaging app; as with the call button, the tap is forwarded even after a
		        // failure.
		        Intent sms_intent = new Intent(Intent.ACTION_VIEW);
		        sms_intent.addCategory(Intent.CATEGORY_DEFAULT);
		        sms_intent.setType("vnd.android-dir/mms-sms");
		        try {
		            getActivity().startActivity(sms_intent);
		        } catch (Exception e) {
	            	Toast msg = Toast.makeText(getActivity(), "SMS not supported by device", Toast.LENGTH_LONG);
	            	msg.setGravity(
		    				Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 
		    				msg.getXOffset() / 2, msg.getYOffset() / 2);
	            	msg.show();
		        }
		        frag_listener.onDashboardFragmentClicked(v);
			}
		});
		return my_layout;
	}

	/**
	 * Runs after onCreateView, so getView() is non-null when setContent looks up its views.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setContent();
	}

	/**
	 * Only logs. Nothing is put in the bundle, so a restored dashboard shows whatever StateHelper
	 * holds when setContent runs again.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.i(DEBUG_NAME, "saving instance state " + savedInstanceState);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Fills every dashboard view from StateHelper and can be called again to refresh it. It needs
	 * an attached activity, because the typefaces are loaded through getActivity() before the try
	 * block starts. Inside the try, any exception, such as a null getView() or a missing
	 * StateHelper value, silently ends the remaining steps and leaves only the views set up to
	 * that point.
	 */
	public void setContent() {
		
		SimpleDateFormat date_formatter_ymd = new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat time_formatter = new SimpleDateFormat("HH:mm:ss");
		// The italic face goes to headings, labels, buttons and zone texts; the regular face goes
		// only to the four "Available" amount lines.
		Typeface custom_typeface = Typeface.createFromAsset(getActivity().getAssets(), FontHelper.getFontString(FontHelper.FONT_MYRIADPRO, FontHelper.FONT_TYPE_OTF, FontHelper.STYLE_ITALIC));
		Typeface custom_typeface2 = Typeface.createFromAsset(getActivity().getAssets(), FontHelper.getFontString(FontHelper.FONT_MYRIADPRO, FontHelper.FONT_TYPE_OTF, FontHelper.STYLE_REGULAR));
		
		DecimalFormatSymbols custom_symbols = new DecimalFormatSymbols(Locale.ENGLISH);
		custom_symbols.setDecimalSeparator('.');
		custom_symbols.setGroupingSeparator(',');
		
		DecimalFormat decimal_formatter2 = new DecimalFormat();
		decimal_formatter2.setDecimalSeparatorAlwaysShown(false);
		decimal_formatter2.setGroupingUsed(false);
		decimal_formatter2.setDecimalFormatSymbols(custom_symbols);
		
		// Each colour tag takes the resource colour as ARGB, prints it in hex and drops the first
		// two digits, which are the alpha byte: 0xFF336699 becomes ff336699 and then 336699, the
		// form the font tag takes. The wallet amounts are the preformatted remaining_display
		// strings, wrapped in bold markup.
		try {
			((TextView) getView().findViewById(R.id.dc_heading))
				.setText(Html.fromHtml(
						"my<font color='#" + Integer.toHexString(getResources().getColor(R.color.C3)).substring(2) + "'>Balances</font>"));
			((TextView) getView().findViewById(R.id.dc_text1))
			.setText(Html.fromHtml(
					"To view more information simply <b>tap</b> one of the graphs."
					));
			((TextView) getView().findViewById(R.id.dc_help_heading))
			.setText(Html.fromHtml("<font color='#" + Integer.toHexString(getResources().getColor(R.color.C18)).substring(2) + "'>Help</font> Centre"));
			((TextView) getView().findViewById(R.id.dc_help_text1))
			.setText(Html.fromHtml(
					"For any help or inquiries, call us by dialling <font color='#" + Integer.toHexString(getResources().getColor(R.color.C5)).substring(2) + "'>555</font> from your MTN cellphone or <font color='#" + Integer.toHexString(getResources().getColor(R.color.C5)).substring(2) + "'>000 555</font> from any other cellphone"
			));
			((TextView) getView().findViewById(R.id.dc_lte_heading))
			.setText(Html.fromHtml("<font color='#" + Integer.toHexString(getResources().getColor(R.color.C16)).substring(2) + "'>MTN</font> LTE"));
			((TextView) getView().findViewById(R.id.dc_lte_text1))
			.setText("Experience world class internet at the speed of LTE"
			);
			
			((TextView) getView().findViewById(R.id.dc_airtime_1_text))
				.setText(Html.fromHtml("<b>Airtime</b> "));
			((TextView) getView().findViewById(R.id.dc_airtime_1_text_available))
				.setText(
						Html.fromHtml("<b>" + 
						StateHelper.wallet_type[WalletType.TYPE_AIRTIME_1].remaining_display
						+ " Available</b> "));
			((TextView) getView().findViewById(R.id.dc_airtime_2_text))
			.setText(Html.fromHtml("<b>Airtime</b> "));
			((TextView) getView().findViewById(R.id.dc_airtime_2_text_available))
				.setText(
						Html.fromHtml(
								"<b>" +
						StateHelper.wallet_type[WalletType.TYPE_AIRTIME_2].remaining_display
						+ " Available</b> "));
			
			((TextView) getView().findViewById(R.id.dc_data_text))
				.setText(Html.fromHtml("<b>Internet</b> "));
			((TextView) getView().findViewById(R.id.dc_data_text_available))
				.setText(
						Html.fromHtml(
								"<b>" +
						StateHelper.wallet_type[WalletType.TYPE_DATA].remaining_display
						+ " Available</b> "));
			
			((TextView) getView().findViewById(R.id.dc_sms_text))
				.setText(Html.fromHtml("<b>SMS</b> "));
			((TextView) getView().findViewById(R.id.dc_sms_text_available))
				.setText(
						Html.fromHtml(
								"<b>" +
						StateHelper.wallet_type[WalletType.TYPE_SMS].remaining_display
						+ " Available</b> "));
			
			((TextView) getView().findViewById(R.id.dc_button_logout))
				.setText(Html.fromHtml("Logout"));
			
			((TextView) getView().findViewById(R.id.dc_button_buy_airtime_1))
			.setText(Html.fromHtml("Buy Airtime "));
			((TextView) getView().findViewById(R.id.dc_button_buy_airtime_2))
			.setText(Html.fromHtml("Buy Airtime "));
			((TextView) getView().findViewById(R.id.dc_button_buy_data))
			.setText(Html.fromHtml("Buy Internet Bundles "));
			((TextView) getView().findViewById(R.id.dc_button_buy_sms))
			.setText(Html.fromHtml("Buy SMS Bundles "));
			
			((TextView) getView().findViewById(R.id.dc_zone_heading))
			.setText(Html.fromHtml("<font color='#" + Integer.toHexString(getResources().getColor(R.color.C5)).substring(2) + "'>MTN</font> Zone"));
			
			((TextView) getView().findViewById(R.id.dc_button_call_text))
			.setText(Html.fromHtml("Call"));
			((TextView) getView().findViewById(R.id.dc_button_sms_text))
			.setText(Html.fromHtml("SMS"));
			
			// The zone panel depends on the off-net discount alone. When it is set, the on-net and
			// off-net values and the end date are shown; otherwise the value rows are hidden and
			// only the apology line remains.
			if (StateHelper.zone_off_net_discount != null) {
				((TextView) getView().findViewById(R.id.dc_zone_text1))
				.setText("The following discounts on voice apply in this zone:");
				
				((LinearLayout) getView().findViewById(R.id.dc_zone_layout_values))
					.setVisibility(View.VISIBLE);
				
				((TextView) getView().findViewById(R.id.dc_zone_text2))
					.setVisibility(View.VISIBLE);
				((TextView) getView().findViewById(R.id.dc_zone_text3))
					.setVisibility(View.VISIBLE);
				((TextView) getView().findViewById(R.id.dc_zone_text2))
				.setText(Html.fromHtml(
									"MTN to MTN <b><font color='#" + 
									Integer.toHexString(getResources().getColor(R.color.C5)).substring(2) + 
									"'>" + StateHelper.zone_on_net_discount + "</font></b>"));
				((TextView) getView().findViewById(R.id.dc_zone_text3))
				.setText(Html.fromHtml(
									"MTN to Other <b><font color='#" + 
									Integer.toHexString(getResources().getColor(R.color.C5)).substring(2) +
									"'>" + StateHelper.zone_off_net_discount + "</font></b>"));
				((TextView) getView().findViewById(R.id.dc_zone_text4))
				.setText(Html.fromHtml(
						"Valid until: <b>" + StateHelper.zone_end_date + "</b>"));
				
			} else {
				((TextView) getView().findViewById(R.id.dc_zone_text1))
				.setText("We're sorry but we are unable to retrieve your zone discounts");
				((LinearLayout) getView().findViewById(R.id.dc_zone_layout_values))
				.setVisibility(View.GONE);
			}
			
			((TextView) getView().findViewById(R.id.dc_heading))
			.setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.dc_text1))
			.setTypeface(custom_typeface);
			
			((TextView) getView().findViewById(R.id.dc_help_heading))
			.setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.dc_help_text1))
			.setTypeface(custom_typeface);
			
			((TextView) getView().findViewById(R.id.dc_lte_heading))
			.setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.dc_lte_text1))
			.setTypeface(custom_typeface);
			
			((TextView) getView().findViewById(R.id.dc_airtime_1_text))
				.setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.dc_airtime_1_text_available))
				.setTypeface(custom_typeface2);
			((TextView) getView().findViewById(R.id.dc_airtime_2_text))
				.setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.dc_airtime_2_text_available))
				.setTypeface(custom_typeface2);
			
			((TextView) getView().findViewById(R.id.dc_data_text))
				.setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.dc_data_text_available))
				.setTypeface(custom_typeface2);
			
			((TextView) getView().findViewById(R.id.dc_sms_text))
				.setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.dc_sms_text_available))
				.setTypeface(custom_typeface2);
			
			((Button) getView().findViewById(R.id.dc_button_logout))
			.setTypeface(custom_typeface);
			
			((Button) getView().findViewById(R.id.dc_button_buy_airtime_1))
				.setTypeface(custom_typeface);
			((Button) getView().findViewById(R.id.dc_button_buy_airtime_2))
				.setTypeface(custom_typeface);
			((Button) getView().findViewById(R.id.dc_button_buy_data))
				.setTypeface(custom_typeface);
			((Button) getView().findViewById(R.id.dc_button_buy_sms))
				.setTypeface(custom_typeface);
			
			((TextView) getView().findViewById(R.id.dc_zone_heading))
			.setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.dc_zone_text1))
			.setTypeface(custom_typeface);
			
			((TextView) getView().findViewById(R.id.dc_zone_text2))
			.setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.dc_zone_text3))
			.setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.dc_zone_text4))
			.setTypeface(custom_typeface);
			
			((TextView) getView().findViewById(R.id.dc_button_call_text))
				.setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.dc_button_sms_text))
				.setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.dc_unbilled_text))
				.setTypeface(custom_typeface);
			
			// && binds tighter than ||, so the call and SMS buttons appear for a prepaid
			// subscriber on the matching price plan, or for anyone with the zone top-up option.
			// subscriber_type is evaluated first, so a null there throws even when the top-up flag
			// is true, and the catch then skips every later step, graphs included. When the
			// buttons stay as laid out and discounts exist, the zone intro is reworded from
			// "apply" to "are available".
			if (
				StateHelper.subscriber_type.toLowerCase().compareTo("prepaid") == 0 &&
				StateHelper.price_plan.toLowerCase().compareTo("mtnzone") == 0
				|| StateHelper.got_zone_topup_service_option) {
				((RelativeLayout) getView().findViewById(R.id.dc_button_call))
					.setVisibility(View.VISIBLE);
				((RelativeLayout) getView().findViewById(R.id.dc_button_sms))
					.setVisibility(View.VISIBLE);
			} else if (StateHelper.zone_off_net_discount != null) {
				((TextView) getView().findViewById(R.id.dc_zone_text1))
				.setText("The following discounts on voice are available in this zone:");
			}
			
			DecimalFormat decimal_formatter = new DecimalFormat();
			decimal_formatter.setMaximumFractionDigits(0);
			decimal_formatter.setGroupingUsed(false);
			decimal_formatter.setDecimalFormatSymbols(custom_symbols);
			
			// Stays true unless an airtime section is shown; when both end without one, the block
			// after them shows the "none" placeholder.
			boolean no_airtime = true;
			
			// Airtime 1 is shown only when its list is non-empty and its remaining balance is
			// positive. The bar is then always full, since no total is used for this wallet.
			if (StateHelper.wallet_list_airtime_1.size() > 0) {
				
				((LinearLayout) getView().findViewById(R.id.dc_layout_airtime_1_all))
				.setVisibility(View.VISIBLE);
				
				if (StateHelper.wallet_type[WalletType.TYPE_AIRTIME_1].remaining > 0) {
					no_airtime = false;
					
					if (StateHelper.wallet_type[WalletType.TYPE_AIRTIME_1].remaining > 0) {
					}
					
					LinearLayout temp_graph_layout;
					temp_graph_layout = (LinearLayout) getView().findViewById(R.id.dc_layout_airtime_1);
					// setContent can run more than once, so the row is emptied first; without
					// this, each refresh would stack one more graph in it.
					temp_graph_layout.removeAllViews();
					
					BarGraph graph = new BarGraph(getActivity());
					// Matches the row's width and takes weight 1 of its space, with the height
					// left to the graph itself.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
					
					graph.setLayoutParams(params); 
					// The bar's top takes the wallet's end colour and its bottom the start colour;
					// the other graphs follow the same pairing.
					graph.setBarTopColor(StateHelper.wallet_type[WalletType.TYPE_AIRTIME_1].end_color);
					graph.setBarBottomColor(StateHelper.wallet_type[WalletType.TYPE_AIRTIME_1].start_color);
					graph.setGraphFillPerc(1);
					graph.setShader(BarGraph.SHADER_LINEAR);
					temp_graph_layout.addView(graph);
					
					// Turned back on because an earlier call that took the no-airtime path set the
					// row to unclickable.
					temp_graph_layout.setClickable(true);
					
					if (StateHelper.wallet_type[WalletType.TYPE_AIRTIME_1].remaining > 0) {
						temp_graph_layout.setVisibility(View.VISIBLE);
						// Hides the "none" placeholder that the no-airtime path may have shown on
						// an earlier call.
						getView().findViewById(R.id.dc_airtime_1_none).setVisibility(View.GONE);
						
					} else {
						temp_graph_layout.setVisibility(View.VISIBLE);
					}
				} else {
					((LinearLayout) getView().findViewById(R.id.dc_layout_airtime_1_all))
					.setVisibility(View.GONE);
				}
				
			} else {
				((LinearLayout) getView().findViewById(R.id.dc_layout_airtime_1_all))
				.setVisibility(View.GONE);
			}
			
			// Airtime 2 is shown whenever its list is non-empty, even with nothing left: a zero or
			// negative balance draws an empty bar (fill 0) instead of hiding the section, and it
			// still counts as airtime for the placeholder check.
			if (StateHelper.wallet_list_airtime_2.size() > 0) {
				((LinearLayout) getView().findViewById(R.id.dc_layout_airtime_2_all))
				.setVisibility(View.VISIBLE);
				
				float sweep_perc;
				if (StateHelper.wallet_type[WalletType.TYPE_AIRTIME_2].remaining > 0) {
					sweep_perc = 1f;
				} else {
					sweep_perc = 0;
				}
				no_airtime = false;
				
				LinearLayout temp_graph_layout;
				temp_graph_layout = (LinearLayout) getView().findViewById(R.id.dc_layout_airtime_2);
				temp_graph_layout.removeAllViews();
				
				BarGraph graph = new BarGraph(getActivity());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
				
				graph.setLayoutParams(params); 
				graph.setBarTopColor(StateHelper.wallet_type[WalletType.TYPE_AIRTIME_2].end_color);
				graph.setBarBottomColor(StateHelper.wallet_type[WalletType.TYPE_AIRTIME_2].start_color);
				graph.setGraphFillPerc(sweep_perc);
				graph.setShader(BarGraph.SHADER_LINEAR);
				
				temp_graph_layout.addView(graph);
				
				temp_graph_layout.setClickable(true);
				temp_graph_layout.setVisibility(View.VISIBLE);
			} else {
				((LinearLayout) getView().findViewById(R.id.dc_layout_airtime_2_all))
				.setVisibility(View.GONE);
			}
			
			// Example: airtime 1 has wallets but 0 remaining and airtime 2 has none, so both
			// sections were hidden above. This block then shows airtime 1's container again, with
			// its graph row hidden and unclickable and the "none" placeholder in its place.
			if (no_airtime == true) {
				((LinearLayout) getView().findViewById(R.id.dc_layout_airtime_1_all))
				.setVisibility(View.VISIBLE);
				
				LinearLayout temp_graph_layout;
				temp_graph_layout = (LinearLayout) getView().findViewById(R.id.dc_layout_airtime_1);
				temp_graph_layout.setVisibility(View.GONE);
				temp_graph_layout.setClickable(false);
				getView().findViewById(R.id.dc_airtime_1_none).setVisibility(View.VISIBLE);
			}
			
			// The unbilled line appears only for a positive amount, and it shows the preformatted
			// display string rather than the raw number.
			if (StateHelper.unbilled_usage > 0) {
				TextView unbilled_view = (TextView) getView().findViewById(R.id.dc_unbilled_text);
				unbilled_view.setText("Unbilled usage: " + StateHelper.unbilled_usage_display);
				unbilled_view.setVisibility(View.VISIBLE);
			} else {
				getView().findViewById(R.id.dc_unbilled_text).setVisibility(View.GONE);
			}
			
			// Show/hide the spacing below the airtime bar graphs
			if (StateHelper.unbilled_usage > 0 || StateHelper.wallet_list_airtime_1.size() > 0) {
				getView().findViewById(R.id.dc_airtime_2_spacing).setVisibility(View.VISIBLE);
			} else {
				getView().findViewById(R.id.dc_airtime_2_spacing).setVisibility(View.GONE);
			}
			
			// With no data wallets, the graph row is hidden and made unclickable and the "none"
			// row is shown; with wallets, the row is emptied, redrawn and enabled.
			if (StateHelper.wallet_list_data.size() > 0) {
				LinearLayout temp_graph_layout;
				temp_graph_layout = (LinearLayout) getView().findViewById(R.id.dc_layout_data);
				temp_graph_layout.removeAllViews();
				
				float sweep_perc;
				// The fill is the remaining share of the total. Nothing left gives 0, and a zero
				// total gives a full bar instead of a division by zero.
				if (StateHelper.wallet_type[WalletType.TYPE_DATA].remaining <= 0) {
					sweep_perc = 0f;
				} else if (StateHelper.wallet_type[WalletType.TYPE_DATA].total == 0) {
					sweep_perc = 1f;
				} else {
					sweep_perc = StateHelper.wallet_type[WalletType.TYPE_DATA].remaining / StateHelper.wallet_type[WalletType.TYPE_DATA].total;
				}
				
				// Caps the fill at a full bar, so 1200 remaining of a 1000 total never draws past
				// 1.
				if (sweep_perc > 1) {
					sweep_perc = 1.0f;
				}
				
				BarGraph graph = new BarGraph(getActivity());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
				
				graph.setLayoutParams(params); 
				graph.setBarTopColor(StateHelper.wallet_type[WalletType.TYPE_DATA].end_color);
				graph.setBarBottomColor(StateHelper.wallet_type[WalletType.TYPE_DATA].start_color);
				graph.setGraphFillPerc(sweep_perc);
				graph.setShader(BarGraph.SHADER_LINEAR);
				
				temp_graph_layout.addView(graph);
				
				((LinearLayout) getView().findViewById(R.id.dc_data_none)).setVisibility(View.GONE);
				((LinearLayout) getView().findViewById(R.id.dc_layout_data)).setClickable(true);
				((LinearLayout) getView().findViewById(R.id.dc_layout_data)).setVisibility(View.VISIBLE);
			} else {
				((LinearLayout) getView().findViewById(R.id.dc_layout_data)).setVisibility(View.GONE);
				((LinearLayout) getView().findViewById(R.id.dc_data_none)).setVisibility(View.VISIBLE);
				((LinearLayout) getView().findViewById(R.id.dc_layout_data)).setClickable(false);
			}
			
			// The SMS section follows the same rules as the data section: hidden with a "none" row
			// when empty, otherwise a redrawn bar with the fill taken from remaining over total.
			if (StateHelper.wallet_list_sms.size() > 0) {
				LinearLayout temp_graph_layout;
				temp_graph_layout = (LinearLayout) getView().findViewById(R.id.dc_layout_sms);
				temp_graph_layout.removeAllViews();
				
				float sweep_perc;
				if (StateHelper.wallet_type[WalletType.TYPE_SMS].remaining <= 0) {
					sweep_perc = 0f;
				} else if (StateHelper.wallet_type[WalletType.TYPE_SMS].total == 0) {
					sweep_perc = 1f;
				} else {
					sweep_perc = StateHelper.wallet_type[WalletType.TYPE_SMS].remaining / StateHelper.wallet_type[WalletType.TYPE_SMS].total;
				}
				
				if (sweep_perc > 1) {
					sweep_perc = 1.0f;
				}
				
				BarGraph graph = new BarGraph(getActivity());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
				
				graph.setLayoutParams(params); 
				graph.setBarTopColor(StateHelper.wallet_type[WalletType.TYPE_SMS].end_color);
				graph.setBarBottomColor(StateHelper.wallet_type[WalletType.TYPE_SMS].start_color);
				graph.setGraphFillPerc(sweep_perc);
				graph.setShader(BarGraph.SHADER_LINEAR);
				
				temp_graph_layout.addView(graph);
				
				((LinearLayout) getView().findViewById(R.id.dc_sms_none)).setVisibility(View.GONE);
				((LinearLayout) getView().findViewById(R.id.dc_layout_sms)).setClickable(true);
				((LinearLayout) getView().findViewById(R.id.dc_layout_sms)).setVisibility(View.VISIBLE);
			} else {
				((LinearLayout) getView().findViewById(R.id.dc_layout_sms)).setVisibility(View.GONE);
				((LinearLayout) getView().findViewById(R.id.dc_sms_none)).setVisibility(View.VISIBLE);
				((LinearLayout) getView().findViewById(R.id.dc_layout_sms)).setClickable(false);
			}
			
		} catch (Exception e) { }
	}
	
	/**
	 * Formats an amount for display, with -1 meaning no limit, which gives "Unlimited". The
	 * decimal and grouping separators are fixed to '.' and ',', so the output does not follow the
	 * device locale.
	 */
	private String getDisplayValue(float cur_value) {
		String return_string;
		if (cur_value == -1) {
			return_string = "Unlimited";
		} else {
			DecimalFormatSymbols custom_symbols = new DecimalFormatSymbols(Locale.ENGLISH);
			custom_symbols.setDecimalSeparator('.');
			custom_symbols.setGroupingSeparator(',');
			
			DecimalFormat decimal_formatter = new DecimalFormat();
			decimal_formatter.setMaximumFractionDigits(2);
			decimal_formatter.setDecimalSeparatorAlwaysShown(false);
			decimal_formatter.setDecimalFormatSymbols(custom_symbols);
			
	        DecimalFormat decimal_formatter2 = new DecimalFormat();
	        decimal_formatter2.setMaximumFractionDigits(0);
	        decimal_formatter2.setDecimalSeparatorAlwaysShown(false);
	        decimal_formatter2.setDecimalFormatSymbols(custom_symbols);
	        
			// The remainder modulo 1 is zero only for whole values, which then print with no
			// fraction digits; other values keep up to two, so 7.0 gives "7" and 3.14159 gives
			// "3.14".
			if (cur_value % 1 == 0) {
				return_string = decimal_formatter2.format(cur_value);
			} else {
				return_string = decimal_formatter.format(cur_value);
			}
		}
		return return_string;
	}
}
