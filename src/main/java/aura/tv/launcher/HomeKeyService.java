/*
 * Accessibility service that watches foreground window changes and key events and redirects home
 * and microphone presses to this app's own activities. onServiceConnected clears the cached
 * launcher checks, registers two broadcast receivers, decides whether key filtering is needed and
 * posts a 60-second keep-alive. After that, onAccessibilityEvent switches key filtering per
 * foreground package and reacts when the assistant or a stock launcher comes to the front.
 * onKeyEvent routes key captures, user button mappings, the mic key and home keys. The static
 * volatile deadlines and lastVoiceTime coordinate timing, and delayed work runs on the main
 * looper.
 */
package aura.tv.launcher;

import app.launcher.HomeKeyTask;
import app.launcher.HomeKeyServiceTask;
import app.launcher.LauncherHelper;
import app.launcher.LicenseCodeSaver;
import app.launcher.NotificationHelper;
import app.launcher.ScreenStateReceiver;
import app.launcher.UiTask;
import app.launcher.VoiceSearchTask;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;
import java.util.Objects;

public class HomeKeyService extends AccessibilityService {
	
	/**
	 * Packages treated as stock launchers: a window from any of them turns key filtering on, and a
	 * home-like class in one of them triggers openHome.
	 */
	public static final String[] launcherPackages = {
		"com.google.android.apps.tv.launcherx",
		"com.google.android.tvlauncher",
		"com.google.android.leanbacklauncher",
		"com.mitv.tvhome.atv"
	};
	
	/**
	 * This is the same array instance as launcherPackages, so both names always see the same
	 * entries.
	 */
	public static final String[] launcherPackageAlias = launcherPackages;
	
	/**
	 * Elapsed-realtime deadline; onAccessibilityEvent does no home redirection until the clock
	 * reaches it.
	 */
	public static volatile long homeSuppressUntil;
	public static volatile long homeResumeTime;

	/**
	 * Set to the connect time in onServiceConnected and reset to 0 in onDestroy.
	 */
	public static volatile long serviceStartTime;
	/**
	 * Elapsed-realtime deadline for a home request; onServiceConnected opens home once if it is
	 * still in the future, then clears it.
	 */
	public static volatile long pendingHomeTime;
	
	/**
	 * Package from the last window-state change, used here in log messages.
	 */
	public String currentPackage = "";
	public final Handler handler = new Handler(Looper.getMainLooper());
	public ScreenStateReceiver voiceReceiver;
	public ScreenStateReceiver homeReceiver;
	/**
	 * The second argument tells these tasks apart. keepAliveTask is posted 60 s after connect,
	 * voiceRetryTask 1100 ms after an assistant window on one manufacturer, and homeRetryTask at
	 * 300, 900 and 1500 ms by openHome.
	 */
	public final HomeKeyServiceTask keepAliveTask = new HomeKeyServiceTask(this, 0);
	public final HomeKeyServiceTask voiceRetryTask = new HomeKeyServiceTask(this, 1);
	public final HomeKeyServiceTask homeRetryTask = new HomeKeyServiceTask(this, 2);
	/**
	 * Elapsed-realtime of the last voice search that passed the 1500 ms debounce; it also
	 * separates the two assistant branches at 4000 ms.
	 */
	public long lastVoiceTime;
	/**
	 * The flag state last applied through setServiceInfo; keyFilterRequested keeps the last
	 * requested state even when applying it failed.
	 */
	public boolean keyFiltering;
	/**
	 * Incremented on every apply attempt and handed, together with the requested state, to that
	 * attempt's retry task.
	 */
	public int filterSerial;
	/**
	 * Retries of the current request, at most 3, each 500 ms apart.
	 */
	public int filterRetries;
	public boolean keyFilterRequested;
	/**
	 * Returns true when the intent targets another package. An explicit component is compared by
	 * its package, otherwise the intent's package is used; a null package counts as external, a
	 * null intent does not.
	 */
	public static boolean isExternalIntent(Context ctx, Intent intent) {
		if (intent == null) return false;
		ComponentName cn = intent.getComponent();
		String pkg = ctx.getPackageName();
		if (cn != null) return !pkg.equals(intent.getComponent().getPackageName());
		return !pkg.equals(intent.getPackage());
	}
	
	/**
	 * Computed on first use from isMiTvHomeEnabled and reported in logs.
	 */
	public Boolean button2Home;
	/**
	 * Cache for isLauncherXEnabled: null until checked, and reset to null on every connect.
	 */
	public Boolean launcherXCached;
	public long launcherXCheckTime;

	/**
	 * Cache for isAnyLauncherEnabled: a true value with miTvCheckTime is reused for 60 s; reset to
	 * null on connect.
	 */
	public Boolean miTvCached;
	public long miTvCheckTime;
	
	/**
	 * Needs both the manufacturer string match and the package installed and enabled; a null
	 * context or a missing package gives false.
	 */
	public static boolean isMiTvHomeEnabled(Context ctx) {
		if (ctx == null || !"xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) return false;
		try {
			ApplicationInfo info = ctx.getPackageManager().getApplicationInfo("com.mitv.tvhome.atv", 0);
			return info != null && info.enabled;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Only a true result is cached: checked true at 10 000 ms, it is returned without a lookup
	 * until 69 999 ms, while false is recomputed on every call. Enabled means installed and in
	 * none of the three disabled states, so the default state counts as enabled; lookup failures
	 * count as disabled.
	 */
	public final boolean isLauncherXEnabled() {
		long now = SystemClock.elapsedRealtime();
		if (Boolean.TRUE.equals(launcherXCached) && (now - launcherXCheckTime) < 60000) return true;
		boolean enabled = false;
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo("com.google.android.apps.tv.launcherx", 0);
			int state = getPackageManager().getApplicationEnabledSetting("com.google.android.apps.tv.launcherx");
			enabled = info != null && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
		} catch (PackageManager.NameNotFoundException | RuntimeException e) {
		}
		if (enabled) {
			launcherXCached = true;
			launcherXCheckTime = now;
		}
		return enabled;
	}
	
	// Google assistant package.
	private static final String ASSISTANT_PACKAGE = "com.google.android.katniss";

	// Puts this app back as assistant while the microphone is taken.
	public final void restoreVoiceAssistant() {
		// Nothing is written unless both preferences allow the mic takeover and the
		// secure-settings permission is granted.
		if (!isTakeMicEnabled()) return;
		try {
			if (checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") != PackageManager.PERMISSION_GRANTED) return;
			String cur = Settings.Secure.getString(getContentResolver(), "voice_interaction_service");
			String full = getPackageName() + "/" + getPackageName() + ".AuraVoiceService";
			String dotted = getPackageName() + "/.AuraVoiceService";
			// The service counts as set in either full or dotted short component form; only when
			// neither matches are both keys rewritten in full form, so repeated calls write
			// nothing.
			if (!full.equals(cur) && !dotted.equals(cur)) {
				Settings.Secure.putString(getContentResolver(), "assistant", full);
				Settings.Secure.putString(getContentResolver(), "voice_interaction_service", full);
				Log.d("AuraKeys", "assistant restored for the microphone: " + full);
			}
		} catch (RuntimeException e) {
		}
	}

	public final void startVoiceSearch() {
		long now = SystemClock.elapsedRealtime();
		// Calls at 10 000 and 11 200 ms give one search, since the second is dropped and
		// lastVoiceTime stays at 10 000; a call at 11 600 then passes.
		if (now - lastVoiceTime < 1500) return;
		lastVoiceTime = now;
		// A live search activity receives task 0 on its UI thread; otherwise the activity is
		// started with the voice extra, and CLEAR_TOP reuses an instance already in the task.
		AuraSearchActivity active = AuraSearchActivity.activeInstance == null ? null : AuraSearchActivity.activeInstance.get();
		if (active != null) {
			active.runOnUiThread(new VoiceSearchTask(active, 0));
			return;
		}
		try {
			startActivity(new Intent(this, AuraSearchActivity.class).putExtra("voice", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
		} catch (RuntimeException e) {
		}
	}
	
	/**
	 * There are three paths. With a live search activity, it gets task 1 and the main activity is
	 * brought up. With an existing main activity, that activity is brought up and homeRetryTask is
	 * scheduled if a stock launcher is enabled. With neither, the activity is started, followed by
	 * the same retries or by a UiTask at 300 ms.
	 */
	public final void openHome() {
		AuraSearchActivity searchActivity = AuraSearchActivity.activeInstance == null ? null : AuraSearchActivity.activeInstance.get();
		// A search activity that is finishing falls through to the other paths.
		if (searchActivity != null && !searchActivity.isFinishing()) {
			searchActivity.runOnUiThread(new VoiceSearchTask(searchActivity, 1));
			try {
				startActivity(new Intent(this, AuraActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			} catch (RuntimeException e) {
			}
			return;
		}
		AuraActivity activity = AuraActivity.activityRef == null ? null : AuraActivity.activityRef.get();
		if (activity != null) {
			try {
				startActivity(new Intent(this, AuraActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			} catch (RuntimeException e) {
			}
			if (isAnyLauncherEnabled()) {
				// The same task is posted three times through fresh main-looper handlers and
				// nothing is removed first, so another openHome within 1.5 s queues three more
				// runs.
				new Handler(Looper.getMainLooper()).postDelayed(homeRetryTask, 300);
				new Handler(Looper.getMainLooper()).postDelayed(homeRetryTask, 900);
				new Handler(Looper.getMainLooper()).postDelayed(homeRetryTask, 1500);
			}
			return;
		}
		try {
			startActivity(new Intent(this, AuraActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
		} catch (RuntimeException e) {
		}
		if (isAnyLauncherEnabled()) {
			new Handler(Looper.getMainLooper()).postDelayed(homeRetryTask, 300);
			new Handler(Looper.getMainLooper()).postDelayed(homeRetryTask, 900);
			new Handler(Looper.getMainLooper()).postDelayed(homeRetryTask, 1500);
		} else {
			new Handler(Looper.getMainLooper()).postDelayed(new UiTask(this, 2), 300);
		}
	}
	
	public final SharedPreferences getLauncherPrefs() {
		return getSharedPreferences("launcher_settings", MODE_PRIVATE);
	}
	
	/**
	 * Without force, a request equal to the applied state is skipped and the retry count starts
	 * over. With force, the info is rewritten even if unchanged and the current retry count is
	 * kept.
	 */
	public final void setKeyFiltering(boolean enable, boolean force) {
		keyFilterRequested = enable;
		if (!force && keyFiltering == enable) return;
		if (!force) filterRetries = 0;
		final int mySerial = ++filterSerial;
		try {
			AccessibilityServiceInfo info = getServiceInfo();
			// With no service info yet, it retries after 500 ms up to 3 times, then gives up and
			// leaves keyFiltering unchanged.
			if (info == null) {
				if (filterRetries < 3) {
					filterRetries++;
					handler.postDelayed(new HomeKeyTask(this, mySerial, enable), 500);
				}
				return;
			}
			// Only the key-filter bit is toggled; other flags in the info are kept.
			int flag = AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
			if (enable) {
				info.flags |= flag;
			} else {
				info.flags &= ~flag;
			}
			setServiceInfo(info);
			// State and retry count change only after setServiceInfo returns without throwing.
			keyFiltering = enable;
			filterRetries = 0;
			Log.d("AuraKeys", "key filter " + enable + " for " + currentPackage);
		} catch (RuntimeException e) {
			Log.e("AuraKeys", "key filter " + enable + " failed for " + currentPackage, e);
			if (filterRetries < 3) {
				filterRetries++;
				handler.postDelayed(new HomeKeyTask(this, mySerial, enable), 500);
			}
		}
	}
	
	/**
	 * Checks the listed launchers in array order and stops at the first one that is installed and
	 * enabled; a true result is reused for 60 s and false is recomputed on every call.
	 */
	public final boolean isAnyLauncherEnabled() {
		long now = SystemClock.elapsedRealtime();
		if (Boolean.TRUE.equals(miTvCached) && (now - miTvCheckTime) < 60000) return true;
		for (int i = 0; i < launcherPackageAlias.length; i++) {
			String pkg = launcherPackageAlias[i];
			try {
				ApplicationInfo info = getPackageManager().getApplicationInfo(pkg, 0);
				if (info != null && info.enabled) {
					miTvCached = true;
					miTvCheckTime = now;
					return true;
				}
			} catch (PackageManager.NameNotFoundException | RuntimeException e) {
			}
		}
		return false;
	}
	
	public final boolean isTakeHomeEnabled() {
		// An unset key defaults to true.
		return getLauncherPrefs().getBoolean("aura_take_home", true);
	}
	
	public final boolean isTakeMicEnabled() {
		SharedPreferences prefs = getLauncherPrefs();
		// Needs both the mic and voice preferences, each true when unset.
		return prefs.getBoolean("aura_take_mic", true) && prefs.getBoolean("aura_voice", true);
	}
	
	@Override
	public final void onAccessibilityEvent(AccessibilityEvent event) {
		// Only window-state changes are handled; events without a package or class name are
		// dropped.
		if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
		if (event.getPackageName() == null || event.getClassName() == null) return;
		
		String pkg = event.getPackageName().toString();
		String cls = event.getClassName().toString();
		currentPackage = pkg;
		
		// Filter keys while this app, the assistant, the system UI or a stock launcher is in front, or when home handling needs it
		boolean wantFilter = pkg.equals(getPackageName()) || pkg.startsWith("com.google.android.katniss") || pkg.equals("com.android.systemui");
		if (!wantFilter) {
			for (int i = 0; i < launcherPackageAlias.length; i++) {
				if (pkg.equals(launcherPackageAlias[i])) {
					wantFilter = true;
					break;
				}
			}
			if (!wantFilter && isTakeHomeEnabled()) {
				String custom = getLauncherPrefs().getString("aura_button_map", null);
				// Outside the listed packages, filtering still turns on when home takeover is on
				// and a button map exists, launcher X is enabled, the manufacturer matches, or any
				// stock launcher is enabled.
				if ((custom != null && !custom.isEmpty()) || isLauncherXEnabled() || "xiaomi".equalsIgnoreCase(Build.MANUFACTURER) || isAnyLauncherEnabled()) {
					wantFilter = true;
				}
			}
		}
		// Not forced, so repeated windows that reach the same decision do no work.
		setKeyFiltering(wantFilter, false);

		// Assistant came up shortly after a voice search: restore this app as assistant and leave it.
		if (pkg.startsWith(ASSISTANT_PACKAGE) && SystemClock.elapsedRealtime() - lastVoiceTime < 4000 && isTakeMicEnabled() && !cls.contains("Setup") && !cls.contains("Settings") && !cls.contains("Consent") && SystemClock.elapsedRealtime() - AuraSearchActivity.lastVoiceStart > 10000) {
			// While the search activity is alive, only one manufacturer gets the restore and a
			// single voiceRetryTask, re-posted 1100 ms later; the assistant window itself is left
			// open.
			if (AuraSearchActivity.activeInstance != null && AuraSearchActivity.activeInstance.get() != null) {
				if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
					restoreVoiceAssistant();
					handler.removeCallbacks(voiceRetryTask);
					handler.postDelayed(voiceRetryTask, 1100);
				}
				return;
			}
			restoreVoiceAssistant();
			performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
			return;
		}
		// Both assistant branches skip setup, settings and consent classes, and they do nothing
		// within 10 s of lastVoiceStart. A search 2 s ago takes the branch above, 5 s ago takes
		// this one: restore, start this app's search, then go back to close the assistant.
		if (pkg.startsWith(ASSISTANT_PACKAGE) && isTakeMicEnabled() && !cls.contains("Setup") && !cls.contains("Settings") && !cls.contains("Consent") && SystemClock.elapsedRealtime() - AuraSearchActivity.lastVoiceStart > 10000 && SystemClock.elapsedRealtime() - lastVoiceTime >= 4000) {
			restoreVoiceAssistant();
			startVoiceSearch();
			performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
			if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
				handler.removeCallbacks(voiceRetryTask);
				handler.postDelayed(voiceRetryTask, 1100);
			}
			return;
		}
		
		// Redirection also skips class names containing Settings or Preference.
		if (isTakeHomeEnabled() && SystemClock.elapsedRealtime() >= homeSuppressUntil) {
			boolean inSettings = cls.contains("Settings") || cls.contains("Preference");
			if (!inSettings) {
				for (int i = 0; i < launcherPackageAlias.length; i++) {
					String packageName = launcherPackageAlias[i];
					if (pkg.equals(packageName)) {
						// Only the three class-name patterns redirect; any other class of a
						// matched launcher ends the loop.
						if (cls.contains("Home") || cls.endsWith(".MainActivity") || cls.contains("PatchWall")) {
							openHome();
							return;
						}
						break;
					}
				}
			}
		}
	}
	
	@Override
	public final boolean onKeyEvent(KeyEvent key) {
		// Everything below sees the remapped code and source.
		key = LauncherHelper.remapKeyEvent(key);
		int code = key.getKeyCode();
		int source = key.getSource();
		boolean fromGamepad = (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
				|| (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
		
		// Logging only, for the first down of every key except navigation, back and confirm;
		// button2Home is filled in here if it is unset.
		if (key.getAction() == KeyEvent.ACTION_DOWN && key.getRepeatCount() == 0 && code != KeyEvent.KEYCODE_DPAD_UP && code != KeyEvent.KEYCODE_DPAD_DOWN && code != KeyEvent.KEYCODE_DPAD_LEFT && code != KeyEvent.KEYCODE_DPAD_RIGHT && code != KeyEvent.KEYCODE_BACK && code != KeyEvent.KEYCODE_DPAD_CENTER && code != KeyEvent.KEYCODE_ENTER) {
			if (button2Home == null) button2Home = isMiTvHomeEnabled(this);
			Log.d("AuraKeys", "key " + code + " source=0x" + Integer.toHexString(source) + " gamepad=" + fromGamepad + " fg=" + currentPackage + " btn2home=" + button2Home);
		}
		
		// Gamepad and joystick keys pass through unhandled unless they are the mic key or, with
		// home takeover on one manufacturer, code 189.
		if (fromGamepad && !LauncherHelper.isMicKey(getLauncherPrefs(), key) && !(isTakeHomeEnabled() && "xiaomi".equalsIgnoreCase(Build.MANUFACTURER) && code == KeyEvent.KEYCODE_BUTTON_2)) return false;
		
		// Record the last released key while a key capture is pending
		if (key.getAction() == KeyEvent.ACTION_UP && LauncherHelper.keyTeachCallback != null) {
			// The value is stored as code:scan:wall-clock millis on every release while a capture
			// is pending, including navigation keys.
			getLauncherPrefs().edit().putString("aura_last_key", code + ":" + key.getScanCode() + ":" + System.currentTimeMillis()).apply();
		}
		
		// A key capture is pending: the next non-navigation key is handed to it on release
		LicenseCodeSaver pending = LauncherHelper.keyTeachCallback;
		if (pending != null && code != KeyEvent.KEYCODE_BACK && code != KeyEvent.KEYCODE_DPAD_CENTER && code != KeyEvent.KEYCODE_ENTER && code != KeyEvent.KEYCODE_HOME && code != KeyEvent.KEYCODE_DPAD_UP && code != KeyEvent.KEYCODE_DPAD_DOWN && code != KeyEvent.KEYCODE_DPAD_LEFT && code != KeyEvent.KEYCODE_DPAD_RIGHT) {
			// The key is consumed on down and up; the capture is cleared before showDialogs, so it
			// fires once.
			if (key.getAction() == KeyEvent.ACTION_UP) {
				LauncherHelper.keyTeachCallback = null;
				pending.showDialogs(code, key.getScanCode());
			}
			return true;
		}
		
		// User-defined button mappings, parsed again only when the stored string changes
		String mapCustom = getLauncherPrefs().getString("aura_button_map", null);
		// The parsed arrays are cached against the raw string kept in buttonMapSpec, so an
		// unchanged string is not parsed again.
		if (!Objects.equals(mapCustom, LauncherHelper.buttonMapSpec)) {
			LauncherHelper.buttonMapSpec = mapCustom;
			if (mapCustom != null && !mapCustom.isEmpty()) {
				java.util.List<int[]> entryList = new ArrayList<int[]>();
				java.util.List<String> targetList = new ArrayList<String>();
				// Entries look like code:scan=target, so "0:123=home" gives the pair {0,123} and
				// the target home. Entries without '=', with '=' first, without exactly two
				// numbers, or with non-numbers are dropped. Both lists are added to only after
				// both numbers parse, so they stay index-aligned.
				for (String entry : mapCustom.split(",")) {
					if (entry.isEmpty()) continue;
					int sep = entry.indexOf('=');
					if (sep <= 0) continue;
					String[] pair = entry.substring(0, sep).split(":");
					if (pair.length != 2) continue;
					try {
						entryList.add(new int[] {Integer.parseInt(pair[0]), Integer.parseInt(pair[1])});
						targetList.add(entry.substring(sep + 1));
					} catch (NumberFormatException e) {}
				}
				LauncherHelper.buttonMapKeys = entryList.toArray(new int[0][]);
				LauncherHelper.buttonMapTargets = targetList.toArray(new String[0]);
			} else {
				LauncherHelper.buttonMapKeys = new int[0][];
				LauncherHelper.buttonMapTargets = new String[0];
			}
		}
		int rawCode = key.getKeyCode();
		int rawScan = key.getScanCode();
		String target = null;
		for (int i = 0; i < LauncherHelper.buttonMapKeys.length; i++) {
			int[] pair = LauncherHelper.buttonMapKeys[i];
			// A nonzero scan code matches on scan code alone, otherwise on key code; the first
			// match wins, so {0,123} matches any key with scan 123.
			if (pair[1] != 0 ? rawScan == pair[1] : rawCode == pair[0]) {
				target = LauncherHelper.buttonMapTargets[i];
				break;
			}
		}
		// Only the first down of a mapped key runs its target and is consumed; its up and repeat
		// events continue to the checks below. An empty or "none" target just swallows the key.
		if (target != null && key.getAction() == KeyEvent.ACTION_DOWN && key.getRepeatCount() == 0) {
			try {
				if (target.isEmpty() || "none".equals(target)) {
					return true;
				} else if ("home".equals(target)) {
					openHome();
				} else if ("voice".equals(target)) {
					startVoiceSearch();
				} else if ("back".equals(target)) {
					performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
				} else if (target.startsWith("app:")) {
					String launch = target.substring(4);
					// A package with neither a leanback nor an ordinary launch intent is skipped.
					Intent intent = getPackageManager().getLeanbackLaunchIntentForPackage(launch);
					if (intent == null) intent = getPackageManager().getLaunchIntentForPackage(launch);
					if (intent != null) {
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
			} catch (RuntimeException e) {}
			return true;
		}
		
		// While the takeover is on, the mic key is consumed on every action, but only the first
		// down starts a search.
		if (isTakeMicEnabled() && LauncherHelper.isMicKey(getLauncherPrefs(), key)) {
			if (key.getAction() == KeyEvent.ACTION_DOWN && key.getRepeatCount() == 0) {
				startVoiceSearch();
			}
			return true;
		}
		
		// The up events of these keys fall through to default handling.
		if (isTakeHomeEnabled() && key.getAction() == KeyEvent.ACTION_DOWN && key.getRepeatCount() == 0 && (key.getKeyCode() == KeyEvent.KEYCODE_BUTTON_2 || key.getKeyCode() == KeyEvent.KEYCODE_HOME)) {
			openHome();
			return true;
		}
		
		return super.onKeyEvent(key);
	}
	
	@Override
	public final void onInterrupt() {
	}
	
	@Override
	public final void onServiceConnected() {
		super.onServiceConnected();
		// Forces enabled-launcher state to be rechecked after every connect.
		launcherXCached = null;
		miTvCached = null;
		serviceStartTime = SystemClock.elapsedRealtime();
		// Each receiver is created once; if registration fails the field goes back to null, so a
		// later connect tries again.
		if (voiceReceiver == null) {
			voiceReceiver = new ScreenStateReceiver(this, 1);
			try {
				IntentFilter filter = new IntentFilter("com.tcl.framework.custom.longpress.voice");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					NotificationHelper.registerHomeReceiverLegacy(this, voiceReceiver, filter);
				} else {
					registerReceiver(voiceReceiver, filter);
				}
			} catch (RuntimeException e) {
				voiceReceiver = null;
			}
		}
		if (homeReceiver == null) {
			homeReceiver = new ScreenStateReceiver(this, 0);
			try {
				IntentFilter filter = new IntentFilter("tcl.sys.intent.action.ENTER_HOME");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					NotificationHelper.registerHomeReceiver(this, homeReceiver, filter);
				} else {
					registerReceiver(homeReceiver, filter);
				}
			} catch (RuntimeException e) {
				homeReceiver = null;
			}
		}
		restoreVoiceAssistant();
		try {
			AccessibilityServiceInfo live = getServiceInfo();
			// Seeds keyFiltering from the flag actually in effect.
			keyFiltering = live != null && (live.flags & AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS) != 0;
		} catch (RuntimeException e) {}
		Log.d("AuraKeys", "helper connected: takeHome=" + isTakeHomeEnabled() + " takeMic=" + isTakeMicEnabled() + " button2=" + (button2Home == null ? (button2Home = isMiTvHomeEnabled(this)) : button2Home) + " filtering=" + keyFiltering);
		filterRetries = 0;
		boolean needFilter = false;
		// The same decision as the non-launcher case in onAccessibilityEvent, but forced so the
		// flag is written even if it already matches.
		if (isTakeHomeEnabled()) {
			String mapCustom = getLauncherPrefs().getString("aura_button_map", null);
			if ((mapCustom != null && !mapCustom.isEmpty()) || isLauncherXEnabled() || "xiaomi".equalsIgnoreCase(Build.MANUFACTURER) || isAnyLauncherEnabled()) {
				needFilter = true;
			}
		}
		setKeyFiltering(needFilter, true);
		// Removed before posting so a reconnect leaves one pending keep-alive.
		handler.removeCallbacks(keepAliveTask);
		handler.postDelayed(keepAliveTask, 60000);
		// An expired deadline is left untouched; a live one opens home once and is cleared.
		if (pendingHomeTime > 0 && SystemClock.elapsedRealtime() < pendingHomeTime) {
			pendingHomeTime = 0;
			openHome();
		}
	}
	
	@Override
	public final void onDestroy() {
		// Pending keep-alive and voice retries are dropped and both receivers unregistered, with
		// failures ignored.
		serviceStartTime = 0;
		handler.removeCallbacks(keepAliveTask);
		handler.removeCallbacks(voiceRetryTask);
		if (voiceReceiver != null) {
			try { unregisterReceiver(voiceReceiver); } catch (RuntimeException e) {}
			voiceReceiver = null;
		}
		if (homeReceiver != null) {
			try { unregisterReceiver(homeReceiver); } catch (RuntimeException e) {}
			homeReceiver = null;
		}
		super.onDestroy();
	}
}
