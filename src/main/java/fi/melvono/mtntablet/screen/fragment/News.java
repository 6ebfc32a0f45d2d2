/*
 * Shows a fixed list of tappable promotional tiles. onCreate fills ad_list with four entries, each
 * a Hashtable of string values for a drawable resource id, a background type and a URL.
 * onCreateView inflates the layout and has refreshList build one row per entry, and
 * onActivityCreated then calls setContent to set the heading texts and typeface. Tapping a row
 * makes adClickListener read the row's tag as an index into ad_list and pass that entry's URL to
 * MiscHelper.createExternalDataNotification. The host activity must implement
 * NewsFragmentListener, which onAttach checks.
 */
package fi.melvono.mtntablet.screen.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.melvono.mtntablet.R;
import fi.melvono.mtntablet.helper.FontHelper;
import fi.melvono.mtntablet.helper.MiscHelper;

import java.util.ArrayList;
import java.util.Hashtable;

public class News extends Fragment {
	/**
	 * Background type codes are stored in each entry as decimal strings, so BACKGROUND_TYPE_3 is
	 * stored as "2", and refreshList parses them back to pick a row background.
	 */
	private static final int BACKGROUND_TYPE_1 = 0;
	private static final int BACKGROUND_TYPE_2 = 1;
	private static final int BACKGROUND_TYPE_3 = 2;
	private static final int BACKGROUND_TYPE_4 = 3;
	/**
	 * Keys into each ad_list Hashtable, whose values are all strings.
	 */
	private static final String KEY_DRAWABLE = "drawable_id";
	private static final String KEY_BACKGROUND_TYPE = "bakground_type";
	private static final String KEY_URL = "url";

	private static final String DEBUG_NAME = "[News]";
	private NewsFragmentListener frag_listener;
	/**
	 * List order is display order, and each row's position in it becomes that row's tag, which the
	 * click handler uses as an index.
	 */
	private ArrayList<Hashtable<String, String>> ad_list;
	private Typeface custom_typeface;

	public static News newInstance() {
		News fragment = new News();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A failed cast is rethrown with a message naming the activity, so attaching to a host
			// without the interface fails at once.
			frag_listener = (NewsFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement NewsFragmentListener");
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

		// The list is rebuilt with the same four entries on every onCreate, whether or not there
		// is saved state.
		ad_list = new ArrayList<Hashtable<String, String>>();
		
		Hashtable<String, String> temp_item = new Hashtable<String, String>();
		// The drawable is kept as the decimal string of a resource id, and refreshList turns it
		// back into an int for getDrawable.
		temp_item.put(KEY_DRAWABLE, "2130837566");
		temp_item.put(KEY_BACKGROUND_TYPE, "" + BACKGROUND_TYPE_2);
		temp_item.put(KEY_URL, "http://www.blog.example/mobile-money/");
		ad_list.add(temp_item);

		Hashtable<String, String> temp_item1 = new Hashtable<String, String>();
		temp_item1.put(KEY_DRAWABLE, "2130837508");
		temp_item1.put(KEY_BACKGROUND_TYPE, "" + BACKGROUND_TYPE_4);
		temp_item1.put(KEY_URL, "http://www.blog.example/");
		ad_list.add(temp_item1);
		
		Hashtable<String, String> temp_item2 = new Hashtable<String, String>();
		temp_item2.put(KEY_DRAWABLE, "2130837586");
		temp_item2.put(KEY_BACKGROUND_TYPE, "" + BACKGROUND_TYPE_3);
		temp_item2.put(KEY_URL, "https://www.provider.example/everyday_services/airtime/Pages/ZoneonTopUp.aspx");
		ad_list.add(temp_item2);
		
		Hashtable<String, String> temp_item3 = new Hashtable<String, String>();
		temp_item3.put(KEY_DRAWABLE, "2130837565");
		temp_item3.put(KEY_BACKGROUND_TYPE, "" + BACKGROUND_TYPE_1);
		temp_item3.put(KEY_URL, "http://www.blog.example/internet-at-the-speed-of-lte/");
		ad_list.add(temp_item3);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		LinearLayout my_layout = (LinearLayout) inflater.inflate(R.layout.fragment_news, container, false);

		// Rows are built here, before onActivityCreated runs setContent, which is why refreshList
		// loads the typeface itself when it is still null.
		refreshList(my_layout);
		
		return my_layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// setContent needs getView() to be non-null, so it has to run after onCreateView has
		// returned the layout.
		setContent();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.i(DEBUG_NAME, "saving instance state " + savedInstanceState);

		super.onSaveInstanceState(savedInstanceState);
	}

	public void setContent() {
		custom_typeface = Typeface.createFromAsset(getActivity().getAssets(), FontHelper.getFontString(
				FontHelper.FONT_MYRIADPRO, FontHelper.FONT_TYPE_OTF, FontHelper.STYLE_ITALIC));

		// toHexString of an opaque ARGB colour gives eight hex digits and substring(2) drops the
		// alpha pair, so 0xFFFFBE00 becomes "ffbe00" for the font tag. Any exception in this block
		// is caught here and leaves the texts unchanged.
		try {
			((TextView) getView().findViewById(R.id.fn_heading)).setText(Html
					.fromHtml("Hot " + "<font color='#"
							+ Integer.toHexString(getResources().getColor(R.color.C3)).substring(2)
							+ "'><b>MTN</b> News</font>"));
			
			((TextView) getView().findViewById(R.id.fn_text1)).setText(Html
					.fromHtml("To view more information simply <b>tap</b> one of the blocks."));

			((TextView) getView().findViewById(R.id.fn_heading)).setTypeface(custom_typeface);
			((TextView) getView().findViewById(R.id.fn_text1)).setTypeface(custom_typeface);
			
		} catch (Exception e) {
		}
	}

	public void refreshList(View fragment_layout) {
		LinearLayout main_layout = (LinearLayout) fragment_layout.findViewById(R.id.fn_layout_list);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		LinearLayout temp_layout = null;
		ImageView temp_imageview = null;

		// On the first call from onCreateView, setContent has not run yet, so the typeface is
		// created here.
		if (custom_typeface == null) {
			custom_typeface = Typeface.createFromAsset(getActivity().getAssets(),
					FontHelper.getFontString(FontHelper.FONT_MYRIADPRO, FontHelper.FONT_TYPE_OTF,
							FontHelper.STYLE_ITALIC));
		}

		// Clearing the container first means a repeated call replaces the rows instead of adding
		// duplicates.
		main_layout.removeAllViews();
		int num_items = ad_list.size();
	
		Log.i(DEBUG_NAME, "asas");
		for (int i = 0; i < num_items; i++) {
			/* inflate temp item layout */
			temp_layout = (LinearLayout) inflater.inflate(R.layout.list_item_news, null, false);

			// The background depends on the parsed type. A value outside 0 to 3 matches no branch,
			// so the row keeps the background from its layout.
			if (Integer.parseInt(ad_list.get(i).get(KEY_BACKGROUND_TYPE)) == BACKGROUND_TYPE_1)
				temp_layout.setBackgroundResource(R.drawable.lte_backgorund);
			else if (Integer.parseInt(ad_list.get(i).get(KEY_BACKGROUND_TYPE)) == BACKGROUND_TYPE_2)
				temp_layout.setBackgroundResource(R.drawable.background_yellow_gradient);
			else if (Integer.parseInt(ad_list.get(i).get(KEY_BACKGROUND_TYPE)) == BACKGROUND_TYPE_3)
				temp_layout.setBackgroundColor(Color.parseColor("#FFBE00"));
			else if (Integer.parseInt(ad_list.get(i).get(KEY_BACKGROUND_TYPE)) == BACKGROUND_TYPE_4)
				temp_layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
			
			temp_imageview = (ImageView) temp_layout.findViewById(R.id.news_item_image);
			temp_imageview.setImageDrawable(getActivity().getResources().getDrawable(
					Integer.parseInt(ad_list.get(i).get(KEY_DRAWABLE))));

			// The tag holds the index as a string. For the third entry the tag is "2", which
			// onClick parses back to 2.
			temp_layout.setTag(""+ i);
			temp_layout.setOnClickListener(new adClickListener());

			main_layout.addView(temp_layout);
		}
	}

	/**
	 * As an inner class it reads the outer fragment's ad_list and getActivity() when a row is
	 * clicked.
	 */
	class adClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Concatenating with "" turns the Object tag into a String so parseInt can read the
			// index set in refreshList.
			int position = Integer.parseInt(""+ v.getTag());

			MiscHelper.createExternalDataNotification(getActivity(), ad_list.get(position).get(KEY_URL));
		}
	}

	/**
	 * Callback the host activity must implement, enforced by the cast in onAttach.
	 */
	public interface NewsFragmentListener {
		public void onNewsFragmentClicked(View v);
	}
}
