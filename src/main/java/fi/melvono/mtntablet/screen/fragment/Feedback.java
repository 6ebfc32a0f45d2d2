/*
 * Lets the user pick one of four fixed feedback topics and submit it, rate the app in the store,
 * or open a support web page. Submit refuses a second submission (OmniHelper.getFeedbackSentId is
 * non-empty) and an unselected spinner; otherwise it shows a progress dialog and starts
 * sendFeedbackRunnable on a new thread. That runnable calls OmniHelper and posts a
 * HandleResultRunnable to the UI thread, which dismisses the dialog and shows a success or error
 * dialog. onCreate fills feedback_list before onCreateView copies it into the spinner, and
 * setContent styles the texts in onActivityCreated once the view exists. Each button also reports
 * the clicked view to the host activity.
 */
package fi.melvono.mtntablet.screen.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import fi.melvono.mtntablet.R;
import fi.melvono.mtntablet.custom.widget.CustomDialog;
import fi.melvono.mtntablet.datatypes.FeedbackItem;
import fi.melvono.mtntablet.helper.FontHelper;
import fi.melvono.mtntablet.helper.MiscHelper;
import fi.melvono.mtntablet.server_interface.OmniHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Feedback extends Fragment
{
	private static final String DEBUG_NAME = "[Feedback]";
	
	/**
	 * The host activity cast in onAttach; each button handler calls it after its own work,
	 * whatever that work's outcome.
	 */
	private FeedbackFragmentListener frag_listener;
	private Typeface custom_typeface;
	
	/**
	 * Built in onCreate; entry i sits at spinner position i + 1 because the adapter gets a
	 * placeholder first.
	 */
	private ArrayList<FeedbackItem> feedback_list;
	private Spinner spinner_feedback;
	private ArrayAdapter<String> adapter_feedback;
	
	/**
	 * Shared between the click handler, which creates it on the UI thread, and
	 * HandleResultRunnable, which dismisses it.
	 */
	private ProgressDialog progress_dialog;
	
	public interface FeedbackFragmentListener
	{
		public void onFeedbackFragmentClicked(View view);
	}
	
	public Feedback()
	{
		
	}
	
	/**
	 * Takes no arguments Bundle; the topic list is built in onCreate instead.
	 */
	public static Feedback newInstance()
	{
		Feedback f = new Feedback();
		return f;
    }
	
    @Override
    public void onAttach(Activity activity) 
    {
        super.onAttach(activity);
        // A failed cast is rethrown with a message naming the activity, so the fragment can only
        // attach to hosts implementing FeedbackFragmentListener.
        try 
        {
            frag_listener = (FeedbackFragmentListener) activity;
        } 
        catch (ClassCastException e) 
        {
            throw new ClassCastException(activity.toString()+ " must implement FeedbackFragmentListener");
        }
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        getArguments();
        
        if(savedInstanceState != null) 
        {
            Log.i(DEBUG_NAME, "setup from previous instance " + savedInstanceState);
        } 
        else 
        {
        	Log.i(DEBUG_NAME, "setup from constructor variables");
        }
        
        // Rebuilt on every onCreate, including after recreation, so it needs no saved state; the
        // ids are what sendFeedback later receives.
        feedback_list = new ArrayList<FeedbackItem>();
        feedback_list.add(new FeedbackItem("1", "Me2U"));
        feedback_list.add(new FeedbackItem("2", "Buying Smart phone bundles"));
        feedback_list.add(new FeedbackItem("3", "Prepaid Price Plan Migration"));
        feedback_list.add(new FeedbackItem("4", "Converting Loyalty points to Airtime, Internet or SMS Bundles"));
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		LinearLayout my_layout = (LinearLayout) inflater.inflate(R.layout.fragment_feedback, container, false);
		
		Button submit_button = (Button) my_layout.findViewById(R.id.ff_button_submit_feedback);
		submit_button.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) 
			{
				// A non-empty id means an earlier submission was recorded, so nothing is sent
				// again; an empty string means none yet.
				if(OmniHelper.getFeedbackSentId().compareTo("") != 0)
				{
					Toast msg = Toast.makeText(getActivity(), "You have already submitted feedback", Toast.LENGTH_SHORT);
					// Centres the toast, keeping half of its default offsets.
					msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
					msg.show();
				}
				else
				{
					// Position 0 is the placeholder, so there is no topic to send.
					if(spinner_feedback.getSelectedItemPosition() == 0)
					{
						Toast msg = Toast.makeText(getActivity(), "Please select a feedback item", Toast.LENGTH_SHORT);
						msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
						msg.show();
					}
					else
					{
						// Shown before the worker thread starts. While the screen stays,
						// HandleResultRunnable dismisses it on every outcome: success, failure
						// status or exception.
						progress_dialog = ProgressDialog.show(getActivity(), getResources().getString(R.string.please_wait), "Sending feedback", true);
						// position 0 is the "None selected" entry, so the list index is shifted by one
						Thread thread = new Thread(null, new sendFeedbackRunnable(getActivity(), feedback_list.get(spinner_feedback.getSelectedItemPosition() - 1)), "sendFeedbackThread");
				        // The network request runs on this thread so the UI thread is not blocked
				        // while it waits.
				        thread.start();
					}
				}
				
				// Reached on every path, including both refusals, so the host hears of each click.
				frag_listener.onFeedbackFragmentClicked(v);
			}
		});
		
		Button rate_button = (Button) my_layout.findViewById(R.id.ff_button_rate);
		rate_button.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW); 
				intent.setData(Uri.parse("market://search?q=foo"));    
				// Asks whether any installed activity handles a market: URI; with none, the store
				// link is not started, which avoids an ActivityNotFoundException from
				// startActivity.
				List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent, 0);
				if(list.size() > 0)
				{
				    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
				}
				
				frag_listener.onFeedbackFragmentClicked(v);
			}
		});
		
		Button question_button = (Button) my_layout.findViewById(R.id.ff_button_question);
		question_button.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Shows the support web page through the helper.
				MiscHelper.createExternalDataNotification(getActivity(), "https://support.example/products/app");
				frag_listener.onFeedbackFragmentClicked(v);
			}
		});
		
		// Assigned here, before any click can happen, because the submit listener reads it at
		// click time.
		spinner_feedback = (Spinner) my_layout.findViewById(R.id.ff_spinner_feedback);
		
		adapter_feedback = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
		adapter_feedback.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_feedback.setAdapter(adapter_feedback);
		
		int spinner_default_value = 0;
		
		// With the placeholder first, position p maps to feedback_list index p - 1: picking
		// "Prepaid Price Plan Migration" is position 3, giving feedback_list.get(2) with id "3".
		adapter_feedback.add("None selected");
		for(int i = 0; i < feedback_list.size(); i++)
		{
			adapter_feedback.add(feedback_list.get(i).name);
		}
		
		// Starting on the placeholder forces an explicit choice before submit sends anything.
		spinner_feedback.setSelection(spinner_default_value);
		
		return my_layout;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) 
	{
        super.onActivityCreated(savedInstanceState);
        // setContent needs getView(), which exists only after onCreateView has returned.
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
		custom_typeface = Typeface.createFromAsset(getActivity().getAssets(), FontHelper.getFontString(FontHelper.FONT_MYRIADPRO, FontHelper.FONT_TYPE_OTF, FontHelper.STYLE_ITALIC));
		
		try 
		{
			TextView heading = (TextView) getView().findViewById(R.id.ff_heading);
			// getColor gives an ARGB int; for an opaque colour toHexString yields eight digits,
			// and substring(2) drops the alpha pair for the HTML colour, e.g. 0xFFE0A030 gives
			// "ffe0a030", then "e0a030".
			heading.setText(Html.fromHtml("Give <font color='#" + Integer.toHexString(getResources().getColor(R.color.C3)).substring(2) + "'>us your feedback</font>"));
			
			TextView text1 = (TextView) getView().findViewById(R.id.ff_text1);
			text1.setText("We would love to hear more from you!");
			
			TextView feature_text = (TextView) getView().findViewById(R.id.ff_feature_text);
			feature_text.setText(Html.fromHtml("<b>What</b> would you like us to feature in the next version of myMTNza?"));

			TextView rate_text = (TextView) getView().findViewById(R.id.ff_rate_text);
			rate_text.setText(Html.fromHtml("<b>We</b> appreciate your feedback"));
			
			TextView question_text = (TextView) getView().findViewById(R.id.ff_question_text);
			question_text.setText(Html.fromHtml("<b>More</b> questions?"));
			Button question_button = (Button) getView().findViewById(R.id.ff_button_question);
			question_button.setText(Html.fromHtml("Visit our site"));
			
			heading.setTypeface(custom_typeface);
			text1.setTypeface(custom_typeface);
			feature_text.setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.ff_button_submit_feedback)).setTypeface(custom_typeface);
			rate_text.setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.ff_button_rate)).setTypeface(custom_typeface);
			question_text.setTypeface(custom_typeface);
			question_button.setTypeface(custom_typeface);
		} 
		catch (Exception e) 
		{
			// A missing view or failed lookup is only logged, and the remaining styling after it
			// is skipped.
			e.printStackTrace();
		}
	}
	
	/**
	 * Performs the network call off the UI thread and posts the outcome back with runOnUiThread
	 * of the activity it was started from, which stays at hand after the fragment is gone.
	 * Only a status of exactly "success" counts as sent. Any other value, a missing status (null
	 * makes compareTo throw) or any exception leads to the error dialog.
	 */
	private class sendFeedbackRunnable implements Runnable 
    {
		/**
		 * The activity taken by getActivity() at click time; run casts it to Activity to reach
		 * runOnUiThread.
		 */
		Context context;
		FeedbackItem selected_item;
		
		public sendFeedbackRunnable(Context con, FeedbackItem item)
		{
			context = con;
			selected_item = item;
		}
		
		@Override
		public void run() 
		{
			try
			{
				// Blocking call on the worker thread; the returned map is read for its "status"
				// entry.
				Map<?, ?> return_data = OmniHelper.getInstance().sendFeedback(selected_item.id);
				String status = (String) return_data.get("status");
				
				if(status.compareTo("success") != 0)
				{
					((Activity) context).runOnUiThread(new HandleResultRunnable(context, "1", "Could not submit feedback", "Could not submit feedback, please try again later."));
				}
				else
				{
					((Activity) context).runOnUiThread(new HandleResultRunnable(context, "", "", "Thank you for sharing your valuable feedback with us. By telling us what features you like or suggesting how we do things better, you can help us improve the myMTNza Self Service application"));
					// Logs an analytics event only on success, after the result has been posted.
					FlurryAgent.logEvent("feedback_submitted");
				}
			}
			catch(Exception e)
			{
				// Both failure paths pass status "1", which makes HandleResultRunnable choose the
				// error dialog.
				e.printStackTrace();
				((Activity) context).runOnUiThread(new HandleResultRunnable(context, "1", "Could not submit feedback", "Could not submit feedback, please try again later"));
			}
		}
		
    }
	
	/**
	 * Runs on the UI thread; an empty error_status selects the success dialog, any other value the
	 * error dialog.
	 */
	private class HandleResultRunnable implements Runnable 
    {
		Context context;
		String error_status;
		String error_desc;
		String display_message;
		
		public HandleResultRunnable(Context con, String status, String desc, String message)
		{
			context = con;
			error_status = status;
			error_desc = desc;
			display_message = message;
		}
		
		@Override
		public void run()
		{	
			// The screen was closed or rotated meanwhile: its dialogs went with it, and there is
			// nothing left to show the result on.
			if(getActivity() == null)
				return;
			
			// Dismissed before the result dialog is built so the two never show together.
			progress_dialog.dismiss();
			
			if(error_status.compareTo("") != 0)
			{
				CustomDialog.Builder alert = new CustomDialog.Builder(context);
            	alert.setTitleTextView(MiscHelper.generateDialogTitleView(getActivity(), getResources().getString(R.string.error)));
        		alert.setView(MiscHelper.generateDialogContentView(getActivity(), display_message));
                // Not cancelable, so only the Ok button closes it.
                alert.setCancelable(false);
                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int id) 
                    {
                    	Log.i(DEBUG_NAME, "Ok clicked");
                    	dialog.cancel();
                    }
                });
                alert.create().show();
			}
			else
			{
				CustomDialog.Builder alert = new CustomDialog.Builder(context);
            	alert.setTitleTextView(MiscHelper.generateDialogTitleView(getActivity(), "Feedback sent"));
        		alert.setView(MiscHelper.generateDialogContentView(getActivity(), display_message));
                alert.setCancelable(false);
                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int id) 
                    {
                    	dialog.cancel();
                    }
                });
                alert.create().show();
			}
		}
    }
}
