/*
 * Renders the first screen without a device. launch opens MainActivity as the launcher does, and
 * the texts of its window and of any showing dialog are printed by walking their view trees. The
 * window is then drawn into a bitmap and saved as target/start.png. NATIVE graphics and the 360 by
 * 640 dp qualifier give real pixels at a fixed size.
 */
package com.mirinex.proxycontrols;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * Starts the app here as Android starts it on the phone (run with `mvn -q test -Dtest=Start`):
 * prints the texts on screen and of the dialog showing, and draws the window to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start extends Phone {
    @Test
    public void start() throws Exception {
        MainActivity main = launch();
        System.out.println("== " + main.getTitle());
        print(main.getWindow().getDecorView());
        // On a first start this is the install question.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== " + shadowOf(dialog).getTitle());
            print(dialog.getWindow().getDecorView());
        }
        View window = main.getWindow().getDecorView();
        // The size comes from the laid-out decor view; ARGB_8888 keeps the alpha channel.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        // Only shown, non-empty TextViews print, including buttons, which extend TextView; groups
        // are searched depth first in child order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
