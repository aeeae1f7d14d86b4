/*
 * Callback receiving a clicked item, its row view and position; ListContentView calls it from
 * onItemClick.
 */
package unnamed;

import android.view.View;

public interface ItemClickListener {
    void onItemClicked(Object item, View view, int position);
}
