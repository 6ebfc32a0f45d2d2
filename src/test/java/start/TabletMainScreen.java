package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import fi.melvono.mtntablet.R;
import fi.melvono.mtntablet.Tablet;
import fi.melvono.mtntablet.VariableManager;
import fi.melvono.mtntablet.helper.StateHelper;
import fi.melvono.mtntablet.screen.MainViewPager;
import fi.melvono.mtntablet.screen.MainViewPagerTest;
import fi.melvono.mtntablet.service.OmniService;
import fi.melvono.mtntablet.service.ZoneService;
import host.AppTestRunner;
import standin.StandIn;

/**
 * The tablet app's main screen for a signed-in subscriber (default 0835678901, or -Dmsisdn=...):
 * signs in against the stand-in server as Login does, lets the zone and content services run once
 * (in cell 43981), opens MainViewPager and shows each page (texts, and target/tablet-main-N.png).
 * Run: mvn -q test -Dtest=TabletMainScreen -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xlarge-land")
public class TabletMainScreen {

    @Test
    public void show() throws Exception {
        StandIn.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Tablet.signIn(System.getProperty("msisdn", MainViewPagerTest.ZONE));
            GsmCellLocation cell = new GsmCellLocation();
            // LAC 7 and cell id 43981, set before the services below are created so that the
            // location is in place from their first step.
            cell.setLacAndCid(7, 43981);
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
            // create runs only onCreate; no start command is delivered to either service here.
            Robolectric.buildService(ZoneService.class).create();
            Robolectric.buildService(OmniService.class).create();
            VariableManager.preLoginSetup(app);
            // Both conditions must hold together; the label names what is being awaited.
            Tablet.await("the zone discount", () -> StateHelper.zone_off_net_discount != null && OmniService.alarm_set);

            MainViewPager screen = Robolectric.buildActivity(MainViewPager.class).setup().get();
            ViewPager pager = (ViewPager) screen.findViewById(R.id.main_pager);
            for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                // false turns off the scroll animation, so the page becomes current at once.
                pager.setCurrentItem(i, false);
                // Two idle passes, so work that the first pass posts to the main thread also runs
                // before the page is read.
                Tablet.idle();
                Tablet.idle();
                System.out.println("page " + i + ": " + pager.getAdapter().getPageTitle(i));
                Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, i);
                // The texts come from the page fragment's own view, while the picture below is of
                // the whole window.
                for (String text : Screen.texts(page.getView())) {
                    System.out.println("  " + text);
                }
                // setup has already laid out the decor view, so Screen.png keeps its size, and
                // 1280 by 800 applies only if it has none.
                System.out.println("picture: " + Screen.png(screen.getWindow().getDecorView(), "tablet-main-" + i, 1280, 800));
            }
        } finally {
            StandIn.stop();
        }
    }
}
