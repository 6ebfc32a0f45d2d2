/*
 * A timer job that restarts the GetZoneData service: it stops the service, then starts it again
 * with a "from" extra set to "restartService" so this start can be told apart from others. Both
 * calls go through the context given to the constructor.
 */
package widget.android.example.com.helpers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.TimerTask;

import widget.android.example.com.app_specific.MyApplication;
import widget.android.example.com.server_interface.GetZoneData;

/**
 * Restartzonedatatask
 *
 * @ingroup Helpers
 * @brief Timer based job to restart the zonedata service if in error
 */
public class RestartZoneDataTask extends TimerTask {

    Context context;
    private static String DEBUG_NAME = "RestartZoneDataTask";
    public RestartZoneDataTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        // Exceptions are caught and logged because an exception escaping run() would cancel the
        // whole Timer and stop later scheduled runs.
        try {
            //Stop Service
            Intent stop_intent = new Intent(MyApplication.getContext(), GetZoneData.class);
            context.stopService(stop_intent);
            Log.i(DEBUG_NAME, "Timer Stopped");
            //Restart service
            Intent start_intent =  new Intent(MyApplication.getContext(), GetZoneData.class);
            start_intent.putExtra("from", "restartService");
            context.startService(start_intent);
            Log.i(DEBUG_NAME, "Timer Started");
        }catch(Exception e){
            Log.i(DEBUG_NAME, "issue on TimerTask");
        }

    }

}
