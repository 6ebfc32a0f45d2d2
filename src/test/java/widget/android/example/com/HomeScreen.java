/*
 * Takes the system's side of the home screen in Robolectric. As the AppWidgetManager shadow it
 * passes updates meant for a whole provider to the widget ids bound to it, and its static helpers
 * set up the phone, place widgets, tap them, run started services and wait for results. The
 * helpers share nextId and the app's static rows, so a test calls start first, then add or
 * addSignedIn, and reads results with view, text or rows once await has seen them.
 */
package widget.android.example.com;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import widget.android.example.com.dynamic_priceplan.BalanceTotals;
import widget.android.example.com.dynamic_priceplan.BalanceTotalsDB;
import widget.android.example.com.mtn_widget.MTNWidget;
import widget.android.example.com.mtn_widget.MTNWidgetSmall;

/**
 * The home screen of the widget tests and start runners: Robolectric's widget host, with the one
 * thing a launcher does that it lacks (updating every widget of a provider by its ComponentName),
 * and the steps a person and the system take on the phone. Use with
 * @Config(shadows = HomeScreen.class).
 */
@Implements(AppWidgetManager.class)
public class HomeScreen extends ShadowAppWidgetManager {

    /**
     * Widget ids handed out by add, from 1 upward; never reused while this class is loaded.
     */
    private static int nextId = 1;

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        // RemoteViews sent for a provider reach each widget id bound to it, through the per-id
        // update.
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    /**
     * A phone just started, on mobile data in the cell with this id: the widgets' in-memory rows
     * are gone (Robolectric renews Android's state, not the app's static fields).
     */
    public static void start(int cellId) {
        // Both row lists are cleared; rows() reads BalanceTypeTotals_TOTALS, so addSignedIn would
        // otherwise pass at once on rows left by an earlier test.
        BalanceTotals.BalanceTypeTotals.clear();
        BalanceTotals.BalanceTypeTotals_TOTALS.clear();
        MTNWidget.listData = null;
        MTNWidgetSmall.listData = null;
        GsmCellLocation cell = new GsmCellLocation();
        // LAC 1 with the given cell id.
        cell.setLacAndCid(1, cellId);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setCellLocation(cell);
    }

    /** Leaves mobile data for Wi-Fi. */
    public static void wifi() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Both network entries are replaced and Wi-Fi is made the active one, so code that asks
        // for the active network or for the mobile entry sees Wi-Fi connected and mobile
        // disconnected.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(manager).setActiveNetworkInfo(wifi);
    }

    /** Drops a widget of this provider on the home screen; the system then tells the provider. */
    public static int add(Class<? extends AppWidgetProvider> provider) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(context, provider);
        // The cast holds only while this class is registered through @Config(shadows =
        // HomeScreen.class).
        HomeScreen host = Shadow.extract(AppWidgetManager.getInstance(context));
        int id = nextId++;
        host.bindAppWidgetId(id, name);
        // Checked after binding, so a count of 1 means this is the provider's first widget and
        // only it gets ENABLED; later widgets of the same provider get UPDATE alone.
        if (host.getAppWidgetIds(name).length == 1)
            provider.newInstance().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(name));
        // A new provider instance for each broadcast, as the system creates a receiver per
        // broadcast; the UPDATE carries only the new id.
        provider.newInstance().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(name)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        return id;
    }

    /** Adds a widget and waits until it has signed in and shows the balance rows. */
    public static int addSignedIn(Class<? extends AppWidgetProvider> provider) throws Exception {
        int id = add(provider);
        // rows() is shared by all widgets, so for a second provider added after rows exist this
        // wait passes at once.
        await(() -> !rows().isEmpty());
        // One more idle after the rows appear runs anything still queued on the main looper.
        shadowOf(getMainLooper()).idle();
        return id;
    }

    /** Taps a view of the widget, as a person does on the home screen. */
    public static void click(int id, int viewId) {
        // Goes through the view the shadow built, so the click runs that view's own listener.
        view(id).findViewById(viewId).performClick();
    }

    /** Runs the services that the app asked the system to start, each to its end. */
    @SuppressWarnings("unchecked")
    public static void runServices() throws Exception {
        // Idles first, so services asked for by posted work are queued before the loop reads them.
        shadowOf(getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // The class comes from the intent's component; startCommand(0, 1) delivers no flags
            // and start id 1.
            Service service = Robolectric.buildService((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent)
                    .create().startCommand(0, 1).get();
            // an IntentService works on its own thread and stops itself when it is done
            if (service instanceof IntentService)
                await(() -> shadowOf(service).isStoppedBySelf());
        }
    }

    public static View view(int id) {
        HomeScreen host = Shadow.extract(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        return host.getViewFor(id);
    }

    public static String text(int id, int viewId) {
        // Trimmed, so a text of only spaces counts as empty for the waits that call this.
        return ((TextView) view(id).findViewById(viewId)).getText().toString().trim();
    }

    /** The balance rows the widgets hold, as "name total" pairs. */
    public static String rows() {
        // Each row adds its name, a space, its total and a trailing comma and space; for example,
        // one row named X with total 5 gives "X 5, ", and an empty string means no row yet.
        String rows = "";
        for (BalanceTotalsDB row : BalanceTotals.BalanceTypeTotals_TOTALS)
            rows += row.getName() + " " + row.getTotal() + ", ";
        return rows;
    }

    /** Runs the main thread until the condition holds (background calls post back to it), 30 s at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // counted in real sleeps: the clock of the code under Robolectric stands still
        for (int i = 0; i < 600; i++) {
            // Each pass runs the main looper's due work before the check, so results that
            // background threads post back are seen.
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            // 600 passes with a 50 ms sleep give about 30 s, plus whatever time the idles take.
            Thread.sleep(50);
        }
        // The message names the widget whichever wait timed out, including the service waits in
        // runServices.
        throw new AssertionError("timed out waiting for the widget");
    }
}
