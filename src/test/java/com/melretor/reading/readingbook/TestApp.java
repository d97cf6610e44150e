/*
 * Robolectric helpers for end-to-end tests. start resets process-wide singletons, gives every
 * media clip a fixed length, launches the launcher activity and runs the main looper past the
 * splash. The other helpers drive and read the UI by visible text, popups and toasts, advance the
 * looper, and sign users up through the Bmob SDK. Most helpers end by idling the main looper,
 * because clicks and posted tasks only run when it is advanced. The launched controller is kept in
 * a static field that startAgreed and later calls reuse.
 */
package com.melretor.reading.readingbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melretor.reading.readingbook.a.PlayerManager;
import com.melretor.reading.readingbook.main.MainInterfaceActivity;
import com.melretor.reading.readingbook.utils.ReadBookUser;
import com.melretor.reading.readingbook.utils.pay.manager.PayManager;

import org.greenrobot.eventbus.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.bmob.v3.BmobSMS;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;
import cn.bmob.v3.listener.SaveListener;

/** Starts the app as its launcher does and reads what it shows. */
public class TestApp {

    public static ActivityController<MainInterfaceActivity> controller;

    /** Launches the manifest's launcher activity and runs the main looper past the splash. */
    public static MainInterfaceActivity start() {
        // Each test runs a fresh app: singletons of earlier tests (the event bus with their
        // activities, the player, the pay manager) start empty, as in a new process.
        for (Class<?> type : new Class<?>[]{EventBus.class, PlayerManager.class, PayManager.class})
            for (Field field : type.getDeclaredFields())
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    try {
                        field.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
        // Every clip plays for a second: Robolectric's MediaPlayer needs media info to prepare.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The intent carries the action and categories a launcher would send, while the activity
        // class is fixed to MainInterfaceActivity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Without the setting, the catalog check at start reads an empty folder, not the code's host.
        boolean noHost = System.getProperty("readingbook.host", "").isEmpty();
        // The property is set only when it is unset and is cleared again after start, so a value a
        // test sets itself is kept and seen unchanged.
        if (noHost)
            System.setProperty("readingbook.host", new File("target/no-server").getAbsolutePath());
        controller = Robolectric.buildActivity(MainInterfaceActivity.class, launch).setup();
        // 3000 ms covers the splash's 2000 ms delay, so the event it posts is handled before start
        // returns.
        idle(3000);
        if (noHost)
            System.clearProperty("readingbook.host");
        return controller.get();
    }

    /** Starts the app and agrees to the privacy popup it shows until consent is given. */
    public static MainInterfaceActivity startAgreed() {
        start();
        // When no popup is showing, nothing is clicked and the already started app is returned
        // unchanged.
        if (latestPopup() != null) click(latestPopup().findViewById(R.id.consentButton));
        return controller.get();
    }

    /** Signs a user up through the backend stand-in as the register page does (SMS code, password secret1),
     *  member until days from now; the app syncs it at start. */
    public static ReadBookUser signUp(String phone, int days) {
        // Requesting a code first gives smsCode a BmobSMS log entry to read; the callback ignores
        // the result.
        BmobSMS.requestSMSCode(phone, "快乐点读", new QueryListener<Integer>() {
            public void done(Integer id, BmobException e) { }
        });
        ReadBookUser user = new ReadBookUser();
        user.setMobilePhoneNumber(phone);
        user.setPassword("secret1");
        user.setLearnDay(3);
        // days is widened to long before multiplying, e.g. 30 days adds 2,592,000,000 ms, which
        // exceeds the int range.
        user.setMemberDays(new BmobDate(new Date(System.currentTimeMillis() + days * 86400000L)));
        user.signOrLogin(smsCode(), new SaveListener<ReadBookUser>() {
            public void done(ReadBookUser u, BmobException e) { if (e != null) throw new AssertionError(e); }
        });
        idle(0);
        return user;
    }

    /** The last code the SMS gateway's stand-in logged. */
    public static String smsCode() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BmobSMS");
        String msg = logs.get(logs.size() - 1).msg;
        // Takes the last six characters of the newest entry, so that entry's message must end with
        // the code.
        return msg.substring(msg.length() - 6);
    }

    /** Idles the main looper until the condition holds (work on other threads), for up to 4 s; says whether it held. */
    public static boolean await(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 20 ms sleep give the 4 s wall-clock bound; each round also advances the
        // looper 50 ms, so posted delays of up to 10 s can elapse.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(50);
        }
        return done.getAsBoolean();
    }

    public static void idle(long millis) {
        // idleFor advances the paused looper's clock and runs the tasks that fall due within it;
        // the idle that follows runs tasks now due, including ones those tasks posted with no
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(View view) {
        view.performClick();
        // 500 ms of looper time lets tasks the click posted with short delays run before the
        // caller inspects the UI.
        idle(500);
    }

    /** The shown TextView below root with this text. */
    public static TextView find(View root, String text) {
        // An invisible or gone view hides its whole subtree, so only shown text matches; the
        // search is depth-first and returns the first match.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView t = find(((ViewGroup) root).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** Clicks the view showing text, or its nearest clickable parent. */
    public static void tap(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no " + text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        click(v);
    }

    /** Taps a popup's dimmed background, outside its content, at the bottom left. */
    public static void outside(View popup) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            popup.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, popup.getHeight() - 2, 0));
        idle(500);
    }

    public static View latestPopup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // A dismissed popup counts as none, so callers can check for null after closing one.
        return popup == null || !popup.isShowing() ? null : popup.getContentView();
    }

    public static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts of the shown TextViews below root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Unlike find, empty texts are skipped; the walk is depth-first, so the order follows
        // child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Draws the activity's window into a PNG. */
    public static void screenshot(Activity activity, File png) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1x1, since createBitmap rejects a zero width or
        // height, as a window that has not been laid out would have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
