/*
 * ViewPager whose swipe paging can be switched off: with pagingEnabled false both touch hooks
 * return false without calling the parent, so no swipe starts and the gesture is left to the child
 * views.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.readingtextbook;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 课本翻页控件: 画板打开时关闭手指滑动翻页
 */
public class BookSlideViewPager extends ViewPager {

    private boolean pagingEnabled = true;    //是否允许滑动翻页

    public BookSlideViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While paging is disabled the parent is never asked, so it never intercepts the
        // children's touches.
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }
}
