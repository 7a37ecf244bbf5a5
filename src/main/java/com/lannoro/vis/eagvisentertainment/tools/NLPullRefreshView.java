/*
 * Wraps a list below a header it adds itself and turns a downward drag, begun while the list shows
 * its top, into pull-to-refresh. onInterceptTouchEvent records where each touch starts and takes
 * over a move only when it goes down past the touch slop with the list at its top. onTouchEvent
 * then sizes the header to half the pulled distance and, on a release past refreshDistance, sets
 * refreshing and calls the listener once. The refreshing flag shared by both methods blocks new
 * pulls until finishRefresh clears it and collapses the header.
 */
package com.lannoro.vis.eagvisentertainment.tools;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 下拉刷新的容器：列表显示第一行时向下拉过一定距离再松开，进入刷新状态并调用一次onRefresh；
 * 拉得不够则弹回，刷新中的再次下拉不起作用，finishRefresh()后回到静止状态。
 */
public class NLPullRefreshView extends LinearLayout {

    public interface RefreshListener {
        void onRefresh(NLPullRefreshView view);
    }

    private final TextView header;
    private final int refreshDistance;
    private final int touchSlop;
    private RefreshListener refreshListener;
    private boolean refreshing = false;
    private float startY;

    public NLPullRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setTextColor(Color.WHITE);
        // The header is always child 0 and starts at height 0, so the content given in the layout
        // becomes child 1, which listAtTop reads.
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        // Release threshold of 60 dp in pixels. At density 2.0 it is 120 px, and since the header
        // grows at half the finger distance it is then 60 px tall.
        refreshDistance = (int) (60 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setRefreshListener(RefreshListener listener) {
        refreshListener = listener;
    }

    public void finishRefresh() {
        refreshing = false;
        setHeaderHeight(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Returning false on a down lets the list receive the gesture until a later move is
            // intercepted. The start point saved here is also the origin of pulled in
            // onTouchEvent, so the slop distance counts toward the pull.
            startY = event.getY();
            return false;
        }
        // 列表在顶部时的下拉交给本控件处理，其他滑动仍由列表处理
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing
                && event.getY() - startY > touchSlop && listAtTop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float pulled = event.getY() - startY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!refreshing) {
                    header.setText(pulled >= refreshDistance ? "松开刷新" : "下拉刷新");
                    // The header follows half the finger distance; an upward move gives a negative
                    // pull, which is clamped to 0.
                    setHeaderHeight((int) Math.max(0, pulled / 2));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!refreshing && pulled >= refreshDistance) {
                    refreshing = true;
                    header.setText("正在刷新...");
                    // Held open at half the threshold while refreshing; later moves and releases
                    // leave it there until finishRefresh.
                    setHeaderHeight(refreshDistance / 2);
                    if (refreshListener != null) {
                        refreshListener.onRefresh(this);
                    }
                } else if (!refreshing) {
                    setHeaderHeight(0);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (!refreshing) {
                    setHeaderHeight(0);
                }
                break;
        }
        return true;
    }

    private boolean listAtTop() {
        View child = getChildAt(1);
        // Without a list as second child, the content always counts as at its top, so every
        // downward drag past the slop is taken.
        if (!(child instanceof AbsListView)) {
            return true;
        }
        AbsListView list = (AbsListView) child;
        // An empty list, or a first row at position 0 not pushed above the top padding, counts as
        // showing its top.
        return list.getChildCount() == 0
                || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
    }

    private void setHeaderHeight(int height) {
        header.getLayoutParams().height = height;
        header.requestLayout();
    }
}
