/*
 * Swipe-to-close container for a page. attachToActivity moves the decor's first child into this
 * layout and puts this layout in the decor. A ViewDragHelper captures that content only when a
 * drag starts at the left edge. DragCallback keeps the content between 0 and its width, stores the
 * offset for onLayout and reports progress to listeners. On release it starts a slide either fully
 * out or back, which the settle runnable drives frame by frame. Reaching full width finishes the
 * activity with no transition.
 */
package com.welvetra.svoice.widgets.swipeback;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds an activity's content inside the window's decor. The content can be dragged to the right
 * from the left edge; released past SCROLL_THRESHOLD of its width it slides out and the activity
 * finishes, otherwise it slides back.
 */
public class SwipeBackLayout extends FrameLayout {
    /**
     * Release point as a share of the width: on a 1080-pixel page, content released past 324
     * pixels slides out, and at or below that it slides back.
     */
    private static final float SCROLL_THRESHOLD = 0.3f;

    private final ViewDragHelper dragHelper;
    private final List<SwipeListener> listeners = new ArrayList<>();
    private Activity activity;
    private View contentView;
    private boolean enableGesture = true;
    private int contentLeft;
    private float scrollPercent;

    /**
     * Advances the settle slide one frame and reposts itself for the next animation frame while
     * ViewDragHelper reports it still moving.
     */
    private final Runnable settle = new Runnable() {
        @Override
        public void run() {
            if (dragHelper.continueSettling(false)) {
                ViewCompat.postOnAnimation(SwipeBackLayout.this, this);
            }
        }
    };

    public SwipeBackLayout(Context context) {
        super(context);
        dragHelper = ViewDragHelper.create(this, new DragCallback());
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
    }

    public void setEnableGesture(boolean enable) {
        enableGesture = enable;
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    /**
     * Moves the activity's content into this layout, and this layout into the decor.
     */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View decorChild = decor.getChildAt(0);
        decor.removeView(decorChild);
        addView(decorChild);
        contentView = decorChild;
        decor.addView(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While disabled, touches pass straight through to the content.
        return enableGesture && dragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enableGesture) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming here once the helper is tracking it.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Keeps a dragged page where the drag left it.
        if (contentView != null && contentLeft != 0) {
            contentView.offsetLeftAndRight(contentLeft - contentView.getLeft());
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            // Only the moved content can be captured, and only by a pointer that went down on the
            // left edge. Listeners hear of a start only then.
            boolean fromEdge = child == contentView && dragHelper.isEdgeTouched(ViewDragHelper.EDGE_LEFT, pointerId);
            if (fromEdge) {
                for (SwipeListener listener : listeners) {
                    listener.onSwipeStarted(ViewDragHelper.EDGE_LEFT);
                }
            }
            return fromEdge;
        }

        @Override
        public int getViewHorizontalDragRange(@NonNull View child) {
            return child.getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            // Keeps the content between its resting place and one full width to the right; drags
            // to the left stop at 0.
            return Math.min(child.getWidth(), Math.max(left, 0));
        }

        @Override
        public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
            contentLeft = left;
            scrollPercent = (float) left / changedView.getWidth();
            for (SwipeListener listener : listeners) {
                listener.onSwipeProgress(dragHelper.getViewDragState(), scrollPercent);
            }
            // The isFinishing check stops a second finish if full width is reported again. No exit
            // animation is used, since the page has already slid off.
            if (scrollPercent >= 1 && !activity.isFinishing()) {
                for (SwipeListener listener : listeners) {
                    listener.onSwipeFinished();
                }
                activity.finish();
                activity.overridePendingTransition(0, 0);
            }
        }

        @Override
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
            // The choice uses the last position only, not the release speed. Example: released at
            // 0.25 it slides back to 0.
            int finalLeft = scrollPercent > SCROLL_THRESHOLD ? releasedChild.getWidth() : 0;
            dragHelper.settleCapturedViewAt(finalLeft, releasedChild.getTop());
            ViewCompat.postOnAnimation(SwipeBackLayout.this, settle);
        }
    }

    public interface SwipeListener {
        void onSwipeStarted(int edge);

        void onSwipeProgress(int state, float percent);

        void onSwipeFinished();
    }
}
