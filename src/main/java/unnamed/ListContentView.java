/*
 * Supplies a ListView as dialog content. createView inflates the list layout, colours it and
 * routes item clicks and key events to listeners set beforehand. The adapter and any header or
 * footer go straight to the ListView, which exists only once createView has run, so those calls
 * must follow it.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.syberen.smartcall.R;

public class ListContentView implements AdapterView.OnItemClickListener, ListDialogContent {
    private ListView listView;
    private ItemClickListener itemClickListener;
    private int backgroundColor;
    private View.OnKeyListener keyListener;

    private View headerView;
    private View footerView;

    @Override
    public void addHeaderView(View headerView) {
        if (headerView != null) {
            listView.addHeaderView(headerView);
            this.headerView = headerView;
        }
    }

    @Override
    public void addFooterView(View footerView) {
        if (footerView != null) {
            listView.addFooterView(footerView);
            this.footerView = footerView;
        }
    }

    @Override
    public void setAdapter(BaseAdapter adapter) {
        listView.setAdapter(adapter);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Stored as a color resource id, not a color value: createView passes it to getColor, so
        // it must be set before createView runs.
        backgroundColor = color;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.dialog_list, parent, false);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setBackgroundColor(parent.getResources().getColor(backgroundColor));
        listView.setOnItemClickListener(this);
        listView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // setOnKeyListener must have been called before the list gets key events, since
                // the first event otherwise throws.
                if (keyListener == null)
                    throw new NullPointerException("keyListener should not be null");
                return keyListener.onKey(v, keyCode, event);
            }
        });

        return view;
    }

    @Override
    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void setOnKeyListener(View.OnKeyListener keyListener) {
        this.keyListener = keyListener;
    }

    @Override
    public View getView() {
        return listView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition counts header rows, so position and the item passed on are in ListView
        // terms, and setItemClickListener must be called before any click arrives.
        itemClickListener.onItemClicked(parent.getItemAtPosition(position), view, position);
    }

}
