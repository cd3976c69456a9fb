/*
 * Tests AuraInputsActivity against a fake TV input service registered under TV_INPUT_SERVICE. That
 * service answers getTvInputList from a list each test fills through plug(). Inputs are built by
 * reading TvInputInfo from a parcel, as the system delivers them, and config.json in the app's
 * external files directory sets how inputs open and which apps are hidden or renamed. The screen
 * is reached by clicking the home screen's Inputs pill and then built from the intent that click
 * started.
 */
package aura.tv.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.tv.ITvInputManager;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.launcher.LauncherHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The Inputs screen: the TV's inputs as TvInputManager reports them, each opened as configured. */
@RunWith(RobolectricTestRunner.class)
public class InputsTest {

    /** The TV's input service: what ITvInputManager answers to getTvInputList. */
    public static class TvInputService {
        public final List<TvInputInfo> inputs = new ArrayList<>();

        /**
         * Returns the live list, so clearing it later also empties what the screen sees on its
         * next read.
         */
        public List<TvInputInfo> getTvInputList(int userId) {
            return inputs;
        }
    }

    private final TvInputService tv = new TvInputService();

    @After
    public void unplug() {
        // Empties the inputs after each test so none carry into the next.
        tv.inputs.clear();
    }

    /** Publishes the TV's input service with these inputs, as the system does on a TV. */
    private void plug(TvInputInfo... inputs) {
        tv.inputs.addAll(Arrays.asList(inputs));
        // The proxy forwards calls on the ITvInputManager interface to the method of tv with the
        // matching signature.
        ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager.class,
                ReflectionHelpers.createDelegatingProxy(ITvInputManager.class, tv));
    }

    /** An input as the system hands it over the binder: a TvInputInfo read from a parcel. */
    static TvInputInfo input(String id, int type, String label) {
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.example.tv";
        service.serviceInfo.name = "com.example.tv.InputService";
        service.serviceInfo.applicationInfo = new ApplicationInfo();
        Parcel p = Parcel.obtain();
        // Each value below must be written in the exact order TvInputInfo's parcel constructor
        // reads its fields on the SDK the tests run on. Any mismatch shifts every later field or
        // makes the read fail.
        service.writeToParcel(p, 0);
        p.writeString(id);
        p.writeInt(type);
        p.writeByte((byte) (type == TvInputInfo.TYPE_TUNER ? 0 : 1));
        TextUtils.writeToParcel(label, p, 0);
        p.writeParcelable(null, 0);
        p.writeInt(0);
        for (int i = 0; i < 3; i++) p.writeParcelable(null, 0);
        p.writeString(null);
        p.writeByte((byte) 0);
        p.writeByte((byte) 0);
        p.writeInt(1);
        p.writeParcelable(null, 0);
        p.writeByte((byte) 0);
        p.writeInt(0);
        p.writeString(null);
        p.writeBundle(null);
        // Rewinds the parcel so the read starts at the first written value.
        p.setDataPosition(0);
        return TvInputInfo.CREATOR.createFromParcel(p);
    }

    static void writeConfig(String json) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // The directory may not exist yet on a fresh Robolectric run, so it is created before
        // writing.
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, "config.json"))) {
            w.write(json);
        }
    }

    /** Opens the Inputs screen from the home screen's Inputs pill. */
    private static AuraInputsActivity openInputs() {
        AuraActivity home = Tv.startHome();
        View pill = home.getWindow().getDecorView().findViewWithTag("pillI");
        pill.performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AuraInputsActivity.class.getName(), next.getComponent().getClassName());
        // Builds the screen from the very intent the pill started, so any extras the home screen
        // sends reach it.
        return Robolectric.buildActivity(AuraInputsActivity.class, next).setup().get();
    }

    /** Chooses the row with this label and returns what it started. */
    private static Intent choose(AuraInputsActivity screen, String label) {
        for (View v : screen.getWindow().getDecorView().getFocusables(View.FOCUS_DOWN)) {
            // Clicks every focusable TextView whose text equals the label. Choosing a row must
            // finish the screen, as asserted next.
            if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) v.performClick();
        }
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void listsTheVisibleInputsHdmiFirstAndOpensEachAsConfigured() throws Exception {
        // The short component "com.example.tv/.Switch" expands to the package plus ".Switch". The
        // entry "HW2 = 3" sends 3 as the "input" extra for the input whose id ends in HW2.
        writeConfig("{\"live_tv_package\":\"com.example.live\",\"input_action\":\"com.example.tv/.Switch\","
                + "\"input_sources\":[\"HW2 = 3\"]}");
        plug(input("com.example.tv/.Tuner", TvInputInfo.TYPE_TUNER, "Antenna"),
                input("com.example.tv/.Hdmi/HW2", TvInputInfo.TYPE_HDMI, "HDMI 2"),
                input("com.example.tv/.Hdmi/HW1", TvInputInfo.TYPE_HDMI, "HDMI 1"),
                input("com.example.tv/.Hdmi/HW3", TvInputInfo.TYPE_HDMI, "Game"));
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                "tv_input_hidden_inputs", Uri.encode("com.example.tv/.Hdmi/HW3"));
        AuraInputsActivity screen = openInputs();
        // HDMI inputs are listed by label before the tuner, whatever order the service reports
        // them in.
        assertEquals(Arrays.asList("Inputs", "HDMI 1", "HDMI 2", "Antenna"), Tv.texts(screen.getWindow().getDecorView()));

        Intent hdmi = choose(screen, "HDMI 2");
        assertEquals(new ComponentName("com.example.tv", "com.example.tv.Switch"), hdmi.getComponent());
        assertEquals(3, hdmi.getIntExtra("input", -1));
        assertTrue((hdmi.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Intent tuner = choose(openInputs(), "Antenna");
        // A tuner opens the channel list with a view intent aimed at the configured live TV
        // package.
        assertEquals(Intent.ACTION_VIEW, tuner.getAction());
        assertEquals(TvContract.Channels.CONTENT_URI, tuner.getData());
        assertEquals("com.example.live", tuner.getPackage());
    }

    @Test
    public void withoutConfigAnInputOpensItsPassthroughChannelAndNoInputsIsSaid() {
        plug(input("com.example.tv/.Hdmi/HW1", TvInputInfo.TYPE_HDMI, "HDMI 1"));
        Intent hdmi = choose(openInputs(), "HDMI 1");
        // Without config, an input opens its passthrough channel URI with the channel item type
        // and no target package.
        assertEquals(TvContract.buildChannelUriForPassthroughInput("com.example.tv/.Hdmi/HW1"), hdmi.getData());
        assertEquals("vnd.android.cursor.item/channel", hdmi.getType());
        assertNull(hdmi.getPackage());

        tv.inputs.clear();
        AuraInputsActivity none = Robolectric.buildActivity(AuraInputsActivity.class).setup().get();
        assertEquals(Arrays.asList("Inputs", "No inputs found"), Tv.texts(none.getWindow().getDecorView()));
        // With no inputs, the screen stays open to say so instead of finishing.
        assertFalse(none.isFinishing());
    }

    @Test
    public void configJsonHidesAndRenamesAppsAndTheNextSyncTakesItsSettings() throws Exception {
        Tv.addApp("com.example.films", "Films");
        Tv.addApp("com.example.music", "Music");
        // The hidden_apps entry hides Music, and the app_labels entry renames Films to Cinema on
        // the home screen.
        writeConfig("{\"hidden_apps\":[\"com.example.music\"],\"app_labels\":{\"com.example.films\":\"Cinema\"}}");
        AuraActivity home = Tv.startHome();
        List<String> shown = Tv.texts(home.getWindow().getDecorView());
        assertTrue(shown.contains("Cinema"));
        assertFalse(shown.contains("Films") || shown.contains("Music"));

        writeConfig("{\"aura_theme\":2,\"aura_hidden\":[\"com.example.films\"]}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The single-thread executor runs tasks in order, so waiting for an empty task ensures the
        // sync queued before it has finished.
        LauncherHelper.singleThreadExecutor.submit(() -> { }).get();
        assertEquals(2, home.prefs.getInt("aura_theme", 0));
        assertEquals(new HashSet<>(Arrays.asList("com.example.films")), home.getHiddenApps());

        writeConfig("{broken");
        // Unreadable JSON gives a home screen with neither the hiding nor the renaming, while the
        // theme already saved in preferences stays at 2.
        shown = Tv.texts(Tv.startHome().getWindow().getDecorView());
        assertTrue(shown.contains("Music"));
        assertFalse(shown.contains("Cinema"));
        assertEquals(2, home.prefs.getInt("aura_theme", 0));
    }
}
