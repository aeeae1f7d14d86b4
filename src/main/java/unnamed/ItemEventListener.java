/*
 * Callback receiving a Dialog along with an item, its view and position.
 */
package unnamed;

import android.view.View;

public interface ItemEventListener {
    void accept(Dialog dialog, Object item, View view, int position);
}
