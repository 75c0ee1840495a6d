/*
 * Stand-in for the circleprogress library's ArcProgress (com.github.lzyzsd:circleprogress), which
 * is not served: a small View drawing a 270 degree arc, the progress over it, the percentage in
 * the middle and a bottom text. XML attributes are ignored.
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ArcProgress extends View {

    private static final float ARC_ANGLE = 270f;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private int progress = 0;
    private String bottomText = "";

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(4 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.DKGRAY);
    }

    /**
     * Clamped to 0..100.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
        invalidate();
    }

    public String getBottomText() {
        return bottomText;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = arcPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        rect.set(stroke / 2f, stroke / 2f, size - stroke / 2f, size - stroke / 2f);
        float startAngle = 270f - ARC_ANGLE / 2f;

        arcPaint.setColor(Color.rgb(204, 204, 204));
        canvas.drawArc(rect, startAngle, ARC_ANGLE, false, arcPaint);
        arcPaint.setColor(Color.rgb(33, 150, 243));
        canvas.drawArc(rect, startAngle, ARC_ANGLE * progress / 100f, false, arcPaint);

        float cx = size / 2f;
        textPaint.setTextSize(size / 4f);
        canvas.drawText(progress + "%", cx, size / 2f + textPaint.getTextSize() / 3f, textPaint);
        if (bottomText != null && bottomText.length() > 0) {
            textPaint.setTextSize(size / 12f);
            canvas.drawText(bottomText, cx, size - stroke - textPaint.getTextSize() / 2f, textPaint);
        }
    }
}
