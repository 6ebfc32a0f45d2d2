/*
 * Robolectric tests of how the app reacts to system broadcasts and of the GetZoneData service.
 * Each test signs a widget in through HomeScreen against a fresh StandIn. It then sends a boot or
 * connectivity broadcast, or runs GetZoneData, and checks the shared preferences, the rows the
 * widget lists, the latest toast or the first broadcast sent. HomeScreen is also installed as a
 * Robolectric shadow. StandIn is started before and stopped after every test, so no test sees
 * another's tokens or balances.
 */
package widget.android.example.com.models;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import fi.melvono.mtntablet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import host.AppTestRunner;
import standin.StandIn;
import widget.android.example.com.HomeScreen;
import widget.android.example.com.app_specific.GlobalSaver;
import widget.android.example.com.mtn_widget.MTNWidget;
import widget.android.example.com.server_interface.GetZoneData;

@RunWith(AppTestRunner.class)
@Config(shadows = HomeScreen.class)
public class BCReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * widget_shared_pref is the file whose access_token key these tests read and overwrite; mode 0
     * is MODE_PRIVATE.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("widget_shared_pref", 0);

    @Before
    public void phone() throws Exception {
        StandIn.start();
        // 0x103E9 keeps cell 1001 in its low 16 bits, the same start MTNWidgetTest uses.
        HomeScreen.start(0x103E9);
    }

    @After
    public void server() {
        StandIn.stop();
    }

    @Test
    public void bootClearsTheWidgetSignIn() throws Exception {
        HomeScreen.addSignedIn(MTNWidget.class);
        assertTrue(prefs.contains("access_token"));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered on the main looper, so it must be idled before the check;
        // afterwards the whole file must be empty, not just the token gone.
        shadowOf(getMainLooper()).idle();
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void connectivityChangeRefreshesAndRenewsAnExpiredToken() throws Exception {
        HomeScreen.addSignedIn(MTNWidget.class);
        // The token is read before StandIn expires it, so the last assert can show a new one was
        // fetched rather than the old one kept.
        String token = prefs.getString("access_token", "");
        StandIn.admin("expire?msisdn=0834567890");
        StandIn.admin("set-balance?msisdn=0834567890&wallet=Airtime&value=7.25");

        // With wifi on, the test still expects the refresh to go through and renew the token,
        // instead of asking for a first connection.
        HomeScreen.wifi();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // await waits until the rows show the 7.25 airtime set above; rows lists each row as name
        // then value.
        HomeScreen.await(() -> HomeScreen.rows().contains("rand R7.25"));
        assertNotEquals(token, prefs.getString("access_token", ""));
    }

    @Test
    public void tokenSeenFromAnotherAddressSignsInAgain() throws Exception {
        HomeScreen.addSignedIn(MTNWidget.class);
        StandIn.admin("set-ip?msisdn=0834567890&ip=10.9.9.9");
        StandIn.admin("set-balance?msisdn=0834567890&wallet=Airtime&value=3.00");

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        HomeScreen.await(() -> HomeScreen.rows().contains("rand R3.00"));
    }

    @Test
    public void serverFailureShowsDashesAndTheBalanceMessage() throws Exception {
        int id = HomeScreen.addSignedIn(MTNWidget.class);
        StandIn.stop();

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // On failure both discount rows fall back to -- and no balance rows are listed at all,
        // which is why equals is used here rather than contains.
        HomeScreen.await(() -> HomeScreen.rows().equals("mtntomtn --, mtntoother --, "));
        assertEquals("--", HomeScreen.text(id, R.id.mtnTomtnPercentage));
        assertEquals(app.getString(R.string.balance_helper_issue), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wifiOnlyTabletAsksForAFirstConnection() throws Exception {
        HomeScreen.wifi();
        // Clearing the mobile network info leaves wifi alone, so adding the widget cannot sign in
        // over mobile data.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        HomeScreen.add(MTNWidget.class);
        // step by step: the broken form sent itself error broadcasts without end
        for (int i = 0; i < 100 && !shadowOf(getMainLooper()).isIdle(); i++)
            shadowOf(getMainLooper()).runOneTask();

        // The loop above caps the main looper at 100 tasks, so a chain of repeated broadcasts ends
        // in a failed assert instead of a hung test.
        assertEquals(app.getString(R.string.first_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void zoneWithOnlyTheOnNetDiscountFromNoon() throws Exception {
        // Starting again with 4004 gives a zone where, as the asserts show, only the MTN to MTN
        // discount is offered.
        HomeScreen.start(4004);
        HomeScreen.addSignedIn(MTNWidget.class);

        // GetZoneData asks BCReceiver to toast the discounts through the METHOD_TO_START extra of
        // its first broadcast.
        assertEquals(BCReceiver.TOAST_DISCOUNTS, zoneData().getStringExtra(BCReceiver.METHOD_TO_START));
        assertEquals("25%", GlobalSaver.getInstance().mtnTomtnPercentage);
        assertEquals("--", GlobalSaver.getInstance().mtnTootherPercentage);
        // 2 * 3600000 ms is two hours, the value expected in newRefreshDateZones for this zone.
        assertEquals(2 * 3600000, GlobalSaver.getInstance().newRefreshDateZones);
    }

    @Test
    public void zoneDataWithAnUnknownTokenRefreshesAndStartsAgain() throws Exception {
        HomeScreen.addSignedIn(MTNWidget.class);
        // A token StandIn does not know makes GetZoneData's request fail, and the expected answer
        // is a FIRST_TIME broadcast that starts the flow again.
        prefs.edit().putString("access_token", "unknown").commit();

        assertEquals("widget.android.example.com.models.FIRST_TIME", zoneData().getAction());
    }

    /** Runs GetZoneData as the system does and gives the first broadcast it sends. */
    private Intent zoneData() throws Exception {
        // Broadcasts left from sign-in are cleared, so index 0 is the first one this service run
        // sends.
        shadowOf(app).clearBroadcastIntents();
        // The service is built and started by hand as the system would, with flags 0 and start id
        // 1.
        Robolectric.buildService(GetZoneData.class, new Intent(app, GetZoneData.class)).create().startCommand(0, 1);
        HomeScreen.await(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
        return shadowOf(app).getBroadcastIntents().get(0);
    }
}
