/*
 * Builds the styled title and message views used by the app's custom dialogs, and uses them in a
 * confirmation dialog that asks before opening a link outside the app. The two view builders are
 * independent and can be reused by any caller that has a Context. Each call loads its Typeface
 * from the app assets again, using the file name that FontHelper builds from font, file type and
 * style flags.
 */
package fi.melvono.mtntablet.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.melvono.mtntablet.R;
import fi.melvono.mtntablet.custom.widget.CustomDialog;

public class MiscHelper {
	public static TextView generateDialogTitleView(Context context, String title) {
		// The style flags are OR-ed together, so this title asks FontHelper for the bold italic
		// variant, while the content view below asks for italic alone.
		Typeface custom_typeface = Typeface.createFromAsset(context.getAssets(), FontHelper.getFontString(FontHelper.FONT_MYRIADPRO, FontHelper.FONT_TYPE_OTF, FontHelper.STYLE_ITALIC | FontHelper.STYLE_BOLD));
		TextView heading_text = new TextView(context);
		heading_text.setText(title);
		heading_text.setTextAppearance(context, R.style.DialogTextTitle);
		heading_text.setTypeface(custom_typeface);
		// FILL_PARENT width with weight 1 lets the title stretch across the whole row when it sits
		// in a horizontal LinearLayout.
		heading_text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		
		return heading_text;
	}
	
	public static View generateDialogContentView(Context context, String message) {
		Typeface custom_typeface = Typeface.createFromAsset(context.getAssets(), FontHelper.getFontString(FontHelper.FONT_MYRIADPRO, FontHelper.FONT_TYPE_OTF, FontHelper.STYLE_ITALIC));
		LinearLayout layout_content = new LinearLayout(context);
		layout_content.setOrientation(LinearLayout.VERTICAL);

		TextView temp_text = new TextView(context);
		temp_text.setText(message);
		temp_text.setTextAppearance(context, R.style.DialogText);
		temp_text.setTypeface(custom_typeface);
		temp_text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		// The params are read back after being set so the bottom margin can be added to the same
		// object. Twenty dip is converted to pixels by screen density, for example 20 × 1.5 = 30
		// px, and the cast drops any fraction.
		LinearLayout.LayoutParams layout_params = (LinearLayout.LayoutParams) temp_text.getLayoutParams();
	    layout_params.bottomMargin = (int) TypedValue.applyDimension(
	    		TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics()
	      );
	    temp_text.setLayoutParams(layout_params);
		layout_content.addView(temp_text);
		
		return layout_content;
	}
	
	/**
	 * Nothing opens until the user confirms. Only the Ok button fires an ACTION_VIEW intent for
	 * the url, so Android picks whichever app handles that Uri. Cancel, or a back press allowed by
	 * setCancelable(true), just closes the dialog.
	 */
	public static void createExternalDataNotification(final Context context, final String url) {
		CustomDialog.Builder alert = new CustomDialog.Builder(context);
		alert.setTitleTextView(MiscHelper.generateDialogTitleView(context, "External link"));
		alert.setView(MiscHelper.generateDialogContentView(context, "Please note that you will now be taken out of the app and thus be liable for the data charges incurred"));
		alert.setCancelable(true);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		        context.startActivity(browserIntent);
				// The dialog is closed after startActivity returns, so it is already gone when the
				// user comes back to the app.
				dialog.cancel();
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
