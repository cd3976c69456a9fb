package aura.tv.launcher;

import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command (not part of the default test run): a TV with a few apps starts the
 * launcher from MainActivity in a 1920x1080 window, prints the texts on the screen and writes a
 * screenshot to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class StartHome {

    @Test
    public void start() throws Exception {
        Tv.addApp("com.example.films", "Films");
        Tv.addApp("com.example.music", "Music");
        Tv.addApp("com.example.news", "News");
        AuraActivity home = Tv.startHome();
        View screen = home.getWindow().getDecorView();
        System.out.println("Home screen texts: " + Tv.texts(screen));
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png (" + shot.getWidth() + "x" + shot.getHeight() + ")");
    }
}
