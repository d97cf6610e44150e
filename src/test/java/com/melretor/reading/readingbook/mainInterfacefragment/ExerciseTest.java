/*
 * Robolectric tests of the 拓展 tab: the unit picker's free and paid units, and six exercises each
 * run from start to their result popup. book() installs the TestBook package plus encrypted
 * exercise XML and a zero-filled sound file. start() launches with consent given and opens the
 * tab, and open() ticks units and returns the exercise fragment's view by its tag. Gestures are
 * sent as MotionEvents or TestApp taps, and timing comes from idling the main looper. The idle
 * lengths in the audio tests are therefore tied to the millisecond offsets in the XML.
 */
package com.melretor.reading.readingbook.mainInterfacefragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.melretor.reading.readingbook.TestApp.find;
import static com.melretor.reading.readingbook.TestApp.outside;
import static com.melretor.reading.readingbook.TestApp.tap;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melretor.reading.readingbook.R;
import com.melretor.reading.readingbook.TestApp;
import com.melretor.reading.readingbook.TestBook;
import com.melretor.reading.readingbook.a.PlayerListener;
import com.melretor.reading.readingbook.a.PlayerManager;
import com.melretor.reading.readingbook.main.MainInterfaceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/** The unit picker and the six exercises of the 拓展 tab. */
@RunWith(RobolectricTestRunner.class)
public class ExerciseTest {

    MainInterfaceActivity a;

    /**
     * Uint1 has two sentences and Uint2 has one. The tests tick only Unit 1, so there are two
     * questions.
     */
    static final String FILL = "<t><Uint1><s t=\"I like red apples\"/><s t=\"She has a big dog\"/></Uint1>"
            + "<Uint2><s t=\"We can see the sea\"/></Uint2></t>";

    /**
     * In this data the right option is always a. The test works out the expected answer from the
     * prompt rather than from question order.
     */
    static final String CHOICE = "<t><Uint1><q t=\"苹果\" a=\"apple\" b=\"dog\" c=\"cat\" d=\"sun\"/>"
            + "<q t=\"狗\" a=\"dog\" b=\"apple\" c=\"cat\" d=\"sun\"/></Uint1></t>";
    /**
     * a is the sentence to build, ending in a space, and x is an extra word. The test splits a
     * into three words.
     */
    static final String SORT = "<t><Uint1><q p=\"我喜欢苹果\" a=\"I like apples \" x=\"red \"/>"
            + "<q p=\"她有狗\" a=\"She has dogs \" x=\"cat \"/></Uint1></t>";
    /**
     * Both words use sound a1 with the same millisecond offsets, and the dictation idle times are
     * chosen against them.
     */
    static final String WORDS = "<t><Uint1Word><w e=\"cat\" c=\"猫\" f=\"a1\" s=\"0\" e1=\"500\" s2=\"500\" e2=\"900\"/>"
            + "<w e=\"dog\" c=\"狗\" f=\"a1\" s=\"0\" e1=\"500\" s2=\"500\" e2=\"900\"/></Uint1Word></t>";
    static final String FOLLOW = "<t><Uint1phrase><s t=\"I like apples.\" c=\"我喜欢苹果\" f=\"a1\" s=\"0\" e=\"800\"/>"
            + "<s t=\"Good morning!\" c=\"早上好\" f=\"a1\" s=\"0\" e=\"600\"/></Uint1phrase></t>";

    File book() throws Exception {
        File f = TestBook.install();
        TestBook.put(f, "test_configuration/fillintheblanks", FILL);
        TestBook.put(f, "test_configuration/englishtranslationchinese", CHOICE);
        TestBook.put(f, "test_configuration/word_sorting", SORT);
        TestBook.put(f, "test_configuration/dictationword", WORDS);
        TestBook.put(f, "test_configuration/follow_up", FOLLOW);
        // Sixteen unencrypted bytes at soud/a1.data, the file named by f="a1" in the dictation and
        // follow-up data.
        TestBook.plain(f, "soud/a1.data", new byte[16]);
        return f;
    }

    /** Exits through the close icon (or the back key) and its confirmation. */
    void exit(View page, String tag) {
        // A null page means the exit goes through the activity's back key instead of the close
        // icon; the dictation test uses this route.
        if (page == null) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            TestApp.idle(500);
        } else
            TestApp.click(page.findViewById(R.id.close_ico));
        // Both routes must show the same confirmation. Confirming removes the fragment with the
        // given tag.
        assertTrue(popupText().contains("你确定要退出吗？"));
        TestApp.click(TestApp.latestPopup().findViewById(R.id.confirmBtn));
        assertNull(frag(tag));
    }

    void start() {
        a = TestApp.startAgreed();
        // While an animator runs, Robolectric's idleFor jumps to the next posted task: animators end at once.
        // Set after the start: the process's first window resets the scale from the window manager.
        ValueAnimator.setDurationScale(0);
        tap(a.getWindow().getDecorView(), "拓展");
    }

    Fragment frag(String tag) {
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Opens an exercise from the 拓展 tab with the given units ticked. */
    View open(String exercise, String fragmentTag, String... units) {
        tap(a.getWindow().getDecorView(), exercise);
        View picker = frag("UnitSelectionFragment").getView();
        for (String u : units) tap(picker, u);
        tap(picker, "开始测试");
        // One second lets the fragment transaction and the exercise loading finish before the view
        // is looked up.
        TestApp.idle(1000);
        return frag(fragmentTag).getView();
    }

    static String popupText() {
        return TestApp.texts(TestApp.latestPopup()).toString();
    }

    static void touch(View v, int action, float x, float y) {
        // Down time, event time and meta state are all 0. Coordinates are relative to v.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Drags the word of 词组找家 onto the right gap or onto the first one (a wrong gap). */
    static void drop(View page, boolean right) {
        RecyclerView flow = page.findViewById(R.id.recycler_view);
        // Finds the word view as the second child of the flow's parent, so this depends on that
        // layout.
        TextView word = (TextView) ((ViewGroup) flow.getParent()).getChildAt(1);
        int k = Arrays.asList(((TextView) page.findViewById(R.id.tv_right)).getText().toString().split(" "))
                .indexOf(word.getText().toString());
        View gap = flow.getLayoutManager().findViewByPosition(right ? 2 * k : 0);
        // The offset moves the word so that its centre lands on the gap's centre, with both
        // measured in the flow's parent coordinates.
        float x = flow.getX() + (gap.getLeft() + gap.getRight()) / 2f - word.getWidth() / 2f - word.getX();
        float y = flow.getY() + (gap.getTop() + gap.getBottom()) / 2f - word.getHeight() / 2f - word.getY();
        touch(word, MotionEvent.ACTION_DOWN, 0, 0);
        // The long click starts the drag; the move and up events then carry the word to the gap
        // and drop it.
        word.performLongClick();
        touch(word, MotionEvent.ACTION_MOVE, x, y);
        touch(word, MotionEvent.ACTION_UP, x, y);
        TestApp.idle(100);
    }

    @Test
    public void unitPickerFirstUnitFreeOthersAskLogin() throws Exception {
        book();
        start();
        tap(a.getWindow().getDecorView(), "词组找家");
        View picker = frag("UnitSelectionFragment").getView();
        tap(picker, "开始测试");
        // Starting with no unit ticked must only show a toast.
        assertEquals("至少选择一个单元哦∩_∩", TestApp.latestToast());
        tap(picker, "Unit 2");
        // Unit 2 is not free and no one is logged in, so a login popup appears and Unit 2's tick
        // icon stays empty. Unit 1 is free and gets one.
        assertTrue(popupText().contains("您还没有登陆账号"));
        assertNull(((ImageView) ((View) find(picker, "Unit 2").getParent()).findViewById(R.id.imageView6)).getDrawable());
        tap(picker, "Unit 1");
        assertNotNull(((ImageView) ((View) find(picker, "Unit 1").getParent()).findViewById(R.id.imageView6)).getDrawable());
    }

    @Test
    public void fillInTheBlanks() throws Exception {
        book();
        start();
        View page = open("词组找家", "FillInTheBlanksFragment", "Unit 1");
        TextView jump = page.findViewById(R.id.tv_jump);
        drop(page, true);
        assertEquals("下一题", jump.getText().toString());
        TestApp.click(page.findViewById(R.id.jump_next_topic));
        drop(page, false);
        assertEquals("完成测试", jump.getText().toString());
        TestApp.click(page.findViewById(R.id.jump_next_topic));
        String result = popupText();
        // One right drop and one wrong drop give 50% with one wrong question.
        assertTrue(result, result.contains("正确率 50%") && result.contains("1题"));
        // Redo closes the popup and restarts on the same page view, and two right drops then give
        // 100%.
        TestApp.click(TestApp.latestPopup().findViewById(R.id.redo_once));
        assertNull(TestApp.latestPopup());
        drop(page, true);
        TestApp.click(page.findViewById(R.id.jump_next_topic));
        drop(page, true);
        TestApp.click(page.findViewById(R.id.jump_next_topic));
        assertTrue(popupText().contains("正确率 100%"));
        TestApp.click(TestApp.latestPopup().findViewById(R.id.back_to_contents));
        assertNull(frag("FillInTheBlanksFragment"));
    }

    @Test
    public void multipleChoice() throws Exception {
        book();
        start();
        View page = open("单项选择", "EnglishTranslationChineseFragment", "Unit 1");
        TestApp.click(page.findViewById(R.id.jump_next_topic));
        assertEquals("请选择答案哦", TestApp.latestToast());
        for (boolean right : new boolean[] {true, false}) {
            // Works out the answer from the prompt shown, so the loop does not depend on question
            // order.
            String answer = ((TextView) page.findViewById(R.id.textView)).getText().equals("狗") ? "dog" : "apple";
            TextView pick = find(page, right ? answer : "sun");
            TestApp.click(pick);
            TestApp.click(page.findViewById(R.id.jump_next_topic));
            // A right pick shows "正确"; a wrong one shows the right answer after a line break.
            assertEquals(right ? "正确" : "正确答案：\n" + answer, ((TextView) page.findViewById(R.id.text)).getText().toString());
            TestApp.click(page.findViewById(R.id.jump_next_topic));
        }
        assertTrue(popupText().contains("正确率 50%"));
        TestApp.click(TestApp.latestPopup().findViewById(R.id.redo_once));
        // After redo, the button is back to "检查".
        assertEquals("检查", ((TextView) page.findViewById(R.id.tv_jump)).getText().toString());
        exit(page, "EnglishTranslationChineseFragment");
    }

    /** Taps the block showing text in the given row and lets its flight end. */
    static void block(View row, String text) {
        tap(row, text);
        TestApp.idle(500);
    }

    /** Taps v through the page's touch dispatch, as a finger does, and runs the click it posts. */
    static void press(View page, View v) {
        // Sends the taps at page-relative coordinates one pixel inside v's top-left corner.
        int[] p = new int[2], q = new int[2];
        page.getLocationInWindow(p);
        v.getLocationInWindow(q);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            touch(page, action, q[0] - p[0] + 1, q[1] - p[1] + 1);
        // Runs the click that the touch handling posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wordSorting() throws Exception {
        book();
        start();
        View page = open("语句排序", "WordSortingFragment", "Unit 1");
        View blocks = page.findViewById(R.id.recycler_view), answer = page.findViewById(R.id.useranswer_recyclerView);
        boolean first = ((TextView) page.findViewById(R.id.question_text)).getText().equals("我喜欢苹果");
        String[] words = (first ? "I like apples" : "She has dogs").split(" ");
        // A tap moves a block into the answer row, and tapping it there sends it back.
        block(blocks, words[1]);
        assertNotNull(find(answer, words[1]));
        block(answer, words[1]);
        assertNull(find(answer, words[1]));
        for (String w : words) block(blocks, w);
        View last = find(answer, words[2]);
        ShadowChoreographer.setPaused(true); // no frame, so no layout, between the two taps
        press(page, last);
        press(page, last); // the second tap meets the shield
        ShadowChoreographer.setPaused(false);
        TestApp.idle(500);
        // The first press removed words[2] from the answer; the second was blocked, so only the
        // first two words remain.
        assertEquals(Arrays.asList(words[0], words[1]), TestApp.texts(answer));
        block(blocks, words[2]);
        TestApp.click(page.findViewById(R.id.jump_next_topic));
        // The words were placed in the right order, so the prompt reads "正确".
        assertEquals("正确", ((TextView) page.findViewById(R.id.answer_prompt_text)).getText().toString());
        TestApp.click(page.findViewById(R.id.jump_next_topic));
        words = (first ? "She has dogs" : "I like apples").split(" ");
        // Order 1, 0, 2 is wrong, so the prompt starts with the right answer.
        block(blocks, words[1]);
        block(blocks, words[0]);
        block(blocks, words[2]);
        TestApp.click(page.findViewById(R.id.jump_next_topic));
        assertTrue(((TextView) page.findViewById(R.id.answer_prompt_text)).getText().toString().startsWith("正确答案："));
        TestApp.click(page.findViewById(R.id.jump_next_topic));
        assertTrue(popupText().contains("正确率 50%"));
        TestApp.click(TestApp.latestPopup().findViewById(R.id.back_to_contents));
        assertNull(frag("WordSortingFragment"));
    }

    @Test
    public void dictation() throws Exception {
        book();
        start();
        View page = open("玩转听写", "DictationWordFragment", "Unit 1");
        TextView counter = page.findViewById(R.id.tooltipText);
        assertEquals("正在听写第0个单词，共2个词组。", counter.getText().toString());
        View play = page.findViewById(R.id.progress_circular);
        TestApp.click(play);
        // Four seconds after the play tap, one word has played.
        TestApp.idle(4000);
        assertEquals("正在听写第1个单词，共2个词组。", counter.getText().toString());
        // Restart resets the counter to 0 and shows a toast.
        tap(page, "重新开始");
        assertEquals("重新开始默写了哦", TestApp.latestToast());
        assertEquals("正在听写第0个单词，共2个词组。", counter.getText().toString());
        TestApp.idle(4000);
        tap(page, "结束听写");
        RecyclerView answers = TestApp.latestPopup().findViewById(R.id.answer_recycle);
        // The answer list holds three text views, and its rows span the full list width.
        assertEquals(3, TestApp.texts(answers).size());
        assertEquals(answers.getWidth(), answers.getChildAt(0).getWidth()); // a row spans the list
        TestApp.click(TestApp.latestPopup().findViewById(R.id.redo_once));
        TestApp.click(play);
        TestApp.idle(4000);
        assertEquals("正在听写第1个单词，共2个词组。", counter.getText().toString());
        // The second tap pauses playback, so the counter stays at 1 even after eight seconds.
        TestApp.click(play);
        TestApp.idle(8000);
        assertEquals("正在听写第1个单词，共2个词组。", counter.getText().toString());
        TestApp.click(play);
        TestApp.idle(3600); // the last word plays from 4 s to 4.5 s after the tap: pause it and play on
        assertEquals("正在听写第2个单词，共2个词组。", counter.getText().toString());
        TestApp.click(play);
        // Pause then resume; the last word then finishes and the completion toast appears.
        TestApp.click(play);
        assertEquals("听写完成 ∩_∩", TestApp.latestToast());
        TestApp.click(TestApp.latestPopup().findViewById(R.id.redo_once));
        tap(page, "设置");
        View settings = TestApp.latestPopup();
        ((ViewPager) settings.findViewById(R.id.time_interval_picker)).setCurrentItem(0);
        TestApp.click(settings.findViewById(R.id.mode_radio_2));
        TestApp.click(settings.findViewById(R.id.language_radio_2));
        TestApp.click(settings.findViewById(R.id.confirm_button));
        tap(page, "单词表");
        // Tapping dog in the word list drops it, leaving only cat, so the count becomes 1.
        tap(TestApp.latestPopup(), "dog");
        outside(TestApp.latestPopup());
        assertEquals("正在听写第0个单词，共1个词组。", counter.getText().toString());
        TestApp.click(play);
        TestApp.idle(1600); // the word's Chinese plays from 2 s to 2.4 s after the tap
        assertEquals("正在听写第1个单词，共1个词组。", counter.getText().toString());
        assertTrue(page.findViewById(R.id.end_button).isEnabled());
        TestApp.idle(3000);
        assertEquals("听写完成 ∩_∩", TestApp.latestToast());
        String review = popupText();
        // The review must list cat and not the dropped dog.
        assertTrue(review, review.contains("cat") && !review.contains("dog"));
        TestApp.click(TestApp.latestPopup().findViewById(R.id.redo_once));
        assertEquals("正在听写第0个单词，共1个词组。", counter.getText().toString());
        exit(null, "DictationWordFragment");
    }

    @Test
    public void wordSpelling() throws Exception {
        book();
        start();
        View page = open("单词拼读", "WordSpellFragment", "Unit 1");
        tap(page, "单词表");
        tap(TestApp.latestPopup(), "dog");
        outside(TestApp.latestPopup());
        TextView word = page.findViewById(R.id.wordSpellText);
        File chars = new File(a.getCacheDir(), "asset_soud_char.data");
        // ShadowMediaPlayer needs media info for this data source: a 17000 ms duration and a
        // preparation delay of 0. The file sits in the cache dir, and its existence is checked
        // after playback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chars.getPath()), new ShadowMediaPlayer.MediaInfo(17000, 0));
        TestApp.click(page.findViewById(R.id.play_button));
        List<String> marks = new ArrayList<>();
        // Polls 100 times at 100 ms, about ten seconds. It records each distinct colour-span range
        // in the first nine characters in the order it first appears.
        for (int t = 0; t < 100; t++) {
            TestApp.idle(100);
            if (t == 10) assertEquals("cat\n\n猫", word.getText().toString());
            if (word.getText() instanceof Spanned)
                for (ForegroundColorSpan c : ((Spanned) word.getText()).getSpans(0, 9, ForegroundColorSpan.class)) {
                    String m = ((Spanned) word.getText()).getSpanStart(c) + "-" + ((Spanned) word.getText()).getSpanEnd(c);
                    if (!marks.contains(m)) marks.add(m);
                }
        }
        // The highlight goes from an empty span through c, a and t one letter at a time, and then
        // covers the whole word 0-3.
        assertEquals("[0-0, 0-1, 1-2, 2-3, 0-3]", marks.toString());
        assertTrue(chars.exists());
        assertEquals("拼读结束 ∩_∩", TestApp.latestToast());
        exit(page, "WordSpellFragment");
    }

    @Test
    public void followUpReading() throws Exception {
        // Signs up with a positive value, unlike the -3 used in the expired-member test.
        TestApp.signUp("13800000000", 6);
        book();
        start();
        View page = open("趣味跟读", "FollowUpFragment", "Unit 1", "Unit 2");
        RecyclerView list = page.findViewById(R.id.follow_up_question_recycle);
        // ends is an array so the lambda can increment it. It counts player end events across both
        // items.
        int[] ends = {0};
        PlayerListener counter = () -> ends[0]++;
        PlayerManager.getInstance().addPlayerEventListener(counter);
        for (int i = 0; i < 2; i++) {
            // A constant recording level of 3000 and then 2300 must give 91.6% (teal) and 70.2%
            // (orange).
            final short level = (short) (i == 0 ? 3000 : 2300);
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                    Arrays.fill(data, offset, offset + size, level);
                    return size;
                }
            });
            list.scrollToPosition(i);
            TestApp.idle(500);
            View item = list.getLayoutManager().findViewByPosition(i);
            // the card spans the list, less its margins, and shows every line of its sentence
            assertEquals(list.getWidth(), item.getWidth() + 2 * item.getLeft());
            TextView sentence = item.findViewById(R.id.problem_text);
            assertTrue(sentence.getHeight() >= sentence.getLayout().getHeight());
            TestApp.click(item.findViewById(R.id.play_button));
            TestApp.idle(500);
            // Playing adds one end event, giving 1 and then 3.
            assertEquals(2 * i + 1, ends[0]);
            TestApp.click(item.findViewById(R.id.recording_button));
            assertEquals("录音中", ((TextView) item.findViewById(R.id.prompt_text)).getText().toString());
            // Exiting while a recording is being assessed is refused with a toast.
            if (i == 0) {
                TestApp.click(page.findViewById(R.id.close_ico));
                TestApp.click(TestApp.latestPopup().findViewById(R.id.confirmBtn));
                assertEquals("请等待本次测评完成再退出", TestApp.latestToast());
            }
            TestApp.idle(1500);
            item = list.getLayoutManager().findViewByPosition(i);
            assertEquals(i == 0 ? "准确率：91.6%" : "准确率：70.2%", ((TextView) item.findViewById(R.id.correct_rate)).getText().toString());
            Spanned text = (Spanned) ((TextView) item.findViewById(R.id.problem_text)).getText();
            ForegroundColorSpan[] spans = text.getSpans(0, 1, ForegroundColorSpan.class);
            // The sentence's last colour span at its start must match the score's colour.
            assertEquals(a.getColor(i == 0 ? R.color.teal : R.color.orange), spans[spans.length - 1].getForegroundColor());
            TestApp.click(item.findViewById(R.id.playback_button));
            TestApp.idle(600);
            // Playing back the recording adds another end event.
            assertEquals(2 * i + 2, ends[0]);
        }
        View last = list.getLayoutManager().findViewByPosition(1);
        TestApp.click(last.findViewById(R.id.valuation_report));
        String report = popupText();
        // Only the first item reaches the mark, so the report shows one question passed and 50%.
        assertTrue(report, report.contains("达标：1题") && report.contains("正确率 50%"));
        TestApp.click(TestApp.latestPopup().findViewById(R.id.redo_once));
        // PlayerManager.getInstance returns a shared manager, so the listener is removed here to
        // keep it from counting beyond this test.
        PlayerManager.getInstance().removePlayerEventListener(counter);
        exit(page, "FollowUpFragment");
    }

    @Test
    public void followUpAsksLoginFirst() throws Exception {
        book();
        start();
        tap(a.getWindow().getDecorView(), "趣味跟读");
        // Without a login no picker opens; confirming the members-only popup goes to
        // LandingFragment.
        assertNull(frag("UnitSelectionFragment"));
        assertTrue(popupText().contains("此功能只对会员开放，请先登陆账号哦"));
        TestApp.click(TestApp.latestPopup().findViewById(R.id.confirmBtn));
        assertNotNull(frag("LandingFragment"));
    }

    @Test
    public void expiredMemberIsOfferedMembershipForLaterUnits() throws Exception {
        // A negative value makes the membership expired. Unit 2 then offers membership and leads
        // to MemberFragment.
        TestApp.signUp("13800000000", -3);
        book();
        start();
        tap(a.getWindow().getDecorView(), "语句排序");
        tap(frag("UnitSelectionFragment").getView(), "Unit 2");
        assertTrue(popupText().contains("您还没有开通特权或特权到期了"));
        TestApp.click(TestApp.latestPopup().findViewById(R.id.confirmBtn));
        assertNotNull(frag("MemberFragment"));
    }

    @Test
    public void missingExerciseFileReturnsToTheTab() throws Exception {
        // The book has no exercise files, so starting shows a toast and both the exercise and
        // picker fragments are gone.
        TestBook.install();
        start();
        tap(a.getWindow().getDecorView(), "语句排序");
        tap(frag("UnitSelectionFragment").getView(), "Unit 1");
        tap(frag("UnitSelectionFragment").getView(), "开始测试");
        assertEquals("文件丢失请重新下载哦！", TestApp.latestToast());
        assertNull(frag("WordSortingFragment"));
        assertNull(frag("UnitSelectionFragment"));
    }
}
