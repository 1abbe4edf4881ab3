/*
 * Animated voice wave. start posts a frame runnable that shifts the phase and redraws every 40 ms
 * until stop removes it. onDraw draws the wave across the width while running, and a flat centre
 * line otherwise. The running flag survives detaching, so re-attaching resumes the frames.
 */
package com.welvetra.svoice.widgets.vwv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Sound wave: a sine wave moving to the left between start() and stop(), a flat line otherwise.
 */
public class VoiceWaveView extends View {
    private static final long FRAME_MILLIS = 40;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private boolean running;
    private float phase;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // Each frame adds 0.35 to the phase. Since the angle is x/24 plus the phase, the
            // pattern moves 8.4 pixels to the left per frame.
            phase += 0.35f;
            invalidate();
            postDelayed(this, FRAME_MILLIS);
        }
    };

    public VoiceWaveView(Context context) {
        this(context, null);
    }

    public VoiceWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#3F7D4A"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void start() {
        // The guard stops repeated start calls from queuing a second runnable, which would double
        // the speed.
        if (!running) {
            running = true;
            post(frame);
        }
    }

    public void stop() {
        running = false;
        removeCallbacks(frame);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(frame);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running) {
            // Removes first so a frame still queued is not doubled.
            removeCallbacks(frame);
            post(frame);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float middle = getHeight() / 2f;
        if (!running) {
            canvas.drawLine(0, middle, getWidth(), middle, paint);
            return;
        }
        path.reset();
        // The two weights add up to 1, so the wave stays within a third of the height above and
        // below the centre.
        float amplitude = getHeight() / 3f;
        // Samples every 4 pixels and joins them with straight lines.
        for (int x = 0; x <= getWidth(); x += 4) {
            // Two sines of different lengths give the wave a voice-like, uneven look.
            double angle = x / 24.0 + phase;
            float y = middle + (float) (amplitude * (0.7 * Math.sin(angle) + 0.3 * Math.sin(angle * 2.7)));
            if (x == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        canvas.drawPath(path, paint);
    }
}
