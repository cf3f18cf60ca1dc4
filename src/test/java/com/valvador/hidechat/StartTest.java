/*
 * Starts the app from the splash screen, follows the intent it starts into the main screen, and
 * draws the main screen's window into a PNG for a visual check. Native graphics mode and the fixed
 * screen qualifier make real drawing possible at a known size.
 */
package com.valvador.hidechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.valvador.hidechat.intro.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the launcher opens the main screen, whose picture is written to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    @Test
    public void launcherOpensMainScreen() throws Exception {
        // The splash activity's next started intent must name the main screen, and that same
        // intent is used to build it.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainScreenActivity.class.getName(), next.getComponent().getClassName());

        MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class, next).setup().get();
        // Idling runs posted layout and set-up work before the bottom bar is looked up and the
        // window is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.findViewById(R.id.space));

        View root = main.getWindow().getDecorView();
        // The bitmap is sized from the laid-out decor view, so it needs setup() and idling first.
        // The PNG quality value is ignored, because PNG is lossless.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen picture: " + png);
    }
}
