package start;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import fi.melvono.mtntablet.R;
import fi.melvono.mtntablet.Tablet;
import fi.melvono.mtntablet.screen.ConnectionInstructions;
import fi.melvono.mtntablet.screen.LoginHelp;
import fi.melvono.mtntablet.screen.MainViewPager;
import host.AppTestRunner;
import standin.StandIn;

/**
 * The tablet app's purchases for prepaid subscriber 0831234567, signed in against the stand-in
 * server: redeems a voucher and buys a bundle on the Buy page, activates the daily data bundle in
 * the Internet details, then opens LoginHelp and ConnectionInstructions (texts, and
 * target/tablet-purchases-*.png).
 * Run: mvn -q test -Dtest=TabletPurchases -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xlarge-land")
public class TabletPurchases {

    /**
     * Pages and dialogs that are already laid out keep their own size; 1280 by 800 applies only to
     * a view that has none.
     */
    private static void show(String step, View view) throws Exception {
        System.out.println(step + ":");
        for (String text : Screen.texts(view)) System.out.println("  " + text);
        System.out.println("  picture: " + Screen.png(view, "tablet-purchases-" + step, 1280, 800));
    }

    /** The pager page that holds the view (the pager keeps its neighbours laid out too). */
    private static View page(View inner) {
        while (!(inner.getParent() instanceof android.support.v4.view.ViewPager)) inner = (View) inner.getParent();
        // The result is the pager's direct child, so a picture holds one page and not its laid-out
        // neighbours.
        return inner;
    }

    private static void showAndClose(String step, Dialog dialog) throws Exception {
        show(step, dialog.getWindow().getDecorView());
        // Pressing Ok closes the result dialog before the next step starts.
        Tablet.click(dialog, "Ok");
    }

    @Test
    public void show() throws Exception {
        StandIn.start();
        try {
            MainViewPager host = Tablet.openWithCatalogue("0831234567");
            // Page index 2 is the Buy page; its fb_heading is used to find the page to show.
            Tablet.page(host, 2);
            show("buy", page(host.findViewById(R.id.fb_heading)));

            // Success is judged only by the text of the dialog awaited next.
            Tablet.redeem(host, "1111222233334444");
            showAndClose("voucher", Tablet.awaitDialog("voucher has been loaded successfully"));

            // Index 0 in both spinners picks the first bundle type, then the first bundle of that
            // type, whose details hold the Buy Bundle button pressed below.
            Tablet.pick(host, R.id.fb_type_select, 0);
            Tablet.pick(host, R.id.fb_bundle_select, 0);
            show("bundle", page(host.findViewById(R.id.fb_heading)));
            Tablet.find(host.findViewById(R.id.fb_layout_details_desc), android.widget.Button.class, "Buy Bundle").performClick();
            Dialog confirm = Tablet.awaitDialog("Purchase Bundle");
            // The confirm dialog's first CheckBox is ticked before its picture is taken and Yes is
            // pressed.
            Tablet.first(confirm.getWindow().getDecorView(), CheckBox.class).setChecked(true);
            show("confirm", confirm.getWindow().getDecorView());
            Tablet.click(confirm, "Yes");
            showAndClose("bought", Tablet.awaitDialog("Woohoo!"));

            Tablet.page(host, 0);
            // Back on page 0, tapping dc_layout_data opens the Internet details, and the idle lets
            // that run before the Activate button is looked up in fdb_layout_list.
            host.findViewById(R.id.dc_layout_data).performClick();
            Tablet.idle();
            Tablet.find(host.findViewById(R.id.fdb_layout_list), android.widget.Button.class, "Activate").performClick();
            // Two dialogs follow: a question answered with Ok, then the result, which is shown and
            // closed.
            Tablet.click(Tablet.awaitDialog("Activate Bundle"), "Ok");
            showAndClose("activated", Tablet.awaitDialog("activated successfully"));
            show("internet", page(host.findViewById(R.id.fdb_heading)));

            // These two activities are built on their own, outside the pager, and drawn from their
            // decor views; ConnectionInstructions gets wifi_on set to true in its intent.
            show("login-help", Robolectric.buildActivity(LoginHelp.class).setup().get().getWindow().getDecorView());
            show("connection-instructions", Robolectric.buildActivity(ConnectionInstructions.class,
                    new Intent().putExtra("wifi_on", true)).setup().get().getWindow().getDecorView());
        } finally {
            StandIn.stop();
        }
    }
}
