package com.velretro.mymtnza.hybrid;

import android.support.v4.app.DialogFragment;

/**
 * The dialog More.displayCustomDialog() shows; it is called for nothing beyond showing itself.
 */
public class CustomDialogFragment extends DialogFragment {
}
