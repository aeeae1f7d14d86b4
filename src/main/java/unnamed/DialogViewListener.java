/*
 * Single-method callback that receives a Dialog together with a View.
 */
package unnamed;

import android.view.View;

public interface DialogViewListener {
    void accept(Dialog dialog, View view);
}
