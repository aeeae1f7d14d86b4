/*
 * Dialog content built around one view. createView inflates an outer layout, colours its
 * view_container, forwards key events to the listener from setOnKeyListener, puts the content view
 * in the container and looks up the header and footer containers. addHeaderView and addFooterView
 * add to those containers, so they must follow createView.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syberen.smartcall.R;

public class ViewDialogContent implements DialogContent {
    private View contentView;
    private int layoutResId = -1;
    private int backgroundColor;
    private ViewGroup headerContainer;
    private ViewGroup footerContainer;
    private View headerView;
    private View footerView;
    private View.OnKeyListener keyListener;

    public ViewDialogContent(int layoutResId) {
        // A layout id here makes every createView inflate a fresh content view from it.
        this.layoutResId = layoutResId;
    }

    @Override
    public void addHeaderView(View headerView) {
        if (headerView != null) {
            this.headerContainer.addView(headerView);
            this.headerView = headerView;
        }
    }

    @Override
    public void addFooterView(View footerView) {
        if (footerView != null) {
            this.footerContainer.addView(footerView);
            this.footerView = footerView;
        }

    }


    @Override
    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        View fullLayout = inflater.inflate(R.layout.dialog_view, parent, false);
        ViewGroup container = (ViewGroup) fullLayout.findViewById(R.id.view_container);
        // backgroundColor goes to getColor, so setBackgroundColor must be given a color resource
        // id before createView runs.
        container.setBackgroundColor(parent.getResources().getColor(backgroundColor));
        container.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // setOnKeyListener must have been called before the container gets key events,
                // since the first event otherwise throws.
                if (keyListener == null)
                    throw new NullPointerException("keyListener should not be null");
                return keyListener.onKey(v, keyCode, event);
            }
        });
        inflateContent(inflater, parent, container);
        // Looked up only after the content is added; header or footer calls made before createView
        // find no container.
        headerContainer = (ViewGroup) fullLayout.findViewById(R.id.header_container);
        footerContainer = (ViewGroup) fullLayout.findViewById(R.id.footer_container);

        return fullLayout;
    }


    private void inflateContent(LayoutInflater inflater, ViewGroup parent, ViewGroup container) {
        if (layoutResId != -1) {
            contentView = inflater.inflate(layoutResId, parent, false);
        } else {
            // A view can have only one parent, so contentView is detached from any earlier one
            // before addView puts it in the new container.
            ViewGroup previousParent = (ViewGroup) contentView.getParent();

            if (previousParent != null) {
                previousParent.removeView(contentView);
            }
        }

        container.addView(contentView);
    }


    @Override
    public void setOnKeyListener(View.OnKeyListener keyListener) {
        this.keyListener = keyListener;
    }

    @Override
    public View getView() {
        // Returns the inner content view, not the full layout with header and footer that
        // createView returned.
        return contentView;
    }
}
