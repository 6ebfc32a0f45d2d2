/*
 * A static holder: getContext returns null until setContext runs, and the last value set wins.
 */
package widget.android.example.com.app_specific;

import android.content.Context;

/**
 * Holds the application context for the widgets' services and receivers. The app's one
 * Application class (fi.melvono.mtntablet.MyApplication) sets it at start.
 */
public class MyApplication {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }
}
