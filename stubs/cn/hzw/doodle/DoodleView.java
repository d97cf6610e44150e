// 替身：cn.hzw.doodle 涂鸦库的 DoodleView（stand-in for the Doodle library, written from its callers here）。
// 在一张位图上用手指画笔画：笔的颜色（纯色或位图）和粗细、撤销 undo()、保存 save()（位图加笔画合成一张新位图，
// 交给监听的 onSaved）。触摸只在装了检测器 DoodleTouchDetector 时才接收：按下开始一笔，移动、抬起延长这一笔。
package cn.hzw.doodle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import cn.hzw.doodle.core.IDoodle;

public class DoodleView extends View implements IDoodle {

    // 一笔：路径（位图坐标）和它的画笔
    private static class Item {
        final Path path = new Path();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    private final Bitmap bitmap;
    private final IDoodleListener listener;
    private final List<Item> items = new ArrayList<>();
    private Item current;
    private DoodleTouchDetector touchDetector;
    private boolean ready;
    private float size = 10;
    private DoodleColor color = new DoodleColor(0xFFFF0000);

    public DoodleView(Context context, Bitmap bitmap, IDoodleListener listener) {
        super(context);
        this.bitmap = bitmap;
        this.listener = listener;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public void setColor(DoodleColor color) {
        this.color = color;
    }

    // 只有画刷、手绘这一种
    public void setPen(DoodlePen pen) {
    }

    /**
     * The shape is ignored and every stroke is freehand, whereas the library can also draw lines,
     * arrows and other shapes.
     */
    public void setShape(DoodleShape shape) {
    }

    // null 时不再接收触摸，事件交给下面的视图
    public void setDefaultTouchDetector(DoodleTouchDetector detector) {
        this.touchDetector = detector;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // 撤销最后一笔
    public void undo() {
        if (!items.isEmpty()) {
            items.remove(items.size() - 1);
            invalidate();
        }
    }

    // 保存：底图加全部笔画画进一张新位图，交给监听
    public void save() {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        drawContent(new Canvas(result));
        listener.onSaved(this, result, null);
    }

    private void drawContent(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, null);
        for (Item item : items) {
            canvas.drawPath(item.path, item.paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!ready && w > 0 && h > 0) {
            ready = true;
            listener.onReady(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 底图按视图大小铺满，笔画跟着同样缩放
        canvas.save();
        canvas.scale(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        drawContent(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchDetector == null) {
            return false;
        }
        // 触点换成位图坐标
        float x = event.getX() * bitmap.getWidth() / getWidth();
        float y = event.getY() * bitmap.getHeight() / getHeight();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            current = new Item();
            current.paint.setStyle(Paint.Style.STROKE);
            current.paint.setStrokeCap(Paint.Cap.ROUND);
            current.paint.setStrokeJoin(Paint.Join.ROUND);
            current.paint.setStrokeWidth(size);
            color.config(current.paint);
            current.path.moveTo(x, y);
            items.add(current);
        } else if (current != null) {
            current.path.lineTo(x, y);
        }
        invalidate();
        return true;
    }
}
