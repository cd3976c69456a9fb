/*
 * Applies the builder's theme styling to the view again after each global layout pass.
 */
package app.launcher;

import android.view.View;
import android.view.ViewTreeObserver;

public record DialogLayoutListener(ThemedDialogBuilder builder, View view)
    implements ViewTreeObserver.OnGlobalLayoutListener {
  @Override
  public void onGlobalLayout() { builder.styleView(view); }
}
