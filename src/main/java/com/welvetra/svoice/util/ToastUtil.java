/*
 * Shows short messages through one static Toast that is created on first use and then reused, so a
 * new message replaces the current text rather than queueing another toast. Both overloads fall
 * back to the context from VoiceApplication when given null. The string-resource form resolves its
 * text and delegates to the text form.
 */
package com.welvetra.svoice.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.welvetra.svoice.VoiceApplication;

/**
 * 发送系统Toast帮助类
 */
@SuppressWarnings("deprecation")
public class ToastUtil {
    /**
     * Shared by all calls and built from the application context, so it holds no activity.
     */
    static Toast toast;

    public static void showToast(Context context, CharSequence text, int duration) {
        if (context == null) {
            context = VoiceApplication.getAppContext();
        }
        // With no context at all, nothing is shown.
        if (context == null) {
            return;
        }
        // makeText receives the duration only on creation; later calls must set it on the reused
        // toast.
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(),
                    null, duration);
            //文字调大到16sp; from target 30 on a text toast has no view, and keeps its size.
            if (toast.getView() != null) {
                TextView msg = toast.getView().findViewById(android.R.id.message);
                msg.setTextSize(16);
            }
            toast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            toast.setDuration(duration);
        }
        // Text is always set here, because the toast was created with null text.
        toast.setText(text);
        toast.show();
    }

    public static void showToast(Context context, int stringId, int duration) {
        if (context == null) {
            context = VoiceApplication.getAppContext();
        }
        if (context == null) {
            return;
        }
        showToast(context, context.getText(stringId), duration);
    }
}
