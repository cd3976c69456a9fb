/*
 * Handles the action key of a search text field. The activity's type and the behaviour both depend
 * on the mode given at construction. The return value tells the framework whether the event was
 * consumed.
 */
package app.launcher;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import aura.tv.launcher.AuraActivity;
import aura.tv.launcher.AuraSearchActivity;

//The activity the field lives in: the launcher itself for mode 0,
//the separate search screen otherwise.
public final class SearchEditorActionListener implements TextView.OnEditorActionListener {
	public final Activity activity;
	public final int      mode;
	public SearchEditorActionListener(Activity a, int mode) {
		this.mode = mode;
		activity = a; }

	@Override public final boolean onEditorAction(TextView v, int id, KeyEvent e) {
		final Activity a = activity;
		switch (mode) {
		// "Search" on the launcher opens the separate search screen; queries shorter
		// than 2 chars are not handled.
		case 0: { final AuraActivity ctx = (AuraActivity) a;
					// Example: a query of " a " trims to length 1, so false is returned and the
					// framework's default handling runs. Any action other than search is also
					// passed on.
					if (id != EditorInfo.IME_ACTION_SEARCH
									|| v.getText().toString().trim().length() < 2)
							return false;
					ctx.startActivity(new Intent(ctx, AuraSearchActivity.class)
							.putExtra("query", v.getText().toString().trim()));
					return true; }
		// Enter on the search screen: try to open an app by its name, otherwise
		// schedule the query after a short delay.
		default: { final AuraSearchActivity ctx = (AuraSearchActivity) a;
					// The untrimmed text is tried as an app name first, and the trimmed text is
					// what gets queued.
					if (ctx.tryOpenAppByName(v.getText().toString()))
							return true;
					String q = v.getText().toString();
					// Cancels the previously queued query held in pendingSearch[0], so only the
					// last Enter within 350 ms runs TaskRunnable kind 4.
					if (ctx.pendingSearch[0] != null) ctx.uiHandler.removeCallbacks(ctx.pendingSearch[0]);
					final String query = q.trim();
					ctx.uiHandler.postDelayed(ctx.pendingSearch[0] = new TaskRunnable(ctx, query, 4),
							350L);
					// False even after queuing the query, so the framework still applies its
					// default handling.
					return false; }
		} }
}
