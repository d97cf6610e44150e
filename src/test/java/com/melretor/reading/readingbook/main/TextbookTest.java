/*
 * Robolectric tests of textbook management: the home tabs and unit list, the bookshelf popup built
 * from a catalog JSON, downloading and unzipping a book, switching to or deleting a local copy,
 * and the update prompt for a newer catalog version. Each test builds files through TestBook and
 * points the HostMapping property at a temporary folder holding the catalog and zip. It then
 * starts the activity with consent already given. Helpers such as b2Row, shelf and download chain
 * these steps, so a test can begin from an open shelf or a finished download.
 */
package com.melretor.reading.readingbook.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melretor.reading.readingbook.R;
import com.melretor.reading.readingbook.TestApp;
import com.melretor.reading.readingbook.TestBook;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import standin.HostMapping;

/** Home tabs, bookshelf, download, switch, delete, update prompt. */
@RunWith(RobolectricTestRunner.class)
public class TextbookTest {

    /**
     * JUnit recreates this folder for every test, so the catalog and zip files served by one test
     * never reach the next.
     */
    @Rule
    public TemporaryFolder host = new TemporaryFolder();
    MainInterfaceActivity activity;
    File b2;

    @After
    public void clearHost() {
        // The system property is process-wide, so it is cleared after each test; otherwise a later
        // test would still be served this test's files.
        System.clearProperty(HostMapping.PROPERTY);
    }

    /**
     * Builds one catalog record. The shelf tiles shown in the assertions join grade and subject,
     * for example "三年级" and "英语" give "三年级英语".
     */
    static String entry(String id, String grade, int version, String url) {
        return "{\"ID\":\"" + id + "\",\"grade\":\"" + grade + "\",\"subject\":\"英语\",\"version\":" + version
                + ",\"url\":\"" + url + "\",\"icon\":\"\"}";
    }

    /** Serves the catalog {人教版: b1 (given version), b2, b4; 外研版: b3 without url} and b1's zip (or none). */
    File serve(int version, boolean zip) throws Exception {
        // With zip true, a full package is written to root/pkg and archived as books/b1.zip. With
        // zip false, no archive exists, so any download of b1 fails. Only b1's version follows the
        // argument; b2 and b4 are always 1, and b3 has an empty url.
        File root = host.getRoot();
        if (zip)
            TestBook.zip(TestBook.write(new File(root, "pkg"), version), new File(root, "books/b1.zip"));
        String url = "https://config.example/books/";
        TestBook.plain(root, "configuration/textbook_configuration.json", ("{\"人教版\":[" + entry("b1", "三年级", version, url + "b1.zip")
                + "," + entry("b2", "四年级", 1, url + "b2.zip") + "," + entry("b4", "五年级", 1, url + "b4.zip") + "],\"外研版\":["
                + entry("b3", "六年级", 1, "") + "]}").getBytes(StandardCharsets.UTF_8));
        // The property is set only after every file is in place.
        System.setProperty(HostMapping.PROPERTY, root.getPath());
        return root;
    }

    void start() {
        activity = TestApp.startAgreed();
    }

    /** Installs b1, leaves a second local book b2 ("四年级课本", no 词组找家, 趣味跟读 flag 2) as a download would,
     *  serves the catalog, starts and opens the shelf: b2 is its first row. */
    View b2Row(int version) throws Exception {
        TestBook.install();
        // b2 is written beside b1 in the same parent folder, then its configuration is
        // overwritten.
        b2 = TestBook.write(new File(TestBook.folder().getParentFile(), "b2"), version);
        // replace("b1", "b2") swaps every occurrence, which in this text is only the bookid.
        // fillInTheBlanksFlag 0 and foolowUpFlag 2 are the values the switch test expects to
        // remove 词组找家 and 趣味跟读 from the exercise list.
        TestBook.put(b2, "configuration.json", TestBook.configuration(version).replace("b1", "b2").replace(TestBook.NAME, "四年级课本")
                .replace("fillInTheBlanksFlag\":1", "fillInTheBlanksFlag\":0").replace("foolowUpFlag\":1", "foolowUpFlag\":2"));
        serve(1, true);
        start();
        // The current book b1 is left off the shelf, so the local b2 comes first.
        return ((RecyclerView) shelf().findViewById(R.id.book_recycle)).getChildAt(0);
    }

    /** Opens the shelf from the home button; it fetches the catalog after its show animation. */
    View shelf() {
        TestApp.click(activity.findViewById(R.id.books_button));
        // One second covers the popup's show animation and the catalog fetch that follows it.
        TestApp.idle(1000);
        return TestApp.latestPopup();
    }

    static List<String> grid(View shelf) {
        return TestApp.texts(shelf.findViewById(R.id.book_recycle));
    }

    /** Clicks the popup's download button and runs the looper until the unzip task has ended. */
    static void download(View popup) throws InterruptedException {
        popup.findViewById(R.id.download).performClick();
        awaitClose(popup);
    }

    static void awaitClose(View popup) throws InterruptedException {
        // Waits until the latest popup is a different one or none, then idles so posted work such
        // as the toast or the book switch has run.
        TestApp.await(() -> TestApp.latestPopup() != popup);
        TestApp.idle(1000);
    }

    String current() {
        return activity.getSharedPreferences("DATA", Context.MODE_PRIVATE).getString("CurrentTextbookFolder", "");
    }

    @Test
    public void homeTabsFollowPagerAndListUnitsAndExercises() throws Exception {
        TestBook.install();
        start();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        ViewGroup tabs = activity.findViewById(R.id.tab_layout);
        View units = activity.findViewById(R.id.unit_recycler);
        // The unit list starts collapsed: unit titles are shown but lessons are not.
        assertTrue(TestApp.texts(units).containsAll(List.of("Unit 1", "Unit 2")));
        assertFalse(TestApp.texts(units).contains("Lesson A"));
        TestApp.tap(units, "Unit 1");
        assertTrue(TestApp.texts(units).containsAll(List.of("Lesson A", "Lesson B")));
        TestApp.click(tabs.getChildAt(1));
        assertEquals(1, pager.getCurrentItem());
        // All seven exercises appear because every exercise flag in TestBook's configuration is 1.
        assertEquals(List.of("拓展练习", "词组找家", "单项选择", "语句排序", "玩转听写", "趣味跟读", "单词拼读"),
                TestApp.texts(activity.findViewById(R.id.expand_recycleview)));
        // Setting the pager directly must move the tab selection too, so tabs and pager stay in
        // sync in both directions.
        pager.setCurrentItem(0);
        TestApp.idle(500);
        assertTrue(tabs.getChildAt(0).isSelected());
        assertFalse(tabs.getChildAt(1).isSelected());
    }

    @Test
    public void shelfListsGroupsWithoutCurrentBook() throws Exception {
        b2Row(1);
        View shelf = TestApp.latestPopup();
        Spinner spinner = shelf.findViewById(R.id.spinner);
        // Two groups: 人教版 and 外研版.
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals(List.of("四年级英语", "五年级英语"), grid(shelf));
        spinner.setSelection(1);
        TestApp.idle(500);
        // The second group holds only b3.
        assertEquals(List.of("六年级英语"), grid(shelf));
    }

    @Test
    public void firstRunDownloadsAndInstallsBook() throws Exception {
        serve(1, true);
        start();
        TestApp.tap(activity.getWindow().getDecorView(), "选择课本");
        TestApp.idle(1000);
        View shelf = TestApp.latestPopup();
        assertEquals(List.of("三年级英语", "四年级英语", "五年级英语"), grid(shelf));
        TestApp.click(((RecyclerView) shelf.findViewById(R.id.book_recycle)).getChildAt(0));
        View popup = TestApp.latestPopup();
        assertEquals(List.of("三年级英语", "下载"), TestApp.texts(popup));
        TextView button = popup.findViewById(R.id.download);
        button.performClick();
        // Runs main-looper tasks one at a time, at most 9, until the button text starts with
        // "下载中", so the progress text can be checked before the popup closes.
        for (int i = 0; i < 9 && !button.getText().toString().startsWith("下载中"); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("下载中 100%", button.getText().toString());
        awaitClose(popup);
        assertEquals("课本设置成功!", TestApp.latestToast());
        assertNull(TestApp.latestPopup());
        // The stored folder path ends with "/".
        assertEquals(TestBook.folder().getPath() + "/", current());
        assertEquals(TestBook.NAME, activity.getConfig().getName());
        // Once a book is installed, the chooser text must be gone from the home screen.
        assertNull(TestApp.find(activity.getWindow().getDecorView(), "选择课本"));
        assertTrue(TestApp.texts(activity.findViewById(R.id.unit_recycler)).contains("Unit 1"));
    }

    @Test
    public void switchesToLocalBookFromShelf() throws Exception {
        TestApp.click(b2Row(1));
        View prompt = TestApp.latestPopup();
        assertEquals("四年级课本", ((TextView) prompt.findViewById(R.id.message)).getText().toString());
        TestApp.click(prompt.findViewById(R.id.confirmBtn));
        TestApp.idle(1000);
        assertEquals("课本设置成功!", TestApp.latestToast());
        assertNull(TestApp.latestPopup());
        assertEquals("四年级课本", activity.getConfig().getName());
        assertEquals(b2.getPath() + "/", current());
        // Five entries: 词组找家 and 趣味跟读 are missing, matching the two flags changed in b2Row.
        assertEquals(List.of("拓展练习", "单项选择", "语句排序", "玩转听写", "单词拼读"),
                TestApp.texts(activity.findViewById(R.id.expand_recycleview)));
    }

    @Test
    public void deletesLocalBookOnLongPress() throws Exception {
        // A long press on a local book opens a delete prompt that shows the book's name.
        b2Row(1).performLongClick();
        TestApp.idle(500);
        View prompt = TestApp.latestPopup();
        assertEquals("四年级课本", ((TextView) prompt.findViewById(R.id.message)).getText().toString());
        TestApp.click(prompt.findViewById(R.id.confirmBtn));
        // Confirming removes b2's folder and shows its name as a toast, while b1 stays the current
        // book.
        assertFalse(b2.exists());
        assertEquals("四年级课本", TestApp.latestToast());
        assertEquals(TestBook.NAME, activity.getConfig().getName());
    }

    @Test
    public void newerCatalogVersionPromptsUpdateAtStart() throws Exception {
        TestBook.install();
        // The catalog lists b1 at version 2 while the installed copy is version 1, which triggers
        // the update prompt at start.
        serve(2, true);
        activity = TestApp.start();
        View prompt = TestApp.latestPopup();
        assertEquals(List.of("更新提示", TestBook.NAME + "有更新版本哦", "下载"), TestApp.texts(prompt));
        download(prompt);
        assertEquals("课本设置成功!", TestApp.latestToast());
        assertEquals(2, activity.getConfig().getVersion());
    }

    @Test
    public void sameVersionGivesNoPromptAndUnreachableOrBrokenCatalogLeavesShelfEmpty() throws Exception {
        TestBook.install();
        // The catalog version equals the installed one, so no prompt is expected. No zip is
        // served, because nothing should be downloaded.
        serve(1, false);
        start();
        assertNull(TestApp.latestPopup());
        // With the catalog gone the fetch fails: the spinner gets no adapter at all and the grid
        // is empty.
        new File(host.getRoot(), "configuration/textbook_configuration.json").delete();
        View shelf = shelf();
        assertNull(((Spinner) shelf.findViewById(R.id.spinner)).getAdapter());
        assertEquals(List.of(), grid(shelf));
        // Truncated JSON behaves differently: an adapter is set but has no groups, and the grid is
        // still empty.
        TestBook.plain(host.getRoot(), "configuration/textbook_configuration.json", "{\"人教版\":[".getBytes(StandardCharsets.UTF_8));
        shelf = shelf();
        assertEquals(0, ((Spinner) shelf.findViewById(R.id.spinner)).getAdapter().getCount());
        assertEquals(List.of(), grid(shelf));
    }

    @Test
    public void olderLocalCopyOffersUpdateAndClosingTheOfferSwitchesToIt() throws Exception {
        // b2's local copy is version 0 and the catalog lists 1, so clicking it offers a download
        // instead of the switch prompt.
        TestApp.click(b2Row(0));
        View popup = TestApp.latestPopup();
        assertEquals(List.of("四年级英语", "下载"), TestApp.texts(popup));
        // A back key down and up pair closes the offer, and the test then expects a switch to the
        // older local copy.
        popup.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        popup.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestApp.idle(1000);
        assertEquals("课本设置成功!", TestApp.latestToast());
        assertEquals(b2.getPath() + "/", current());
    }

    @Test
    public void entriesWithoutUrlOrLocalCopy() throws Exception {
        TestBook.install();
        serve(1, true);
        start();
        View shelf = shelf();
        RecyclerView books = shelf.findViewById(R.id.book_recycle);
        // Row 1 is b4 (五年级), which has a url but no local copy, so a long press only shows a
        // toast.
        books.getChildAt(1).performLongClick();
        assertEquals("您还没有下载五年级英语", TestApp.latestToast());
        ((Spinner) shelf.findViewById(R.id.spinner)).setSelection(1);
        TestApp.idle(500);
        int toasts = ShadowToast.shownToastCount();
        TestApp.click(books.getChildAt(0));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(shelf, TestApp.latestPopup());
        books.getChildAt(0).performLongClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void failedDownloadOrBrokenPackageKeepsTheChooser() throws Exception {
        // With no zip served, the download fails: the popup stays and its button reads "下载" again.
        File root = serve(1, false);
        start();
        TestApp.tap(activity.getWindow().getDecorView(), "选择课本");
        TestApp.idle(1000);
        TestApp.click(((RecyclerView) TestApp.latestPopup().findViewById(R.id.book_recycle)).getChildAt(0));
        View popup = TestApp.latestPopup();
        download(popup);
        assertEquals(popup, TestApp.latestPopup());
        assertEquals("下载", ((TextView) popup.findViewById(R.id.download)).getText().toString());
        TestBook.plain(root, "books/b1.zip", new byte[]{1, 2, 3}); // downloads, but is no zip
        download(popup);
        assertEquals("下载", ((TextView) popup.findViewById(R.id.download)).getText().toString());
        // A package that fails to unzip must leave no b1 folder in the external cache dir.
        assertFalse(new File(activity.getExternalCacheDir(), "b1").exists());
        File pkg = TestBook.write(new File(root, "pkg"), 1);
        // The package is a valid zip but lacks uintpage, so installing it must fail with
        // "课本目录文件丢失". No current book is stored and the chooser stays visible.
        new File(pkg, "textbook_configuration/uintpage").delete();
        TestBook.zip(pkg, new File(root, "books/b1.zip"));
        download(popup);
        assertEquals("课本目录文件丢失", TestApp.latestToast());
        assertEquals("", current());
        assertTrue(TestApp.find(activity.getWindow().getDecorView(), "选择课本").isShown());
    }
}
