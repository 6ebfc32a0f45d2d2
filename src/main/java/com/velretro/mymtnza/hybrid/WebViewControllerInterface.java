/*
 * Lets a host forward the native back button to a fragment's WebView page.
 */
package com.velretro.mymtnza.hybrid;

/*
Implemented by fragments with a WebView to pass the native back button on to the page
 */
public interface WebViewControllerInterface {
    public abstract void nativeBackPressed();
}
