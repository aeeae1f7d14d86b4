package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the view a dialog shows. createView builds it; the other methods configure or return
 * it.
 */
public interface DialogContent {
    /**
     * Create the view to display and return it.
     *
     * @param inflater The LayoutInflater that was supplied to create the dialog.
     * @param parent   The parent ViewGroup that was supplied to create the dialog.
     * @return The view to display.
     */
    View createView(LayoutInflater inflater, ViewGroup parent);


    /**
     * Set the background color of the view to be displayed.
     */
    void setBackgroundColor(int color);

    /**
     * Set the on key listener of the view to be displayed.
     */
    void setOnKeyListener(View.OnKeyListener keyListener);

    /**
     * Returns the view to display.
     *
     * @return The view to display.
     */
    View getView();

    /**
     * Both implementations here ignore null and need createView to have run first, because the
     * target container is created there.
     */
    void addHeaderView(View dialogContentHeaderView);

    void addFooterView(View dialogContentFooterView);
}
