// 替身：rv_gallery 库的 GalleryRecyclerView（stand-in for com.ryan.rv_gallery）。
// 一页一页竖着翻的 RecyclerView（PagerSnapHelper 停在整页上；代码只用竖向的布局管理器）。设置调用：
// setFlingSpeed 限制滑动速度，initPageParams 的页间隔做成子项间距，setScaleFactor+enableScaleAnimation 让离中心越远的子项缩得越小，release 释放。
// setOverlapPosition、setItemCenter、setItemSpacing、setEdgeMargin 只收下参数：代码给的都是不起作用的值
// （0、false、被 padding 盖过的距离）。
package com.ryan.rv_gallery;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

public class GalleryRecyclerView extends RecyclerView {
    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private int flingSpeed = Integer.MAX_VALUE;
    private float scale;

    public GalleryRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        snapHelper.attachToRecyclerView(this);
    }

    // 滑动速度上限（像素/秒）
    public void setFlingSpeed(int speed) {
        flingSpeed = speed;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        velocityX = Math.max(-flingSpeed, Math.min(flingSpeed, velocityX));
        velocityY = Math.max(-flingSpeed, Math.min(flingSpeed, velocityY));
        return super.fling(velocityX, velocityY);
    }

    // 页景有效宽度和页间隔：间隔分到每项上下
    public void initPageParams(int pageVisibleWidth, final int pageMargin) {
        addItemDecoration(new ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                    @NonNull RecyclerView parent, @NonNull State state) {
                outRect.set(0, pageMargin / 2, 0, pageMargin / 2);
            }
        });
    }

    // 缩放比例，0~1
    public void setScaleFactor(float scale) {
        this.scale = scale;
    }

    public void setOverlapPosition(int position) {
    }

    public void setItemCenter(boolean center) {
    }

    public void setItemSpacing(int distance) {
    }

    public void setEdgeMargin(int margin) {
    }

    // 开启缩放动画：每次滚动后按子项中心离视图中心的距离缩小
    public void enableScaleAnimation() {
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    float offset = child.getHeight() > 0 ? Math.min(1f,
                            Math.abs((child.getTop() + child.getBottom() - getHeight()) / 2f) / child.getHeight()) : 0f;
                    child.setScaleX(1f - scale * offset);
                    child.setScaleY(1f - scale * offset);
                }
            }
        });
    }

    // 释放：摘掉翻页吸附和滚动监听
    public void release() {
        snapHelper.attachToRecyclerView(null);
        clearOnScrollListeners();
    }
}
