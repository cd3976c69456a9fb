/*
 * Robolectric tests for AuraSearchActivity, opened with a "query" extra or fed through its search
 * box. A shadow SearchManager supplies SearchableInfo for each fake app, and an in-process
 * ContentProvider answers suggestion queries from the FILMS table. It has one "slow" authority
 * whose answer takes two minutes, so the timeout path can be tested. The helpers start the
 * activity, pump the main looper while the activity's background searches run, and find or click
 * views by their text. Tests that need web results start a WebStandIn and stop it in a finally
 * block.
 */
package aura.tv.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import aura.stubs.WebStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSearchManager;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/** The search screen's jobs (issue 6), from an intent with "query" or typing into the box. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchTest.Searchables.class)
public class SearchTest {
    /**
     * Suggestion rows in the provider's column order: text 1, text 2, intent data and card image.
     * Only the first row has an image, a local PNG given as a file URI. The nulls show how rows
     * missing columns are handled.
     */
    static final String[][] FILMS = {
        {"Film Noir", "1950", "kino://film/1", "file://" + new File("stubs/web/red.png").getAbsolutePath()},
        {"Filmmakers", "Documentary", "kino://film/2", null},
        {"film festival", null, null, null},
    };

    /** The searchable info of the TV's apps, which Robolectric's SearchManager does not keep. */
    @Implements(SearchManager.class)
    public static class Searchables extends ShadowSearchManager {
        static final HashMap<ComponentName, SearchableInfo> known = new HashMap<>();

        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName component) {
            // Returns null for any component that was not registered, so apps without a provider
            // get no SearchableInfo.
            return known.get(component);
        }
    }

    /** A suggestion provider: "kino" answers from FILMS, "slow" never answers. */
    public static class Provider extends ContentProvider {
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The "slow" authority blocks its query thread for 120 s. An interrupt makes it return
            // null, so a cancelled search ends early without rows.
            if (uri.getAuthority().equals("slow")) {
                try { Thread.sleep(120000); } catch (InterruptedException e) { return null; }
            }
            MatrixCursor rows = new MatrixCursor(new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
                    SearchManager.SUGGEST_COLUMN_INTENT_DATA, SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE});
            // A row is kept when the lowercased title contains the last path segment. The test
            // relies on that segment being the query text. For example, "fil" keeps all three
            // films, while "festival" keeps only "film festival".
            for (String[] film : FILMS) if (film[0].toLowerCase().contains(uri.getLastPathSegment())) rows.addRow(film);
            return rows;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Package-manager shadow used to register activities and intent filters for the fake apps.
     */
    ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());

    @Before
    public void tv() {
        // Each test starts from a fresh install with two plain apps and one app whose search
        // suggestions come from the "kino" authority.
        Tv.freshInstall();
        Searchables.known.clear();
        Tv.addApp("com.example.films", "Films Plus");
        Tv.addApp("com.example.music", "Music");
        addProvider("com.example.kino", "Kino", "kino");
    }

    /** An app with a SEARCH activity whose suggestions come from the provider at authority. */
    void addProvider(String pkg, String label, String authority) {
        // Builds a SearchableInfo by writing a Parcel in the order that SearchableInfo.CREATOR
        // reads it: a leading int, the component, ten zero ints, then the authority string. If the
        // order or count changes, the fields are read out of place.
        Tv.addApp(pkg, label);
        ComponentName search = addActivity(pkg, ".Search", new IntentFilter(Intent.ACTION_SEARCH));
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(0);
        ComponentName.writeToParcel(search, parcel);
        for (int i = 0; i < 10; i++) parcel.writeInt(0);
        parcel.writeString(authority);
        // Rewinds the parcel so the creator reads from the first written value; without this it
        // would start reading at the end.
        parcel.setDataPosition(0);
        Searchables.known.put(search, SearchableInfo.CREATOR.createFromParcel(parcel));
        // Registers the provider under this authority so the activity's suggestion queries reach
        // Provider.query.
        Robolectric.setupContentProvider(Provider.class, authority);
    }

    ComponentName addActivity(String pkg, String cls, IntentFilter filter) {
        ComponentName c = new ComponentName(pkg, pkg + cls);
        pm.addActivityIfNotPresent(c);
        // Adds CATEGORY_DEFAULT because implicit intents resolved by the package manager only
        // match filters that carry this category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(c, filter);
        return c;
    }

    static AuraSearchActivity search(Intent intent) {
        // Runs the activity through setup, then gives the main looper 400 ms. That covers the
        // typing delay, which the typing test places between 300 and 360 ms, so the first results
        // are on screen when the helper returns.
        AuraSearchActivity a = Robolectric.buildActivity(AuraSearchActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return a;
    }

    static AuraSearchActivity search(String query) {
        return search(new Intent(RuntimeEnvironment.getApplication(), AuraSearchActivity.class).putExtra("query", query));
    }

    /** Lets the main thread run until the condition holds, while the search pool works. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // Sleeps in real time so the background pool can make progress, and idles the main looper
        // so its posted results are drawn. The wait is capped at 400 rounds of 25 ms, about 10 s,
        // and the final assertion fails the test if the condition never holds.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The view showing text (or the card holding it) under root. */
    static View find(View root, String text) {
        // A depth-first search that returns the first TextView whose text equals the given text
        // exactly; it returns null if there is none.
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Climbs from the matching text to the nearest ancestor that has a click listener, such as a
     * result card, and clicks it. The text must be on screen and have a clickable ancestor.
     */
    static void click(View root, String text) {
        View v = find(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    static String waiting(AuraSearchActivity a) {
        // The waiting line counts as empty once the activity has removed it from the layout, so ""
        // means no search is still pending.
        return a.waitingView.getParent() == null ? "" : a.waitingView.getText().toString();
    }

    @Test
    public void typingSearchesAppsThenEachProviderAsItAnswers() throws Exception {
        // Adds a second provider that never answers, so the Kino results can be checked while the
        // waiting line still names "Slow".
        addProvider("com.example.slow", "Slow", "slow");
        // An empty query shows only the hint.
        AuraSearchActivity a = search("");
        assertEquals("[Type at least two letters]", Tv.texts(a.resultsContainer).toString());
        a.searchBox.setText("fil");
        // After 300 ms the hint is still shown, and after 60 ms more the search has run. This
        // places the typing delay between 300 and 360 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(Tv.texts(a.resultsContainer).contains("Type at least two letters"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals("«fil»", a.titleView.getText().toString());
        // Section 0 is the Apps row: "Films Plus" matches "fil" and "Music" does not.
        assertEquals("Apps", Tv.texts(a.sectionRow(0)).get(0));
        assertTrue(Tv.texts(a.sectionRow(0)).contains("Films Plus"));
        assertFalse(Tv.texts(a.sectionRow(0)).contains("Music"));
        until(() -> find(a.resultsContainer, "Film Noir") != null);
        assertEquals("Still searching: Slow…", waiting(a));
        // Section 2 holds the Kino provider's results: the provider label, then each film's first
        // and second text, with null second lines left out.
        assertEquals("[Kino, Film Noir, 1950, Filmmakers, Documentary, film festival]", Tv.texts(a.sectionRow(2)).toString());
        // The poster is the first child of the card that holds the title. It loads asynchronously
        // from the file URI, so the test waits for its drawable.
        ImageView poster = (ImageView) ((ViewGroup) find(a.resultsContainer, "Film Noir").getParent()).getChildAt(0);
        until(() -> poster.getDrawable() != null);
        click(a.resultsContainer, "Filmmakers");
        // Clicking a suggestion opens its intent data, limited to the provider's package.
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals("kino://film/2", opened.getDataString());
        assertEquals("com.example.kino", opened.getPackage());
        // Clicking the provider label opens the provider app itself.
        click(a.resultsContainer, "Kino");
        assertEquals("com.example.kino", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
        // The provider that never answers is given up after 45 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        // After 45 s the slow search is dropped: the waiting line goes away and the static
        // runningSearches set is left empty.
        assertEquals("", waiting(a));
        assertTrue(AuraSearchActivity.runningSearches.isEmpty());
    }

    @Test
    public void youtubeResultsComeFromTheDataApiElseFromYoutubeSearch() throws Exception {
        ComponentName youtube = Tv.addApp("com.google.android.youtube.tv", "YouTube");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addDataScheme("https");
        links.addDataAuthority("www.youtube.com", null);
        addActivity(youtube.getPackageName(), ".Watch", links);
        File config = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "config.json");
        try (FileWriter w = new FileWriter(config)) { w.write("{\"youtube_api_key\": \"key-1\"}"); }
        WebStandIn web = WebStandIn.start();
        try {
            AuraSearchActivity a = search("rock night");
            until(() -> find(a.resultsContainer, "Rock & Roll Night: Live") != null);
            assertTrue(Tv.texts(a.sectionRow(2)).containsAll(java.util.List.of("YouTube", "Blue Room")));
            ImageView thumb = (ImageView) ((ViewGroup) find(a.resultsContainer, "Rock & Roll Night: Live").getParent()).getChildAt(0);
            until(() -> thumb.getDrawable() != null);
            click(a.resultsContainer, "Rock & Roll Night: Live");
            Intent watch = shadowOf(a).getNextStartedActivity();
            // The clicked video opens as a watch URL in the YouTube package.
            assertEquals("https://www.youtube.com/watch?v=Rk9nR0llN8t", watch.getDataString());
            assertEquals("com.google.android.youtube.tv", watch.getPackage());
            assertTrue(config.delete());
            a.searchBox.setText("mountain trail");
            // 400 ms covers the typing delay before the new search starts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            until(() -> find(a.resultsContainer, "Mountain Trail Timelapse") != null);
            assertNotNull(find(a.resultsContainer, "Calm Nature"));
            assertEquals("", waiting(a));
        } finally {
            web.stop();
        }
    }

    @Test
    public void playersGetADirectEntryForTheQuery() {
        Tv.addApp("com.example.player", "Player");
        // Any app with a MEDIA_PLAY_FROM_SEARCH activity gets an entry for the current query.
        addActivity("com.example.player", ".Play", new IntentFilter("android.media.action.MEDIA_PLAY_FROM_SEARCH"));
        AuraSearchActivity a = search("ocean waves");
        click(a.resultsContainer, "Search «ocean waves» in Player");
        // The entry starts that action with the query as an extra, limited to the player's
        // package.
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals("android.media.action.MEDIA_PLAY_FROM_SEARCH", play.getAction());
        assertEquals("ocean waves", play.getStringExtra("query"));
        assertEquals("com.example.player", play.getPackage());
    }

    @Test
    public void enterOpensTheAppOfThatNameElseSearchesAtOnce() {
        AuraSearchActivity a = search("");
        // The padded " music " still opens the Music app, so the entered text is expected to be
        // trimmed and compared with app names without case.
        a.searchBox.setText(" music ");
        a.searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("com.example.music", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
        // "films" is not the full name of any app, since the app is "Films Plus", so nothing
        // opens. Instead the search runs at once, within 350 ms.
        a.searchBox.setText("films");
        a.searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertNull(shadowOf(a).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertTrue(Tv.texts(a.sectionRow(0)).contains("Films Plus"));
    }

    @Test
    public void homeButtonGoesHomeAndASuggestionChipFillsTheBox() throws Exception {
        AuraSearchActivity a = search("festival");
        until(() -> find(a.resultsContainer, "film festival") != null);
        // Clicking a row that has no intent data fills the search box with its text instead of
        // starting anything.
        click(a.resultsContainer, "film festival");
        assertEquals("film festival", a.searchBox.getText().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
        ArrayList<View> home = new ArrayList<>();
        // The Home button is found by its content description, not its text.
        a.getWindow().getDecorView().findViewsWithText(home, "Home", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        home.get(0).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertTrue(intent.hasCategory(Intent.CATEGORY_HOME));
        // The intent must carry the HOME category and resolve to AuraActivity. The search screen
        // also finishes.
        assertEquals(AuraActivity.class.getName(), a.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        assertTrue(a.isFinishing());
    }

    @Test
    public void afterTheTrialOnlyAppNamesAreSearched() {
        // Sets the trial start eight days back (8 * 24 * 3600 * 1000 ms), directly in the
        // "aura_license" preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("aura_license", 0).edit()
                .putLong("start", System.currentTimeMillis() - 8L * 24 * 3600 * 1000).commit();
        Tv.addApp("com.example.player", "Film Player");
        addActivity("com.example.player", ".Play", new IntentFilter("android.media.action.MEDIA_PLAY_FROM_SEARCH"));
        AuraSearchActivity a = search("film");
        // With an expired trial only the Apps section is built, even for the player that would
        // otherwise get a query entry. Each app is followed by its "Open the app" text.
        assertEquals("[Apps, Films Plus, Open the app, Film Player, Open the app]", Tv.texts(a.sectionRow(0)).toString());
        assertTrue(Tv.texts(a.resultsContainer).get(5).startsWith("Searching through the apps and videos comes with the licence"));
        // Six texts in all: the five in the Apps row, and at index 5 the notice that gates the
        // wider search.
        assertEquals(6, Tv.texts(a.resultsContainer).size());
        // No provider is awaited and no background search is started.
        assertTrue(a.waitingFor.isEmpty());
        assertTrue(AuraSearchActivity.runningSearches.isEmpty());
    }
}
