/*
 * Robolectric tests of ZoneDiscountWidget's sign-in and discount chain, which runs as
 * IntentServices that start one another through broadcasts handled by mag.BCReceiver. The helpers
 * place the device in a GSM cell, drop the widget on the home screen and run the started services
 * one at a time. runChain returns their simple class names, so each test can assert the exact
 * order: cookie, grant step, tokens, then the zone discount, with RefreshAT or a new GetCookie
 * where a token expires, changes address or is refused. StandIn serves the whole class as a class
 * rule, and is stopped, restarted or replaced by a bare HTTPS server to make steps fail.
 */
package za.co.velretro.ti.zonewidget;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import fi.melvono.mtntablet.R;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import host.AppTestRunner;
import standin.StandIn;
import za.co.velretro.ti.zonewidget.mag.GetBalances;

@RunWith(AppTestRunner.class)
public class ZoneDiscountWidgetTest {

    static final String MSISDN = "0834567890"; // the stand-in's subscriber on mobile data

    /** Puts the device in a GSM cell. */
    public static void inCell(int cid) {
        GsmCellLocation cell = new GsmCellLocation();
        // LAC stays 1; only the cell id changes between tests, 1001 by default and 2002 for the
        // moved phone.
        cell.setLacAndCid(1, cid);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setCellLocation(cell);
    }

    /** Drops a ZoneDiscountWidget on Robolectric's home screen, which updates it; returns its id. */
    public static int addWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // The widget is created with widget_layout, so shown() later finds its text views in that
        // layout.
        return shadowOf(manager).createWidget(ZoneDiscountWidget.class, R.layout.widget_layout);
    }

    /**
     * Runs the chain as the system joins it, at most steps services: each started service handles
     * its intent, then the main looper hands its broadcasts to mag.BCReceiver, which starts the next.
     */
    public static List<String> runChain(int steps) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // onHandleIntent is protected, so it is reached by reflection; calling it runs each step
        // on the test thread, finishing it before the next one is taken.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        List<String> ran = new ArrayList<String>();
        Intent next;
        // Idling first delivers the broadcasts and service starts left by the widget's update, so
        // the first service is already queued.
        shadowOf(getMainLooper()).idle();
        // The loop ends after steps services or when none is waiting, so a chain that stops early
        // returns fewer names and a repeating chain cannot run forever.
        while (ran.size() < steps && (next = shadowOf(app).getNextStartedService()) != null) {
            // The class comes from the intent's component, so any IntentService the app starts can
            // run; anything else fails the asSubclass cast.
            Class<? extends IntentService> type = Class.forName(next.getComponent().getClassName()).asSubclass(IntentService.class);
            ServiceController<? extends IntentService> service = Robolectric.buildService(type, next).create();
            // onStartCommand is skipped, so the intent is not also queued to the service's own
            // worker; only this direct call handles it, between create and destroy.
            handle.invoke(service.get(), next);
            service.destroy();
            ran.add(type.getSimpleName());
            // Idling after each step hands its broadcasts to the receiver, which queues the
            // service for the next pass.
            shadowOf(getMainLooper()).idle();
        }
        return ran;
    }

    public static String shown(int widgetId, int viewId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // getViewFor gives the widget's inflated view; the cast requires viewId to be a TextView.
        return ((TextView) shadowOf(manager).getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    /** In the stand-in's place: HTTPS alone (nothing on port 80), every request answered 200 with body. */
    static HttpsServer httpsOnly(String body) throws Exception {
        // StandIn is stopped first so its address is free for this server on port 443.
        StandIn.stop();
        // the stand-in's own certificate, as OperatorServer loads it
        Method tls = Class.forName("standin.OperatorServer").getDeclaredMethod("sslContext", File.class);
        // sslContext is private to OperatorServer, hence the reflection; the keystore path is
        // resolved from basedir, or the working directory when that property is unset.
        tls.setAccessible(true);
        // A backlog of 0 lets the system pick its default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(StandIn.ip(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator((SSLContext) tls.invoke(null,
                new File(System.getProperty("basedir", "."), "stubs/standin/server.jks"))));
        server.createContext("/", exchange -> {
            // body.length() is sent as the byte count, so bodies must be ASCII, as the JSON these
            // tests pass is.
            exchange.sendResponseHeaders(200, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
        return server;
    }

    @ClassRule
    public static final ExternalResource SERVER = StandIn.server();

    /**
     * The id of the widget added before each test.
     */
    int widget;

    @Before
    public void addWidgetInCityCentre() {
        // Every test starts in cell 1001, where the chain is expected to show 35% and 20%.
        inCell(1001);
        widget = addWidget();
    }

    @Test
    public void addingTheWidgetSignsInAndShowsTheCellsDiscounts() throws Exception {
        // The limit of 20 leaves room to spare, so the list also proves that nothing runs after
        // GetZoneDiscount.
        assertEquals(asList("GetCookie", "GTIntentService", "ATRTIntentService", "GetZoneDiscount"), runChain(20));
        assertEquals("35%", shown(widget, R.id.textView1));
        assertEquals("20%", shown(widget, R.id.textView2));
    }

    @Test
    public void expiredAccessTokenIsRefreshed() throws Exception {
        // Three steps stop just before GetZoneDiscount, after ATRTIntentService has received the
        // new tokens.
        runChain(3);
        // the new token expires before GetZoneDiscount asks with it
        StandIn.admin("expire?msisdn=" + MSISDN);
        // The rejected request sends the chain to RefreshAT, which hands back to GetZoneDiscount
        // without a new cookie.
        assertEquals(asList("GetZoneDiscount", "RefreshAT", "GetZoneDiscount"), runChain(20));
        assertEquals("35%", shown(widget, R.id.textView1));

        // the next periodic update finds the refresh token and refreshes before it asks
        StandIn.admin("expire?msisdn=" + MSISDN);
        inCell(2002);
        Application app = RuntimeEnvironment.getApplication();
        // onReceive is called on the provider directly with the widget's id, as an update
        // broadcast would deliver it, after the phone has moved to cell 2002.
        shadowOf(AppWidgetManager.getInstance(app)).getAppWidgetProviderFor(widget).onReceive(app,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widget}));
        // This time the chain starts at GetCookie, refreshes before it asks, and the new cell
        // shows 50%.
        assertEquals(asList("GetCookie", "RefreshAT", "GetZoneDiscount"), runChain(20));
        assertEquals("50%", shown(widget, R.id.textView1));
    }

    @Test
    public void tokenOfAnotherAddressGetsANewCookieFirst() throws Exception {
        runChain(3);
        // the new token is bound to another address before GetZoneDiscount asks with it
        StandIn.admin("set-ip?msisdn=" + MSISDN + "&ip=10.9.9.9");
        assertEquals(asList("GetZoneDiscount", "GetCookie", "GetZoneDiscount"), runChain(20));
        assertEquals("20%", shown(widget, R.id.textView2));
    }

    @Test
    public void unknownRefreshTokenStartsAgainFromGetCookie() throws Exception {
        // ZDInfo holds the widget's tokens; both are set to values StandIn does not know.
        RuntimeEnvironment.getApplication().getSharedPreferences("ZDInfo", Context.MODE_PRIVATE).edit()
                .putString("AccessToken", "unknown-access").putString("RefreshToken", "unknown-refresh").commit();
        // Only three steps run because the chain starts over after the refused refresh; the
        // discount view stays empty since GetZoneDiscount never ran.
        assertEquals(asList("GetCookie", "RefreshAT", "GetCookie"), runChain(3));
        assertEquals("", shown(widget, R.id.textView1));
    }

    @Test
    public void grantStepThatCannotReachTheServerStartsAgainFromGetCookie() throws Exception {
        // After GetCookie alone the grant step is next, and it runs while StandIn is down.
        runChain(1);
        StandIn.stop();
        try {
            // runChain(1) stops after that one failing step, leaving whatever it queued for the
            // next call.
            assertEquals(asList("GTIntentService"), runChain(1));
        } finally {
            StandIn.start();
        }
        // the failed call is reported once, so one chain starts again, not two
        assertEquals(asList("GetCookie", "GTIntentService", "ATRTIntentService", "GetZoneDiscount"), runChain(20));
        assertEquals("35%", shown(widget, R.id.textView1));
    }

    @Test
    public void cookieIsFetchedOverHttps() throws Exception {
        // The bare server answers every path with the same cookie JSON; with nothing on port 80,
        // the cookie can only come over HTTPS.
        HttpsServer server = httpsOnly("{\"cookie\":\"c1\"}");
        try {
            assertEquals(asList("GetCookie"), runChain(1));
            // peekNextStartedService leaves the queued service in place; GetCookie passes the
            // cookie on in the cookie extra.
            assertEquals("c1", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getStringExtra("cookie"));
        } finally {
            server.stop(0);
            StandIn.start();
        }
    }

    @Test
    public void tokenReplyWithoutTokensStartsAgainFromGetCookie() throws Exception {
        runChain(2);
        // Two steps leave ATRTIntentService next, and its token request gets an empty JSON object.
        HttpsServer server = httpsOnly("{}");
        try {
            assertEquals(asList("ATRTIntentService"), runChain(1));
        } finally {
            server.stop(0);
            StandIn.start();
        }
        // Only the first name is checked; the restarted chain must still end with the 35% discount
        // shown.
        assertEquals("GetCookie", runChain(20).get(0));
        assertEquals("35%", shown(widget, R.id.textView1));
    }

    @Test
    public void grantRefusedForAForgottenCookieStartsAgainFromGetCookie() throws Exception {
        runChain(1);
        // Restarting StandIn between GetCookie and the grant step makes it forget the cookie just
        // issued.
        StandIn.stop();
        StandIn.start();
        // The refused grant sends the chain back to GetCookie once, and the second pass runs to
        // the end.
        assertEquals(asList("GTIntentService", "GetCookie", "GTIntentService", "ATRTIntentService", "GetZoneDiscount"), runChain(20));
        assertEquals("35%", shown(widget, R.id.textView1));
    }

    @Test
    public void phoneWithoutAGsmCellDoesNotStopTheServices() throws Exception {
        runChain(3);
        Application app = RuntimeEnvironment.getApplication();
        // A null cell location means there is no GSM cell when GetZoneDiscount next asks.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCellLocation(null);
        // GetZoneDiscount reports it, and the chain starts again
        assertEquals(asList("GetZoneDiscount", "GetCookie"), runChain(2));
        // Clearing the queue drops the restarted GetCookie, so the next run takes only the
        // GetBalances started by hand.
        shadowOf(app).clearStartedServices();
        app.startService(new Intent(app, GetBalances.class));
        // GetBalances must still run after the missing cell has been reported.
        assertEquals(asList("GetBalances"), runChain(1));
    }
}
