/*
 * Collects several small main-thread actions into one Runnable whose payload type depends on kind.
 * The cast in each branch must match the kind given to the constructor, otherwise it fails with
 * ClassCastException.
 */
package app.launcher;

import android.content.Intent;
import android.os.SystemClock;
import android.widget.ImageView;

import aura.tv.launcher.AuraActivity;
import aura.tv.launcher.AuraSearchActivity;
import aura.tv.launcher.HomeKeyService;
import aura.tv.launcher.MainActivity;
import aura.tv.launcher.SetupProgressActivity;

import java.lang.ref.WeakReference;
import java.util.List;

/// Main-thread task with a payload, dispatched by [kind].
public final class UiTask implements Runnable {
  public final Object payload;
  /// 0=clear the tags of the waiting ImageViews; 1=restart voice input; 2=bring the launcher to
  /// the front; 3=start voice search from the home key; other=leave setup for the main screen.
  public final int kind;

  public UiTask(Object payload, int kind) {
    this.kind = kind;
    this.payload = payload;
  }

  @Override
  public final void run() {
    Object payload = this.payload;
    switch (this.kind) {
      case 0:
        // Every live view loses its tag, whatever URL it held; collected views are skipped.
        for (WeakReference<ImageView> ref : (List<WeakReference<ImageView>>) payload) {
          ImageView iv = ref.get();
          if (iv != null) {
            iv.setTag(null);
          }
        }
        break;
      case 1:
        SearchSpeechListener recognition = (SearchSpeechListener) payload;
        AuraSearchActivity a = recognition.activity;
        // There is no restart for a finishing or destroyed activity, or when restartPending is
        // set. The queued restartRunnable is removed first so voice input does not start twice.
        if (!a.isFinishing() && !a.isDestroyed() && !a.restartPending) {
          a.uiHandler.removeCallbacks(a.restartRunnable);
          a.startVoice();
        }
        break;
      case 2:
        HomeKeyService service = (HomeKeyService) payload;
        // Acts only when another package is in the foreground; a failed start is ignored.
        if (!service.getPackageName().equals(service.currentPackage)) {
          try {
            service.startActivity(new Intent(service, AuraActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
          } catch (RuntimeException e) {
          }
        }
        break;
      case 3:
        HomeKeyServiceTask preloadTask = (HomeKeyServiceTask) payload;
        preloadTask.getClass();
        WeakReference<AuraSearchActivity> activeRef3 = AuraSearchActivity.activeInstance;
        // Acts only when no live search activity exists; lastVoiceTime records the moment with the
        // monotonic clock.
        if (activeRef3 == null || activeRef3.get() == null) {
          HomeKeyService homeService = preloadTask.service;
          homeService.lastVoiceTime = SystemClock.elapsedRealtime();
          WeakReference<AuraSearchActivity> activeRef2 = AuraSearchActivity.activeInstance;
          // The instance is read again: a live one gets a VoiceSearchTask of kind 0 on its UI
          // thread, otherwise the search activity starts with the voice extra set to true.
          AuraSearchActivity a3 = activeRef2 == null ? null : activeRef2.get();
          if (a3 != null) {
            a3.runOnUiThread(new VoiceSearchTask(a3, 0));
          } else {
            try {
              homeService.startActivity(new Intent(homeService, AuraSearchActivity.class)
                      .putExtra("voice", true)
                      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } catch (RuntimeException e) {
            }
          }
        }
        break;
      default:
        // In the default branch the payload must be the setup activity, which opens MainActivity
        // and then finishes itself.
        SetupProgressActivity setup = (SetupProgressActivity) payload;
        setup.startActivity(new Intent(setup, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        setup.finish();
        break;
    }
  }
}
