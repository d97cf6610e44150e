// 替身：CircularMusicProgressBar 库（stand-in for info.abdolahi CircularMusicProgressBar）。
// 一个 ImageView，外圈画进度环（0..100）：setValueWithNoAnimation 立即设值，setValueWithAnimation(值, 毫秒) 在给定时间内动画到该值。
package info.abdolahi;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircularMusicProgressBar extends ImageView {
    private float value;
    private ValueAnimator animator;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircularMusicProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 3 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(0x33000000);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setColor(0xFFFF9800);
    }

    public void setValueWithNoAnimation(float value) {
        if (animator != null) {
            animator.cancel();
        }
        this.value = value;
        invalidate();
    }

    // 在 duration 毫秒内从当前值走到 value
    public void setValueWithAnimation(float value, int duration) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(this.value, value);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                CircularMusicProgressBar.this.value = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Here super.onDraw draws the image as a plain rectangle. The library, built on
        // CircleImageView, crops it to a circle inside the ring.
        super.onDraw(canvas);
        float half = ringPaint.getStrokeWidth() / 2;
        canvas.drawArc(half, half, getWidth() - half, getHeight() - half, 0, 360, false, trackPaint);
        canvas.drawArc(half, half, getWidth() - half, getHeight() - half, -90, value * 3.6f, false, ringPaint);
    }
}
