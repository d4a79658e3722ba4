/*
 * The README's start command: starts the app under Robolectric (its host here) from the
 * manifest's launcher intent against the stand-in server, runs until the main screen shows,
 * prints which screen is up and writes a PNG of it (target/start.png, or -Dstart.png=...).
 * Not a test: surefire runs it only when named (-Dtest=StartApp).
 */
package dk.evbefen.stubserver;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import dk.evbefen.borgertip.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer.start();
        Host host = new Host();
        System.out.println("Started: " + host.launch().getClass().getSimpleName());
        Activity main = host.waitFor(MainActivity.class, 30000);
        System.out.println("Screen up: " + main.getClass().getSimpleName() + " \"" + main.getTitle() + "\"");
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("start.png", "target/start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + png);
    }
}
