/*
 * Loads a card's cover image into one or two ImageViews through HistoryStore.loadCover, at 170 dp
 * converted to pixels.
 */
package app.launcher;

import android.widget.ImageView;

import aura.tv.launcher.AuraActivity;

public final class ThumbnailLoader implements Runnable {
  public final AuraActivity activity;
  public final boolean fromSecond;
  public final CardState item;
  public final ImageView primaryImage;
  public final ImageView secondaryImage;

  public ThumbnailLoader(AuraActivity activity, boolean fromSecond, CardState item, ImageView primaryImage, ImageView secondaryImage) {
    this.activity = activity;
    this.fromSecond = fromSecond;
    this.item = item;
    this.primaryImage = primaryImage;
    this.secondaryImage = secondaryImage;
  }

  @Override
  public final void run() {
    AuraActivity activity = this.activity;
    // The getClass() call only forces a NullPointerException when activity is null.
    activity.getClass();
    boolean fromHistory = this.fromSecond;
    CardState item = this.item;
    // With fromSecond false both views get the cover; with it true only secondaryImage does.
    if (!fromHistory) {
      HistoryStore.loadCover(item.cover, this.primaryImage, activity.dpToPx(170.0f));
    }
    HistoryStore.loadCover(item.cover, this.secondaryImage, activity.dpToPx(170.0f));
  }
}
