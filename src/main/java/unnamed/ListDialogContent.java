package unnamed;

import android.widget.BaseAdapter;

/**
 * Dialog content backed by a list. Rows come from the adapter and clicks go to the item listener.
 */
public interface ListDialogContent extends DialogContent {
    /**
     * Set the adapter that displays the items in the list.
     *
     * @param adapter The BaseAdapter that will provide views for each item.
     */
    void setAdapter(BaseAdapter adapter);

    /**
     * Set the listener that will be called on item click.
     */
    void setItemClickListener(ItemClickListener itemClickListener);
}
