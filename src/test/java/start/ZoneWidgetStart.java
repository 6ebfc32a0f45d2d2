/*
 * Takes the zone-discount widget through its first start with ZoneDiscountWidgetTest's steps and
 * prints what it shows. The cell is set before the widget is added, runChain then runs the
 * services that the add started, and only after that is the widget's view read from the
 * AppWidgetManager shadow, so the texts and picture reflect what the chain produced.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import host.AppTestRunner;
import standin.StandIn;
import za.co.velretro.ti.zonewidget.ZoneDiscountWidgetTest;

/**
 * Start of the zone-discount widget: with the stand-in server running and the device in cell 1001,
 * adds a ZoneDiscountWidget to Robolectric's widget host as a user drops it on the home screen,
 * runs the mag service chain that this starts, and shows the widget (texts, and
 * target/zone-widget.png).
 * Run: mvn -q test -Dtest=ZoneWidgetStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class ZoneWidgetStart {

    @Test
    public void start() throws Exception {
        StandIn.start();
        try {
            ZoneDiscountWidgetTest.inCell(1001);
            int widget = ZoneDiscountWidgetTest.addWidget();
            System.out.println("services run: " + ZoneDiscountWidgetTest.runChain(20));
            // getViewFor gives the view that the shadow built from the widget's latest
            // RemoteViews.
            View view = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widget);
            System.out.println("on the widget:");
            for (String text : Screen.texts(view)) {
                System.out.println("  " + text);
            }
            // Drawn at 500 by 220 if the widget view has no size yet, under the xhdpi qualifier
            // set on the class.
            System.out.println("picture: " + Screen.png(view, "zone-widget", 500, 220));
        } finally {
            StandIn.stop();
        }
    }
}
