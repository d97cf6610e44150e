// 替身：DiscreteSlider 库（stand-in for hearsilent.discreteslider）。
// 分 5 档（0..4）的横向滑块：拖动或点按跳到最近的一档，通知变化监听；滑块上方显示格式化后的标签，
// 滑块半径由 setThumbRadius 给定。
package hearsilent.discreteslider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DiscreteSlider extends View {
    /**
     * The stub fixes the slider at five steps. In the library, the caller sets the step count
     * through setCount.
     */
    private static final int COUNT = 5;
    private int progress;
    private float thumbRadius;
    private ValueLabelFormatter formatter;
    private OnValueChangedListener listener;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DiscreteSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 6 * density;
        trackPaint.setColor(0xFFBDBDBD);
        trackPaint.setStrokeWidth(2 * density);
        thumbPaint.setColor(0xFFFF9800);
        labelPaint.setColor(0xFF616161);
        labelPaint.setTextSize(12 * density);
        labelPaint.setTextAlign(Paint.Align.CENTER);
    }

    public abstract static class ValueLabelFormatter {
        public abstract String getLabel(int progress);
    }

    public static class OnValueChangedListener {
        public void onValueChanged(int progress) {
        }
    }

    public void setValueLabelFormatter(ValueLabelFormatter formatter) {
        this.formatter = formatter;
        invalidate();
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    public int getMinProgress() {
        return progress;
    }

    public void setMinProgress(int progress) {
        this.progress = Math.max(0, Math.min(COUNT - 1, progress));
        invalidate();
    }

    public void setThumbRadius(float radius) {
        thumbRadius = radius;
        invalidate();
    }

    // 第 step 档的横坐标
    private float stepX(int step) {
        float start = getPaddingLeft() + thumbRadius;
        float end = getWidth() - getPaddingRight() - thumbRadius;
        return start + (end - start) * step / (COUNT - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() * 2 / 3f;
        canvas.drawLine(stepX(0), y, stepX(COUNT - 1), y, trackPaint);
        for (int i = 0; i < COUNT; i++) {
            canvas.drawCircle(stepX(i), y, trackPaint.getStrokeWidth() * 1.5f, trackPaint);
        }
        canvas.drawCircle(stepX(progress), y, thumbRadius, thumbPaint);
        String label = formatter != null ? formatter.getLabel(progress) : Integer.toString(progress);
        canvas.drawText(label, stepX(progress), y - thumbRadius - labelPaint.getTextSize() / 2, labelPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int nearest = 0;
                for (int i = 1; i < COUNT; i++) {
                    if (Math.abs(event.getX() - stepX(i)) < Math.abs(event.getX() - stepX(nearest))) {
                        nearest = i;
                    }
                }
                if (nearest != progress) {
                    progress = nearest;
                    invalidate();
                    if (listener != null) {
                        listener.onValueChanged(progress);
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
