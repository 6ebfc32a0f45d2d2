/*
 * Shows the terms-and-conditions screen: a heading with two coloured words and a subtitle, both in
 * a custom italic font, then the full terms as a hard-coded HTML table in a WebView. Everything is
 * built once in onCreate, in a fixed order: layout, text views, WebView client, page load, then an
 * optional switch to a software layer on API 11 and later. After that, the only work is done by
 * the inner WebViewClient, which catches each link tap in the page and hands the URL to MiscHelper
 * along with the activity reference kept in a field, so the WebView never navigates away from the
 * terms.
 */
package fi.melvono.mtntablet.screen;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import fi.melvono.mtntablet.R;
import fi.melvono.mtntablet.custom.base.CustomActivity;
import fi.melvono.mtntablet.helper.FontHelper;
import fi.melvono.mtntablet.helper.MiscHelper;

import java.lang.reflect.Method;

public class TandC extends CustomActivity
{	
	private final String DEBUG_NAME = "[TandC]";
	
	/**
	 * Reference to this activity for PromptLinksWebViewClient, which passes it to MiscHelper
	 * whenever a link in the page is tapped.
	 */
	private Activity current_activity;
	
	
	/**
	 * Builds the whole screen in one pass and saves nothing to savedInstanceState beyond what the
	 * base class does. Recreating the activity, for example on rotation, rebuilds the same content
	 * and reloads the page from the string.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        // The base class runs first, then the layout is inflated. Every findViewById below depends
        // on this order: before setContentView the lookups return null, and the casts and setter
        // calls would throw a NullPointerException.
        setContentView(R.layout.tandc);
        
        // Assigned before the WebView client is created and attached, so the field is already
        // non-null when any link tap reaches the client.
        current_activity = this;
        
        // Loaded once from assets, from the path FontHelper returns for the family constant, OTF
        // type and italic style, and applied below to both the heading and the subtitle. The
        // heading markup that follows takes each font colour from the colour resource.
        // Integer.toHexString of an opaque ARGB int such as 0xFF336699 gives "ff336699", and
        // substring(2) drops the alpha pair to leave "336699" for the HTML colour attribute. This
        // relies on the string having eight digits, which holds when the alpha's top hex digit is
        // non-zero.
        Typeface custom_typeface = Typeface.createFromAsset(getAssets(), FontHelper.getFontString(FontHelper.FONT_MYRIADPRO, FontHelper.FONT_TYPE_OTF, FontHelper.STYLE_ITALIC));
        
        ((TextView)findViewById(R.id.tandc_heading)).setText(Html.fromHtml("<font color='#" + Integer.toHexString(getResources().getColor(R.color.C3)).substring(2) + 
        		"'>Terms</font> and <font color='#" + Integer.toHexString(getResources().getColor(R.color.C3)).substring(2) + 
        		"'>Conditions</font>"));
        
        ((TextView)findViewById(R.id.tandc_text1)).setText(Html.fromHtml("myMTNza Self-Service Application."));
        
        ((TextView)findViewById(R.id.tandc_heading)).setTypeface(custom_typeface);
        ((TextView)findViewById(R.id.tandc_text1)).setTypeface(custom_typeface);
        
        // A WebView lays out the nested tables, the per-cell inline styles and the anchors in the
        // markup below. Html.fromHtml, used for the heading, handles only simple inline tags and
        // no tables.
        WebView webview = (WebView)findViewById(R.id.tandc_webview);
        // The client is attached before loadData, so every tap on an anchor in the page goes
        // through shouldOverrideUrlLoading instead of loading inside this view. This covers the
        // links in clause 1 and in the pricing section.
        webview.setWebViewClient(new PromptLinksWebViewClient());
        // The page has no stylesheet, so each cell carries its own inline font style. Any new row
        // must repeat it to match. Non-ASCII punctuation is written as HTML entities (&rsquo;,
        // &ndash;, &quot;) so the text stays plain ASCII.
        String html= "<table>" + "\n" + 
        "\t<tr>" + "\n" + 
        "\t\t<td colspan=\"2\" style=\"font-family: Myriad Pro, Arial; font-size: 12pt; font-weight:bold; font-style:italic;\">" + "\n" + 
        " \t\t\tTerms and Conditions - myMTNza Self-Service Application <br/><br/>" + "\n" + 
        " \t\t</td>" + "\n" + 
        " \t</tr>" + "\n" + 
        " \t<tr>" + "\n" + 
        " \t\t<td width=\"55px\" style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\" valign=\"top\"> 1. </td>" + "\n" + 
        " \t\t<td style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\"> " + "\n" + 
        " \t\t\tStandard MTN terms and conditions apply to this service: see <a href=\"http://www.velretro.co.za\">www.velretro.co.za</a>. You accept that your use of this service is subject to all the current terms and conditions as contained on that website.  <br/><br/>" + "\n" + 
        " \t\t</td>" + "\n" + 
        " \t</tr>" + "\n" +	
        " \t<tr>\t" + "\n" + 	
        " \t\t<td width=\"55px\" style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\" valign=\"top\"> 2. </td>" + "\n" + 
        " \t\t<td style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\"> " + "\n" + 
        " \t\t\t<u><b><i>myMTNza Features:</u></b></i>  <br/>" + "\n" + 
        " \t\t\tAllows MTN users to check their airtime and internet & SMS bundle balances; <br/>" + "\n" + 
        " \t\t\tViewing of MTN Zone discounts; and <br/>" + "\n" + 
        " \t\t\tLoading of airtime vouchers and purchases of internet and SMS bundles. <br/><br/>" + "\n" + 
        " \t\t</td> " + "\n" + 
        " \t</tr>" + "\n" +  
        " \t<tr>" + "\n" + 
        " \t\t<td width=\"55px\" style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\" valign=\"top\"> 3. </td>" + "\n" + 
        " \t\t<td style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\"> " + "\n" + 
		"\t\t\tMTN shall not be held responsible for any injury, loss, expense or damage of any kind whatsoever, howsoever arising suffered or incurred by any person who accesses, downloads or uses this myMTNza Self-Service Application (\"the User\") or uses any service offered via this software/application, or .mobi website or relies on any information provided via this application or .mobi website, including: <br/>" + "\n" + 
		"\t\t\t<table>" + "\n" +	
		"\t\t\t\t<tr>" + "\n" +	
		"\t\t\t\t\t<td width=\"50px\" style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\" valign=\"top\"> 3.1. </td>" + "\n" + 
		"\t\t\t\t\t<td style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\"> " + "\n" + 
		"\t\t\t\t\t\terrors or discrepancies in the information provided;  \t\t\t\t\t" + "\n" +				
		"\t\t\t\t\t</td>" + "\n" +
		"\t\t\t\t</tr>" + "\n" +
		"\t\t\t\t<tr>" + "\n" +	
		"\t\t\t\t\t<td width=\"50px\" style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\" valign=\"top\"> 3.2. </td>" + "\n" + 
		"\t\t\t\t\t<td style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\"> " + "\n" + 
		"\t\t\t\t\t\tany unauthorised access of this software/application or website by third parties;  \t\t\t\t\t" + "\n" +				
		"\t\t\t\t\t</td>" + "\n" +
		"\t\t\t\t</tr>" + "\n" +
		"\t\t\t\t<tr>" + "\n" +	
		"\t\t\t\t\t<td width=\"50px\" style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\" valign=\"top\"> 3.3. </td>" + "\n" + 
		"\t\t\t\t\t<td style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\"> " + "\n" + 
		"\t\t\t\t\t\tany breakdown or failure of any equipment or medium of access to this application or website;  \t\t\t\t\t" + "\n" +				
		"\t\t\t\t\t</td>" + "\n" +
		"\t\t\t\t</tr>" + "\n" +
		"\t\t\t\t<tr>" + "\n" +	
		"\t\t\t\t\t<td width=\"50px\" style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\" valign=\"top\"> 3.4. </td>" + "\n" + 
		"\t\t\t\t\t<td style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\"> " + "\n" + 
		"\t\t\t\t\t\tany failure or unavailability of any of MTN's or any third parties' facilities or systems resulting in the inability to access this software/Application, .mobi or website or process any transaction referred to or offered via this application .mobi or website;  \t\t\t\t\t" + "\n" +				
		"\t\t\t\t\t</td>" + "\n" +
		"\t\t\t\t</tr>" + "\n" +
		"\t\t\t\t<tr>" + "\n" +	
		"\t\t\t\t\t<td width=\"50px\" style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\" valign=\"top\"> 3.5. </td>" + "\n" + 
		"\t\t\t\t\t<td style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\"> " + "\n" + 
		"\t\t\t\t\t\tthe destruction or accessing of the User's data or equipment;  \t\t\t\t\t" + "\n" +				
		"\t\t\t\t\t</td>" + "\n" +
		"\t\t\t\t</tr>" + "\n" +
		"\t\t\t\t<tr>" + "\n" +	
		"\t\t\t\t\t<td width=\"50px\" style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\" valign=\"top\"> 3.6. </td>" + "\n" + 
		"\t\t\t\t\t<td style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\"> " + "\n" + 
		"\t\t\t\t\t\tany alteration, modification, upgrade or update of this software/application or .mobi website or any technology, hardware or software/application modification that may form part of this application, or .mobi website. <br/><br/> \t\t\t\t\t" + "\n" +				
		"\t\t\t\t\t</td>" + "\n" +
		"\t\t\t\t</tr>\t" + "\n" +	
		"\t\t\t</table>\t\t\t" + "\n" +				
 		" \t\t</td> " + "\n" + 
 		" \t</tr>" + "\n" +
 		"  \t<tr>" + "\n" + 
 		" \t\t<td width=\"55px\" style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\" valign=\"top\"> 4. </td>" + "\n" + 
 		" \t\t<td style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\"> " + "\n" + 
		"\t\t\tThe User hereby indemnifies MTN against any demand, claim or action against MTN relating to or in connection with the User's use or accessing of this software/application or website whether directly or indirectly for any reason whatsoever. <br/><br/>" + "\n" +
 		"\t\t</td>" + "\n" + 
 		" \t</tr>\t \t\t\t\t\t" + "\n" +					
 		"   \t<tr>" + "\n" + 
 		" \t\t<td width=\"55px\" style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\" valign=\"top\"> 5. </td>" + "\n" + 
 		" \t\t<td style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\"> " + "\n" + 
		"\t\t\tMTN reserves the right in its absolute discretion to alter, modify, upgrade, update, suspend or withdraw this software/application or .mobi website or any part hereof at any time. <br/><br/>" + "\n" +
 		"\t\t</td>" + "\n" + 
 		" \t</tr>\t\t" + "\n" +				
         "    <tr>" + "\n" + 
 		" \t\t<td width=\"55px\" style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\" valign=\"top\"> 6. </td>" + "\n" + 
 		" \t\t<td style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\"> " + "\n" +
 		"Unless expressly stated to the contrary MTN owns the intellectual property rights in and to this software/application or website and the unauthorised use thereof is expressly prohibited. <br/><br/>" + "\n" +
 		"\t\t</td>" + "\n" + 
 		" \t</tr>\t" + "\n" +		
 		"     <tr>" + "\n" + 
 		" \t\t<td width=\"55px\" style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\" valign=\"top\"> 7. </td>" + "\n" + 
 		" \t\t<td style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\"> " + "\n" +
 		"When running the application for the first time, the user might experience a few actions to determine what type of connection they have present and to authorize their use of the application. If a user has been detected of using a wi-fi connection, they would be asked to complete the MTN number they wish to log in with. Even if a user is has their data and wi-fi connection active, the application will choose to use the wi-fi connection as this is the default connection type. So if a user does not know their MTN data sim number and wish to log in with that, they should turn off their wi-fi connection and load the application again. It will then detect the data connection as primary connection &ndash; and then the user will be automatically logged in with their current MTN data connection. If the user is using another networks&rsquo; simcard, they will unfortunately not be able to log into the application. Note that this will send an authentication notice to the device that has the number entered in the login screen. So if the users&rsquo; mobile phone number has been entered in the box, they will get a notice on that number to authenticate the login on their number (so this can be another mobile phone or the tablet device you are trying to login). MTN will not be responsible for and cautions the User that there may be a discrepancy in any amounts shown via this software, modem or website, and the bill issued to the User at the end of the particular billing month. The amount shown on the bill issued by MTN to the User will be the amount owing by the User to MTN. <br/><br/>" + "\n" +
 		"\t\t</td>" + "\n" + 
 		" \t</tr>" + "\n" +
 		"     <tr>" + "\n" + 
 		" \t\t<td width=\"55px\" style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\" valign=\"top\"> 8. </td>" + "\n" + 
 		" \t\t<td style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\"> " + "\n" +
 		"If Accept is chosen on the requested device, MTN will know that they can proceed with the login and how the balances and all other account info to the user. There are 4 types of users who can access this application and for each of them, the options will look a bit different. The four types of MTN users are:" + "\n" +
		"\t\t\t<table>" + "\n" +	
 		"\t\t\t\t<tr>" + "\n" +		
 		"\t\t\t\t\t<td style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\"> " + "\n" +		
 		"\t\t\t\t\t\t<b> MTN PayAsYouGo </b>  <br/>" + "\n" + 
		"\t\t\t\t\t\tThis application is tailored for them and they will be able to perform all possible actions on the application;  \t\t\t\t\t" + "\n" +				
		"\t\t\t\t\t</td>" + "\n" +
 		"\t\t\t\t</tr>" + "\n" +				
 		"\t\t\t\t<tr>" + "\n" +		
 		"\t\t\t\t\t<td style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\"> " + "\n" +			
 		"\t\t\t\t\t\t<b> MTN TopUp </b> <br/>" + "\n" +
		"\t\t\t\t\t\tThey will be able to use most of the functions, but the purchasing of recurring bundles is not available to them (they are not shown this option)\t\t\t\t" + "\n" +				
		"\t\t\t\t\t</td>" + "\n" +
 		"\t\t\t\t</tr>" + "\n" +			
 		"\t\t\t\t<tr>" + "\n" +		
 		"\t\t\t\t\t<td style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\"> " + "\n" +		
 		"\t\t\t\t\t\t<b> MTN Contract users with a Self Service Purchase Limit loaded by their Service Provider </b>  <br/>" + "\n" + 
		"\t\t\t\t\t\tIf a Contract user has a Self Service Purchase Limit enabled, they will be able to buy Internet bundles  \t\t\t\t\t" + "\n" +				
		"\t\t\t\t\t</td>" + "\n" +
 		"\t\t\t\t</tr>" + "\n" +				
 		"\t\t\t\t<tr>" + "\n" +		
 		"\t\t\t\t\t<td style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\"> " + "\n" +		
 		"\t\t\t\t\t\t<b> Contract users without a Self Service Purchase Limit </b> <br/>" + "\n" +
		"\t\t\t\t\t\tIf a Contract user does not have their Self Service Purchase Limit enabled, information on how this can be set up will be displayed to them. They will be able to see all the Internet bundles, but won&rsquo;t be able to purchase any of them <br/><br/>" + "\n" +				
		"\t\t\t\t\t</td>" + "\n" +
 		"\t\t\t\t</tr>" + "\n" +	
		"\t\t\t</table>" + "\n" +	
		"\t\t</td>" + "\n" + 
		" \t</tr>" + "\n" +
		"     <tr>" + "\n" + 
		" \t\t<td width=\"55px\" style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\" valign=\"top\"> 9. </td>" + "\n" + 
		" \t\t<td style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\"> " + "\n" +
		"\t\t\tMTN does not guarantee continuous realtime provisioning of the software/application or .mobi website or any other systems and shall not be held responsible for any injury, loss, expense or damage of any kind whatsoever suffered or incurred by the User due to such lack of realtime provisioning. <br/><br/>" + "\n" +
		"\t\t</td>" + "\n" + 
		" \t</tr>" + "\n" +			
		"     <tr>" + "\n" + 
		" \t\t<td width=\"55px\" style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\" valign=\"top\"> 10. </td>" + "\n" + 
		" \t\t<td style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\"> " + "\n" +
		"\t\t\tThe User agrees that MTN shall not be held responsible for any injury, loss, expense or damage of any kind whatsoever suffered or incurred by the User due to the delay of data being sent and received or any data that may be lost, as the User is aware that the prevailing data transfer technologies are of such a nature that data may be delayed or lost due to reasons beyond the control of MTN. Causes of such delay may include but not necessarily be limited to: " + "\n" + 
		"\t\t\t<table>" + "\n" +	
 		"\t\t\t\t<tr>" + "\n" +	
 		"\t\t\t\t\t<td width=\"50px\" style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\" valign=\"top\"> 10.1. </td>" + "\n" + 
 		"\t\t\t\t\t<td style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\"> " + "\n" +
		"\t\t\t\t\t\tthe time of day the User will be receiving or sending such data;  \t\t\t\t\t" + "\n" +				
		"\t\t\t\t\t</td>" + "\n" +
 		"\t\t\t\t</tr>" + "\n" +	
		"\t\t\t\t<tr>" + "\n" +	
 		"\t\t\t\t\t<td width=\"50px\" style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\" valign=\"top\"> 10.2. </td>" + "\n" + 
 		"\t\t\t\t\t<td style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\"> " + "\n" +
		"\t\t\t\t\t\tthe speed at which the data is sent or received;   \t\t\t\t\t" + "\n" +				
		"\t\t\t\t\t</td>" + "\n" +
 		"\t\t\t\t</tr>" + "\n" +	
		"\t\t\t\t<tr>" + "\n" +	
 		"\t\t\t\t\t<td width=\"50px\" style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\" valign=\"top\"> 10.3. </td>" + "\n" + 
 		"\t\t\t\t\t<td style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\"> " + "\n" +
		"\t\t\t\t\t\tthe weather and area;  \t\t\t\t\t" + "\n" +				
		"\t\t\t\t\t</td>" + "\n" +
 		"\t\t\t\t</tr>" + "\n" +	
		"\t\t\t\t<tr>" + "\n" +	
 		"\t\t\t\t\t<td width=\"50px\" style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\" valign=\"top\"> 10.4. </td>" + "\n" + 
 		"\t\t\t\t\t<td style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\"> " + "\n" +
		"\t\t\t\t\t\tthe type of device/s used to transfer such data; or \t\t\t\t\t" + "\n" +				
		"\t\t\t\t\t</td>" + "\n" +
 		"\t\t\t\t</tr>" + "\n" +
 		"\t\t\t\t<tr>" + "\n" +	
 		"\t\t\t\t\t<td width=\"50px\" style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\" valign=\"top\"> 10.5. </td>" + "\n" + 
 		"\t\t\t\t\t<td style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\"> " + "\n" +
		"\t\t\t\t\t\tthe amount of users on a particular network at a location at any particular time.  \t<br/><br/>\t\t\t\t" + "\n" +				
		"\t\t\t\t\t</td>" + "\n" +
 		"\t\t\t\t</tr>" + "\n" +
		"\t\t\t</table>" + "\n" +	
		"\t\t</td>" + "\n" + 
		" \t</tr>" + "\n" +
		"     <tr>" + "\n" + 
 		" \t\t<td width=\"55px\" style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\" valign=\"top\"> 11. </td>" + "\n" + 
 		" \t\t<td style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\"> " + "\n" +
		"\t\t\tEach screen is equipped with a &quot;Help&quot; function, which will show the user how to use the functions available on that screen. This is tailored for the type of users as well Icon is only for advisory or guidance purposes, and MTN shall not be responsible for any actions of the User after accessing such information or advice. <br/><br/>" + "\n" +
		"\t\t</td>" + "\n" + 
		" \t</tr>" + "\n" +					
		"\t<tr>" + "\n" +
		"\t\t<td colspan=\"2\" style=\"font-family: Myriad Pro, Arial; font-size: 12pt; font-weight:bold; font-style:italic;\">" + "\n" +
		" \t\t\tDisclaimer" + "\n" +
		" \t\t</td>" + "\n" +
		" \t</tr>" + "\n" +   
	    " \t<tr>" + "\n" + 
		"\t\t<td colspan=\"2\" style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\">" + "\n" +
		" \t\t\tMTN will in no event be liable for lost or interrupted data, messages, packets, or other information transmitted to or from third party networks, if the loss or interruption takes outside of the MTN Network.<br/><br/>" + "\n" +
		" \t\t</td>" + "\n" +
		" \t</tr>" + "\n" +  		
	    " \t<tr>" + "\n" + 
		"\t\t<td colspan=\"2\" style=\"font-family: Myriad Pro, Arial; font-size: 12pt; font-weight:bold; font-style:italic;\">" + "\n" +
		" \t\t\tPricing" + "\n" +
		" \t\t</td>" + "\n" +
		" \t</tr>" + "\n" +       
	    " \t<tr>" + "\n" + 
		"\t\t<td colspan=\"2\" style=\"font-family: Myriad Pro, Arial; font-size: 10pt;\">" + "\n" +
		"\t\t\tMTN users will be able to download the myMTNza software/application from the Apple iOS App store and Android tablet users from the Google Play Application store, standard data rates apply when downloading.  Feature phones and Smartphone users will also be able to access the .mobi site using the following URLs <a href=\"http://mymtnza.velretro.co.za\">mymtnza.velretro.co.za</a> and <a href=\"http://mymtnza.mtn.mobi\">mymtnza.mtn.mobi</a>. <br/> <br/>" + "\n" +
		"\t\t\tNo data charges will apply when using the myMTNza app or .mobi site locally in South Africa however links within the app will be charged for." + "\n" +
		" \t\t</td>" + "\n" +
		" \t</tr>" + 
        "</table>";
        // The string is passed as-is, not base64-encoded, with the text/html MIME type. loadData
        // gives the page no base URL, so any href added to the markup must be absolute to reach
        // the client callback as a full URL.
        webview.loadData(html, "text/html", "utf-8");
        
        // Marks the WebView as not being a scroll container, so the window will not shrink it to
        // make room when a soft input method appears. The WebView still scrolls its own content.
        webview.setScrollContainer(false);
        
        // The layer-type call exists only from API 11, so older devices skip the block and keep
        // the default rendering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
        {
		
			// Looking the method up by name lets this compile against an SDK older than API 11.
			// Any failure, such as NoSuchMethodException or an exception thrown by the invoked
			// call, is caught and ignored. The WebView then keeps its previous layer type and
			// still shows the terms.
			try 
			{
			    // setLayerType is only available from API 11, so it is called via reflection
			    Method method = View.class.getMethod("setLayerType", int.class, Paint.class);
			    // Switches the WebView to a software layer, so it is drawn into an off-screen
			    // bitmap without hardware acceleration. The null Paint means no extra alpha or
			    // colour filter is applied when the layer is composited.
			    method.invoke(webview, View.LAYER_TYPE_SOFTWARE, null);
			}
			catch (Exception e) 
			{
			}
        }
	}
	
	/**
	 * Keeps the WebView on the loaded terms page by passing every navigation request from a link
	 * tap elsewhere instead of loading it in place.
	 */
	private class PromptLinksWebViewClient extends WebViewClient
	{
	    /**
	     * Called when a link in the page is tapped. Loading the initial markup through loadData
	     * does not pass through this method.
	     */
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url)
	    {
	    	// Passes the tapped URL and the stored activity to MiscHelper. Whatever happens next
	    	// to that URL is decided there, not here.
	    	MiscHelper.createExternalDataNotification(current_activity, url);
	        // Returning true tells the WebView the host has handled the URL, so the view stays on
	        // the terms page. Returning false would let the WebView load the link itself and
	        // replace the terms markup.
	        return true;
	    }

	    /**
	     * Does nothing when loading finishes, and does not call the superclass method.
	     */
	    @Override
	    public void onPageFinished(WebView view, String url)
	    {
	    	
	    }
	}
}
