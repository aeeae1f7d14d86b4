/*
 * Adds pull-to-refresh and load-more detection to a ListView. Touch events move downY between "not
 * tracking" (-1) and the y where the list was at its top. The header text appears once the drag
 * passes the threshold, and lifting the finger past it calls the pull-down listener. While
 * refreshing is true, touches never touch the header. onScroll detects reaching the last row, and
 * only the transition into that state calls the pull-up listener.
 */
package com.syberen.smartcall.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syberen.smartcall.R;

import unnamed.ListFooter;

/**
 * A ListView with one header row (the refresh indicator) and a ListFooter. Dragging down at the
 * top and letting go tells the PullDownStateListener; scrolling to the last row tells the
 * PullUpStateListener (the caller sets the footer's state). The header row is list position 0,
 * so the adapter's rows start at 1; it cannot be tapped.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

    public interface PullDownStateListener {
        void onPullDown(PullToRefreshListView listView);
    }

    public interface PullUpStateListener {
        void onPullUp(PullToRefreshListView listView);
    }

    /**
     * Threshold in dp. It is multiplied by screen density, so at density 2 a drag must exceed 120
     * px.
     */
    private static final int PULL_DISTANCE_DP = 60;

    private LinearLayout header;
    private TextView headerText;
    private ProgressBar headerProgress;
    private ListFooter loadingFooter;
    private PullDownStateListener pullDownStateListener;
    private PullUpStateListener pullUpStateListener;
    private boolean refreshing;
    private boolean atEnd;
    /**
     * A value of -1 means no drag is being tracked.
     */
    private float downY = -1;

    public PullToRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER);
        headerProgress = new ProgressBarCircular(context);
        headerText = new TextView(context);
        header.addView(headerProgress);
        header.addView(headerText);
        // isSelectable false stops taps on the header row.
        addHeaderView(header, null, false);

        loadingFooter = new ListFooter(context);
        addFooterView(loadingFooter.getView(), null, false);
        // The footer stays GONE until the caller changes it, but it still counts in totalItemCount
        // for onScroll.
        loadingFooter.getView().setVisibility(View.GONE);

        showHeader(false, false);
        setOnScrollListener(this);
    }

    public void setPullDownStateListener(PullDownStateListener listener) {
        pullDownStateListener = listener;
    }

    public void setPullUpStateListener(PullUpStateListener listener) {
        pullUpStateListener = listener;
    }

    public ListFooter getLoadingFooter() {
        return loadingFooter;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        // Both arguments follow the flag, so refreshing shows only the progress ring, and clearing
        // it hides the whole header.
        showHeader(refreshing, refreshing);
    }

    private void showHeader(boolean visible, boolean busy) {
        headerProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
        headerText.setText(busy ? R.string.pull_to_refresh_refreshing : R.string.pull_to_refresh_release);
        // The label shows only while pulling and not busy, which makes it the "release" prompt.
        headerText.setVisibility(visible && !busy ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A drag starting below the top of the list is not tracked.
                downY = atTop() ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (downY < 0 && atTop()) {
                    // Starts tracking once a scroll brings the list to its top mid-gesture,
                    // measuring from that point.
                    downY = ev.getY();
                }
                if (downY >= 0 && !refreshing) {
                    showHeader(ev.getY() - downY > pullDistance(), false);
                }
                break;
            case MotionEvent.ACTION_UP:
                // The distance is re-checked on release. Dragging back above the threshold before
                // lifting cancels the refresh.
                boolean pulled = downY >= 0 && ev.getY() - downY > pullDistance();
                downY = -1;
                if (!refreshing) {
                    showHeader(false, false);
                    if (pulled && pullDownStateListener != null) {
                        pullDownStateListener.onPullDown(this);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                if (!refreshing) {
                    showHeader(false, false);
                }
                break;
        }
        // Always passes the event on, so normal scrolling still works during a pull.
        return super.onTouchEvent(ev);
    }

    private boolean atTop() {
        // An empty list counts as being at the top.
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    private float pullDistance() {
        return PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Scrolling a list longer than the screen to its last row asks for more once; the next request
     * needs the end to leave the screen first.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Totals include the header and footer rows. With 23 items, firstVisibleItem 15 and 8
        // visible, 15+8 >= 23 counts as the end. A list that fits on screen keeps firstVisibleItem
        // at 0 and never qualifies.
        boolean end = firstVisibleItem > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
        if (end && !atEnd && pullUpStateListener != null) {
            pullUpStateListener.onPullUp(this);
        }
        atEnd = end;
    }
}
