/*
 * Shows a welcome screen that tells the user whether Wi-Fi is connected and offers to open the
 * system Wi-Fi picker. setContent runs once from onCreate, after the layout is set. It reads the
 * Wi-Fi state, picks the matching label and switch view, applies two custom fonts, and wires the
 * button, which launches the picker and closes this screen. Nothing in the class reads the state
 * again afterwards.
 */
package fi.melvono.mtntablet.screen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fi.melvono.mtntablet.R;
import fi.melvono.mtntablet.custom.base.CustomActivity;
import fi.melvono.mtntablet.helper.FontHelper;

public class Wifi extends CustomActivity
{	
	private Typeface custom_typeface,
					 custom_typeface2;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi);
        
        setContent();
	}
	
	private void setContent()
	{
		custom_typeface = Typeface.createFromAsset(getAssets(), FontHelper.getFontString(FontHelper.FONT_MYRIADPRO, FontHelper.FONT_TYPE_OTF, FontHelper.STYLE_ITALIC));
		custom_typeface2 = Typeface.createFromAsset(getAssets(), FontHelper.getFontString(FontHelper.FONT_MYRIADPRO, FontHelper.FONT_TYPE_OTF, FontHelper.STYLE_ITALIC | FontHelper.STYLE_BOLD));
		
		((TextView)findViewById(R.id.wifi_heading)).setText(Html.fromHtml("Welcome <font color='#" + Integer.toHexString(getResources().getColor(R.color.C3)).substring(2) + "'>to my<b>MTN</b>za</font>"));
		
		((TextView)findViewById(R.id.wifi_text1)).setText("Check your balance, Load airtime & Buy Internet and SMS Bundles");
		
		ConnectivityManager network_manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi_type = network_manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		// isConnected is true only once the link can carry data, so a network that is still
		// connecting takes the "Turn Wi-Fi on" branch.
		if (wifi_type.isConnected())
		{
			((TextView)findViewById(R.id.wifi_text3)).setText("Turn Wi-Fi off");
			findViewById(R.id.wifi_switch_off).setVisibility(View.VISIBLE);
			findViewById(R.id.wifi_switch_on).setVisibility(View.GONE);
		}
		else
		{
			((TextView)findViewById(R.id.wifi_text3)).setText("Turn Wi-Fi on");
			findViewById(R.id.wifi_switch_off).setVisibility(View.GONE);
			findViewById(R.id.wifi_switch_on).setVisibility(View.VISIBLE);
		}
		
		((TextView)findViewById(R.id.wifi_heading)).setTypeface(custom_typeface);
		((TextView)findViewById(R.id.wifi_text1)).setTypeface(custom_typeface);
		((TextView)findViewById(R.id.wifi_text2)).setTypeface(custom_typeface2);
		((TextView)findViewById(R.id.wifi_text3)).setTypeface(custom_typeface);
		
		Button take_me_there = (Button)findViewById(R.id.wifi_take_me_there);
		take_me_there.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Opens the system Wi-Fi network list. Request code 0 is not read anywhere in this
				// class, and finish() right after removes this screen, so backing out of the
				// picker does not return here.
				Wifi.this.startActivityForResult(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK), 0);
				Wifi.this.finish();
			}
		});
	}
}
