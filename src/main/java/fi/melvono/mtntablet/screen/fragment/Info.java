/*
 * Shows the logged-in account's details and a button that opens the dialer with the service
 * provider's number. The view is only inflated in onCreateView; setContent fills it in
 * onActivityCreated by reading static fields of VariableManager, LoginHelper and StateHelper once,
 * so later changes to them appear only on the next setContent call. An empty provider number is
 * replaced with a default and written back into StateHelper, where the call button reads it at
 * click time.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fi.melvono.mtntablet.R;
import fi.melvono.mtntablet.VariableManager;
import fi.melvono.mtntablet.helper.FontHelper;
import fi.melvono.mtntablet.helper.StateHelper;
import fi.melvono.mtntablet.server_interface.LoginHelper;

import java.text.SimpleDateFormat;

public class Info extends Fragment
{
	private static final String DEBUG_NAME = "[Info]";
	
	private InfoFragmentListener frag_listener;
	private Typeface custom_typeface;
	
	public interface InfoFragmentListener
	{
		public void onInfoFragmentClicked(View view);
	}
	
	public Info()
	{
		
	}
	
	public static Info newInstance()
	{
		Info f = new Info();
		return f;
    }
	
    /**
     * The host must implement InfoFragmentListener; otherwise the cast fails and is rethrown with
     * the activity named.
     */
    @Override
    public void onAttach(Activity activity) 
    {
        super.onAttach(activity);
        try 
        {
            frag_listener = (InfoFragmentListener) activity;
        } 
        catch (ClassCastException e) 
        {
            throw new ClassCastException(activity.toString()+ " must implement InfoFragmentListener");
        }
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Only inflates the layout; the texts are set later, once getView() can return it.
		LinearLayout my_layout = (LinearLayout) inflater.inflate(R.layout.fragment_info, container, false);
	
		return my_layout;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) 
	{
        super.onActivityCreated(savedInstanceState);
        setContent();
    }
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) 
	{
        Log.i(DEBUG_NAME, "saving instance state " + savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
    }
	
	public void setContent()
	{
		Log.i(DEBUG_NAME, "Populating fields");
		// The font asset is loaded again on each setContent call.
		custom_typeface = Typeface.createFromAsset(getActivity().getAssets(), FontHelper.getFontString(FontHelper.FONT_MYRIADPRO, FontHelper.FONT_TYPE_OTF, FontHelper.STYLE_ITALIC));
		// "HH" gives hours 00-23, so just after midnight shows as 00. Day and month names
		// follow the default locale.
		SimpleDateFormat dateformatter = new SimpleDateFormat("EEE dd MMM yyyy HH:mm:ss");
		
		try 
		{
			// fall back to the default service provider number
			if(StateHelper.service_provider_number == null || StateHelper.service_provider_number.compareTo("") == 0)
			{
				// Written to shared StateHelper, so every later reader, including the call button,
				// sees the default too.
				StateHelper.service_provider_number = "173";
			}
			
			Button button_call = (Button) getView().findViewById(R.id.fi_button_call);
			
			
			TextView heading = (TextView) getView().findViewById(R.id.fi_heading);
			// As in the heading colour trick elsewhere, substring(2) strips the alpha digits of
			// the ARGB hex string for an opaque colour.
			heading.setText(Html.fromHtml("my<font color='#" + Integer.toHexString(getResources().getColor(R.color.C3)).substring(2) + "'>Info</font>"));
			
			TextView text1 = (TextView) getView().findViewById(R.id.fi_text1);
			text1.setText(Html.fromHtml("You are currently logged in as:"));
			TextView text2 = (TextView) getView().findViewById(R.id.fi_text2);
			// An exception from here on jumps to the catch below, leaving later fields unset and
			// the call button without a listener.
			text2.setText(Html.fromHtml("<b>last updated at</b> " + dateformatter.format(VariableManager.last_update_date)));
			TextView text3 = (TextView) getView().findViewById(R.id.fi_text3);
			text3.setText(Html.fromHtml("<b>Cellphone Number:</b> " + LoginHelper.getLoggedInMSISDN()));
			TextView text4 = (TextView) getView().findViewById(R.id.fi_text4);
			text4.setText(Html.fromHtml("<b>Account Type:</b> " + StateHelper.subscriber_type));
			TextView text5 = (TextView) getView().findViewById(R.id.fi_text5);
			text5.setText(Html.fromHtml("<b>Price Plan:</b> " + StateHelper.price_plan));
			// The provider line shows only when a name is known; GONE also removes its space from
			// the layout.
			if(StateHelper.service_provider != null)
			{
				getView().findViewById(R.id.fi_text6).setVisibility(View.VISIBLE);
				TextView text6 = (TextView) getView().findViewById(R.id.fi_text6);
				text6.setText(Html.fromHtml("<b>Service Provider:</b> " + StateHelper.service_provider));
			}
			else
			{
				getView().findViewById(R.id.fi_text6).setVisibility(View.GONE);
			}
			TextView text7 = (TextView) getView().findViewById(R.id.fi_text7);
			text7.setText(Html.fromHtml("<b>Service Provider Details:</b> " + StateHelper.service_provider_number));

			button_call.setText(Html.fromHtml("Call Service Provider"));
			
			heading.setTypeface(custom_typeface);
			text1.setTypeface(custom_typeface);
			text2.setTypeface(custom_typeface);
			text3.setTypeface(custom_typeface);
			text4.setTypeface(custom_typeface);
			text5.setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.fi_text6)).setTypeface(custom_typeface);
			text7.setTypeface(custom_typeface);
			button_call.setTypeface(custom_typeface);
			
			Log.i(DEBUG_NAME, "Finished populating fields");
			
			button_call.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					try
					{
						// ACTION_DIAL only opens the dialer with the number filled in and places
						// no call, so no call permission is needed.
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:" + StateHelper.service_provider_number));
						getActivity().startActivity(intent);		
					}
					catch(Exception e)
					{
						// Covers devices with no dialer, where startActivity throws
						// ActivityNotFoundException.
						Toast msg = Toast.makeText(getActivity(), "Calls not supported by device", Toast.LENGTH_LONG);
						msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
						msg.show();	
					}
				}
			});
		}
		catch(Exception e)
		{
			// Failures are only logged; the screen keeps whatever was set before the error.
			Log.e(DEBUG_NAME, e.toString());
		}
	}
}
