package com.welvetra.svoice.widgets.swipeback;

import android.app.Activity;
import android.app.ActivityOptions;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * Makes a page translucent, so the page below shows while this one is swiped away.
 */
public class SwipeBackUtils {

    /**
     * Any failure is caught here, so callers never need to check whether the page became
     * translucent.
     */
    public static void prepareActivity(Activity activity) {
        try {
            // From R on the public setTranslucent does the work, and the hidden method below is
            // never tried.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.setTranslucent(true);
                return;
            }
            // Before R the conversion is hidden: convertToTranslucent(listener, options).
            Class<?> listener = Class.forName("android.app.Activity$TranslucentConversionListener");
            Method convert = Activity.class.getDeclaredMethod("convertToTranslucent", listener, ActivityOptions.class);
            convert.setAccessible(true);
            // Both arguments are null: no listener for the end of the conversion and no activity
            // options.
            convert.invoke(activity, null, null);
        } catch (Throwable e) {
            // The page stays opaque: the swipe still works, with a plain background below.
            e.printStackTrace();
        }
    }
}
