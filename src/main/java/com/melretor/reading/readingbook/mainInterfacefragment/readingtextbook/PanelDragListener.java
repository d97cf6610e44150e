/*
 * Makes a panel draggable vertically, but only after a 500 ms hold. ACTION_DOWN schedules a
 * DragStartTask, which fills this listener's shared fields and sets isDragging. Moves then
 * reposition the view, and UP or CANCEL restores its alpha and drops any start still pending.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.readingtextbook;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

class PanelDragListener implements View.OnTouchListener {
    final ReadBookFragment fragment;
    /**
     * Bound to the looper of the thread that builds the listener, so the delayed start runs on
     * that thread.
     */
    Handler handler;
    float startViewY;
    float startTouchY;
    float touchOffsetY;
    float originalAlpha;
    boolean isDragging;

    PanelDragListener(ReadBookFragment fragment) {
        this.fragment = fragment;
        // Handler that delays the start of dragging
        handler = new Handler();
        isDragging = false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {  // dragging only starts after a long press
            // A copy of the event is taken because the task reads it after the delay.
            handler.postDelayed(new DragStartTask(this, v, MotionEvent.obtain(event)), 500);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (isDragging) {
                // Drops the pending start task once dragging is under way.
                handler.removeCallbacksAndMessages(null);
                // Keeps the finger on the same spot in the view: with offset 100 and touch y 20,
                // rawY 470 places the view at 350.
                float currentY = event.getRawY() - startTouchY - touchOffsetY;
                // Moves outside the range from one panel height plus 2pt above the pager's top to
                // 2pt below its bottom are ignored, so the view stays where it was.
                if (fragment.pager.getTop() - (v.getHeight() + com.blankj.utilcode.util.AdaptScreenUtils.pt2Px(2)) < currentY && fragment.pager.getBottom() + com.blankj.utilcode.util.AdaptScreenUtils.pt2Px(2) > currentY) {
                    v.setY(currentY);
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (isDragging) {
                v.setAlpha(originalAlpha);
                isDragging = false;
            }
            handler.removeCallbacksAndMessages(null);
        }
        // Consuming every event, including DOWN, keeps the rest of the gesture coming to this
        // listener.
        return true;
    }
}
