/*
 * Saves the application context in a static field when the process starts and passes the same
 * context to the widgets' holder. getAppContext returns null only before onCreate has run.
 */
package fi.melvono.mtntablet;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps the application context for helpers and services that have none of their own.
 */
public class MyApplication extends Application
{
	private static Context context;

	@Override
	public void onCreate()
	{
		super.onCreate();
		context = getApplicationContext();
		// the widgets read the same context through their own holder
		widget.android.example.com.app_specific.MyApplication.setContext(context);
	}

	public static Context getAppContext()
	{
		return context;
	}
}
