/*
 * Runs once the long-press delay ends. It dims the panel to 40% and records the view and touch
 * positions that PanelDragListener's move handling reads, then turns dragging on.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.readingtextbook;

import android.view.MotionEvent;
import android.view.View;

class DragStartTask implements Runnable {
    final PanelDragListener listener;
    final View view;
    final MotionEvent event;

    DragStartTask(PanelDragListener listener, View view, MotionEvent event) {
        this.listener = listener;
        this.view = view;
        this.event = event;
    }

    @Override
    public void run() {
        // a partially transparent effect
        listener.originalAlpha = view.getAlpha();
        view.setAlpha(0.4f);
        listener.startViewY = view.getY();
        listener.startTouchY = event.getY();
        // Screen offset of the view's parent: rawY 420, touch y 20 within the view and view Y 300
        // give 100.
        listener.touchOffsetY = event.getRawY() - event.getY() - listener.startViewY;
        listener.isDragging = true;
    }
}
