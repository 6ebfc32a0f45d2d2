/*
 * Builder collects a title view, a content view, the cancelable flag, and the button texts and
 * listeners. create puts them in a vertical layout inside a new CustomDialog with no system title,
 * adding a button row beneath.
 */
package fi.melvono.mtntablet.custom.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Dialog with the app's own title view, content view and up to two buttons. The buttons do not
 * close the dialog by themselves: each listener cancels it when it is done.
 */
public class CustomDialog extends Dialog
{
	public CustomDialog(Context context)
	{
		super(context);
	}

	public static class Builder
	{
		private Context context;
		private TextView title_text_view;
		private View content_view;
		/**
		 * Back and outside touches close the dialog unless setCancelable(false) is called.
		 */
		private boolean cancelable = true;
		private String positive_text, negative_text;
		private DialogInterface.OnClickListener positive_listener, negative_listener;

		public Builder(Context context)
		{
			this.context = context;
		}

		public Builder setTitleTextView(TextView title)
		{
			title_text_view = title;
			return this;
		}

		public Builder setView(View view)
		{
			content_view = view;
			return this;
		}

		public Builder setCancelable(boolean cancelable)
		{
			this.cancelable = cancelable;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener)
		{
			positive_text = text;
			positive_listener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener)
		{
			negative_text = text;
			negative_listener = listener;
			return this;
		}

		public CustomDialog create()
		{
			// Each call adds the builder's title and content views to a new layout, and a view can
			// have only one parent, so call create once per set of views.
			final CustomDialog dialog = new CustomDialog(context);
			// Must come before setContentView, which Android requires for window features.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCancelable(cancelable);

			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			// 16 dp in pixels, e.g. 48 px at density 3.
			int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
			layout.setPadding(padding, padding, padding, padding);
			if (title_text_view != null)
				layout.addView(title_text_view);
			if (content_view != null)
				layout.addView(content_view);

			LinearLayout buttons = new LinearLayout(context);
			buttons.setOrientation(LinearLayout.HORIZONTAL);
			// Positive is added first, so it sits left of the negative button.
			addButton(dialog, buttons, positive_text, positive_listener, DialogInterface.BUTTON_POSITIVE);
			addButton(dialog, buttons, negative_text, negative_listener, DialogInterface.BUTTON_NEGATIVE);
			// The row is added even when it holds no buttons.
			layout.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			dialog.setContentView(layout);
			// The dialog texts (DialogText, DialogTextTitle) are black, so the window is light.
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.white);
			return dialog;
		}

		private void addButton(final CustomDialog dialog, LinearLayout buttons, String text, final DialogInterface.OnClickListener listener, final int which)
		{
			// A null text means no button for that side.
			if (text == null)
				return;
			Button button = new Button(context);
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Receives the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE; with a null
					// listener the tap does nothing.
					if (listener != null)
						listener.onClick(dialog, which);
				}
			});
			buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
	}
}
