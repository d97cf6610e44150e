/*
 * Robolectric tests that drive the textbook reader through the main activity. Each test installs a
 * book with a sentence-point configuration and one-byte audio clips, starts the app, taps a
 * chapter, and then holds the ReadBookFragment found by its tag. The touch helpers send down, move
 * and up events to the page image or the pager, then idle the looper, so the assertions see the
 * settled state. Every source the shadow media player is asked about is recorded in `played`, and
 * `clips()` maps those back to clip names so tests can check playback order.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.readingtextbook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melretor.reading.readingbook.MyApplication;
import com.melretor.reading.readingbook.R;
import com.melretor.reading.readingbook.TestApp;
import com.melretor.reading.readingbook.TestBook;
import com.melretor.reading.readingbook.main.MainInterfaceActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cn.hzw.doodle.DoodleView;

/** The page reader, opened from the home screen's chapter list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {

    /**
     * Used as the second sentence of p1 in POINTS. Its text is long enough that tapping the shown
     * translation opens a popup (see longTranslationOpensPopup).
     */
    static final String LONG = "这是一句很长很长的中文翻译，超过了四十八个字符，所以点击它会弹出一个窗口来显示完整的翻译内容，方便阅读。";

    // textbook_configuration/point: one tag per page "p<pageIndex>", one child per sentence with attributes by position:
    // audio name, left, top, right, bottom (640x960), start ms, end ms, two numbers, translation
    static String sentence(String clip, int left, int right, int top, int start, int end, String text) {
        // Attribute c takes top and e takes top + 160, so every box is 160 design units tall. The
        // arguments come in the order left, right, top, but the attributes are written as b=left,
        // c=top, d=right. Example: sentence("a1", 40, 600, 40, ...) gives a box from x 40 to 600
        // and y 40 to 200.
        return "<s a=\"" + clip + "\" b=\"" + left + "\" c=\"" + top + "\" d=\"" + right + "\" e=\"" + (top + 160) + "\" f=\"" + start
                + "\" g=\"" + end + "\" h=\"0\" i=\"0\" j=\"" + text + "\"/>";
    }

    /**
     * p1 holds a1 (plays 1000 to 2000 ms, short translation) and a2 (0 to 300 ms, LONG). p2 holds
     * b1. There is no p0, which matches page 0 having no image.
     */
    static final String POINTS = "<book><p1>" + sentence("a1", 40, 600, 40, 1000, 2000, "你好") + sentence("a2", 40, 600, 400, 0, 300, LONG)
            + "</p1><p2>" + sentence("b1", 40, 600, 40, 0, 300, "再见") + "</p2></book>";

    // a row of short words side by side on p1, as "hi meet you" is printed
    static final String ROW = "<book><p1>" + sentence("a1", 40, 130, 40, 1000, 2000, "你好") + sentence("a2", 140, 230, 40, 0, 300, "见到")
            + sentence("b1", 240, 330, 40, 0, 300, "你") + "</p1></book>";

    MainInterfaceActivity activity;
    /**
     * Filled in call order by the media info provider set in open(), one entry per source the
     * player queried, including repeats.
     */
    final List<DataSource> played = new ArrayList<>();
    /**
     * Reassigned by every openChapter call, so after a chapter is reopened it refers to the new
     * fragment.
     */
    ReadBookFragment reader;

    /** Installs the book with points and clips (pages p1, p2 have images, p0 has none), starts the app, opens a chapter. */
    void open(String chapter) throws Exception {
        open(chapter, POINTS);
    }

    void open(String chapter, String points) throws Exception {
        File folder = TestBook.install();
        // The points and clip files must exist before the app starts, so the reader finds them
        // when the chapter opens.
        TestBook.put(folder, "textbook_configuration/point", points);
        for (String clip : new String[]{"a1", "a2", "b1"})
            TestBook.plain(folder, "soud/" + clip + ".data", new byte[]{0});
        activity = TestApp.startAgreed();
        // Registered before the chapter opens, so the first tap is already recorded. Every clip
        // reports a 5000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { played.add(ds); return new ShadowMediaPlayer.MediaInfo(5000, 0); });
        openChapter(chapter);
    }

    void openChapter(String chapter) {
        RecyclerView list = activity.findViewById(R.id.unit_recycler);
        // A chapter row is only found once its unit is expanded. Tapping "Unit 1" only when the
        // row is missing keeps a second call, as in drawingPanel, from collapsing the unit again.
        if (TestApp.find(list, chapter) == null) TestApp.tap(list, "Unit 1");
        TestApp.tap(list, chapter);
        // Gives the fragment transaction and the page loading time to finish before the fragment
        // is looked up.
        TestApp.idle(1000);
        reader = (ReadBookFragment) activity.getSupportFragmentManager().findFragmentByTag("ReadBookFragment");
    }

    @After
    public void close() {
        // Drops the reader's EventBus subscribers and player listeners, which are static
        if (activity != null) TestApp.controller.pause().stop().destroy();
    }

    BookPageFragment page(int n) {
        for (Fragment f : reader.getChildFragmentManager().getFragments())
            if (f.getArguments().getInt("bookImageId") == n) return (BookPageFragment) f;
        return null;
    }

    BookImageView image() {
        return page(reader.pager.getCurrentItem()).getBookImageView();
    }

    View view(int id) {
        return reader.getView().findViewById(id);
    }

    TextView translation() {
        return page(reader.pager.getCurrentItem()).getView().findViewById(R.id.chinese_text);
    }

    boolean zoomShown() {
        // The zoom counts as shown when the zoom ImageView's BitmapDrawable holds a bitmap. The
        // cast throws if that drawable is of another type.
        return ((BitmapDrawable) image().imageView.getDrawable()).getBitmap() != null;
    }

    static void touch(View v, float x0, float x1, float y, long idle) {
        // Event times are made up from t. Only the final TestApp.idle advances the looper clock.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        // Five evenly spaced moves, 10 ms apart. Example: x0 = 280, x1 = 40 moves through 232,
        // 184, 136, 88 and 40. When x0 equals x1, the gesture is a tap.
        for (int i = 1; i <= 5; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y, 0));
        TestApp.idle(idle);
    }

    /** The clips played so far, by name. */
    String clips() {
        List<String> names = new ArrayList<>();
        for (DataSource ds : played)
            for (String clip : new String[]{"a1", "a2", "b1"})
                if (ds.equals(DataSource.toDataSource(activity.getTextbookFolder() + "soud/" + clip + ".data"))) names.add(clip);
        return names.toString();
    }

    void tapSentence(int i) {
        // The bounds are in view coordinates, so the centre of the point's bounds lands inside its
        // sentence.
        Rect r = image().points.get(i).bounds;
        touch(image(), r.centerX(), r.centerX(), r.centerY(), 50);
    }

    /** Taps the page where its picture shows the point (x, y) of the 640x960 design. */
    void tapDrawn(int x, int y) {
        RectF shown = image().getImageBounds();
        // Maps the 640x960 design to the drawn image. Example: an image shown at left 20 with
        // width 320 turns x = 85 into 20 + 85 * 320 / 640 = 62.5.
        float onScreen = shown.left + x * shown.width() / 640;
        touch(image(), onScreen, onScreen, shown.top + y * shown.height() / 960, 50);
    }

    void swipe(int dir) {
        // swipe(1) drags from 280 to 40 and moves to the next page. swipe(-1) drags from 40 to 280
        // and moves back. The 1000 ms idle lets the pager settle.
        touch(reader.pager, 160 + 120 * dir, 160 - 120 * dir, 200, 1000);
    }

    int pixel() {
        // The tests tell page images apart by the colour of this one pixel. For example, p1 gives
        // 0xFF404040 and p2 gives 0xFF808080.
        return ((BitmapDrawable) image().getDrawable()).getBitmap().getPixel(10, 10);
    }

    /** Enters repeat mode. Its icon spins forever, and Robolectric advances the clock each frame: idling would never end. */
    void repeatMode() {
        view(R.id.repeat).performClick();
        view(R.id.repeat_ico).clearAnimation();
        TestApp.idle(500);
    }

    @Test
    public void chapterOpensAtItsPageAndSwipingShowsEachPage() throws Exception {
        open("Lesson A");
        // Lesson A opens at pager item 1, the page that holds p1.
        assertEquals(1, reader.pager.getCurrentItem());
        assertEquals(0xFF404040, pixel());
        // the page's view destroyed and made again, the fragment kept (as a pager may do)
        BookPageFragment shown = page(1);
        // Detaching and reattaching destroys and rebuilds the page's view while keeping the
        // fragment. The next pixel check proves the image is loaded again for the new view.
        reader.getChildFragmentManager().beginTransaction().detach(shown).commitNow();
        reader.getChildFragmentManager().beginTransaction().attach(shown).commitNow();
        assertEquals(0xFF404040, pixel());
        swipe(1);
        assertEquals(2, reader.pager.getCurrentItem());
        assertEquals(0xFF808080, pixel());
        swipe(-1);
        swipe(-1);
        // Page 0 has no image, so the page shows bg_file_loss and a toast.
        assertEquals(0, reader.pager.getCurrentItem());
        assertEquals(R.drawable.bg_file_loss, shadowOf(image().getDrawable()).getCreatedFromResId());
        assertEquals("文件丢失请重新下载哦！", TestApp.latestToast());
    }

    @Test
    public void tapSentenceShowsCropTranslationAndPlaysItsClip() throws Exception {
        open("Lesson A", ROW);
        // The design point (85, 120) lies inside a1's box, which spans x 40 to 130 and y 40 to
        // 200.
        tapDrawn(85, 120);
        assertEquals("[a1]", clips());
        assertTrue(zoomShown());
        assertEquals(View.VISIBLE, translation().getVisibility());
        assertEquals("你好", translation().getText().toString());
        TestApp.idle(400);
        assertTrue(zoomShown());
        // Both idles add up to 1150 ms. That is past a1's 1000 ms segment, so the zoom and
        // translation are gone by the next check, though they were still up at 400 ms.
        TestApp.idle(750); // a1 plays from 1000 to 2000 ms of a 5 s clip
        assertFalse(zoomShown());
        assertEquals(View.INVISIBLE, translation().getVisibility());
        // The point (185, 120) falls in a2's box (x 140 to 230), so a2 is added after a1.
        tapDrawn(185, 120);
        assertEquals("[a1, a2]", clips());
        // A tap 5 px above the image's bottom edge hits no sentence box, and it clears the zoom
        // and the translation.
        touch(image(), 300, 300, image().getHeight() - 5, 50);
        assertFalse(zoomShown());
        assertEquals(View.INVISIBLE, translation().getVisibility());
    }

    @Test
    public void longTranslationOpensPopup() throws Exception {
        open("Lesson A");
        // Sentence 1 of p1 is the one whose translation is LONG.
        tapSentence(1);
        assertEquals(LONG, translation().getText().toString());
        TestApp.click(translation());
        assertTrue(TestApp.texts(TestApp.latestPopup()).contains(LONG));
    }

    @Test
    public void readAloudTurnsPagesToTheEnd() throws Exception {
        TestApp.signUp("13800138000", 30);
        // Only the signed-up account lets read-aloud pass p1. It plays a1 and a2, turns to p2,
        // plays b1 and then stops on the last page.
        open("Lesson A");
        TestApp.click(view(R.id.button_read_aloud));
        assertTrue(image().reading);
        TestApp.idle(4000);
        assertEquals("[a1, a2, b1]", clips());
        assertEquals(2, reader.pager.getCurrentItem());
        assertEquals("全文朗读结束", TestApp.latestToast());
        assertFalse(image().reading);
    }

    @Test
    public void readAloudStopsAtFirstLockedPage() throws Exception {
        open("Lesson A");
        // Without an account, read-aloud stops after p1's two clips and stays on pager item 1,
        // because the next page is locked.
        TestApp.click(view(R.id.button_read_aloud));
        TestApp.idle(4000);
        assertEquals("[a1, a2]", clips());
        assertEquals(1, reader.pager.getCurrentItem());
        assertEquals("请先登陆账号以及开通会员服务再使用哦", TestApp.latestToast());
        assertFalse(image().reading);
    }

    @Test
    public void repeatRangeAcrossPagesLoopsUntilStopped() throws Exception {
        TestApp.signUp("13800138000", 30);
        open("Lesson A");
        TextView prompt = (TextView) view(R.id.prompt_text);
        repeatMode();
        assertEquals("请点击开始语句", prompt.getText().toString());
        // The range starts at p1's sentence 1 (a2). After the swipe it ends at p2's sentence 0
        // (b1), so the range crosses a page.
        tapSentence(1);
        assertEquals("请点击结束语句", prompt.getText().toString());
        swipe(1);
        tapSentence(0);
        assertEquals("请点击播放按钮", prompt.getText().toString());
        TestApp.click(view(R.id.button_read_aloud));
        // Pressing play brings the pager back to the page where the range starts.
        assertEquals(1, reader.pager.getCurrentItem());
        TestApp.idle(4000);
        assertTrue(clips().startsWith("[a2, b1, a2, b1"));
        // Tapping the repeat button again ends the loop. After that, no more sources are queried,
        // the zoom is hidden and the prompt is cleared.
        TestApp.click(view(R.id.repeat));
        int count = played.size();
        TestApp.idle(3000);
        assertEquals(count, played.size());
        assertFalse(zoomShown());
        assertEquals("", prompt.getText().toString());
    }

    @Test
    public void tableOfContentsJumpsToChapterPage() throws Exception {
        open("Lesson A");
        TestApp.click(view(R.id.tableofContents));
        RecyclerView list = TestApp.latestPopup().findViewById(R.id.directory_list);
        // The directory popup lists units and their chapters in one flat list.
        assertEquals("[Unit 1, u1, Lesson A, Lesson B, Unit 2, u2, Lesson C]", TestApp.texts(list).toString());
        TestApp.tap(list, "Lesson B");
        TestApp.idle(1000);
        // Lesson B opens at pager item 2.
        assertEquals(2, reader.pager.getCurrentItem());
    }

    @Test
    public void readingSettingsSavedAndApplied() throws Exception {
        open("Lesson A");
        TestApp.click(view(R.id.setting));
        View popup = TestApp.latestPopup();
        TestApp.click(popup.findViewById(R.id.switch_chinese_translation));
        TestApp.click(popup.findViewById(R.id.switch_speed_of_speech));
        TestApp.click(popup.findViewById(R.id.tealButton));
        // Tapping outside closes the settings popup. The three choices are saved to the
        // ReadBookParameter preferences, as the next asserts show.
        TestApp.outside(TestApp.latestPopup());
        assertNull(TestApp.latestPopup());
        SharedPreferences prefs = activity.getSharedPreferences("ReadBookParameter", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("chineseTranslationFlag", true));
        assertTrue(prefs.getBoolean("speedOfSpeechFlag", false));
        assertEquals(1, prefs.getInt("BrushColorCount", 0));
        tapSentence(0);
        assertTrue(zoomShown());
        // With the translation switched off, a tap still shows the zoom but leaves the translation
        // invisible.
        assertEquals(View.INVISIBLE, translation().getVisibility());
        assertTrue(image().speedOfSpeechFlag);
    }

    @Test
    public void repeatRefusals() throws Exception {
        open("Lesson A");
        repeatMode();
        TestApp.click(view(R.id.button_read_aloud));
        // Pressing play before a start sentence is chosen is refused with a toast.
        assertEquals("请点击开始语句", TestApp.latestToast());
        tapSentence(1);
        TestApp.click(view(R.id.button_read_aloud));
        assertEquals("请点击结束语句", TestApp.latestToast());
        tapSentence(0);
        // Choosing an end sentence before the chosen start sentence is refused.
        assertEquals("结束点必须在起始点之后", TestApp.latestToast());
        tapSentence(1);
        tapSentence(0);
        assertEquals("请先关闭复读模式", TestApp.latestToast());
        // None of the refused steps plays any clip.
        assertEquals("[]", clips());
    }

    @Test
    public void missingClipToasts() throws Exception {
        open("Lesson A");
        // The clip is deleted after the chapter has opened, so the tap finds it missing.
        new File(activity.getTextbookFolder() + "soud/a1.data").delete();
        tapSentence(0);
        assertEquals("音频文件丢失请重新下载哦！", TestApp.latestToast());
        assertEquals("[]", clips());
    }

    @Test
    public void drawingPanel() throws Exception {
        open("Lesson A");
        View panel = view(R.id.drawing_control_panel);
        // The panel starts shifted off to the left, and the drawing button slides it to 0.
        assertTrue(panel.getTranslationX() < 0);
        TestApp.click(view(R.id.drawing_control_button));
        assertEquals(0, panel.getTranslationX(), 0);
        DoodleView doodle = page(1).getDoodleView();
        // One drag adds one doodle item, and the cancel button removes it again.
        touch(doodle, 50, 150, 100, 100);
        assertEquals(1, doodle.getItemCount());
        TestApp.click(view(R.id.cancel_button));
        assertEquals(0, doodle.getItemCount());
        TestApp.click(view(R.id.eraser_button));
        assertEquals(activity.getColor(R.color.orange), ((TextView) view(R.id.eraser_text)).getCurrentTextColor());
        TestApp.click(view(R.id.brush_button));
        assertEquals(activity.getColor(R.color.orange), ((TextView) view(R.id.brush_text)).getCurrentTextColor());
        touch(doodle, 50, 150, 100, 100);
        TestApp.click(view(R.id.drawing_control_button)); // closing saves the page's strokes
        File cache = new File(activity.getExternalCacheDir(), "b1_p1.cache");
        assertTrue(cache.exists());
        TestApp.click(view(R.id.button_return));
        openChapter("Lesson A");
        // Waits because the reopened page's doodle view appears asynchronously. Only then is the
        // cached bitmap checked for the saved stroke.
        TestApp.await(() -> page(1).getDoodleView() != null);
        assertNotEquals(0, page(1).cachedBitmap.getPixel(100, 100));
        TestApp.click(view(R.id.drawing_control_button));
        // Clearing deletes the cache file and the page's items.
        TestApp.click(view(R.id.clear_button));
        assertFalse(cache.exists());
        assertEquals(0, page(1).getDoodleView().getItemCount());
        // a long press on the panel's edge, then the panel follows the finger
        float y = panel.getY();
        long t = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The 600 ms idle between down and move makes the press a long press, so the 100 px move
        // drags the panel with it, within 1 px.
        TestApp.idle(600);
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_MOVE, 1, 101, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 1, 101, 0));
        assertEquals(y + 100, panel.getY(), 1);
    }

    @Test
    public void guestGetsLoginPromptAndLockedPages() throws Exception {
        open("Lesson A");
        // Opening a chapter as a guest shows a login prompt at once. The next page is locked, so
        // its sentence plays nothing.
        View prompt = TestApp.latestPopup();
        assertTrue(TestApp.texts(prompt).contains("您还没有登陆账号"));
        swipe(1);
        tapSentence(0);
        assertEquals("请先登陆账号以及开通会员服务再使用哦", TestApp.latestToast());
        assertEquals("[]", clips());
        TestApp.click(prompt.findViewById(R.id.confirmBtn));
        // Confirming the prompt removes the reader and shows the landing page.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ReadBookFragment"));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("LandingFragment").isVisible());
    }

    @Test
    public void expiredMemberGetsMembershipPrompt() throws Exception {
        TestApp.signUp("13800138000", -2);
        open("Lesson A");
        // With the expired account, the application's count is 0 and the membership prompt
        // appears. Confirming it opens the member page.
        assertEquals(0, ((MyApplication) activity.getApplication()).getCount());
        View prompt = TestApp.latestPopup();
        assertTrue(TestApp.texts(prompt).contains("您还没有开通特权或特权到期了"));
        TestApp.click(prompt.findViewById(R.id.confirmBtn));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("MemberFragment").isVisible());
    }
}
