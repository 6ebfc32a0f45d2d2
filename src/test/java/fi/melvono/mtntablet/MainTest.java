/*
 * Robolectric tests of the intro activity Main and the app version check it runs against the
 * StandIn server. Each test first sets, through StandIn.admin, the latest version and update type
 * the server will report. It then builds Main, gives it window focus and drives the paused main
 * looper until Main opens Login, shows a version dialog or opens the store. waitForStartedActivity
 * and versionDialog poll in rounds because the check runs on background threads, while looper work
 * only runs when the test idles it. The last test checks that BarChart asks for a new layout when
 * a bar is added.
 */
package fi.melvono.mtntablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import host.AppTestRunner;
import org.robolectric.android.controller.ActivityController;

import fi.melvono.mtntablet.custom.widget.BarChart;
import fi.melvono.mtntablet.screen.Login;
import fi.melvono.mtntablet.server_interface.AppVersionHelper;
import fi.melvono.mtntablet.service.ErrorLogService;
import fi.melvono.mtntablet.service.OmniService;
import fi.melvono.mtntablet.service.ZoneService;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import org.robolectric.shadows.ShadowDialog;
import standin.StandIn;

@RunWith(AppTestRunner.class)
public class MainTest {

    /**
     * As a JUnit class rule, the resource's setup runs once before all tests of the class and its
     * teardown after them. Whatever one test sets on the server through StandIn.admin can
     * therefore still be there for the next one, which is why every version test sets its own
     * version first.
     */
    @ClassRule
    public static final ExternalResource SERVER = StandIn.server();

    /** Runs the main looper while background threads work, until an activity is started. */
    public static Intent waitForStartedActivity(android.app.Application app, long millis) {
        // The limit is wall-clock time, not looper time. Each round moves the paused looper on by
        // 100 ms and then sleeps 50 ms of real time so background threads can post their results.
        // With millis 20000, that is at most about 133 rounds if idling itself took no time.
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // getNextStartedActivity removes the intent it returns from the shadow's queue. A
            // later call therefore sees only activities started after this one, which the recreate
            // test relies on to show that Login is opened once.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            // An interrupt ends the wait early, and the method then returns null just as on a
            // timeout.
            try { Thread.sleep(50); } catch (InterruptedException e) { break; }
        }
        return null;
    }

    @Test
    public void introStartsServicesFlipsAndOpensLogin() throws Exception {
        StandIn.admin("set-version?latest_version=2.0.5&type=request+update");
        // setup runs create, start and resume and makes the activity visible, so the three service
        // starts below have already happened.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        android.app.Application app = main.getApplication();

        // getNextStartedService also takes services from a queue in start order. The three asserts
        // therefore check both which services Main starts and that they start as ZoneService, then
        // OmniService, then ErrorLogService.
        assertEquals(ZoneService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(OmniService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(ErrorLogService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Window focus is given by hand; the intro and everything after it are driven from it in
        // these tests.
        controller.windowFocusChanged(true);
        // 3600 ms of looper time is long enough for the first image of the pair to turn edge-on
        // and be swapped for the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
        // the second image of each pair is shown once the first is edge-on
        assertEquals(View.VISIBLE, main.findViewById(R.id.flip_image42b).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.flip_image42a).getVisibility());

        // The version check talks to the server off the main thread, so the wait has a generous
        // real-time limit of 20 s.
        Intent next = waitForStartedActivity(app, 20000);
        assertNotNull("Main opened nothing", next);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());

        // Login is built from the very intent Main started, so any extras Main put on it reach the
        // new activity.
        Login login = Robolectric.buildActivity(Login.class, next).setup().get();
        // Either of Login's two sections may be the visible one, so the test accepts both.
        assertTrue(login.findViewById(R.id.welcome_section).getVisibility() == View.VISIBLE
                || login.findViewById(R.id.login_section).getVisibility() == View.VISIBLE);
    }

    /** Runs the intro of a new Main up to the app version check's dialog. */
    private static Dialog versionDialog(ActivityController<Main> controller, String title) throws Exception {
        // Focus starts the intro. Tablet.await then polls until the latest dialog carries the
        // title; an earlier dialog with other texts is not looked at.
        controller.windowFocusChanged(true);
        Tablet.await("the version dialog", () -> ShadowDialog.getLatestDialog() != null
                && Tablet.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(title));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void requestUpdateOffersTheStoreOrLogin() throws Exception {
        // With version 2.1.0 and a request update, the dialog is titled "Update available" and its
        // message names the version.
        StandIn.admin("set-version?latest_version=2.1.0&type=request+update");
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Dialog dialog = versionDialog(controller, "Update available");
        assertTrue(Tablet.texts(dialog.getWindow().getDecorView()).toString().contains("upgrade to version 2.1.0?"));
        // In a request update, Continue goes on to Login instead of the store.
        Tablet.click(dialog, "Continue");
        assertEquals(Login.class.getName(), shadowOf(controller.get().getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forceUpdateOnlyOpensTheStore() throws Exception {
        StandIn.admin("set-version?latest_version=3.0.0&type=force+update");
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        // Registers a store activity for market intents in Robolectric's package manager, so that
        // a query for an activity handling a market intent finds one.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store.example";
        store.activityInfo.name = "store.example.Store";
        shadowOf(controller.get().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=foo")), store);

        Dialog dialog = versionDialog(controller, "Update app");
        // A force update offers no "Yes, please" choice; indexOf returning -1 means that text is
        // absent from every text in the dialog.
        assertEquals(-1, Tablet.texts(dialog.getWindow().getDecorView()).indexOf("Yes, please"));
        Tablet.click(dialog, "Continue");
        Intent opened = shadowOf(controller.get().getApplication()).getNextStartedActivity();
        // The store is opened on the details of this app's own package.
        assertEquals(Uri.parse("market://details?id=fi.melvono.mtntablet"), opened.getData());
        // After opening the store, Main finishes and starts nothing else, so Login never follows a
        // force update.
        assertTrue(controller.get().isFinishing());
        assertEquals(null, shadowOf(controller.get().getApplication()).getNextStartedActivity());
    }

    @Test
    public void introRecreatedBeforeTheVersionCheckStillOpensLoginOnce() throws Exception {
        StandIn.admin("set-version?latest_version=0.0.1&type=request+update");
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        android.app.Application app = controller.get().getApplication();
        // Both the first instance and the recreated one get window focus, yet Login must still be
        // started only once.
        controller.windowFocusChanged(true);
        controller.recreate(); // the screen is turned while the intro runs
        controller.windowFocusChanged(true);
        Intent next = waitForStartedActivity(app, 20000);
        assertNotNull("Main opened nothing", next);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        // After recreate, controller.get() returns the new instance, and it is that instance that
        // must be finishing.
        assertTrue(controller.get().isFinishing());
        // A second wait of 6 s that finds nothing started shows that Login was opened exactly
        // once.
        assertEquals(null, waitForStartedActivity(app, 6000));
        // an equal or older server version is the declared no-update type
        assertEquals(AppVersionHelper.TYPE_NO_UPDATE, AppVersionHelper.getInstance().doAPIupdate().get("type"));
    }

    @Test
    public void barChartAsksForLayoutWhenBarsAreAdded() {
        // The test measures with an exact width of 400 and an unspecified height, so the measured
        // height is whatever the chart asks for; with no bars that gives the baseline.
        BarChart chart = new BarChart(RuntimeEnvironment.getApplication());
        chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // layout clears the pending layout request, so isLayoutRequested afterwards can only be
        // true if add asked for a new layout.
        chart.layout(0, 0, 400, chart.getMeasuredHeight());
        int empty = chart.getMeasuredHeight();
        chart.add("Calls", 12f);
        assertTrue("no new layout asked for", chart.isLayoutRequested());
        chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Once remeasured with one bar, the chart must be taller than it was empty.
        assertTrue(chart.getMeasuredHeight() > empty);
    }
}
