/*
 * Home-screen widget provider whose only work is to start the GetCookie service on every update.
 */
package za.co.velretro.ti.zonewidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import za.co.velretro.ti.zonewidget.mag.GetCookie;

/**
 * The zone-discount home-screen widget. Adding or updating it starts the mag chain at its first
 * step, GetCookie; the chain's GetZoneDiscount then fills every placed widget's widget_layout.
 */
public class ZoneDiscountWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// appWidgetIds is not used: one service start serves all placed widgets, and the intent is
		// built on the application context rather than the receiver's.
		context.startService(new Intent(context.getApplicationContext(), GetCookie.class));
	}

}
