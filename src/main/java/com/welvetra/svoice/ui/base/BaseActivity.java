package com.welvetra.svoice.ui.base;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.welvetra.svoice.util.StatusBarUtil;
import com.welvetra.svoice.widgets.swipeback.SwipeBackActivity;

/**
 * Base page: sets the content from getLayoutId(), then calls initViews() and initData(). Every page
 * gets the swipe-back helper through SwipeBackActivity.
 */
public abstract class BaseActivity extends SwipeBackActivity {

    /**
     * The layout must be set before initViews looks up views, and initData runs last so it can use
     * them.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initViews();
        initData();
    }

    protected abstract int getLayoutId();

    protected abstract void initViews();

    protected abstract void initData();

    /**
     * Styles the status bar for a dark or light page; the page is then laid out under the bar, so
     * its content is padded down by the bar's height.
     */
    protected void applyStatusBarPadding(boolean dark) {
        StatusBarUtil.setStatusBarStyle(this, dark, 0);
        // The first child of android.R.id.content is the view inflated from getLayoutId().
        View content = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // 0 when the platform has no such dimen, which leaves the padding unchanged.
        int height = id > 0 ? getResources().getDimensionPixelSize(id) : 0;
        // The bar height is added to the existing top padding, so calling this twice pads the page
        // twice.
        content.setPadding(content.getPaddingLeft(), content.getPaddingTop() + height,
                content.getPaddingRight(), content.getPaddingBottom());
    }
}
