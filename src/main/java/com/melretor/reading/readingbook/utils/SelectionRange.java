/*
 * Mutable pair of start and end positions that both begin at -1 until set; the setters accept any
 * int without checks.
 */
package com.melretor.reading.readingbook.utils;

public class SelectionRange {
    private int start = -1;
    private int end = -1;

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setEnd(int end) {
        this.end = end;
    }
}
