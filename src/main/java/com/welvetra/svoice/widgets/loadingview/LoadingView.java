/*
 * Inflates a layout holding the ball animation, an image and a text line onto a white background,
 * and switches between a loading state and an empty state. The ball view is stopped whenever this
 * view is hidden, set to empty or detached. Every visibility change goes through the
 * alpha-animating setVisibility override.
 */
package com.welvetra.svoice.widgets.loadingview;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvetra.svoice.R;

public class LoadingView extends RelativeLayout {
    private BallsLoadingView ballsView;
    private ImageView emptyImage;
    private TextView emptyText;
    private ObjectAnimator visibilityAnimator;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        // Both shorter constructors delegate here with null attributes and a zero default style.
        super(context, attrs, defStyleAttr);

        setBackgroundColor(Color.WHITE);
        // inflate adds the layout's views as children of this RelativeLayout, so the findViewById
        // calls below find them.
        inflate(context, R.layout.view_loadingview, this);
        emptyImage = findViewById(R.id.img);
        ballsView = findViewById(R.id.animView);
        emptyText = findViewById(R.id.text);
    }

    private void stopBalls() {
        if (ballsView != null) {
            ballsView.stopAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopBalls();
    }

    public void hideLoading() {
        stopBalls();
        // Goes through the override below, so the view fades out over 300 ms and becomes GONE only
        // at the end.
        setVisibility(View.GONE);
    }

    public void setEmpty(int resId) {
        setEmpty(getContext().getString(resId));
    }

    public void setEmpty(String text) {
        stopBalls();
        // Switches to the empty state: the balls are hidden, the fixed empty image and the given
        // text are shown, and then the whole view is made visible.
        ballsView.setVisibility(View.GONE);
        emptyImage.setVisibility(View.VISIBLE);
        emptyImage.setImageResource(R.drawable.empty_png);
        emptyText.setText(text);
        setVisibility(View.VISIBLE);
    }

    @Override
    public void setVisibility(final int visibility) {
        // Showing runs a 0 ms alpha 0→1; hiding fades alpha 1→0 over 300 ms. In both cases the
        // visibility is set only in the end callback, so getVisibility reports the old value until
        // then. A newer request cancels the one still running, whose end then sets nothing.
        if (visibilityAnimator != null) {
            visibilityAnimator.cancel();
        }
        // Any value other than VISIBLE, including INVISIBLE, takes the hiding path.
        float origin = visibility == VISIBLE ? 0 : 1;
        float value = visibility == VISIBLE ? 1 : 0;
        int duration = visibility == VISIBLE ? 0 : 300;
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, ALPHA, origin, value);
        visibilityAnimator = animator;
        animator.setDuration(duration);
        animator.addListener(new Animator.AnimatorListener() {
            // Each animator gets its own listener and flag, so cancelling one leaves the next
            // request's end callback unaffected.
            private boolean canceled;

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!canceled) {
                    // Calls RelativeLayout's setVisibility directly, because calling this override
                    // again would start another animation.
                    LoadingView.super.setVisibility(visibility);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }
}
