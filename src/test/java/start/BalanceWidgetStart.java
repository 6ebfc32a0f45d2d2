package start;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import fi.melvono.mtntablet.R;
import host.AppTestRunner;
import standin.StandIn;
import widget.android.example.com.HomeScreen;
import widget.android.example.com.mtn_widget.MTNWidget;
import widget.android.example.com.mtn_widget.MTNWidgetSmall;

/**
 * Start of the balance widgets: with the stand-in server running, adds MTNWidget and then
 * MTNWidgetSmall to Robolectric's widget host as a user drops them on the home screen (on mobile
 * data, in cell 1001). Each signs in and fetches the balances and the zone discount. Prints what
 * each widget shows, taps the big widget's "More" once, and saves target/balance-widget.png,
 * target/balance-widget-more.png and target/balance-widget-small.png.
 * Run: mvn -q test -Dtest=BalanceWidgetStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HomeScreen.class)
public class BalanceWidgetStart {

    @Test
    public void start() throws Exception {
        StandIn.start();
        try {
            HomeScreen.start(0x103E9);
            // addSignedIn returns only after balance rows exist, so the first picture already
            // shows signed-in balances.
            int big = HomeScreen.addSignedIn(MTNWidget.class);
            show("MTNWidget", HomeScreen.view(big), "balance-widget", 320);

            // Tapping More leaves services queued with the system; runServices runs them, and the
            // wait then holds until the air percentage has text.
            HomeScreen.click(big, R.id.scrollDownBtn);
            HomeScreen.runServices();
            HomeScreen.await(() -> !HomeScreen.text(big, R.id.myBalancesAirPercentage).isEmpty());
            show("MTNWidget after More", HomeScreen.view(big), "balance-widget-more", 320);

            // Plain add, since addSignedIn's row check would pass at once on the rows the big
            // widget left; the wait is on the small widget's own text instead.
            int small = HomeScreen.add(MTNWidgetSmall.class);
            HomeScreen.await(() -> !HomeScreen.text(small, R.id.otherPercentage).isEmpty());
            show("MTNWidgetSmall", HomeScreen.view(small), "balance-widget-small", 150);
        } finally {
            StandIn.stop();
        }
    }

    /**
     * The height is always 130 px; only the width varies, 320 for MTNWidget and 150 for
     * MTNWidgetSmall.
     */
    private static void show(String widget, View view, String picture, int width) throws Exception {
        // laid out anew: the views that the widget shows or hides change between pictures
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(130, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, 130);
        System.out.println(widget + " shows:");
        for (String text : Screen.texts(view))
            System.out.println("  " + text);
        // Screen.png keeps this layout, because the view now has a nonzero width.
        System.out.println("picture: " + Screen.png(view, picture, width, 130));
    }
}
