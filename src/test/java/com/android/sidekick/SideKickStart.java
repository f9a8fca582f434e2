package com.android.sidekick;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts SideKick on the phone's stand-in, as the phone does: a plain launch, or a global search
 * with -Dscreen=search, typing -Dquery=TEXT into the search box. Writes a picture of the screen
 * to target/sidekick-SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SideKickStart {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "recent");
        String query = System.getProperty("query", "");
        Phone.setUp();
        SideKickActivity activity = Phone.start("search".equals(screen)
                ? Phone.globalSearchIntent() : Phone.launcherIntent()).get();
        if (!query.isEmpty()) {
            Phone.type(activity, query);
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", "sidekick-" + screen + (query.isEmpty() ? "" : "-query")
                + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SideKick shows its " + screen + " screen: " + file);
    }
}
