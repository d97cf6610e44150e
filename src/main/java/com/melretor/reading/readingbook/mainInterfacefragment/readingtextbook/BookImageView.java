/*
 * Shows one textbook page image with tappable sentence regions, and drives sentence-by-sentence
 * reading and repeat playback over them. bindPage sets the page, loads preferences, registers for
 * PayEvent bus messages and waits for the first global layout; onGlobalLayout then parses this
 * page's hotspots from the decrypted point file, scaled to the displayed image size, and starts
 * any pending reading. Each sentence is shown by cropping a snapshot of this view into a separate
 * enlarged image view, optionally showing its translation, and playing its audio slice. The
 * player's onPlaybackEnded callback moves currentIndex on after a pause, and reaching the end of
 * the page or of a repeat range posts bus messages for other components to act on.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.readingtextbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView;

import com.melretor.reading.readingbook.R;
import com.melretor.reading.readingbook.a.PlayerListener;
import com.melretor.reading.readingbook.a.PlayerManager;
import com.melretor.reading.readingbook.main.MainInterfaceActivity;
import com.melretor.reading.readingbook.utils.CipherUtils;
import com.melretor.reading.readingbook.utils.PayEvent;
import com.melretor.reading.readingbook.utils.SelectionRange;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xmlpull.v1.XmlPullParser;

/**
 * Acts as the listener for the shared player and as its own one-shot layout listener; its state is
 * changed by bus events, touch handling and delayed Handler runnables.
 */
public class BookImageView extends AppCompatImageView implements PlayerListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Compared with PayEvent extras so that only the matching page reacts to page-targeted
     * messages.
     */
    public int pageIndex;
    MainInterfaceActivity activity;
    public TextView textView;
    int touchDownX = 0;
    public ShapedImageView imageView = null;
    /**
     * Hotspots in file order; currentIndex indexes into this list, and it is filled only after
     * layout and only when the page image loaded.
     */
    ArrayList<TextPoint> points = new ArrayList<>();
    /**
     * Snapshot of the whole view taken on the first crop; messages 5 and 21 clear it so the next
     * crop takes a fresh one.
     */
    private Bitmap cachedBitmap = null;
    /**
     * Gates continueReading so playback cannot begin before the points are loaded.
     */
    private boolean laidOut = false;
    /**
     * Sentence being played or next to play; a value equal to points.size() means the page is
     * finished.
     */
    int currentIndex = 0;
    /**
     * Pause between sentences, 600 or 1500 ms as set by loadPreferences.
     */
    int delayMillis = 600;
    boolean reading = false;
    boolean selecting = false;
    boolean hasImage = false;
    boolean repeatMode = false;
    //是否开启中文翻译
    boolean chineseTranslationFlag;
    //是否开启阅读区域框选
    boolean readingAreaFlag;
    //是否开启变速发音
    boolean speedOfSpeechFlag;
    //是否开启播放时间间隔
    boolean timeIntervalFlag;
    //未开启阅读区域框选时，用于给放大图画出边缘
    Paint highlightPaint;
    /**
     * Start marks the page index and end marks the sentence index on that page; a start of -1 is
     * treated as unset by handleTap, and message 10 puts all four values back to -1.
     */
    SelectionRange startPoint = new SelectionRange();
    SelectionRange endPoint = new SelectionRange();
    //记录是否处于登录状态
    boolean loggedIn = true;
    /**
     * Popup with the full translation of a long sentence; it is dismissed when new text is shown
     * and after each finished sentence.
     */
    public TranslatePopup popup;

    public BookImageView(Context context) {
        super(context);
    }

    public BookImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Starts playing at currentIndex only when a reading or repeat flag is set and layout is done;
     * both the bus handler and onGlobalLayout call it, so whichever comes second actually starts
     * playback.
     */
    private void continueReading() {
        if (reading && laidOut) {
            // A page already at its end, such as one with no points where 0 equals 0, posts
            // message 6 after 800 ms instead of indexing past the list.
            if (currentIndex == points.size()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        currentIndex = 0;
                        EventBus.getDefault().post(new PayEvent(6, -1, null));
                    }
                }, 800);
            } else {
                showPoint(points.get(currentIndex), false);
            }
        } else if (repeatMode && laidOut) {
            // Repeat mode checks only the empty page; with no points it posts 13 after 800 ms.
            if (points.size() == 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        currentIndex = 0;
                        EventBus.getDefault().post(new PayEvent(13, -1, null));
                    }
                }, 800);
            } else {
                showPoint(points.get(currentIndex), false);
            }
        }
    }

    @Override
    public void onPlaybackEnded() {
        showPoint(null, false);
        if (reading) {
            currentIndex++;
            advance();
            if (popup != null) {
                popup.dismiss();
                popup = null;
            }
        }
        if (selecting && repeatMode) {
            advanceRepeatRange();
            if (popup != null) {
                popup.dismiss();
                popup = null;
            }
        }
    }

    /**
     * A null point hides the crop and translation, and force additionally stops the player; a real
     * point is cropped, translated when the flag is on, and its slice played.
     */
    void showPoint(TextPoint pt, boolean force) {
        if (pt != null) {
            showCroppedImage(pt.bounds.left, pt.bounds.top, pt.bounds.width(), pt.bounds.height());
            if (chineseTranslationFlag) showText(pt.text);
            playAudio(pt.audioName, pt.startTime, pt.endTime);
        } else {
            imageView.setImageBitmap(null);
            textView.setVisibility(INVISIBLE);
            if (force) PlayerManager.getInstance().stop();
        }
    }

    /**
     * A 4 px orange stroke used to frame the crop when the reading-area outlines are switched off.
     */
    public Paint createHighlightPaint() {
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.orange));
        paint.setStrokeWidth(4);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }

    /**
     * Called after currentIndex has been incremented. At the page end it posts 6 at once;
     * otherwise the next point plays after delayMillis, and the runnable rechecks reading so that
     * message 8 during the pause cancels it. currentIndex is read when the runnable runs, so a tap
     * during the pause changes which sentence plays.
     */
    void advance() {
        if (currentIndex == points.size()) {
            Log.d("EventBus", "翻页消息发送");
            currentIndex = 0;
            EventBus.getDefault().post(new PayEvent(6, -1, null));
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (reading) {
                        showPoint(points.get(currentIndex), false);
                    }
                }
            }, delayMillis);
        }
    }

    /**
     * Rate 0.72 for slow speech, otherwise normal; the current clip is stopped before the new one
     * starts so the two never overlap.
     */
    void playAudio(String name, int start, int end) {
        if (speedOfSpeechFlag) {
            PlayerManager.getInstance().setPlaybackParameters(0.72f, 1);
        } else {
            PlayerManager.getInstance().setPlaybackParameters(1, 1);
        }
        PlayerManager.getInstance().stop();
        String folder = activity.getTextbookFolder();
        // The clip path is the textbook folder plus soud/, the name and .data; a missing folder or
        // file only shows a warning and plays nothing.
        if (folder != null && MainInterfaceActivity.fileExists(folder + "soud/" + name + ".data")) {
            PlayerManager.getInstance().play(folder + "soud/" + name + ".data", start, end);
        } else {
            es.dmoral.toasty.Toasty.warning(getContext(), "音频文件丢失请重新下载哦！").show();
        }
    }

    /**
     * Maps the drawable's bounds through the image matrix to get the image rectangle in view
     * pixels, empty when there is no drawable. loadPoints scales by its size, so it is only
     * meaningful after layout has set the matrix.
     */
    public RectF getImageBounds() {
        RectF imageBounds = new RectF();
        Drawable drawable = getDrawable();
        if (drawable != null) {
            Matrix imageMatrix = getImageMatrix();
            imageMatrix.mapRect(imageBounds, new RectF(drawable.getBounds()));
        }
        return imageBounds;
    }

    public void reset(boolean force) {
        showPoint(null, force);
        currentIndex = 0;
    }

    /**
     * Ending on the range's end sentence posts 12 for this page when the range also starts here,
     * which makes onEvent jump back to the start sentence; otherwise it posts 14. Example: range
     * page 3, sentences 2 to 5; after sentence 5 ends, message 12 with extra 3 sets currentIndex
     * to 2 and the loop repeats.
     */
    void advanceRepeatRange() {
        if (!repeatMode) {
            return;
        }
        if (endPoint.getStart() == pageIndex && currentIndex == endPoint.getEnd()) {
            if (startPoint.getStart() == pageIndex) {
                EventBus.getDefault().post(new PayEvent(12, pageIndex, null));
            } else {
                EventBus.getDefault().post(new PayEvent(14, -1, null));
            }
        } else {
            // Not at the range end: step forward, post 13 after 800 ms at the page end, or play
            // the next sentence after the pause if repeat is still on.
            currentIndex++;
            if (currentIndex == points.size()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new PayEvent(13, -1, null));
                    }
                }, 800);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (repeatMode) {
                            showPoint(points.get(currentIndex), false);
                        }
                    }
                }, delayMillis);
            }
        }
    }

    /**
     * Uses the first hotspot whose bounds contain the tap, in view coordinates like the bounds.
     * Any hit returns true, even when only a warning is shown, so onTouchEvent does not clear the
     * display.
     */
    public boolean handleTap(int x, int y) {
        for (int i = 0; i < points.size(); i++) {
            if (points.get(i).bounds.contains(x, y)) {
                if (!loggedIn) {
                    es.dmoral.toasty.Toasty.warning(getContext(), "请先登陆账号以及开通会员服务再使用哦").show();
                } else if (selecting) {
                    // The first tap sets the start; a later tap sets the end unless an end already
                    // exists or the tap lies before the start, either on an earlier page or
                    // earlier on the same page.
                    if (startPoint.getStart() == -1) {
                        startPoint.setStart(pageIndex);
                        startPoint.setEnd(i);
                    } else if (endPoint.getStart() != -1) {
                        es.dmoral.toasty.Toasty.warning(getContext(), "请先关闭复读模式").show();
                        return true;
                    } else if (startPoint.getStart() > pageIndex) {
                        es.dmoral.toasty.Toasty.warning(getContext(), "结束点必须在起始点之后").show();
                        return true;
                    } else if (startPoint.getStart() == pageIndex && startPoint.getEnd() > i) {
                        es.dmoral.toasty.Toasty.warning(getContext(), "结束点必须在起始点之后").show();
                        return true;
                    } else {
                        endPoint.setStart(pageIndex);
                        endPoint.setEnd(i);
                    }
                    // Sent for both start and end taps with a "page,index" payload, for example
                    // "3,4" for sentence 4 on page 3.
                    EventBus.getDefault().post(new PayEvent(11, -1, pageIndex + "," + i));
                    invalidate();
                    return true;
                } else {
                    // Outside selection a tap jumps to that sentence, so continuous reading
                    // carries on from it after it ends.
                    currentIndex = i;
                    showPoint(points.get(i), false);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Translation is forced off when logged out; the defaults are translation on, outlines on,
     * slow speech off and the longer interval off.
     */
    void loadPreferences(boolean loggedIn) {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("ReadBookParameter", Context.MODE_PRIVATE);
        if (loggedIn) {
            chineseTranslationFlag = sharedPreferences.getBoolean("chineseTranslationFlag", true);
        } else {
            chineseTranslationFlag = false;
        }
        readingAreaFlag = sharedPreferences.getBoolean("ReadingAreaFlag", true);
        speedOfSpeechFlag = sharedPreferences.getBoolean("speedOfSpeechFlag", false);
        timeIntervalFlag = sharedPreferences.getBoolean("timentervalFlag", false);
        if (timeIntervalFlag) {
            delayMillis = 1500;
        } else {
            delayMillis = 600;
        }
    }

    /**
     * Must run before the first layout because it registers the layout listener; a null image
     * shows a placeholder and sets hasImage false, which later skips point loading.
     */
    public void bindPage(ShapedImageView imageView, TextView textView, Bitmap image, int index, Boolean loggedIn, MainInterfaceActivity activity) {
        this.imageView = imageView;
        this.activity = activity;
        this.textView = textView;
        pageIndex = index;
        if (image == null) {
            hasImage = false;
            es.dmoral.toasty.Toasty.warning(getContext(), "文件丢失请重新下载哦！").show();
            setImageDrawable(getResources().getDrawable(R.drawable.bg_file_loss));
        } else {
            hasImage = true;
            setImageBitmap(image);
        }
        highlightPaint = createHighlightPaint();
        imageView.setImageBitmap(null);
        this.loggedIn = loggedIn;
        loadPreferences(loggedIn);
        EventBus.getDefault().register(this);
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * Clears the points, then reads the decrypted XML until the start tag named after this page
     * (for example p3); each child start tag becomes a hotspot whose attributes are read by
     * position. An exception, such as a missing attribute or a bad number, is caught and printed,
     * leaving any points already added.
     */
    void loadPoints(String pageName) {
        points.clear();
        try {
            String folder = activity.getTextbookFolder();
            if (folder != null && MainInterfaceActivity.fileExists(folder + "textbook_configuration/point")) {
                FileInputStream fis = new FileInputStream(new File(folder + "textbook_configuration/point"));
                InputStream is = CipherUtils.decryptInputStream(fis);
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(is, "UTF-8");
                //得到事件类型
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (pageName.equals(parser.getName())) {
                                // Example: an image shown at 320x480 with left 128 and top 480
                                // gives 128*320/640 = 64 and 480*480/960 = 240; multiplying before
                                // dividing keeps the integer precision.
                                int pageWidth = (int) getImageBounds().width();
                                int pageHeight = (int) getImageBounds().height();
                                while (true) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.START_TAG) {
                                        TextPoint hotspot = new TextPoint();
                                        hotspot.audioName = parser.getAttributeValue(0);
                                        // 坐标按 640x960 的设计尺寸换算到当前图片大小
                                        hotspot.bounds = new Rect(
                                                Integer.parseInt(parser.getAttributeValue(1)) * pageWidth / 640,
                                                Integer.parseInt(parser.getAttributeValue(2)) * pageHeight / 960,
                                                Integer.parseInt(parser.getAttributeValue(3)) * pageWidth / 640,
                                                Integer.parseInt(parser.getAttributeValue(4)) * pageHeight / 960);
                                        hotspot.startTime = Integer.parseInt(parser.getAttributeValue(5));
                                        hotspot.endTime = Integer.parseInt(parser.getAttributeValue(6));
                                        Integer.parseInt(parser.getAttributeValue(7));
                                        Integer.parseInt(parser.getAttributeValue(8));
                                        hotspot.text = parser.getAttributeValue(9);
                                        points.add(hotspot);
                                    } else if (eventType == XmlPullParser.END_TAG && pageName.equals(parser.getName())) {
                                        // The matching end tag ends the page, so the rest of the
                                        // file is not parsed.
                                        is.close();
                                        fis.close();
                                        return;
                                    }
                                }
                            }
                        default:
                            break;
                    }
                    eventType = parser.next();
                }
                is.close();
                fis.close();
            } else {
                // A missing point file leaves the page without hotspots and shows an error toast.
                es.dmoral.toasty.Toasty.error(getContext(), "文件丢失请重新下载哦！", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A text of a single space hides the view. The old click listener is cleared first so that a
     * short text never keeps a popup listener from a long one.
     */
    void showText(String text) {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
        textView.setOnClickListener(null);
        if (text.equals(" ")) {
            textView.setVisibility(INVISIBLE);
        } else {
            textView.setVisibility(VISIBLE);
            textView.scrollTo(0, 0);
            textView.setText(text);
            // Texts over 48 characters can be tapped to open the full text in a popup.
            if (text.length() > 48) {
                textView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popup = new TranslatePopup(getContext(), text);
                        popup.showPopupWindow();
                    }
                });
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = null;
        if (readingAreaFlag) {
            paint = new Paint();
            paint.setColor(getResources().getColor(R.color.orange));
            paint.setStrokeWidth(com.blankj.utilcode.util.SizeUtils.dp2px(2.0F));
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setStyle(Paint.Style.STROKE);
            for (int i = 0; i < points.size(); i++) {
                canvas.drawRoundRect(new RectF(points.get(i).bounds), 10, 10, paint);
            }
        }
        if (selecting) {
            if (paint == null) paint = new Paint();
            paint.setColor(getResources().getColor(R.color.read));
            paint.setTextSize(com.blankj.utilcode.util.SizeUtils.sp2px(12.0F));
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            if (startPoint.getStart() == pageIndex) {
                paint.setStrokeWidth(com.blankj.utilcode.util.SizeUtils.dp2px(3.0F));
                paint.setStyle(Paint.Style.FILL);
                canvas.drawText("开始句", points.get(startPoint.getEnd()).bounds.left, points.get(startPoint.getEnd()).bounds.top - 10, paint);
                paint.setStrokeWidth(com.blankj.utilcode.util.SizeUtils.dp2px(2.0F));
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRoundRect(new RectF(points.get(startPoint.getEnd()).bounds), 10, 10, paint);
            }
            if (endPoint.getStart() == pageIndex) {
                paint.setStrokeWidth(com.blankj.utilcode.util.SizeUtils.dp2px(3.0F));
                paint.setStyle(Paint.Style.FILL);
                canvas.drawText("结束句", points.get(endPoint.getEnd()).bounds.right - paint.measureText("结束"), points.get(endPoint.getEnd()).bounds.bottom + paint.getFontMetrics(null), paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(com.blankj.utilcode.util.SizeUtils.dp2px(2.0F));
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRoundRect(new RectF(points.get(endPoint.getEnd()).bounds), 10, 10, paint);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PayEvent event) {
        if (event.getMessage() == 5) {
            reset(true);
            loadPreferences(loggedIn);
            cachedBitmap = null;
            repeatMode = false;
            reading = false;
            invalidate();
        } else if (event.getMessage() == 7 && event.getExtra() == pageIndex) {
            reading = true;
            continueReading();
        } else if (event.getMessage() == 8) {
            reading = false;
            showPoint(null, true);
            currentIndex = 0;
        } else if (event.getMessage() == 9 && event.getExtra() == pageIndex) {
            showPoint(null, true);
            selecting = true;
        } else if (event.getMessage() == 10) {
            showPoint(null, true);
            selecting = false;
            repeatMode = false;
            startPoint.setEnd(-1);
            startPoint.setStart(-1);
            endPoint.setEnd(-1);
            endPoint.setStart(-1);
            invalidate();
        } else if (event.getMessage() == 12 && event.getExtra() == pageIndex) {
            // The repeat range begins at its start sentence when it starts on this page, otherwise
            // at the page's first sentence.
            repeatMode = true;
            if (pageIndex == startPoint.getStart()) {
                currentIndex = startPoint.getEnd();
            } else {
                currentIndex = 0;
            }
            continueReading();
        } else if (event.getMessage() == 15 && event.getExtra() == pageIndex) {
            repeatMode = false;
            showPoint(null, true);
        } else if (event.getMessage() == 16) {
            showPoint(null, true);
        } else if (event.getMessage() == 21) {
            reset(true);
            cachedBitmap = null;
            repeatMode = false;
            reading = false;
        }
    }

    @Override
    public void onGlobalLayout() {

        // Removed at once so points are loaded only once; by now the image matrix is set, so
        // getImageBounds returns the real displayed size.
        getViewTreeObserver().removeOnGlobalLayoutListener(BookImageView.this);
        if (hasImage) loadPoints(String.format("p%d", pageIndex));
        laidOut = true;
        continueReading();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = (int) event.getX();
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP &&
                Math.abs(touchDownX - event.getX()) < 10) {
            // A tap that hits no sentence while idle clears the crop and stops the player.
            if (!handleTap((int) event.getX(), (int) event.getY()) && !reading && !selecting) {
                showPoint(null, true);
            }
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * The snapshot comes from the drawing cache, so it includes the outlines drawn by onDraw; that
     * is why the crop gets its own frame only when the outlines are off. Regions past the right or
     * bottom edge are not shown at all.
     */
    public void showCroppedImage(int x, int y, int w, int h) {
        if (cachedBitmap == null) {
            setDrawingCacheEnabled(true);
            cachedBitmap = Bitmap.createBitmap(getDrawingCache());
            setDrawingCacheEnabled(false);
        }
        if (x + w <= getWidth() && y + h <= getHeight()) {
            Bitmap cropped = Bitmap.createBitmap(cachedBitmap, x, y, w, h);
            if (!readingAreaFlag) {
                Canvas canvas = new Canvas(cropped);
                canvas.drawRoundRect(new RectF(0, 0, w, h), 10, 10, highlightPaint);
            }
            imageView.setImageBitmap(cropped);
            // The enlarged view is placed at x and y so it sits over the region, and fillAfter
            // keeps the animation's final state.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);   //此处width和height的单位为像素px
            params.setMargins(x, y, w, h); //x和y的单位为px
            imageView.setLayoutParams(params);
            Animation animation = AnimationUtils.loadAnimation(getContext(),
                    R.anim.image_enlarge);
            animation.setFillAfter(true);
            imageView.startAnimation(animation);  //开始动画
        }
    }

    /**
     * One sentence hotspot: bounds in view pixels after scaling, and the start and end times
     * passed to the player as the slice of the audio file.
     */
    class TextPoint {
        String audioName;
        Rect bounds;
        int startTime;
        int endTime;
        String text;
    }
}
