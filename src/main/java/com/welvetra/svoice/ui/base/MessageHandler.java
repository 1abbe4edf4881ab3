package com.welvetra.svoice.ui.base;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that hands each message to its callback. The callback is held weakly, so
 * pending messages do not keep a finished activity alive.
 */
public class MessageHandler extends Handler {
    private final WeakReference<Callback> callback;

    public MessageHandler(Callback callback) {
        // Bound to the main looper, so onMessage runs on the main thread whichever thread sends.
        super(Looper.getMainLooper());
        this.callback = new WeakReference<>(callback);
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        Callback target = callback.get();
        // After the callback is collected, messages are dropped; the caller must hold the callback
        // strongly.
        if (target != null) {
            target.onMessage(msg);
        }
    }

    public interface Callback {
        void onMessage(Message msg);
    }
}
