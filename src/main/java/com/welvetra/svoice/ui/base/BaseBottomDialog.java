/*
 * Base for bottom sheets: onCreate applies the shared dialog style, and onCreateView inflates the
 * subclass layout and lets it bind its views. onStart, when the dialog's window exists, pins that
 * window to the bottom at full width. showDialog shows the sheet under a tag made from the
 * subclass's simple name.
 */
package com.welvetra.svoice.ui.base;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.welvetra.svoice.R;

/**
 * A sheet at the bottom of the screen, full width: inflates getLayoutId() and calls
 * initViews(view).
 */
public abstract class BaseBottomDialog extends DialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.CommonDialogStyle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window is sized here, once the dialog exists; its height follows the content.
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void showDialog(FragmentManager manager) {
        // Each sheet type has its own tag, so a shown sheet can be found again through the manager
        // by its class's simple name.
        show(manager, getClass().getSimpleName());
    }

    protected abstract int getLayoutId();

    protected abstract void initViews(View view);
}
