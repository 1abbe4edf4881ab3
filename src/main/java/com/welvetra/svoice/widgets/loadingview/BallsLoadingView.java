/*
 * Draws a loading animation of three filled circles that each grow in at the left edge, travel
 * right while swelling to the large radius at mid-width and back, then shrink away at the right
 * edge. Sizes come from dp at construction, and the balls are built lazily in the first onDraw,
 * once the measured size is known. One endless 1000 ms animator rewrites the shared balls list
 * through updateBall on every tick, setting the balls a third of a cycle apart, and requests a
 * redraw.
 */
package com.welvetra.svoice.widgets.loadingview;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class BallsLoadingView extends View {
    private int width, height;
    private Paint paint;
    // wrap_content时使用的默认宽高
    private int minWidth, minHeight;

    /**
     * 0：球体初始位于中心
     * 1：球体初始分散在左、中、右
     */
    private int originState = 0;

    private static final String BALL_LARGE_DEFAULT_COLOR = "#A4C2A5";
    private static final String BALL_SMALL_DEFAULT_COLOR = "#A4C2A5";
    private static final float BALLS_WIDTH_DP = 60f;
    private static final float BALLS_HEIGHT_DP = 40f;
    private static final float LARGE_RADIUS_DP = 7f;
    private static final float SMALL_RADIUS_DP = 5f;

    /**
     * 球体移动距离
     */
    private int travelDistance;
    /**
     * 半径，初始半径在init中定义
     */
    private int largeRadius, smallRadius;
    /**
     * Holds three balls after the first draw, and is empty before it.
     */
    private List<Ball> balls = new ArrayList<>();
    private Animator animator;

    class Ball {
        /**
         * 圆心的x，y值，半径，颜色
         */
        int centerX, centerY;
        int radius;
        int color;

        public Ball(int centerX, int centerY, int radius, int color) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.radius = radius;
            this.color = color;
        }
    }

    public BallsLoadingView(Context context) {
        super(context);
        init();
    }

    public BallsLoadingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BallsLoadingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;
        // Truncated to whole pixels; e.g. density 2.0 gives radii of 14 and 10 px and a default
        // size of 120 by 80 px.
        largeRadius = (int) (density * LARGE_RADIUS_DP);
        smallRadius = (int) (density * SMALL_RADIUS_DP);
        minWidth = (int) (density * BALLS_WIDTH_DP);
        minHeight = (int) (density * BALLS_HEIGHT_DP);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        initAnimator();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels the endless animator once the view leaves the window.
        stopAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Balls are created here because the measured size is known only once drawing starts;
        // afterwards the list is non-empty and this step is skipped.
        if (balls.isEmpty()) {
            updateSize(getMeasuredWidth(), getMeasuredHeight());
            initBalls();
        }
        for (Ball ball : balls) {
            paint.setColor(ball.color);
            // Ball coordinates are relative to the content area, so the padding is added back.
            canvas.drawCircle(ball.centerX + getPaddingLeft(), ball.centerY + getPaddingTop(), ball.radius, paint);
        }

    }

    @Override
    protected void
    onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        //如果是 wrap_content ，则赋默认的宽，高
        if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.EXACTLY) {
            setMeasuredDimension(minWidth, heightSize);
        } else if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(widthSize, minHeight);
        } else if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            setMeasuredDimension(widthSize, heightSize);
        } else {
            // Any other combination, such as AT_MOST on both sides or UNSPECIFIED on either, uses
            // the default size on both sides.
            setMeasuredDimension(minWidth, minHeight);
        }
    }

    private void updateSize(int width, int height) {
        this.width = width - getPaddingLeft() - getPaddingRight();
        this.height = height - getPaddingTop() - getPaddingBottom();
    }

    private void initBalls() {
        // 列表为空时创建球体，然后按originState重置位置
        if (balls.isEmpty()) {
            int centerX = width / 2;
            int centerY = height / 2;
            // moveBall shifts a ball by 2 * travelDistance, from x = smallRadius to width -
            // smallRadius; e.g. width 120 and smallRadius 10 give 50, a trip from 10 to 110.
            travelDistance = centerX - smallRadius;

            //balls 列表中balls的顺序就是更新坐标时候的顺序，这很重要
            Ball leftBall = new Ball(centerX, centerY, smallRadius, Color.parseColor(BALL_SMALL_DEFAULT_COLOR));
            Ball centerBigBall = new Ball(centerX, centerY, largeRadius, Color.parseColor(BALL_LARGE_DEFAULT_COLOR));
            Ball rightBall = new Ball(centerX, centerY, smallRadius, Color.parseColor(BALL_SMALL_DEFAULT_COLOR));

            // This order puts the large ball last, so onDraw paints it over the small ones.
            balls.add(0, leftBall);
            balls.add(1, rightBall);
            balls.add(2, centerBigBall);
        }
        if (originState == 0) {
            int centerX = width / 2;
            int centerY = height / 2;
            for (int i = 0; i < balls.size(); i++) {
                Ball ball = balls.get(i);
                ball.centerX = centerX;
                ball.centerY = centerY;
                if (i == 2) {
                    ball.radius = largeRadius;
                } else {
                    ball.radius = smallRadius;
                }
            }
        } else {
            layoutBalls();
        }
    }

    public void setOriginState(int state) {
        // Any nonzero value becomes 1, and it takes effect at the next initBalls, on the first
        // draw or in stopAnimation.
        if (state == 0) {
            originState = 0;
        } else {
            originState = 1;
        }
    }

    /**
     * Needs the balls built by initBalls, since balls.get fails on an empty list, and it leaves
     * centerY unchanged. The result is the animation's frame at fraction 0.
     */
    public void layoutBalls() {
        //将球体分散到左、中、右位置
        Ball leftBall = balls.get(0);
        leftBall.centerX = smallRadius;
        leftBall.radius = smallRadius;

        Ball centerBall = balls.get(2);
        centerBall.centerX = width / 2;
        centerBall.radius = largeRadius;

        Ball rightBall = balls.get(1);
        rightBall.centerX = width - smallRadius;
        rightBall.radius = smallRadius;
    }

    public void startAnimation() {
        if (animator != null && !animator.isRunning()) {
            animator.start();
        }
    }

    public void stopAnimation() {
        if (animator != null && animator.isRunning()) {
            // After cancel, initBalls puts the balls back in their originState layout.
            animator.cancel();
            initBalls();
        }
    }

    private void initAnimator() {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1f);
        valueAnimator.setDuration(1000);
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.setRepeatMode(ValueAnimator.RESTART);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                for (Ball ball : balls) {
                    updateBall(ball, balls.indexOf(ball), animation.getAnimatedFraction());
                }
                // postInvalidate asks for a redraw so onDraw paints the updated balls.
                postInvalidate();
            }
        });
        animator = valueAnimator;
    }

    private void updateBall(Ball ball, int index, float fraction) {
        float realFraction = 0;
        //根据球体在列表中的index,和动画的百分比，计算出当前的实际百分比
        switch (index) {
            // The offsets set the three balls a third of a cycle apart; at fraction 0 the left
            // ball sits at 1/6 (just grown), the center one at 1/2 (mid-way, largest) and the
            // right one at 5/6 (about to shrink).
            case 0:
                if (fraction < 5f / 6) {
                    realFraction = fraction + 1f / 6;
                } else {
                    realFraction = fraction - 5f / 6;
                }
                break;
            case 1:
                if (fraction < 1f / 6) {
                    realFraction = fraction + 5f / 6;
                } else {
                    realFraction = fraction - 1f / 6;
                }
                break;
            case 2:
                if (fraction < 1f / 2) {
                    realFraction = fraction + 1f / 2;
                } else {
                    realFraction = fraction - 1f / 2;
                }
                break;
            default:
                realFraction = fraction;
                break;
        }
        // The first sixth grows the ball in, the last sixth shrinks it, and the middle two thirds
        // are rescaled to 0..1 for moveBall; e.g. 0.5 gives (0.5 - 1/6) * 3/2 = 0.5.
        if (realFraction <= 1f / 6) {
            //scale ball
            scaleBall(ball, realFraction * 6);
        } else if (realFraction >= 5f / 6) {
            shrinkBall(ball, (realFraction - 5f / 6) * 6);
        } else {
            moveBall(ball, (realFraction - 1f / 6) * 3 / 2);
        }
    }

    private void scaleBall(Ball ball, float fraction) {
        // Grows the radius from 0 to smallRadius with the ball pinned at the left edge.
        ball.radius = (int) (smallRadius * fraction);
        ball.centerX = smallRadius;
    }

    private void moveBall(Ball ball, float fraction) {
        int radiusDiff = largeRadius - smallRadius;
        // Radius rises to largeRadius at the midpoint and falls back; e.g. radii 14 and 10 at
        // fraction 0.25 give 12.
        if (fraction < 0.5) {
            ball.radius = (int) (smallRadius + radiusDiff * fraction * 2);
        } else {
            ball.radius = (int) (largeRadius - radiusDiff * (fraction - 0.5) * 2);
        }
        ball.centerX = (int) (smallRadius + travelDistance * 2 * fraction);
    }

    private void shrinkBall(Ball ball, float fraction) {
        // Only the radius shrinks, reaching 0 at the end; x stays where moveBall last put it, near
        // the right edge.
        ball.radius = (int) ((1 - fraction) * smallRadius);
    }
}
