/*
 * Base for tab pages that turns the user-visible hint into onVisibilityChanged calls tied to the
 * view's life. setUserVisibleHint records the latest hint, and onViewCreated marks the view ready
 * after initViews and loadData. deliverVisibility calls back only when the view is ready and the
 * hint differs from the last reported state. onDestroyView clears both flags, so a recreated view
 * reports a visible hint again.
 */
package com.welvetra.svoice.ui.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Base tab page: inflates getLayoutId() (0 means no layout), calls initViews(root) then loadData(),
 * and reports visibility hints through onVisibilityChanged. A hint given before the view exists is
 * delivered once the view is ready.
 */
public abstract class BaseFragment extends Fragment {
    private boolean viewReady;
    private boolean hintVisible;
    private boolean visible;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return getLayoutId() == 0 ? null : inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        loadData();
        viewReady = true;
        deliverVisibility();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewReady = false;
        visible = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        hintVisible = isVisibleToUser;
        deliverVisibility();
    }

    private void deliverVisibility() {
        // Example: a hint of true given before the view exists is only stored; when onViewCreated
        // runs, visible flips from false to true and the callback fires once.
        if (viewReady && hintVisible != visible) {
            visible = hintVisible;
            onVisibilityChanged(visible);
        }
    }

    protected void onVisibilityChanged(boolean visible) {
    }

    protected abstract int getLayoutId();

    protected abstract void initViews(View rootView);

    protected abstract void loadData();
}
