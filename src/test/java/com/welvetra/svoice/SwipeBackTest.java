/*
 * Checks the edge swipe that closes AboutUsActivity. swipe feeds SwipeBackLayout a down near the
 * left edge, ten evenly spaced moves and an up, then lets the release play out. A short drag
 * springs the content back to 0. A long one slides it out by the full width and finishes the
 * activity. With the gesture disabled, nothing moves.
 */
package com.welvetra.svoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.welvetra.svoice.ui.mine.AboutUsActivity;
import com.welvetra.svoice.widgets.swipeback.SwipeBackLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SwipeBackTest extends AppTest {

    /** Drags from the left edge to the given share of the page's width, then lets go. */
    private static void swipe(SwipeBackLayout layout, float share) {
        float y = layout.getHeight() / 2f;
        float end = layout.getWidth() * share;
        long down = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, y, 0));
        // Ten moves, 16 ms apart, from x = 1 to end. On a 480-pixel width at share 0.6, end is 288
        // and step 5 lands at 1 + 287 * 5 / 10 = 144.5.
        for (int step = 1; step <= 10; step++) {
            idle(16);
            layout.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE, 1 + (end - 1) * step / 10, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, end, y, 0));
        // Gives the content time to settle, either back at 0 or fully off screen, before the
        // checks.
        idle(1000);
    }

    private AboutUsActivity page() {
        AboutUsActivity page = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        idle(0);
        return page;
    }

    @Test
    public void swipeFromTheLeftEdgePastTheThresholdClosesThePage() {
        AboutUsActivity page = page();
        SwipeBackLayout layout = page.getSwipeBackLayout();
        View content = layout.getChildAt(0);
        // A zero width would put every point at x = 0, so layout must already have happened.
        assertTrue(layout.getWidth() > 0);

        // 15% of the width stays below the closing threshold, and 60% goes past it.
        swipe(layout, 0.15f);
        assertFalse(page.isFinishing());
        assertEquals(0, content.getLeft());

        swipe(layout, 0.6f);
        assertTrue(page.isFinishing());
        assertEquals(layout.getWidth(), content.getLeft());
    }

    @Test
    public void noSwipeWhileTheGestureIsDisabled() {
        AboutUsActivity page = page();
        page.setGestureEnabled(false);
        swipe(page.getSwipeBackLayout(), 0.8f);
        assertFalse(page.isFinishing());
        assertEquals(0, page.getSwipeBackLayout().getChildAt(0).getLeft());
    }
}
