/*
 * Stand-in for the IndicatorSeekBar widget library, which no registry serves: a plain SeekBar
 * that draws its indicator text above the thumb and reports every progress change, by the user
 * or by code, to one OnSeekChangeListener.
 */
package com.warkiz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class IndicatorSeekBar extends SeekBar {
    private static final String PROGRESS = "${PROGRESS}";

    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String indicatorTextFormat = PROGRESS;
    private OnSeekChangeListener listener;

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        indicatorPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null)
                    listener.onSeeking(new SeekParams(IndicatorSeekBar.this, fromUser));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null)
                    listener.onStartTrackingTouch(IndicatorSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null)
                    listener.onStopTrackingTouch(IndicatorSeekBar.this);
            }
        });
    }

    /** The whole part of progress is set, so the bar and a label that truncates agree. */
    public void setProgress(float progress) {
        setProgress((int) progress);
    }

    public void setIndicatorTextFormat(String format) {
        indicatorTextFormat = format;
        invalidate();
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String text = indicatorTextFormat.replace(PROGRESS, String.valueOf(getProgress()));
        canvas.drawText(text, getPaddingLeft() + getThumb().getBounds().left, indicatorPaint.getTextSize(), indicatorPaint);
    }
}
