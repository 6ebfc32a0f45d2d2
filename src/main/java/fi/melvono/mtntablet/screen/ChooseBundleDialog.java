/*
 * Lets the user pick one entry from a list handed over in the launching intent, shown on a spinner
 * wheel, and returns the chosen position to the caller. onCreate copies the received list into
 * wheel1_list, reads the single-or-double flag, loads fonts and attaches Wheel1Adapter, which
 * builds each wheel row from wheel1_list using the TEXT_TOP and TEXT_BOTTOM keys. cbdClickHandler
 * ends the activity, and on Ok it returns the flag and the wheel's current index as result extras.
 */
package fi.melvono.mtntablet.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.FloatMath;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.adapters.AbstractWheelAdapter;

import fi.melvono.mtntablet.R;
import fi.melvono.mtntablet.helper.FontHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class ChooseBundleDialog extends Activity {

	private final String DEBUG_NAME = "[ChooseBundleDialog]";

	// keys for the text entries of each list item
	public final static String TEXT_TOP = "item_top";
	public final static String TEXT_BOTTOM = "item_bottom";

	// objects
	private AbstractWheel wheel1;
	private Wheel1Adapter wheel1_adapter;
	private ArrayList<Hashtable<String, String>> wheel1_list;

	// switches
	private boolean wheel1_scrolling;

	// bundle
	private boolean item_type_single;
	private Typeface item_custom_typeface;

	// called on activity creation
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choose_bundle_dialog);

		// get bundle
		item_type_single = this.getIntent().getBooleanExtra(
				"fi.melvono.mtntablet.screen.cbd.item_type_single", true);
		// Expected to hold an ArrayList of HashMaps keyed by TEXT_TOP and TEXT_BOTTOM. When it is
		// absent, the wheel gets an empty list.
		Serializable temp = this.getIntent().getSerializableExtra(
				"fi.melvono.mtntablet.screen.cbd.item_list");

		Log.i(DEBUG_NAME, "Launching chooser " + temp);

		// preprocess list, converting received maps to Hashtables
		if (temp != null) {
			ArrayList<HashMap<String, String>> temp_list = (ArrayList<HashMap<String, String>>) temp;
			wheel1_list = new ArrayList<Hashtable<String, String>>();
			int num_items = temp_list.size();
			for (int i1 = 0; i1 < num_items; i1++) {
				// Each map is copied into a new Hashtable. A map holding a null key or value would
				// make the Hashtable constructor throw a NullPointerException.
				wheel1_list.add(new Hashtable<String, String>(temp_list.get(i1)));
			}

		} else {
			this.wheel1_list = new ArrayList<Hashtable<String, String>>();
		}

		// gather fonts
		Typeface custom_typeface = Typeface.createFromAsset(getAssets(),
				FontHelper.getFontString(FontHelper.FONT_MYRIADPRO,
						FontHelper.FONT_TYPE_OTF, FontHelper.STYLE_REGULAR));

		item_custom_typeface = Typeface.createFromAsset(getAssets(),
				FontHelper.getFontString(FontHelper.FONT_MYRIADPRO,
						FontHelper.FONT_TYPE_OTF, FontHelper.STYLE_ITALIC));

		((TextView) findViewById(R.id.cbd_heading)).setText(Html
				.fromHtml("<b>" + "Please select a bundle" + "</b>"));
		((TextView) findViewById(R.id.cbd_ok_text)).setText(Html
				.fromHtml("Ok"));
		((TextView) findViewById(R.id.cbd_cancel_text)).setText(Html
				.fromHtml("Cancel"));

		((TextView) findViewById(R.id.cbd_heading))
				.setTypeface(custom_typeface);
		((TextView) findViewById(R.id.cbd_ok_text))
				.setTypeface(custom_typeface);
		((TextView) findViewById(R.id.cbd_cancel_text))
				.setTypeface(custom_typeface);

		// change background colors
		((LinearLayout) findViewById(R.id.cbd_ok_select))
				.setBackgroundColor(getResources().getColor(R.color.C4));
		((LinearLayout) findViewById(R.id.cbd_cancel_select))
				.setBackgroundColor(getResources().getColor(R.color.C4));

		// set wheel switches
		wheel1_scrolling = false;

		// init wheel
		wheel1 = (AbstractWheel) this.findViewById(R.id.cbd_wheel);
		wheel1.setVisibleItems(3);
		wheel1_adapter = new Wheel1Adapter(this);
		wheel1.setViewAdapter(wheel1_adapter);
		wheel1.setCyclic(false);
		// Starts on the middle entry. With 5 items, 5 / 2.0 = 2.5 floors to index 2; with 4 items
		// it is index 2; with an empty list it is 0.
		wheel1.setCurrentItem((int) FloatMath.floor((wheel1_list.size() / 2.0f)));

		// add listeners
		wheel1.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(AbstractWheel wheel, int oldValue,
					int newValue) {
				// wheel1_scrolling is true between scroll start and finish, so this branch runs
				// only for changes made outside a scroll gesture.
				if (!wheel1_scrolling) {
				}
			}
		});

		wheel1.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(AbstractWheel wheel) {
				wheel1_scrolling = true;
			}

			public void onScrollingFinished(AbstractWheel wheel) {
				wheel1_scrolling = false;
			}
		});

	}

	/*
	 * ---------- HANDLERS ----------
	 */

	// main OnClick handler
	public void cbdClickHandler(View view) {

		Intent toreturn;

		// Views other than the two select layouts fall through and do nothing.
		switch (view.getId()) {

		case R.id.cbd_ok_select:

			toreturn = new Intent();
			// Echoes the flag received in onCreate, so the caller knows which row format the index
			// refers to.
			toreturn.putExtra("fi.melvono.mtntablet.screen.cbd.type_selected",
					item_type_single);
			toreturn.putExtra("fi.melvono.mtntablet.screen.cbd.selected_index",
					wheel1.getCurrentItem());

			setResult(RESULT_OK, toreturn);
			finish();
			break;

		case R.id.cbd_cancel_select:

			// No setResult call is made, so the caller receives Android's default RESULT_CANCELED
			// with no data.
			finish();
			break;

		}
	}

	/*
	 * ---------- INTERNALS ----------
	 */

	// simple adapter to display list in wheel views
	private class Wheel1Adapter extends AbstractWheelAdapter {

		// Wheel data
		private Context context;
		private LayoutInflater inflater;

		private final int TYPE_ITEM_SINGLE = 0;
		private final int TYPE_ITEM_DOUBLE = 1;

		/**
		 * The adapter reads wheel1_list and item_type_single straight from the enclosing activity,
		 * so both must be set before the adapter is attached.
		 */
		protected Wheel1Adapter(Context context) {
			this.context = context;
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {

			int type = getItemViewType(index);

			ViewHolder holder;
			View row = cachedView;
			Hashtable<String, String> item = wheel1_list.get(index);

			// A layout is inflated only when the wheel offers no recycled view. The ViewHolder
			// stored in the row's tag lets a recycled row skip the findViewById lookups.
			if (row == null) {
				holder = new ViewHolder();

				inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// The single-line layout has no second text view, so holder.text2 stays null for
				// these rows.
				if (type == TYPE_ITEM_SINGLE) {
					row = inflater
							.inflate(R.layout.wheel_item_bundle_type,
									parent,
									false);
				} else {
					row = inflater.inflate(
							R.layout.wheel_item_bundle,
							parent,
							false);
					holder.text2 = (TextView) row
							.findViewById(R.id.wheel_item_text2);
				}

				holder.text1 = (TextView) row
						.findViewById(R.id.wheel_item_text1);
				row.setTag(holder);

			} else {
				holder = (ViewHolder) row.getTag();
			}

			// Both branches read TEXT_TOP. A key missing from the map yields null text.
			if (type == TYPE_ITEM_SINGLE) {
				holder.text1.setText(item.get(TEXT_TOP));
				holder.text1.setTypeface(item_custom_typeface);
			} else {
				holder.text1.setText(item.get(TEXT_TOP));
				holder.text1.setTypeface(item_custom_typeface);
				holder.text2.setText(item.get(TEXT_BOTTOM));
				holder.text2.setTypeface(item_custom_typeface);
			}

			return row;
		}

		/**
		 * The type depends only on the dialog-wide flag, not on the index. Every row therefore
		 * uses the same layout, and a recycled view always matches the holder expected here.
		 */
		public int getItemViewType(int index) {
			if (item_type_single)
				return TYPE_ITEM_SINGLE;
			else
				return TYPE_ITEM_DOUBLE;
		}

		@Override
		public int getItemsCount() {
			// The wheel asks for positions 0 to size minus 1, which getItem looks up directly in
			// wheel1_list.
			return wheel1_list.size();
		}

		public class ViewHolder {
			TextView text1;
			TextView text2;
		}
	}

}
