/*
 * Starts each of three background services under Robolectric and fires it by broadcasting its
 * alarm action. It then checks what the run changed: dashboard and Zone page text, StateHelper
 * fields, database rows, update broadcasts and the next scheduled alarm. listen registers a
 * receiver before each test that collects zone and omni update intents in heard, and tests wait on
 * its size. Every service is expected to schedule its own next run, which assertRescheduled reads
 * from the alarm shadow.
 */
package fi.melvono.mtntablet.service;

import static fi.melvono.mtntablet.Tablet.await;
import static fi.melvono.mtntablet.screen.MainViewPagerTest.open;
import static fi.melvono.mtntablet.screen.MainViewPagerTest.page;
import static fi.melvono.mtntablet.screen.MainViewPagerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import fi.melvono.mtntablet.R;
import fi.melvono.mtntablet.Tablet;
import fi.melvono.mtntablet.datatypes.BundleItem;
import fi.melvono.mtntablet.datatypes.ErrorItem;
import fi.melvono.mtntablet.datatypes.PageContent;
import fi.melvono.mtntablet.helper.StateHelper;
import fi.melvono.mtntablet.screen.MainViewPager;
import fi.melvono.mtntablet.screen.MainViewPagerTest;
import fi.melvono.mtntablet.screen.fragment.Dashboard;
import fi.melvono.mtntablet.screen.fragment.Zone;
import fi.melvono.mtntablet.server_interface.LoginHelper;
import host.AppTestRunner;
import standin.StandIn;

/** The three background services, each fired by its alarm action as preLoginSetup and the alarms do. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class ServicesTest {

    /**
     * The application context through which broadcasts, permissions and system services are
     * reached.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test method, so this list starts empty in every test.
     */
    private final List<Intent> heard = new ArrayList<Intent>();

    @ClassRule
    public static final ExternalResource SERVER = StandIn.server();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(ZoneService.ACTION_ZONE_UPDATE);
        filter.addAction(OmniService.ACTION_OMNI_UPDATE);
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    /**
     * Location permissions are granted before the cell is set, so the cell location can be read.
     * The location area code is fixed at 7, and only the cell id varies between tests.
     */
    private void inCell(int cid) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(7, cid);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
    }

    /** The service's next run: its one-shot alarm, about ten minutes from now. */
    private void assertRescheduled(String action) {
        // The next scheduled alarm must carry the given action in its pending intent. It must fire
        // ten minutes (600000 ms) from now, give or take one minute.
        ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(action, shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals(System.currentTimeMillis() + 600000, alarm.getTriggerAtMs(), 60000);
    }

    @Test
    public void zoneServiceShowsTheCellsDiscountAfterRefreshingAnExpiredToken() throws Exception {
        // The pager is opened first, so the dashboard exists to show the result.
        MainViewPager screen = open(MainViewPagerTest.ZONE);
        // The service is created before the broadcast, so the alarm action has a listener.
        Robolectric.buildService(ZoneService.class).create();
        inCell(0x1ABCD); // the low 16 bits name the cell: 43981
        // The token is saved, then expired on the server, so a different token after the run shows
        // that it was refreshed.
        String token = LoginHelper.getAccessToken();
        StandIn.admin("expire?msisdn=" + MainViewPagerTest.ZONE);

        app.sendBroadcast(new Intent(ZoneService.ACTION_ZONE_ALARM_FIRE));
        await("the zone discount", () -> text(page(screen, Dashboard.class).getView(), R.id.dc_zone_text2).equals("MTN to MTN 100%"));
        assertEquals("MTN to Other 45%", text(page(screen, Dashboard.class).getView(), R.id.dc_zone_text3));
        assertEquals("Valid until: 23:00", text(page(screen, Dashboard.class).getView(), R.id.dc_zone_text4));
        assertFalse(token.equals(LoginHelper.getAccessToken()));
        assertRescheduled(ZoneService.ACTION_ZONE_ALARM_FIRE);

        ((ViewPager) screen.findViewById(R.id.main_pager)).setCurrentItem(4);
        // After moving to page 4, idle lets the Zone page build. Its text uses a colon form that
        // differs from the dashboard's.
        Tablet.idle();
        assertEquals("MTN to MTN: 100%", text(page(screen, Zone.class).getView(), R.id.fz_zone_text2));
    }

    @Test
    public void zoneServiceClearsTheDiscountWhenTheServerRefuses() throws Exception {
        Tablet.signIn(MainViewPagerTest.ZONE);
        // A value is set here, so a null afterwards shows that the refusal cleared it.
        StateHelper.zone_off_net_discount = "5%";
        Robolectric.buildService(ZoneService.class).create();
        inCell(1001);
        // The server is told to see a different address for this number. The test expects the
        // request to be refused with error_code 11316 in the first of two broadcasts.
        StandIn.admin("set-ip?msisdn=" + MainViewPagerTest.ZONE + "&ip=10.9.9.9");

        app.sendBroadcast(new Intent(ZoneService.ACTION_ZONE_ALARM_FIRE));
        await("the update", () -> heard.size() == 2);
        assertEquals("11316", heard.get(0).getStringExtra("error_code"));
        assertNull(StateHelper.zone_off_net_discount);
        assertRescheduled(ZoneService.ACTION_ZONE_ALARM_FIRE);
    }

    @Test
    public void omniServiceStoresTheZonePageAndTheBundleCatalogue() throws Exception {
        // The Zone page is open before the service runs, so it can pick up the stored content.
        MainViewPager screen = open(MainViewPagerTest.PREPAID);
        ((ViewPager) screen.findViewById(R.id.main_pager)).setCurrentItem(4);
        Tablet.idle();
        Robolectric.buildService(OmniService.class).create();

        app.sendBroadcast(new Intent(OmniService.ACTION_OMNI_ALARM_FIRE));
        await("the update", () -> heard.size() == 1);
        Tablet.idle();
        // The zone page content is stored under zone_key, and the test expects it to contain the
        // zone discounts heading.
        assertTrue(PageContent.retrieveFromDB("page_content.page_content_key = 'zone_key'", null, null, true).get(0).content.contains("<h1>Zone discounts</h1>"));
        ArrayList<BundleItem> bundles = BundleItem.retrieveFromDB(null, null, null, true);
        // The bundle catalogue is stored with five entries, Daily 50MB first.
        assertEquals(5, bundles.size());
        assertEquals("Daily", bundles.get(0).name_top);
        assertEquals("50MB", bundles.get(0).name_bottom);
        // The open Zone page now shows a WebView as the first child of its content layout.
        assertTrue(((ViewGroup) page(screen, Zone.class).getView().findViewById(R.id.fz_layout_content)).getChildAt(0) instanceof WebView);
        assertRescheduled(OmniService.ACTION_OMNI_ALARM_FIRE);
    }

    @Test
    public void errorLogServiceRunsWithErrorLoggingSwitchedOff() throws Exception {
        Tablet.signIn(MainViewPagerTest.PREPAID);
        Robolectric.buildService(ErrorLogService.class).create();

        // addErrorLog returns true when the entry is added.
        assertTrue(ErrorItem.addErrorLog(LoginHelper.getLoggedInMSISDN(), "App running: test"));
        // The wait ends once the service has set its next alarm.
        await("the next run", () -> ErrorLogService.alarm_set);
        assertRescheduled(ErrorLogService.ACTION_ERRORLOG_ALARM_FIRE);
        // After the run the entry is gone from the local table, yet the server's errorLogs stays
        // empty.
        assertEquals(0, ErrorItem.retrieveFromDB(null, null, null, true).size());
        assertTrue(StandIn.admin("state").contains("\"errorLogs\":[]"));
    }
}
