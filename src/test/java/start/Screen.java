/*
 * Turns a view tree into what the start runners print and save. texts walks the tree depth first
 * and collects the text of every shown TextView, and png draws the view into a bitmap written
 * under target. Both take any View, whether an activity's decor view, a pager page or a widget's
 * view.
 */
package start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** What a person sees on a view: its shown texts, and a PNG of it. Used by the start runners. */
public final class Screen {

    private Screen() {
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Only the view's own flag is checked, and returning here skips the whole subtree, so a
        // visible child of a hidden parent never reaches the list.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out and newlines become spaces, so each text prints on one line;
        // Buttons and other TextView subclasses count too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the view (measured to the given size when it has none) into target/NAME.png. */
    public static File png(View view, String name, int width, int height) throws Exception {
        // A view that is already laid out, as in BalanceWidgetStart.show, keeps its size, and the
        // width and height arguments are then ignored.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Filled white first, so transparent parts of the view come out white in the PNG.
        bitmap.eraseColor(Color.WHITE);
        view.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("basedir", "."), "target/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 makes no difference here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
