/*
 * Runs one launcher action on the AuraActivity it was built with, picked by an integer kind that
 * is fixed at construction. Most branches build a ThemedDialogBuilder dialog and pass the
 * activity, along with the dialog's inputs, to a listener object that is called when a button is
 * pressed. Other branches start an "aura-license" thread running a TaskRunnable that is paired
 * with a ResultRouter, clear the stored history, or start another screen. Nothing is shared
 * between runs except static state on LauncherHelper, HistoryStore and RootTvHelper.
 */
package app.launcher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import aura.tv.launcher.AuraActivity;
import aura.tv.launcher.AuraInputsActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;

public final class ActivityActionTask implements Runnable {
	public final AuraActivity activity;
	/**
	 * Selects the branch in run: 0 to 10 each have their own case, and any other value, including
	 * a negative one, falls to default.
	 */
	public final int                action;
	public ActivityActionTask(AuraActivity target, int kind) {
		activity        = target;
		action          = kind;
	}

	// The behaviour comes from the action kind captured when the task was created.
	@Override public final void run() {
		switch (action) {
		// Dialog for remapping a remote button.
		case 0: { final AuraActivity a = activity; {
					// A one-element array lets the listeners built below refer to the dialog
					// before it exists. It stays null until show() returns and its result is
					// stored at 40.
					final AlertDialog[] dialogRef = new AlertDialog[1];
					final LicenseCodeSaver learnListener = new LicenseCodeSaver(a, dialogRef, 1);
					// Kept in a static field so code outside this dialog can reach it. The same
					// object is also given to the key and dismiss listeners, so all three share
					// one instance.
					LauncherHelper.keyTeachCallback = learnListener;
					// The message depends on isAccessibilityEnabled: only when it returns true is
					// the last key description appended.
					String msg = LauncherHelper.isAccessibilityEnabled(a)
							? LauncherHelper.pickLocalized("Помощник кнопок включён. Нажмите кнопку, которую хотите переназначить. Последняя кнопка, которую он видел: ", "The button helper is on. Press the button to remap. The last button it saw: ") + a.lastKeyDescription()
							: LauncherHelper.pickLocalized("Помощник кнопок на ТВ выключен, поэтому кнопки пульта не видны. Включите его в телефонном приложении: «Главный экран» → «Помощник кнопки «Домой»».", "The button helper is off, so the remote's buttons are not seen. Switch it on in the phone app.");
					dialogRef[0] = new ThemedDialogBuilder(a)
							.setTitle(LauncherHelper.pickLocalized("Переназначить кнопку", "Remap a button"))
							.setMessage(msg)
							.setNeutralButton(LauncherHelper.pickLocalized("Сбросить все", "Clear all"),
									new ConfirmClickListener(a, 2))
							.setNegativeButton(android.R.string.cancel, null)
							.setOnKeyListener(new KeyDismissListener(learnListener, 1))
							.setOnDismissListener(new DialogDismissListener(learnListener, 1))
							.show(); } return; }
		case 1: { final AuraActivity a = activity; {
					// True when search is currently enabled, so the dialog offers to turn it off.
					// False offers to bring it back. The same flag is handed to
					// AdbConnectListener.
					final boolean off = a.isSearchEnabled();
					final ArrayList list = a.listInstalledSearchApps(false);
					// An empty list gives only a toast and no dialog, so AdbConnectListener never
					// receives an empty list.
					if (list.isEmpty())
						Toast.makeText(a, LauncherHelper.pickLocalized("Приложение поиска Google на этом ТВ не найдено",
								"No Google search app on this TV"), Toast.LENGTH_LONG).show();
					else
						new ThemedDialogBuilder(a)
								.setTitle(LauncherHelper.pickLocalized(off ? "Отключить поиск Google" : "Вернуть поиск Google",
										off ? "Turn Google search off" : "Bring Google search back"))
								.setMessage(LauncherHelper.pickLocalized(off
										? "AURA отключит только окно голосового поиска Google через ADB телевизора (нужна «Отладка по сети» и права root у ADB). Распознаватель речи Google остаётся, голос AURA продолжит работать. Вернуть можно этой же кнопкой."
										: "AURA снова включит приложение поиска Google и перестанет быть ассистентом.",
										off
										? "AURA will turn off only Google's voice search window through this TV's ADB (needs ADB over network with root rights). Google's speech recogniser stays, so AURA voice keeps working. The same button brings it back."
										: "AURA will switch the Google search app back on and stop being the assistant."))
								.setPositiveButton(LauncherHelper.pickLocalized(off ? "Отключить" : "Вернуть",
										off ? "Turn off" : "Bring back"),
										new AdbConnectListener(a, off, list))
								.setNegativeButton(android.R.string.cancel, null).show(); } return; }
		case 2: { final AuraActivity a = activity; {
					Toast.makeText(a, LauncherHelper.pickLocalized("Проверяю…", "Checking…"), Toast.LENGTH_SHORT).show();
					// The toast is shown first. The check runs off the UI thread as TaskRunnable
					// kind 10, with ResultRouter kind 1 passed to it.
					ResultRouter router = new ResultRouter(a, 1);
					new Thread(new TaskRunnable(a, router, 10),
							"aura-license").start(); } return; }
		case 3: { final AuraActivity a = activity; {
					// An EditText typed as TextView. DialogClickHandler mode 1 gets the field
					// itself, not its text, so the text is taken only when OK is pressed.
					final TextView field = new EditText(a);
					field.setSingleLine(true);
					field.setHint("XXXX-XXXX-XXXX");
					new ThemedDialogBuilder(a)
							.setTitle(LauncherHelper.pickLocalized("Код активации", "Activation code"))
							.setView(field)
							.setPositiveButton(android.R.string.ok,
									new DialogClickHandler(a, field, 1))
							.setNegativeButton(android.R.string.cancel, null).show(); } return; }
		case 4: { final AuraActivity a = activity; {
					final TextView input = new EditText(a);
					input.setSingleLine(true);
					// Prefilled with the stored city name, or left empty when none has been saved.
					input.setText(LauncherHelper.getLauncherPrefs(a)
							.getString("aura_weather_name", ""));
					new ThemedDialogBuilder(a)
							.setTitle(LauncherHelper.pickLocalized("Город для погоды", "City for the weather"))
							.setView(input)
							.setPositiveButton(android.R.string.ok,
									new DialogClickHandler(a, input, 0))
							.setNegativeButton(android.R.string.cancel, null).show(); } return; }
		// The activity builds the choice list from the package names of the visible apps, and
		// ResultRouter kind 0 is passed in for the outcome.
		case 5: { final AuraActivity a = activity; a.showMultiChoiceDialog(
						LauncherHelper.pickLocalized("Приложения на главном экране", "Apps on Home"),
						AuraActivity.packageNames(a.getVisibleApps()),
						new ResultRouter(a, 0)); return; }
		case 6: { final AuraActivity a = activity; {
					final TreeMap<String,String> candidates = a.getLabeledKeyMap();
					final ArrayList<String> pkgs = new ArrayList<>(candidates.keySet());
					// The TreeMap keys arrive in key order; LabelComparator mode 1 re-sorts them
					// using the map.
					Collections.sort(pkgs, new LabelComparator(candidates, 1));
					if (pkgs.isEmpty())
						Toast.makeText(a, LauncherHelper.pickLocalized("Нет подходящих приложений", "No suitable apps"),
								Toast.LENGTH_LONG).show();
					else {
						// labels and checked are parallel to pkgs by index. A row starts ticked
						// when its source is not hidden. The same checked array object goes to
						// both the list view and the OK listener.
						final String[] labels = new String[pkgs.size()];
						final boolean[] checked = new boolean[pkgs.size()];
						for (int i = 0; i < pkgs.size(); i++) {
							labels[i]  = candidates.get(pkgs.get(i));
							checked[i] = !HistoryStore.isSourceHidden(a, pkgs.get(i));
						}
						new ThemedDialogBuilder(a)
								.setTitle(LauncherHelper.pickLocalized("Приложения для истории", "Apps for history"))
								.setView(a.createChoiceListView(labels, checked))
								.setPositiveButton(android.R.string.ok,
										new ChannelDialogListener(a, pkgs, checked, 0))
								.setNegativeButton(android.R.string.cancel, null).show();
					} } return; }
		case 7: { final AuraActivity a = activity;
					// Locking on HistoryStore.class serialises this write with any other code that
					// holds the same lock. The write replaces the saved history with an empty
					// array.
					synchronized (HistoryStore.class) {
						HistoryStore.saveHistory(a, new JSONArray(), false);
					}
					// The "aura_root_hidden" preference is removed as well, and then the screen is
					// rebuilt with the "row:histclear" tag.
					LauncherHelper.getLauncherPrefs(a).edit().remove("aura_root_hidden").apply();
					a.rebuildScreen("row:histclear"); return; }
		case 8: { final AuraActivity a = activity; {
					final ArrayList<RowConfig> rootRows = new ArrayList<>();
					// The unchecked cast assumes RootTvHelper.rows holds RowConfig. Rows titled
					// WATCH_NEXT are left out of the list.
					for (RowConfig row : (List<RowConfig>) RootTvHelper.rows)
						if (!"WATCH_NEXT".equals(row.title))
							rootRows.add(row);
					if (rootRows.isEmpty()) {
						// Read before clearCache, so the hint reflects whether an earlier scan had
						// recorded an error time. The refresh then runs with ResultRouter kind 7,
						// and the user has to press again to see the list.
						boolean scanned = RootTvHelper.lastErrorTime != 0;
						RootTvHelper.clearCache();
						RootTvHelper.refreshRootTvChannels(a, new ResultRouter(a, 7), true);
						String hint = scanned
								? LauncherHelper.pickLocalized("Каналов нет: нужен root (ADB от root) и приложения с рекомендациями", "No channels: needs root (ADB as root) and apps with recommendations")
								: LauncherHelper.pickLocalized("Загружаю каналы из системной базы… нажмите ещё раз через несколько секунд", "Loading the channels from the system base… press again in a few seconds");
						Toast.makeText(a, hint, Toast.LENGTH_LONG).show();
					} else {
						final String[] labels = new String[rootRows.size()];
						final boolean[] checked = new boolean[rootRows.size()];
						for (int i = 0; i < rootRows.size(); i++) {
							RowConfig row = rootRows.get(i);
							String app = a.getAppLabel(row.subtitle);
							// Example: with app "Films", a title of "Top" and 3 items, the label
							// is "Films • Top (3)". A title of "Films Top", or an empty app label,
							// gives just "Films Top (3)".
							labels[i]  = (app.isEmpty() || row.title.startsWith(app) ? "" : app + " • ")
									+ row.title + " (" + row.items.size() + ")";
							checked[i] = RootTvHelper.isChannelEnabled(a, row);
						}
						new ThemedDialogBuilder(a)
								.setTitle(LauncherHelper.pickLocalized("Каналы рекомендаций", "Recommendation channels"))
								.setView(a.createChoiceListView(labels, checked))
								.setPositiveButton(android.R.string.ok,
										new ChannelDialogListener(a, rootRows, checked, 1))
								.setNegativeButton(android.R.string.cancel, null).show();
					} } return; }
		case 9: { final AuraActivity a = activity; {
					// Returns silently unless the activity is active, on tab 2, with selectedSection
					// 6, and not yet licensed. Only then is the check thread started, with
					// ResultRouter kind 3.
					if (!a.isActive() || a.currentTab != 2
							|| a.selectedSection != 6
							|| License.isLicensed(a))
						return;
					ResultRouter router = new ResultRouter(a, 3);
					new Thread(new TaskRunnable(a, router, 10),
							"aura-license").start(); } return; }
		case 10: { final Context c = activity; c.startActivity(new Intent(c, AuraInputsActivity.class)); return; }
		// Every unmatched kind clears the search query and shows tab 2. Passing null to
		// rebuildScreen gives it no tag.
		default: { final AuraActivity a = activity; a.currentTab = 2;
					a.searchQuery = "";
					a.rebuildScreen(null); } return; } }
}
