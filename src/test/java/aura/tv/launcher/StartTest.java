package aura.tv.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainActivityHandsOnToTheHomeScreenWithTheTvApps() {
        Tv.addApp("com.example.films", "Films");
        Tv.addApp("com.example.music", "Music");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AuraActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        AuraActivity home = Robolectric.buildActivity(AuraActivity.class, next).setup().get();
        ArrayList<String> shown = Tv.texts(home.getWindow().getDecorView());
        assertTrue(shown.contains("Films"));
        assertTrue(shown.contains("Music"));
        assertFalse(AuraActivity.packageNames(home.allApps).contains(home.getPackageName()));
    }
}
