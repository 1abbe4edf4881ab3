/*
 * Holds the activity and its SwipeBackLayout. setup clears the window and decor backgrounds,
 * creates the layout and registers a listener, and attachLayout later hands the layout to the
 * activity, so setup must come first. When a swipe starts, the listener calls
 * SwipeBackUtils.prepareActivity, and progress and finish events are ignored.
 */
package com.welvetra.svoice.widgets.swipeback;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

public class SwipeBackHelper {
    private Activity activity;
    private SwipeBackLayout swipeBackLayout;

    public SwipeBackHelper(Activity activity) {
        this.activity = activity;
    }

    public void setup() {
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        activity.getWindow().getDecorView().setBackgroundDrawable(null);
        swipeBackLayout = new SwipeBackLayout(activity);
        swipeBackLayout.addSwipeListener(new SwipeBackLayout.SwipeListener() {
            @Override
            public void onSwipeStarted(int edge) {
                SwipeBackUtils.prepareActivity(activity);
            }

            @Override
            public void onSwipeProgress(int state, float percent) {

            }

            @Override
            public void onSwipeFinished() {

            }
        });
    }

    /**
     * Needs setup first, since swipeBackLayout is null until then.
     */
    public void attachLayout() {
        swipeBackLayout.attachToActivity(activity);
    }

    public View findViewInLayout(int id) {
        // Returns null before setup has created the layout.
        if (swipeBackLayout != null) {
            return swipeBackLayout.findViewById(id);
        }
        return null;
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackLayout;
    }
}
