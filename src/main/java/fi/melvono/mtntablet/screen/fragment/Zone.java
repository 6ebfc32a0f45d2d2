/*
 * Shows zone discount details, call and SMS buttons, and an HTML page loaded from the database.
 * onCreateView inflates the layout and wires both buttons. onActivityCreated then calls
 * setContent, which fills texts from StateHelper's static fields, sets which views are visible,
 * and finally calls refreshContent. refreshContent reads the page stored under 'zone_key' through
 * PageContent and adds a new WebView showing it to fz_layout_content, and onDestroy releases that
 * WebView. The host activity must implement ZoneFragmentListener, which both buttons notify after
 * trying to open the dialer or the messaging app.
 */
package fi.melvono.mtntablet.screen.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fi.melvono.mtntablet.MyApplication;
import fi.melvono.mtntablet.R;
import fi.melvono.mtntablet.datatypes.PageContent;
import fi.melvono.mtntablet.helper.FontHelper;
import fi.melvono.mtntablet.helper.StateHelper;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Zone extends Fragment {
	private static final String DEBUG_NAME = "[Zone]";
	private ZoneFragmentListener frag_listener;
	private Typeface custom_typeface;
	/**
	 * Holds the WebView that refreshContent created last, so onDestroy can release it.
	 */
	private WebView webview;

	public static Zone newInstance() {
		Zone fragment = new Zone();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A failed cast is rethrown with a message naming the activity that lacks the
			// interface.
			frag_listener = (ZoneFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ZoneFragmentListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) { /* last instance saved */
			Log.i(DEBUG_NAME, "setup from previous instance " + savedInstanceState);
		} else { /* set from instance arguments */
			Log.i(DEBUG_NAME, "setup from constructor variables");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout my_layout = (LinearLayout) inflater.inflate(R.layout.fragment_zone, container, false);
		RelativeLayout button_call = (RelativeLayout) my_layout.findViewById(R.id.fz_button_call);
		
		button_call.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// ACTION_DIAL with no data opens the dialer with no number filled in. If no
					// activity handles it, startActivity throws and the toast is shown instead.
					getActivity().startActivity(new Intent(Intent.ACTION_DIAL, null));
				} catch (Exception e) {
					Toast msg = Toast.makeText(getActivity(), "Calls not supported by device", Toast.LENGTH_LONG);
					// Centres the toast and halves its default offsets.
					msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
					msg.show();
				}
				// The listener is notified whether or not the dialer opened.
				frag_listener.onZoneFragmentClicked(v);
			}
		});
		
		RelativeLayout button_sms = (RelativeLayout) my_layout.findViewById(R.id.fz_button_sms);
		
		button_sms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A VIEW intent with the SMS/MMS directory MIME type asks for the messaging app.
				// With no handler, the catch below shows a toast.
				Intent sms_intent = new Intent(Intent.ACTION_VIEW);
				sms_intent.addCategory(Intent.CATEGORY_DEFAULT);
				sms_intent.setType("vnd.android-dir/mms-sms");
				
				try {
					getActivity().startActivity(sms_intent);
				} catch (Exception e) {
					Toast msg = Toast.makeText(getActivity(), "SMS not supported by device", Toast.LENGTH_LONG);
					msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
					msg.show();
				}
				// As with the call button, the listener is notified even when the messaging app
				// could not be opened.
				frag_listener.onZoneFragmentClicked(v);
			}
		});
		
		return my_layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// setContent uses getView(), so it runs once the view from onCreateView exists. It then
		// calls refreshContent.
		setContent();
	}

	@Override
	public void onDestroy() {
		// webview is still null if refreshContent failed before creating it. The exception that
		// follows is swallowed, so super.onDestroy still runs.
		try{
			webview.destroyDrawingCache();
			webview.destroy();
			webview = null;
		} catch (Exception ex) {}
		
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.i(DEBUG_NAME, "saving instance state " + savedInstanceState);

		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Takes the first row of the query result. An empty result or a failure anywhere below is
	 * caught and logged, and then no WebView is added.
	 */
	public void refreshContent() {
		try{
		
			/* retrieve html from database */
			String html = PageContent.retrieveFromDB("page_content.page_content_key = 'zone_key'", null, null, true).get(0).content;
						
			/* setup web view */
			webview = new WebView(MyApplication.getAppContext());
			
			// Every level uses loadDataWithBaseURL with a null base URL: loadData would read the
			// page as a data URL, where a '#', '%' or '?' in it cuts or garbles the page.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				webview.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
			} else {
				webview.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
			}
			
			// Turns off zoom and keeps the WebView from taking focus or acting as a scroll
			// container.
			webview.getSettings().setSupportZoom(false);
			webview.setFocusable(false);
			webview.setScrollContainer(false);
			
			// setLayerType exists only from Honeycomb on, so it is called through reflection,
			// which avoids a direct reference. If that fails the error is ignored and the view
			// keeps its default layer type.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				try{
					Method method = View.class.getMethod("setLayerType", int.class, Paint.class);
					method.invoke(webview, View.LAYER_TYPE_SOFTWARE, null);
				}catch(Exception e){}
			}
			
			((LinearLayout) getView().findViewById(R.id.fz_layout_content)).addView(webview);
			
		} catch(Exception ex){
			Log.i(DEBUG_NAME, "-------------------- exception");
			ex.printStackTrace();
		}
	}
	
	public void setContent() {
		custom_typeface = Typeface.createFromAsset(getActivity().getAssets(), FontHelper.getFontString(
				FontHelper.FONT_MYRIADPRO, FontHelper.FONT_TYPE_OTF, FontHelper.STYLE_ITALIC));

		/* custom decimal formatter */
		DecimalFormatSymbols custom_symbols = new DecimalFormatSymbols(Locale.ENGLISH);
		// Fixed English separators, so the output does not depend on the device locale.
		custom_symbols.setDecimalSeparator('.');
		custom_symbols.setGroupingSeparator(',');

		DecimalFormat decimal_formatter2 = new DecimalFormat();
		decimal_formatter2.setDecimalSeparatorAlwaysShown(false);
		decimal_formatter2.setGroupingUsed(false);
		decimal_formatter2.setDecimalFormatSymbols(custom_symbols);

		// Every lookup below calls getView(), so an exception anywhere skips the rest of the
		// block, including refreshContent, and only prints the stack trace.
		try {
			((TextView) getView().findViewById(R.id.fz_heading)).setText(Html
					.fromHtml("Welcome " + "<font color='#"
							+ Integer.toHexString(getResources().getColor(R.color.C3)).substring(2)
							+ "'>to the <b>MTN</b> Zone</font>"));
			
			((TextView) getView().findViewById(R.id.fz_text1)).setText(Html
					.fromHtml("Here's how it works."));

			((TextView) getView().findViewById(R.id.fz_zone_heading)).setText(Html
					.fromHtml("<font color='#"
									+ Integer.toHexString(getResources().getColor(R.color.C5)).substring(2)
									+ "'>MTN</font> Zone"));

			((TextView) getView().findViewById(R.id.fz_button_call_text)).setText(Html
					.fromHtml("Call"));
			
			((TextView) getView().findViewById(R.id.fz_button_sms_text)).setText(Html
					.fromHtml("SMS"));
			
			// Only the off-net discount is checked, but both discounts and the end date are shown.
			// When it is null, an apology is shown and the values layout is hidden. A later check
			// shows the call and SMS buttons for prepaid subscribers on the "mtnzone" price plan,
			// compared case-insensitively, or for subscribers with the zone top-up option.
			// Otherwise, when discounts exist, it rewords fz_zone_text1.
			if (StateHelper.zone_off_net_discount != null) {
				((TextView) getView().findViewById(R.id.fz_zone_text1)).setText("The following discounts on voice apply in this zone:");
				
				((LinearLayout) getView().findViewById(R.id.fz_zone_layout_values)).setVisibility(View.VISIBLE);
				((TextView) getView().findViewById(R.id.fz_zone_text2)).setVisibility(View.VISIBLE);
				((TextView) getView().findViewById(R.id.fz_zone_text3)).setVisibility(View.VISIBLE);
				((TextView) getView().findViewById(R.id.fz_zone_text4)).setVisibility(View.VISIBLE);
				
				((TextView) getView().findViewById(R.id.fz_zone_text2)).setText(Html
						.fromHtml("MTN to MTN: <b><font color='#"
								+ Integer.toHexString(getResources().getColor(R.color.C5)).substring(2)
								+ "'>" + StateHelper.zone_on_net_discount + "</font></b>"));
				
				((TextView) getView().findViewById(R.id.fz_zone_text3)).setText(Html
						.fromHtml("MTN to Other: <b><font color='#"
								+ Integer.toHexString(getResources().getColor(R.color.C5)).substring(2)
								+ "'>" + StateHelper.zone_off_net_discount + "</font></b>"));
				
				((TextView) getView().findViewById(R.id.fz_zone_text4)).setText(Html
						.fromHtml("Valid until: <b>" + StateHelper.zone_end_date + "</b>"));
			} else {
				((TextView) getView().findViewById(R.id.fz_zone_text1)).setText
					("We're sorry but we are unable to retrieve your zone discounts");
				
				((LinearLayout) getView().findViewById(R.id.fz_zone_layout_values)).setVisibility(View.GONE);
			}

			((TextView) getView().findViewById(R.id.fz_heading)).setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.fz_text1)).setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.fz_zone_heading)).setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.fz_zone_text1)).setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.fz_zone_text2)).setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.fz_zone_text3)).setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.fz_zone_text4)).setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.fz_button_call_text)).setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.fz_button_sms_text)).setTypeface(custom_typeface);
	
			/* show the call and SMS buttons for zone subscribers */
			if ((StateHelper.subscriber_type.toLowerCase().compareTo("prepaid") == 0
					&& StateHelper.price_plan.toLowerCase().compareTo("mtnzone") == 0)
					|| StateHelper.got_zone_topup_service_option) {
				((RelativeLayout) getView().findViewById(R.id.fz_button_call)).setVisibility(View.VISIBLE);
				((RelativeLayout) getView().findViewById(R.id.fz_button_sms)).setVisibility(View.VISIBLE);
			} else if (StateHelper.zone_off_net_discount != null) {
				((TextView) getView().findViewById(R.id.fz_zone_text1)).setText("The following discounts on voice are available in this zone:");
			}
			
			// Runs last, after all texts and visibility are set, and only if none of the steps
			// above threw.
			refreshContent();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Callback the host activity must implement. Both buttons call it with the clicked view.
	 */
	public interface ZoneFragmentListener {
		public void onZoneFragmentClicked(View v);
	}
}
