/*
 * Button with three states: a click while idle asks the listener's onDownloadClick and moves to
 * downloading only if it returns true, a click while downloading calls onDownloadWarning, and a
 * finished button ignores clicks until reset. The owner reports progress through setProgress and
 * ends with finishDownload, which fills the bar and calls onDownloadFinish. onDraw paints a
 * translucent rectangle whose width is the progress fraction, underneath the button text.
 */
package com.melretor.reading.readingbook.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * 下载按钮: 点击开始下载, 下载中按进度填充背景并显示百分比
 */
public class DownloadProgressButton extends Button {

    private static final int STATE_NORMAL = 0;
    private static final int STATE_DOWNLOADING = 1;
    private static final int STATE_FINISH = 2;

    private int state = STATE_NORMAL;
    private int maxProgress = 100;
    private int minProgress = 0;
    private int progress = 0;
    private CharSequence normalText;    //布局里写的文字, reset 时恢复
    private Paint progressPaint = new Paint();
    private DownloadClickListener listener;

    public interface DownloadClickListener {
        boolean onDownloadClick();

        void onDownloadFinish();

        void onDownloadWarning();
    }

    public DownloadProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Captured once at construction, so text set later through setText or setCurrentText is
        // not what reset restores.
        normalText = getText();
        progressPaint.setColor(0x6600A0E9);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null)
                    return;
                if (state == STATE_NORMAL) {
                    if (listener.onDownloadClick())
                        state = STATE_DOWNLOADING;
                } else if (state == STATE_DOWNLOADING) {
                    //下载中再次点击
                    listener.onDownloadWarning();
                }
            }
        });
    }

    public void setOnDownLoadClickListener(DownloadClickListener listener) {
        this.listener = listener;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public void setMinProgress(int minProgress) {
        this.minProgress = minProgress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // The percent is integer math over the min-to-max range, e.g. min 0, max 200 and progress
        // 50 give 25; if max equals min the division throws ArithmeticException.
        setText("下载中 " + (progress - minProgress) * 100 / (maxProgress - minProgress) + "%");
        invalidate();
    }

    public void finishDownload() {
        state = STATE_FINISH;
        // Progress jumps to max so the next draw fills the full width.
        progress = maxProgress;
        invalidate();
        if (listener != null)
            listener.onDownloadFinish();
    }

    public void setCurrentText(CharSequence text) {
        setText(text);
    }

    public void reset() {
        state = STATE_NORMAL;
        progress = minProgress;
        setText(normalText);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // No bar is drawn in the normal state even after setProgress; the fill is painted before
        // super.onDraw so the text stays on top of it.
        if (state != STATE_NORMAL) {
            float right = getWidth() * (float) (progress - minProgress) / (maxProgress - minProgress);
            canvas.drawRect(0, 0, right, getHeight(), progressPaint);
        }
        super.onDraw(canvas);
    }
}
