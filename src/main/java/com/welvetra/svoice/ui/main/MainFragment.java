/*
 * Fragment that returns layout id 0 and leaves its view and data hooks empty.
 */
package com.welvetra.svoice.ui.main;

import android.view.View;

import com.welvetra.svoice.ui.base.BaseFragment;

public class MainFragment extends BaseFragment{

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected void initViews(View rootView) {

    }

    @Override
    protected void loadData() {

    }
}
