// 替身：ShapedImageView 库（stand-in for cn.gavinliu ShapedImageView, written from its callers here）。
// 一个圆角 ImageView：画图前按 setShapeRadius 给的半径（像素）裁出圆角矩形。
package cn.gavinliu.android.lib.shapedimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ShapedImageView extends ImageView {
    private float radius;
    private final Path clipPath = new Path();

    /**
     * Layout shape attributes are ignored here, unlike the library; corners stay square until
     * setShapeRadius.
     */
    public ShapedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShapeRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clipPath.reset();
        clipPath.addRoundRect(0, 0, getWidth(), getHeight(), radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
