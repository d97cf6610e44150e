/*
 * Robolectric tests of the app's first screen. A fresh start must show the textbook chooser and
 * the privacy popup. A stored book must load straight into home, and agreeing must save the
 * consent. Disagreeing must finish the activity. The first test also carries on into a real shelf
 * download when the readingbook.host system property is set.
 */
package com.melretor.reading.readingbook.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.melretor.reading.readingbook.R;
import com.melretor.reading.readingbook.TestApp;
import com.melretor.reading.readingbook.TestBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/** The start and the privacy consent. The first test is the README's start command. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void firstRunShowsTextbookSelectionAndPrivacyPopup() throws Exception {
        MainInterfaceActivity activity = TestApp.start();
        List<String> texts = TestApp.texts(activity.getWindow().getDecorView());
        System.out.println("Visible texts: " + texts);
        System.out.println("Popup: " + TestApp.texts(TestApp.latestPopup()));
        // The screenshot is written to target/start.png for inspection; none of the assertions
        // depend on it.
        TestApp.screenshot(activity, new File("target/start.png"));
        assertTrue(texts.contains("选择课本"));
        assertTrue(TestApp.texts(TestApp.latestPopup()).toString().contains("《隐私政策》"));
        // With the empty default, the extra steps run only when the property is given a non-empty
        // value.
        if (!System.getProperty("readingbook.host", "").isEmpty()) {
            // 有下载设置时像新用户那样接着走: 同意, 选择课本, 书架里下载安装第一本
            TestApp.click(TestApp.latestPopup().findViewById(R.id.consentButton));
            TestApp.tap(activity.getWindow().getDecorView(), "选择课本");
            TestApp.idle(1000);
            System.out.println("Shelf: " + TestApp.texts(TestApp.latestPopup()));
            // Clicks the shelf grid's first row. TextbookTest.download then presses the download
            // button and waits until that popup is no longer the latest one.
            TestApp.click(((RecyclerView) TestApp.latestPopup().findViewById(R.id.book_recycle)).getChildAt(0));
            System.out.println("Download: " + TestApp.texts(TestApp.latestPopup()));
            TextbookTest.download(TestApp.latestPopup());
            System.out.println("Toast: " + TestApp.latestToast());
            System.out.println("Visible texts: " + TestApp.texts(activity.getWindow().getDecorView()));
        }
    }

    @Test
    public void storedTextbookOpensHomeAndConsentIsKept() throws Exception {
        // The book is installed before the start, so CurrentTextbookFolder is already set when the
        // activity reads it at launch.
        TestBook.install();
        MainInterfaceActivity activity = TestApp.start();
        assertEquals(TestBook.NAME, activity.getConfig().getName());
        // When a stored book exists, no splash fragment is expected in the activity.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.splash_fragment));
        TestApp.click(TestApp.latestPopup().findViewById(R.id.consentButton));
        // Consenting must close the popup and leave PrivacyConsent true in the "DATA" preferences.
        assertNull(TestApp.latestPopup());
        assertTrue(activity.getSharedPreferences("DATA", Context.MODE_PRIVATE).getBoolean("PrivacyConsent", false));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void disagreeClosesTheApp() {
        MainInterfaceActivity activity = TestApp.start();
        TestApp.click(TestApp.latestPopup().findViewById(R.id.disagreeButton));
        assertTrue(activity.isFinishing());
    }
}
