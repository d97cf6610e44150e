/*
 * Stores the on-screen rectangle of one flow item and that item's position in the word list, so a
 * drag can be matched to the nearest slot. The five-argument constructor computes the centre once;
 * bottom is used only for that centre and is not kept.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.fillblank;

import android.graphics.Point;

public class BlankBounds {
    private Point center;

    private int left;
    private int top;
    private int right;

    private int index;// 在所有flow item中的索引

    public BlankBounds() {
        center = new Point(0 ,0);
    }

    public BlankBounds(int left, int top, int right, int bottom, int index) {
        this.index = index;
        // Integer division truncates: left 10 and right 15 give a centre x of 12.
        center = new Point((left + right)/2, (top + bottom)/2);
        this.left = left;
        this.top = top;
        this.right = right;
    }

    public Point getCenter() {
        return center;
    }

    public int getIndex() {
        return index;
    }

    public int getLeft() {
        return left;
    }

    public int getRight() {
        return right;
    }

    public int getTop() {
        return top;
    }
}
