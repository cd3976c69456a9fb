/*
 * Keeps a boolean array in step with a ListView whose rows can be checked, copying each clicked
 * row's checked state into the matching slot.
 */
package app.launcher;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Copies the checked state of a clicked list item into an array.
 */
public final class CheckedItemListener implements AdapterView.OnItemClickListener {

    public final boolean[] checked;
    public final ListView list;

    public CheckedItemListener(boolean[] checked, ListView list) {
        this.checked = checked;
        this.list = list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
        // checked must have at least as many slots as the list has rows.
        checked[position] = list.isItemChecked(position);
    }
}
