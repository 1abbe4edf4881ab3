/*
 * Base activity that wires in SwipeBackHelper: onCreate creates and sets up the helper,
 * onPostCreate attaches its layout after the subclass's onCreate has run, and findViewById falls
 * back to searching that layout.
 */
package com.welvetra.svoice.widgets.swipeback;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class SwipeBackActivity extends AppCompatActivity implements SwipeBackHost {
    private SwipeBackHelper swipeBackHelper;

    /**
     * Valid only after onCreate, since the helper is created there.
     */
    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackHelper.getSwipeBackLayout();
    }

    public void setGestureEnabled(boolean enable) {
        getSwipeBackLayout().setEnableGesture(enable);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        T v = super.findViewById(id);
        // Falls back to the swipe layout only when the normal lookup misses and the helper exists.
        if (v == null && swipeBackHelper != null) {
            return (T) swipeBackHelper.findViewInLayout(id);
        }
        return v;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        swipeBackHelper = new SwipeBackHelper(this);
        swipeBackHelper.setup();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        swipeBackHelper.attachLayout();
    }
}
