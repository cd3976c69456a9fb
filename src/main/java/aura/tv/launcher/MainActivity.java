/*
 * Forwards its launch action to AuraActivity in a new task with CLEAR_TOP, then finishes at once
 * with transition animations suppressed before and after finish.
 */
package aura.tv.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, AuraActivity.class).setAction(getIntent().getAction()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			startActivity(intent);
		} catch (RuntimeException e) {}
		overridePendingTransition(0, 0);
		finish();
		overridePendingTransition(0, 0);
	}
}
