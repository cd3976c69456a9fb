/*
 * Click handler shared by many views. The constructor's kind picks the branch, and each branch
 * casts activity and payload to the types it expects, so kind, activity and payload must be given
 * consistently. Kinds: 0 a content card, 1 a shortcut from an intent URI, 2 an app, 3 a TV input
 * from AuraInputsActivity, 4 a search result package, 5 a ready intent, and any other value a
 * suggestion typed into the search box.
 */
package app.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import aura.tv.launcher.AuraActivity;
import aura.tv.launcher.AuraInputsActivity;
import aura.tv.launcher.AuraSearchActivity;

/// Click handler for cards, shortcuts, apps, TV inputs, search results and suggestions, dispatched
/// by [kind].
public final class ActionClickListener implements View.OnClickListener {
  public final Object payload;
  public final Activity activity;
  public final int kind;

  public ActionClickListener(Activity activity, Object payload, int kind) {
    this.kind = kind;
    this.activity = activity;
    this.payload = payload;
  }

  @Override
  public final void onClick(View ignored) {
    Object payload = this.payload;
    Activity activity = this.activity;
    switch (this.kind) {
      case 0:
        AuraActivity aura = (AuraActivity) activity;
        CardState item = (CardState) payload;
        // A card whose stored intent URI cannot be turned into an intent does nothing.
        Intent intent = HistoryStore.toIntent(item.intentUri);
        if (intent != null) {
          // A bare MAIN intent without data cannot resume content, so the card falls back to a
          // search for its title.
          if (intent.getData() == null && "android.intent.action.MAIN".equals(intent.getAction())) {
            intent = null;
            String videoPackage = null;
            // packageName is preferred; fallbackPackage is used only when packageName is null or
            // lacks youtube.
            if (item.packageName != null && item.packageName.contains("youtube")) {
              videoPackage = item.packageName;
            } else if (item.extra != null && item.extra.contains("youtube")) {
              videoPackage = item.extra;
            }
            if (videoPackage != null && item.title != null && !item.title.isEmpty()) {
              Intent searchIntent =
                  new Intent(
                          Intent.ACTION_VIEW,
                          Uri.parse(
                              "https://www.youtube.com/results?search_query="
                                  + Uri.encode(item.title)))
                      .setPackage(videoPackage);
              // The search intent is kept only if some activity in that package resolves it.
              if (aura.getPackageManager().resolveActivity(searchIntent, 0) != null) {
                intent = searchIntent;
              }
            }
            // Without a usable video app, the title goes to AuraSearchActivity as the query extra;
            // a null title is passed on as null.
            if (intent != null) {
              aura.startActivitySafely(intent);
            } else {
              aura.startActivity(
                  new Intent(aura, AuraSearchActivity.class).putExtra("query", item.title));
            }
          } else {
            String pkg = item.packageName;
            String title = item.title;
            // A null package or title is stored as an empty string.
            aura
                .getSharedPreferences("launcher_settings", Context.MODE_PRIVATE)
                .edit()
                .putString("aura_card_pkg", pkg == null ? "" : pkg)
                .putString("aura_card_title", title == null ? "" : title)
                .apply();
            long resumePos = item.position;
            // A saved history entry with the same package and title overrides the card's own
            // position.
            CardState historyEntry = HistoryStore.findHistoryEntry(aura, item.packageName, item.title);
            if (historyEntry != null) {
              resumePos = historyEntry.position;
            }
            // Resume extras are added only for intents with data and a positive position; the long
            // is cast to int for both startfrom and position.
            if (intent.getData() != null && resumePos > 0) {
              int resume = (int) resumePos;
              intent.putExtra("startfrom", resume).putExtra("position", resume);
            }
            // CLEAR_TASK together with NEW_TASK starts the target in a fresh task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Intent[] intentArray = new Intent[] {intent};
            TaskRunnable launchTask = new TaskRunnable(aura, intentArray, 2);
            Uri playUri = intent.getData();
            String hash = AuraUtil.extractHash(playUri);
            // With no hash in the data URI, the launch runs at once on this thread. Otherwise a
            // toast is shown, and MediaLaunchTask receives the intent, hash, card and the same
            // launchTask on a named background thread.
            if (hash == null) {
              launchTask.run();
            } else {
              Toast.makeText(
                      aura,
                      LauncherHelper.pickLocalized(
                          "Подключаю торрент…",
                          "Connecting the torrent…"),
                      Toast.LENGTH_SHORT)
                  .show();
              new Thread(
                      new MediaLaunchTask(aura, intent, hash, item, intentArray, launchTask, 2),
                      "aura-torr-wake")
                  .start();
            }
          }
        }
        break;
      case 1:
        activity.getClass();
        ItemInfo shortcut = (ItemInfo) payload;
        shortcut.getClass();
        Intent shortcutIntent = null;
        try {
          // className holds an intent URI here; any parse failure leaves shortcutIntent null and the
          // click does nothing.
          shortcutIntent =
              Intent.parseUri(shortcut.className, Intent.URI_INTENT_SCHEME)
                  .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (Exception e) {
        }
        if (shortcutIntent != null) {
          try {
            // A failed start shows a short Cannot open toast instead of propagating.
            activity.startActivity(shortcutIntent);
          } catch (RuntimeException e2) {
            Toast.makeText(
                    activity,
                    LauncherHelper.pickLocalized("Не удалось открыть", "Cannot open"),
                    Toast.LENGTH_SHORT)
                .show();
          }
        }
        break;
      case 2:
        ((AuraActivity) activity).launchApp((InstalledApp) payload);
        break;
      case 3:
        AuraInputsActivity self = (AuraInputsActivity) activity;
        self.getClass();
        TvInputInfo input = (TvInputInfo) payload;
        String inId = input.getId();
        boolean opened = false;
        try {
          // Tuner inputs open the channel list, through the configured TV app when tvAppPackage is
          // not empty.
          if (input.getType() == TvInputInfo.TYPE_TUNER) {
            Uri tunerUri = TvContract.Channels.CONTENT_URI;
            boolean hasLiveApp = !self.inputRegistry.livePackage.isEmpty();
            if (hasLiveApp) {
              try {
                self.launchIntent(
                    new Intent(Intent.ACTION_VIEW, tunerUri)
                        .setPackage(self.inputRegistry.livePackage));
                opened = true;
              } catch (ActivityNotFoundException
                  | SecurityException e) {
                // If the TV app rejects the view intent, its leanback launch intent is tried, or a
                // plain view intent when it has none; a failure there reaches the outer catch and
                // the toast.
                Intent leanback =
                    self.getPackageManager()
                        .getLeanbackLaunchIntentForPackage(self.inputRegistry.livePackage);
                self.startActivity(
                    (leanback == null ? new Intent(Intent.ACTION_VIEW, tunerUri) : leanback)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                opened = true;
              }
            } else {
              self.startActivity(
                  new Intent(Intent.ACTION_VIEW, tunerUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
              opened = true;
            }
          } else {
            // Hardware inputs are looked up by parent id when one is present, so a child input
            // shares its parent's index.
            String parentId =
                input.getParentId() != null
                    ? input.getParentId()
                    : inId;
            Integer hwIndex = AuraUtil.findIntProperty(parentId, self.inputRegistry.inputSources);
            try {
              Intent hwIntent = null;
              // A non-negative index with inputComponent set launches buildInputIntent with the
              // index as the input extra. No index together with a single-slash inputComponent
              // launches it bare, and a negative index skips both.
              if (hwIndex != null && hwIndex.intValue() >= 0
                  && !self.inputRegistry.inputAction.isEmpty()) {
                hwIntent =
                    self.buildInputIntent()
                        .putExtra("input", hwIndex.intValue());
                self.launchIntent(hwIntent);
                opened = true;
              } else if (hwIndex == null
                  && AuraUtil.hasSingleSlash(
                      self.inputRegistry.inputAction)) {
                self.launchIntent(self.buildInputIntent());
                opened = true;
              }
            } catch (ActivityNotFoundException | SecurityException ignored2) {
            }
            // Otherwise a passthrough channel URI is built; with uriScheme set, its scheme is
            // replaced, else the type is set to the channel item type.
            if (!opened) {
              Uri inputUri = TvContract.buildChannelUriForPassthroughInput(inId);
              Intent passthroughView =
                  self.inputRegistry.inputUriScheme.isEmpty()
                      ? new Intent(Intent.ACTION_VIEW)
                          .setDataAndType(inputUri, "vnd.android.cursor.item/channel")
                      : new Intent(
                          Intent.ACTION_VIEW,
                          inputUri.buildUpon().scheme(self.inputRegistry.inputUriScheme).build());
              // Tries, in order, the TV app package, then any handler, and finally
              // buildInputIntent with the passthrough data; each step runs only while nothing has
              // opened yet.
              boolean hasLiveApp = !self.inputRegistry.livePackage.isEmpty();
              if (hasLiveApp) {
                try {
                  self.launchIntent(
                      new Intent(passthroughView).setPackage(self.inputRegistry.livePackage));
                  opened = true;
                } catch (ActivityNotFoundException
                    | SecurityException discarded) {
                  /* fall through */
                }
              }
              if (!opened) {
                try {
                  self.launchIntent(passthroughView);
                  opened = true;
                } catch (ActivityNotFoundException
                    | SecurityException discarded) {
                  /* fall through */
                }
              }
              // This last attempt has no local catch, so a failure falls through to the outer
              // catch.
              if (!opened && !self.inputRegistry.inputAction.isEmpty()) {
                self.launchIntent(
                    self.buildInputIntent()
                        .setDataAndType(inputUri, "vnd.android.cursor.item/channel"));
                opened = true;
              }
            }
          }
        } catch (ActivityNotFoundException
            | SecurityException e) {
        }
        if (!opened) {
          Toast.makeText(
                  self,
                  LauncherHelper.pickLocalized(
                      "Не удалось открыть",
                      "Cannot open"),
                  Toast.LENGTH_SHORT)
              .show();
        }
        // The inputs screen closes whether or not something opened.
        self.finish();
        break;
      case 4:
        AuraSearchActivity a = (AuraSearchActivity) activity;
        ResultRow resultRow = (ResultRow) payload;
        // The leanback launch intent is preferred, with the normal launch intent as fallback; if
        // neither exists, the click does nothing.
        Intent baseIntent =
            a.getPackageManager().getLeanbackLaunchIntentForPackage(resultRow.packageName);
        if (baseIntent == null) {
          baseIntent = a.getPackageManager().getLaunchIntentForPackage(resultRow.packageName);
        }
        if (baseIntent != null) {
          a.openIntent(baseIntent);
        }
        break;
      case 5:
        AuraSearchActivity search = (AuraSearchActivity) activity;
        search.openIntent((Intent) payload);
        break;
      default:
        AuraSearchActivity s = (AuraSearchActivity) activity;
        // Placing the cursor after the text lets typing continue at the end of the suggestion.
        s.searchBox.setText((String) payload);
        EditText searchBox = s.searchBox;
        searchBox.setSelection(searchBox.length());
        break;
    }
  }
}
