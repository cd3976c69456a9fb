/*
 * Drives the launcher's watch history end to end under Robolectric. play() registers a session for
 * a package with the session manager shadow, and connect() starts MediaWatcher as a listener.
 * waitFor() then pumps the main looper until settled() shows the watcher's queues are empty. What
 * it records sits as a JSON array under aura_history in the launcher prefs, which history(),
 * cover() and entry() read back. Tests build the home activity, find cards by tag through tile()
 * and check their texts, their cover colour via poster(), the intent a click starts and the
 * exported file.
 */
package aura.tv.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.launcher.AuraUtil;
import app.launcher.HistoryStore;
import app.launcher.RootTvHelper;

import aura.stubs.AdbdStandIn;
import aura.stubs.TorrentStandIn;
import aura.stubs.WebStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

/**
 * Watch history: MediaWatcher records what plays in two apps (their start from the adbd stand-in's
 * recents, the torrent server's file and poster, covers from the web stand-in), and the home tab's
 * Watch next row shows it, resumes it, hides a program and exports it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchHistoryTest {
    /**
     * Forty-hex infohash, used in the magnet link given to the torrent server and in the stream
     * link below.
     */
    static final String LONG_ROAD = "805ee4e521ae95d060b5d339df8ab20cf5833ddc";
    /**
     * The stream URL expected for the torrent: the file name in the path, the infohash as link and
     * index=1. Launched intents and the export carry it with localhost replaced by 127.0.0.1.
     */
    static final String STREAM = "http://localhost:8090/stream/The.Long.Road.2019.1080p.mkv?link=" + LONG_ROAD + "&index=1&play";
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Created and started in tv() and stopped in off(), so every test gets its own servers; a test
     * may set fields such as root first, or stop one early.
     */
    AdbdStandIn adbd;
    TorrentStandIn torrents;
    WebStandIn web;

    /**
     * Runs before each test: a fresh install, one decode on the test thread, the three apps the
     * sessions belong to, then the servers, each started through bind() so a busy port is waited
     * out.
     */
    @Before
    public void tv() throws Exception {
        // a fresh install: the trial runs
        Tv.freshInstall();
        // Robolectric's native graphics look up their JNI classes with the JNIEnv of the thread that
        // loaded them, the first time a file is decoded: decode one here, before the cover threads do.
        File warm = new File(app.getCacheDir(), "warm");
        // One byte is enough: the file only has to reach the decoder once on this thread.
        Files.write(warm.toPath(), new byte[1]);
        BitmapFactory.decodeFile(warm.getPath());
        // The cards show these labels, as "Cinema" and "Torrents" in the first test.
        Tv.addApp("org.videolan.vlc", "VLC");
        Tv.addApp("com.example.cinema", "Cinema");
        Tv.addApp("com.example.torrents", "Torrents");
        adbd = new AdbdStandIn();
        torrents = new TorrentStandIn();
        bind(() -> { adbd.start(); return null; });
        bind(() -> { torrents.start(); return null; });
        // WebStandIn.start returns the running server, so bind() passes it back; the other two
        // starts are void and return null.
        web = bind(WebStandIn::start);
    }

    /**
     * Stops every server after each test so its port is free for the next one; AdbdStandIn.stop
     * joins its accepting thread for that reason.
     */
    @After
    public void off() throws Exception {
        adbd.stop();
        torrents.stop();
        web.stop();
    }

    @Test
    public void twoSessionsInTwoAppsBecomeTwoCardsWithTheirCovers() throws Exception {
        // The torrent server knows this magnet with a red poster URL, which becomes the VLC card's
        // cover since the VLC session has no art of its own.
        torrents.add("magnet:?xt=urn:btih:" + LONG_ROAD, "The Long Road", "https://image.tmdb.org/t/p/w342/red.png");
        MediaWatcher watcher = connect();
        play("com.example.cinema", "Северный ветер", "https://image.tmdb.org/t/p/w342/green.png", 0);
        // Waits until the Cinema entry's cover is cached as a file: URI before the next play, so
        // Cinema is recorded first and the later VLC entry becomes index 0.
        waitFor(0, () -> cover(0).startsWith("file:") && settled(watcher));
        play("org.videolan.vlc", "The Long Road", null, 0);
        play("com.example.torrents", "", null, 0); // no title: not recorded
        // Two entries, not three, shows the untitled session was skipped; index 0 being VLC with a
        // cached cover shows the newest entry comes first.
        waitFor(0, () -> history().length() == 2 && cover(0).startsWith("file:") && settled(watcher));

        // Stored entries use short keys: t title, k the playing package, v the app it was opened
        // from, u an intent that HistoryStore.toIntent rebuilds, p the cover.
        JSONObject vlc = history().getJSONObject(0);
        assertEquals("The Long Road", vlc.getString("t"));
        assertEquals("org.videolan.vlc", vlc.getString("k"));
        assertEquals("com.example.torrents", vlc.getString("v"));
        assertEquals(STREAM, String.valueOf(HistoryStore.toIntent(vlc.getString("u")).getData()));
        JSONObject cinema = history().getJSONObject(1);
        // Cinema has no opener recorded, and its intent names the player component instead of a
        // stream.
        assertEquals("", cinema.getString("v"));
        assertEquals("com.example.cinema/.PlayerActivity", HistoryStore.toIntent(cinema.getString("u")).getComponent().flattenToShortString());
        // One cached cover file per entry.
        assertEquals(2, new File(app.getFilesDir(), "covers").list().length);

        AuraActivity home = Tv.startHome();
        List<String> texts = Tv.texts(home.getWindow().getDecorView());
        // The VLC card comes right after the Watch next heading and shows the stream's file name
        // rather than the session title.
        assertEquals(texts.indexOf("Watch next") + 1, texts.indexOf("The.Long.Road.2019.1080p.mkv"));
        // A card's texts are its name, then the label of the app it was opened from, or of its own
        // app when there is none.
        assertEquals(List.of("The.Long.Road.2019.1080p.mkv", "Torrents"), Tv.texts(tile(home, "org.videolan.vlc|The Long Road")));
        assertEquals(List.of("Северный ветер", "Cinema"), Tv.texts(tile(home, "com.example.cinema|Северный ветер")));
        // Covers load asynchronously, so the colours are polled; poster() rounds them to pure red
        // and green.
        waitFor(0, () -> poster(tile(home, "org.videolan.vlc|The Long Road")) == Color.RED
                && poster(tile(home, "com.example.cinema|Северный ветер")) == Color.GREEN);
    }

    @Test
    public void openingACardResumesItInItsAppOrOnItsTorrentStream() throws Exception {
        MediaWatcher watcher = connect();
        play("com.example.cinema", "Северный ветер", null, 0);
        // VLC plays from 1,200,000 ms at speed 1.
        play("org.videolan.vlc", "The Long Road", null, 1200000);
        waitFor(0, () -> history().length() == 2 && settled(watcher));
        // the poller stores the position 30 s on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // entry() gives an empty object until VLC's entry exists, so optLong yields 0 and the wait
        // goes on; 30 s on, the position is 1,200,000 + 30,000 = 1,230,000.
        waitFor(0, () -> entry("org.videolan.vlc").optLong("x") > 0 && settled(watcher));
        assertEquals(1230000, entry("org.videolan.vlc").optLong("x"));

        AuraActivity home = Tv.startHome();
        tile(home, "org.videolan.vlc|The Long Road").performClick();
        // The click starts the activity asynchronously, hence the wait before reading it.
        waitFor(0, () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent stream = shadowOf(home).getNextStartedActivity();
        assertEquals(STREAM.replace("localhost", "127.0.0.1"), stream.getDataString());
        assertEquals(1230000, stream.getIntExtra("startfrom", 0));
        // the server did not run the torrent, so the card handed it the magnet link with its title
        assertEquals("The Long Road", torrents.torrents.get(LONG_ROAD).getString("title"));

        // Cinema was played from 0, so its card starts the player with no startfrom extra.
        tile(home, "com.example.cinema|Северный ветер").performClick();
        Intent cinema = shadowOf(home).getNextStartedActivity();
        assertEquals("com.example.cinema/.PlayerActivity", cinema.getComponent().flattenToShortString());
        assertFalse(cinema.hasExtra("startfrom"));
    }

    @Test
    public void aProgramHiddenFromItsMenuLeavesTheRowForGood() throws Exception {
        // As root, the adbd content query returns every package's rows, not only
        // com.android.shell's, so the TV's programs appear.
        adbd.root = true;
        Tv.startHome();
        // the home tab reads the TV's channels over adbd; they show when it is next built
        waitFor(1000, () -> !RootTvHelper.rows.isEmpty());
        AuraActivity home = Tv.startHome();
        // Tag of the TV program card for The Long Road, under the pop:rec: prefix.
        String card = "pop:rec:com.example.cinema|Cinema history|com.example.cinema|The Long Road";
        home.getWindow().getDecorView().findViewWithTag(card).performLongClick();
        // The long click opens the card's menu; its first item hides the program, and idling the
        // looper applies it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = Tv.texts(home.getWindow().getDecorView());
        assertFalse(texts.contains("The Long Road"));
        assertTrue(texts.contains("Северный ветер"));
        // A newly built home still leaves it out, so the hiding is stored, not just a change to
        // the views.
        AuraActivity again = Tv.startHome();
        assertTrue(Tv.texts(again.getWindow().getDecorView()).contains("Северный ветер"));
        assertFalse(Tv.texts(again.getWindow().getDecorView()).contains("The Long Road"));
    }

    @Test
    public void theHistoryIsExportedInReadableForm() throws Exception {
        MediaWatcher watcher = connect();
        // A 64x36 blue bitmap passed as session art with no URL; the export's file: cover shows it
        // was saved from the bitmap.
        Bitmap art = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        art.eraseColor(Color.BLUE);
        play("org.videolan.vlc", "The Long Road", art, 0);
        // read() returns "" until the export exists, so the wait can poll it.
        File export = new File(app.getExternalFilesDir(null), "history.json");
        waitFor(0, () -> settled(watcher) && read(export).contains("file:"));
        String text = read(export);
        // The file is pretty-printed with four-space indents; the whole text is the failure
        // message.
        assertTrue(text, text.contains("\n    \"title\": \"The Long Road\""));
        // Exported entries use readable keys instead of the stored short ones, with link and
        // component spelled out from the stored intent.
        JSONObject e = new JSONArray(text).getJSONObject(0);
        assertEquals("The Long Road", e.getString("name"));
        assertEquals("org.videolan.vlc", e.getString("app"));
        assertEquals("com.example.torrents", e.getString("opened_from"));
        assertEquals(cover(0), e.getString("cover"));
        assertEquals(STREAM.replace("localhost", "127.0.0.1"), e.getString("link"));
        assertEquals("org.videolan.vlc/org.videolan.vlc.gui.video.VideoPlayerActivity", e.getString("component"));
    }

    @Test
    public void theIdleDimWaitsWhileASessionPlays() {
        AuraActivity home = Tv.startHome();
        MediaController vlc = play("org.videolan.vlc", "The Long Road", null, 0);
        // Eleven minutes of looper time with a playing session leave no dim scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertFalse(home.dimScheduled);
        // Pausing the session, pressing a key and letting another 11 minutes pass schedules the
        // dim, so the playing state is what held it back.
        shadowOf(vlc).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 5000, 0f).build());
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertTrue(home.dimScheduled);
    }

    @Test
    public void aYoutubeSessionIsFoundByTitleOnceYoutubeIsLetIntoTheHistory() throws Exception {
        // YouTube is installed but left out of history until the setting below changes, so the
        // first play records nothing.
        Tv.addApp("com.google.android.youtube.tv", "YouTube");
        MediaWatcher watcher = connect();
        play("com.google.android.youtube.tv", "Ocean Waves 4K", null, 0);
        waitFor(0, () -> settled(watcher));
        assertEquals(0, history().length());
        // "Apps for history" edited, with nothing left out; the watcher's second look records it
        HistoryStore.getLauncherPrefs(app).edit().putString("aura_history_off", "").apply();
        // Sixteen seconds of looper time give the watcher time for its second look.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        waitFor(0, () -> cover(0).startsWith("file:") && settled(watcher));
        JSONObject e = history().getJSONObject(0);
        assertEquals("com.google.android.youtube.tv", e.getString("k"));
        // The entry's intent opens a watch URL that the watcher found for the title through the
        // web server.
        assertEquals("https://www.youtube.com/watch?v=Wv3sOc34nK0", String.valueOf(HistoryStore.toIntent(e.getString("u")).getData()));
    }

    @Test
    public void aCoverNotYetCachedIsFetchedAndTheRowClosesAfterTheTrialOrWhenOff() throws Exception {
        // An entry written straight into the prefs, with a remote cover URL and a bare VIEW
        // intent, its cover not yet cached.
        JSONObject entry = new JSONObject().put("t", "Северный ветер").put("k", "com.example.cinema")
                .put("p", "https://image.tmdb.org/t/p/w342/amber.png").put("u", "{\"a\":\"android.intent.action.VIEW\"}");
        HistoryStore.getLauncherPrefs(app).edit().putString("aura_history", new JSONArray().put(entry).toString()).apply();
        AuraActivity home = Tv.startHome();
        // The home fetches the cover itself; poster() rounds the decoded colour to yellow.
        waitFor(0, () -> poster(tile(home, "com.example.cinema|Северный ветер")) == Color.YELLOW);
        // A license start 8 * 86,400,000 ms back, eight days, ends the trial, and the Watch next
        // row is not built.
        app.getSharedPreferences("aura_license", 0).edit().putLong("start", System.currentTimeMillis() - 8 * 86400000L).apply();
        assertFalse(Tv.texts(Tv.startHome().getWindow().getDecorView()).contains("Watch next"));
        // With the trial restored, turning aura_history_on off removes the card as well.
        app.getSharedPreferences("aura_license", 0).edit().putLong("start", System.currentTimeMillis()).apply();
        HistoryStore.getLauncherPrefs(app).edit().putBoolean("aura_history_on", false).apply();
        assertFalse(Tv.texts(Tv.startHome().getWindow().getDecorView()).contains("Северный ветер"));
    }

    @Test
    public void nothingIsRecordedWhenTheTvsRecentsCannotBeRead() throws Exception {
        // With adbd down before the watcher connects, the recents cannot be read and the session
        // is not recorded.
        adbd.stop();
        MediaWatcher watcher = connect();
        play("com.example.cinema", "Северный ветер", null, 0);
        waitFor(0, () -> settled(watcher));
        assertEquals(0, history().length());
    }

    @Test
    public void aSeasonPacksTitleFindsAnEpisodeNotTheSample() throws Exception {
        // A season pack, registered with an empty poster.
        torrents.add("magnet:?xt=urn:btih:f986a169ae9fd77ef10e04536159f541858db34f", "Northern Wind", "");
        // findTorrentStream returns the stream URL in posterUri; the episode file is expected, not
        // a sample.
        String stream = AuraUtil.findTorrentStream("Northern Wind").posterUri;
        assertTrue(stream, stream.startsWith("http://localhost:8090/stream/Northern.Wind.S01E01.1080p.WEB-DL.mkv?"));
    }

    /** Connects the watcher as Android does once the listener is allowed. */
    MediaWatcher connect() {
        // create() runs onCreate; onListenerConnected is then called by hand, since nothing binds
        // the listener in a test.
        MediaWatcher watcher = Robolectric.buildService(MediaWatcher.class).create().get();
        watcher.onListenerConnected();
        return watcher;
    }

    /**
     * A session of pkg playing title from positionMs, with art as a link or a bitmap, which the TV's session manager reports. The
     * shadow's controller does not see the session's own metadata and state, so they are set on it.
     */
    MediaController play(String pkg, String title, Object art, long positionMs) {
        // getPackageName is overridden so the session and its controller belong to pkg, not to the
        // test app.
        Context player = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return pkg;
            }
        };
        MediaController c = new MediaSession(player, pkg).getController();
        MediaMetadata.Builder meta = new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title);
        // art picks the field: a String becomes the art URI, a Bitmap the art bitmap, null
        // neither.
        if (art instanceof String) meta.putString(MediaMetadata.METADATA_KEY_ART_URI, (String) art);
        if (art instanceof Bitmap) meta.putBitmap(MediaMetadata.METADATA_KEY_ART, (Bitmap) art);
        shadowOf(c).setMetadata(meta.build());
        shadowOf(c).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, positionMs, 1f).build());
        // Adding the controller makes it an active session, and idling the looper delivers that to
        // listeners.
        shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(c);
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    JSONArray history() {
        try {
            // A missing key reads as an empty array; a parse failure fails the test.
            return new JSONArray(HistoryStore.getLauncherPrefs(app).getString("aura_history", "[]"));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    String cover(int i) {
        // Returns "" for a missing index so callers can call startsWith while entries are still
        // arriving.
        return history().optJSONObject(i) == null ? "" : history().optJSONObject(i).optString("p");
    }

    JSONObject entry(String pkg) {
        for (int i = 0; i < history().length(); i++) {
            // The first entry for pkg, or an empty object whose optLong gives 0.
            if (history().optJSONObject(i).optString("k").equals(pkg)) return history().optJSONObject(i);
        }
        return new JSONObject();
    }

    static String read(File f) {
        try {
            // A missing file or a read error gives "", so waits can poll before the export is
            // written.
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
        } catch (java.io.IOException e) {
            return "";
        }
    }

    static View tile(AuraActivity home, String pkgAndTitle) {
        // Watch next cards are tagged pop:hist: then package|title; a missing card fails with that
        // key as the message.
        View tile = home.getWindow().getDecorView().findViewWithTag("pop:hist:" + pkgAndTitle);
        assertNotNull(pkgAndTitle, tile);
        return tile;
    }

    /** The colour in the middle of the card's cover, 0 while none is shown. */
    static int poster(View tile) {
        // The cover is the last child of the card's first child, the image drawn on top.
        ViewGroup poster = (ViewGroup) ((ViewGroup) tile).getChildAt(0);
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) poster.getChildAt(poster.getChildCount() - 1)).getDrawable();
        if (shown == null) return 0;
        Bitmap b = shown.getBitmap();
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        // Each channel snaps to 0 or 255: a red of 200 gives 200 / 128 * 255 = 255, and a red of
        // 100 gives 0. Scaled or compressed covers can therefore still equal Color.RED or
        // Color.GREEN.
        return Color.rgb(Color.red(c) / 128 * 255, Color.green(c) / 128 * 255, Color.blue(c) / 128 * 255);
    }

    static boolean settled(MediaWatcher w) {
        // True once pendingLaunches, pendingCovers, pendingAppCovers and youtubeKeys are all
        // empty, so history is read only after those queues drain.
        return w.pendingLaunches.isEmpty() && w.pendingCovers.isEmpty() && w.pendingAppCovers.isEmpty() && w.youtubeKeys.isEmpty();
    }

    /** Runs the main looper stepMs at a time until done holds. */
    static void waitFor(long stepMs, BooleanSupplier done) throws InterruptedException {
        // At most 600 rounds. With stepMs 0 each round only runs due main-looper tasks, and the 50
        // ms real sleep lets background threads progress, about 30 s before the timeout.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Starts a stand-in, waiting while another run on this machine holds its port. */
    static <T> T bind(Callable<T> start) throws Exception {
        // Up to 121 attempts 500 ms apart, about a minute, before the BindException is rethrown;
        // other errors pass straight out.
        for (int i = 0; ; i++) {
            try {
                return start.call();
            } catch (BindException busy) {
                if (i == 120) throw busy;
                Thread.sleep(500);
            }
        }
    }
}
