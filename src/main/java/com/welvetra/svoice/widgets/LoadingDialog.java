/*
 * Progress dialog showing a ball animation and a message, with cancel behaviour fixed by the
 * constructor. The settings are held in fields and applied in onCreate after setContentView. The
 * animation runs from onCreate until the dialog is detached from the window.
 */
package com.welvetra.svoice.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.welvetra.svoice.R;
import com.welvetra.svoice.widgets.loadingview.BallsLoadingView;

public class LoadingDialog extends Dialog {

    private BallsLoadingView loadingView;
    private TextView messageView;

    private CharSequence message;
    private boolean cancelable;
    private OnCancelListener cancelListener;

    public LoadingDialog(Context context, CharSequence message, boolean cancelable, OnCancelListener cancelListener) {
        super(context, R.style.CommonDialogStyle);
        this.message = message;
        this.cancelable = cancelable;
        this.cancelListener = cancelListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.progress_dialog);

        loadingView = findViewById(R.id.progress_view);
        messageView = findViewById(R.id.progress_message);
        messageView.setText(message);

        // Outside touches never close it. Whether the back key cancels follows the cancelable
        // flag, and cancelling calls cancelListener, which may be null.
        setCanceledOnTouchOutside(false);
        setCancelable(cancelable);
        setOnCancelListener(cancelListener);

        loadingView.startAnimation();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // loadingView is assigned only in onCreate, so it is checked before the animation is
        // stopped.
        if (null != loadingView) {
            loadingView.stopAnimation();
        }
    }
}
