/*
 * One entry of the sentence flow: its text, its type (the fragment's adapter draws type 0 as a
 * word and any other type as a blank slot) and an answer state read by that adapter.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.fillblank;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import java.util.Random;

public class BlankWord {
    private Drawable createBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(8);
        drawable.setColor(Color.rgb(new Random().nextInt(255), new Random().nextInt(255), new Random().nextInt(255)));
        return drawable;
    }

    private int type;
    public String text;

    /**
     * Stays 0 until set; the fragment sets 1 for a correct drop and 2 for a wrong one, and the
     * adapter paints a white, green or red frame to match.
     */
    private int answerState;

    public BlankWord(String text, int type) {
        this.type = type;
        this.text = text;
        createBackground();
    }

    public String getText() {
        return text;
    }

    public int getAnswerState() {
        return answerState;
    }

    public int getType() {
        return type;
    }

    public void setAnswerState(int answerState) {
        this.answerState = answerState;
    }
}
