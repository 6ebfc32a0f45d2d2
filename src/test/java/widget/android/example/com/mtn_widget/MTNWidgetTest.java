/*
 * Robolectric tests of the MTN widgets, big (MTNWidget) and small (MTNWidgetSmall), as a user sees
 * them on HomeScreen: signing in over mobile data, the discount and balance rows, the scroll
 * button, the refresh icon and the logo. Each test starts a fresh StandIn and a HomeScreen in cell
 * 1001 and adds a widget. It drives clicks and services through HomeScreen, then checks view
 * texts, the listed rows, the latest toast and the widget_shared_pref file. Several tests clear
 * the static listData and its saved preference to act as a new process, checking that rows are
 * rebuilt from preferences or start over.
 */
package widget.android.example.com.mtn_widget;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import fi.melvono.mtntablet.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import host.AppTestRunner;
import standin.StandIn;
import widget.android.example.com.HomeScreen;

@RunWith(AppTestRunner.class)
@Config(shadows = HomeScreen.class)
public class MTNWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("widget_shared_pref", 0);

    @Before
    public void phone() throws Exception {
        StandIn.start();
        HomeScreen.start(0x103E9); // cell 1001 once the code keeps the low 16 bits
    }

    @After
    public void server() {
        StandIn.stop();
    }

    @Test
    public void bigWidgetSignsInOnMobileDataAndShowsZoneAndBalances() throws Exception {
        int id = HomeScreen.addSignedIn(MTNWidget.class);

        // In cell 1001 the big widget shows 35% and 20%.
        assertEquals("35%", HomeScreen.text(id, R.id.mtnTomtnPercentage));
        assertEquals("20%", HomeScreen.text(id, R.id.mtnTootherPercentage));
        // The rows string lists all six rows in order, each as name then value followed by a comma
        // and a space.
        assertEquals("mtntomtn 35%, mtntoother 20%, rand R12.00, data 40.00 MB, sms 0 SMS, unbilledUsage R0.00, ", HomeScreen.rows());
        // Signing in stores the subscriber's number under MSISDN.
        assertEquals("0834567890", app.getSharedPreferences("widget_shared_pref", 0).getString("MSISDN", ""));
    }

    @Test
    public void onWifiWithoutSignInAsksForMobileData() throws Exception {
        HomeScreen.wifi();
        HomeScreen.add(MTNWidget.class);
        shadowOf(getMainLooper()).idle();

        // On wifi with no token, adding the widget must not sign in: the first_connection toast
        // shows and access_token stays unset.
        assertEquals(app.getString(R.string.first_connection), ShadowToast.getTextOfLatestToast());
        assertEquals("", app.getSharedPreferences("widget_shared_pref", 0).getString("access_token", ""));
    }

    @Test
    public void smallWidgetShowsOneRowAtATime() throws Exception {
        int id = HomeScreen.addSignedIn(MTNWidgetSmall.class);
        // The small widget shows one row as a label and a value; the first row is MTN to MTN at
        // 35%.
        assertEquals("MTN to MTN", HomeScreen.text(id, R.id.mtntootherText));
        assertEquals("35%", HomeScreen.text(id, R.id.otherPercentage));

        // A scroll click starts a service; runServices runs it, and await waits until the value
        // view reaches the second row, MTN to Other at 20%.
        HomeScreen.click(id, R.id.scrollDownBtn);
        HomeScreen.runServices();
        HomeScreen.await(() -> HomeScreen.text(id, R.id.otherPercentage).equals("20%"));
        assertEquals("MTN to Other", HomeScreen.text(id, R.id.mtntootherText));
    }

    @Test
    public void scrollButtonStepsThroughTheRows() throws Exception {
        int id = HomeScreen.addSignedIn(MTNWidget.class);

        HomeScreen.click(id, R.id.scrollDownBtn);
        HomeScreen.runServices();
        // The big widget shows two rows at a time, so one scroll from the discounts brings airtime
        // R12.00 into the first pair of views and internet 40.00 MB into the second.
        HomeScreen.await(() -> HomeScreen.text(id, R.id.myBalancesAirPercentage).equals("R12.00"));
        assertEquals("Internet 40.00 MB", HomeScreen.text(id, R.id.myBalancesDataText) + " " + HomeScreen.text(id, R.id.myBalancesDataPercentage));

        // the shown rows come back from their Gson copy (a new process): the next step follows on
        MTNWidget.listData = null;
        HomeScreen.click(id, R.id.scrollDownBtn);
        HomeScreen.runServices();
        // The second step shows SMS in the first pair and Unbilled Usage R0.00 in the second, the
        // last two of the six rows.
        HomeScreen.await(() -> HomeScreen.text(id, R.id.myBalancesAirText).equals("SMS"));
        assertEquals("Unbilled Usage R0.00", HomeScreen.text(id, R.id.myBalancesDataText) + " " + HomeScreen.text(id, R.id.myBalancesDataPercentage));
    }

    @Test
    public void smallWidgetInANewProcessStartsAtTheFirstRow() throws Exception {
        int id = HomeScreen.addSignedIn(MTNWidgetSmall.class);
        MTNWidgetSmall.listData = null; // a new process, with no row saved yet
        // With the saved row removed as well, there is nothing to restore, so the click has to
        // rebuild from the start.
        prefs.edit().remove("mtn_widget_list_small_data").commit();

        HomeScreen.click(id, R.id.scrollDownBtn);
        HomeScreen.runServices();
        HomeScreen.await(() -> prefs.contains("mtn_widget_list_small_data"));
        // The small widget saves its single shown row; with nothing restored, the click lands on
        // the first row, 35%, instead of stepping on to the second.
        assertEquals(1, MTNWidgetSmall.listData.size());
        assertEquals("35%", HomeScreen.text(id, R.id.otherPercentage));
    }

    @Test
    public void bigWidgetInANewProcessKeepsItsRows() throws Exception {
        int id = HomeScreen.addSignedIn(MTNWidget.class);
        MTNWidget.listData = null; // a new process, with no rows saved yet
        // Clearing both the static rows and their saved copy, then clicking, makes the widget save
        // its rows again from scratch.
        prefs.edit().remove("mtn_widget_list_data").commit();
        HomeScreen.click(id, R.id.scrollDownBtn);
        HomeScreen.runServices();
        HomeScreen.await(() -> prefs.contains("mtn_widget_list_data"));
        String saved = prefs.getString("mtn_widget_list_data", "");
        // The saved string must name mtntoother, so the discount rows are part of what was saved.
        assertTrue(saved.contains("mtntoother"));

        HomeScreen.start(0x103E9); // a new process again, before the balances come
        HomeScreen.click(id, R.id.scrollDownBtn);
        // The click is handled on the main looper first; older broadcasts are then cleared so
        // await waits for one sent by the services run now.
        shadowOf(getMainLooper()).idle();
        shadowOf(app).clearBroadcastIntents();
        HomeScreen.runServices();
        HomeScreen.await(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
        // The saved rows must come through the second restart unchanged, before the balances have
        // arrived.
        assertEquals(saved, prefs.getString("mtn_widget_list_data", ""));
    }

    @Test
    public void refreshFetchesAgainAtMostEveryTwoMinutes() throws Exception {
        int id = HomeScreen.addSignedIn(MTNWidget.class);
        StandIn.admin("set-balance?msisdn=0834567890&wallet=Airtime&value=99.50");
        // The clock moves two minutes past the sign-in, so the first refresh is allowed and
        // fetches the new 99.50 airtime.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));

        HomeScreen.click(id, R.id.refreshIcon);
        HomeScreen.await(() -> HomeScreen.rows().contains("rand R99.50"));

        StandIn.admin("set-balance?msisdn=0834567890&wallet=Airtime&value=1.00");
        HomeScreen.click(id, R.id.refreshIcon);
        shadowOf(getMainLooper()).idle();
        // A second click at once falls inside the two minutes: the wait toast shows and the rows
        // keep 99.50, not the 1.00 just set.
        assertEquals("You must wait at least 2 minutes before refreshing your balances again", ShadowToast.getTextOfLatestToast());
        assertTrue(HomeScreen.rows().contains("rand R99.50"));
    }

    @Test
    public void logoOpensThisApp() throws Exception {
        HomeScreen.wifi();
        int id = HomeScreen.add(MTNWidget.class);
        shadowOf(getMainLooper()).idle();

        // The logo works even on wifi without sign-in: the click must start an activity of this
        // package with the launcher category.
        HomeScreen.click(id, R.id.widgeLogo);
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getPackageName(), started.getComponent().getPackageName());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
    }
}
