package com.welvetra.svoice;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's stand-in for the platform's text toast below target 30: makeText gives the toast a
 * view holding a TextView android.R.id.message (empty for a null text), and setText fills it.
 */
@Implements(Toast.class)
public class TextToastShadow extends ShadowToast {

    /**
     * Builds a view holding a TextView with the id android.R.id.message, so the toast's text can
     * be read from its view.
     */
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = new Toast(context);
        toast.setDuration(duration);
        LinearLayout layout = new LinearLayout(context);
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        layout.addView(message);
        toast.setView(layout);
        // A null text is never passed on; the TextView stays empty.
        if (text != null) {
            toast.setText(text);
        }
        return toast;
    }

    @Implementation
    @Override
    protected void setText(CharSequence text) {
        // super keeps the shadow's own record of the text; the view is filled too, and a toast
        // without a view is skipped.
        super.setText(text);
        View view = getView();
        if (view != null) {
            ((TextView) view.findViewById(android.R.id.message)).setText(text);
        }
    }
}
