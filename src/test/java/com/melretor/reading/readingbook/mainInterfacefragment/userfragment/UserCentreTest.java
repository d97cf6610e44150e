package com.melretor.reading.readingbook.mainInterfacefragment.userfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melretor.reading.readingbook.MyApplication;
import com.melretor.reading.readingbook.R;
import com.melretor.reading.readingbook.TestApp;
import com.melretor.reading.readingbook.TestBook;
import com.melretor.reading.readingbook.main.MainInterfaceActivity;
import com.melretor.reading.readingbook.utils.PayEvent;
import com.melretor.reading.readingbook.utils.ReadBookUser;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.bmob.v3.BmobSMS;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

/** Jobs 24-35: the user centre from the home screen's landing_button, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {

    static final String PHONE = "13800000001";
    MainInterfaceActivity a;
    View c;

    @Before
    public void setUp() throws Exception {
        // 课本目录的主机指向一个空文件夹：启动时的目录检查就近失败
        System.setProperty("readingbook.host", Files.createTempDirectory("host").toString());
        TestBook.install();
    }

    @After
    public void tearDown() {
        System.clearProperty("readingbook.host");
        com.jpay.a.setPaid(false);
        if (TestApp.controller != null) TestApp.controller.pause().stop().destroy();
        TestApp.controller = null;
    }

    // ---- helpers ----

    /** Starts the app, consents, opens the user centre. */
    View start() {
        a = TestApp.start();
        if (TestApp.latestPopup() != null) TestApp.click(TestApp.latestPopup().findViewById(R.id.consentButton));
        TestApp.click(a.findViewById(R.id.landing_button));
        return c = frag("UserCentralFragment");
    }

    View frag(String tag) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null ? null : f.getView();
    }

    View row(int pos) {
        RecyclerView rv = c.findViewById(R.id.problem_recycler_view);
        rv.scrollToPosition(pos);
        TestApp.idle(100);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void type(View root, int id, String s) {
        ((EditText) root.findViewById(id)).setText(s);
    }

    static String toast() {
        return TestApp.latestToast();
    }

    /** Idles the main looper until the condition holds (AsyncTasks and the pay server run on other threads). */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            TestApp.idle(50);
        }
        assertTrue(done.getAsBoolean());
    }

    static String smsCode() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BmobSMS");
        String msg = logs.get(logs.size() - 1).msg;
        return msg.substring(msg.length() - 6);
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static JSONObject table(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bmob/" + name + ".json");
        return f.exists() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8")) : new JSONObject();
    }

    static JSONObject onlyRow(String table) throws Exception {
        JSONObject rows = table(table);
        assertEquals(1, rows.length());
        return rows.getJSONObject(rows.keys().next());
    }

    /** Registers and logs in through the backend as the app's register screen does: 7-day trial. */
    static ReadBookUser makeUser(String phone, String password) {
        BmobSMS.requestSMSCode(phone, "快乐点读", new QueryListener<Integer>() {
            public void done(Integer id, BmobException e) { }
        });
        ReadBookUser user = new ReadBookUser();
        user.setMobilePhoneNumber(phone);
        user.setPassword(password);
        user.setLearnDay(3);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 6);
        user.setMemberDays(new BmobDate(day.getTime()));
        user.signOrLogin(smsCode(), new SaveListener<ReadBookUser>() {
            public void done(ReadBookUser u, BmobException e) { assertNull(e); }
        });
        idleMain();
        return user;
    }

    void login(String phone, String password) {
        TestApp.click(c.findViewById(R.id.linearLayout_landing));
        View l = frag("LandingFragment");
        type(l, R.id.text_username, phone);
        type(l, R.id.text_password, password);
        ((CheckBox) l.findViewById(R.id.checkBox)).setChecked(true);
        TestApp.click(l.findViewById(R.id.button_landing));
    }

    String online() {
        return ((TextView) a.findViewById(R.id.user_text)).getText().toString();
    }

    int count() {
        return ((MyApplication) a.getApplication()).getCount();
    }

    // ---- jobs ----

    @Test
    public void job24CentreShowsBookDaysAndMenu() {
        start();
        assertEquals(TestBook.NAME, text(c, R.id.textbook_name));
        assertNotNull(((ImageView) c.findViewById(R.id.textbook_cover)).getDrawable());
        assertEquals("登陆/注册", text(c, R.id.textView5));
        assertEquals("1天", text(c, R.id.leand_days));
        assertFalse(c.findViewById(R.id.quit_button).isEnabled());
        for (int r : new int[]{0, 4, 5}) {
            TestApp.click(row(r));
            assertEquals("请先登陆账号哦", toast());
        }
        assertNull(frag("MemberFragment"));
        assertNull(frag("RedemptionCodeFragment"));
        String[] tags = {"", "ProblemFragment", "FeedbackFragment", "CustomerServiceFragment", "", "", "AboutFragment"};
        for (int r : new int[]{1, 2, 3, 6}) {
            TestApp.click(row(r));
            TestApp.click(frag(tags[r]).findViewById(R.id.button_return));
            assertNull(tags[r], frag(tags[r]));
        }
        TestApp.click(c.findViewById(R.id.linearLayout_landing));
        assertNotNull(frag("LandingFragment"));
    }

    @Test
    public void job25Login() {
        makeUser(PHONE, "secret1");
        BmobUser.logOut();
        start();
        TestApp.click(c.findViewById(R.id.linearLayout_landing));
        View l = frag("LandingFragment");
        View button = l.findViewById(R.id.button_landing);
        type(l, R.id.text_username, "1380000");
        type(l, R.id.text_password, "secret1");
        assertFalse(button.isEnabled());
        type(l, R.id.text_username, PHONE);
        assertTrue(button.isEnabled());
        TestApp.click(button);
        assertEquals("请先阅读和并同意用户协议和隐私政策", toast());
        ((CheckBox) l.findViewById(R.id.checkBox)).setChecked(true);
        type(l, R.id.text_password, "wrong12");
        TestApp.click(button);
        assertEquals("账号或密码错误", toast());
        type(l, R.id.text_password, "secret1");
        TestApp.click(button);
        assertNull(frag("LandingFragment"));
        assertEquals("在线", online());
        assertEquals("账号：" + PHONE, text(c, R.id.textView5));
        assertEquals("3天", text(c, R.id.leand_days));
        assertEquals("7天", text(c, R.id.member_days));
        assertTrue(c.findViewById(R.id.quit_button).isEnabled());
    }

    @Test
    public void job26RegisterWithSmsCode() throws Exception {
        makeUser("13800000002", "secret1");
        BmobUser.logOut();
        start();
        TestApp.click(c.findViewById(R.id.linearLayout_landing));
        TestApp.click(frag("LandingFragment").findViewById(R.id.registered_textview));
        View r = frag("RegisteredFragment");
        ((CheckBox) r.findViewById(R.id.checkBox)).setChecked(true);
        type(r, R.id.text_phone_no, "13800000002");
        TestApp.click(r.findViewById(R.id.button_verification_code));
        assertEquals("用户已注册，请直接登陆", toast());
        type(r, R.id.text_phone_no, PHONE);
        TestApp.click(r.findViewById(R.id.button_verification_code));
        assertEquals("验证码已发送", toast());
        type(r, R.id.text_verification_code, smsCode());
        type(r, R.id.text_password, "secret1");
        TestApp.click(r.findViewById(R.id.button_submit));
        assertEquals("注册成功", toast());
        assertNull(frag("RegisteredFragment"));
        assertEquals("在线", online());
        assertEquals("账号：" + PHONE, text(c, R.id.textView5));
        assertEquals(7, count());
        assertEquals("7天", text(c, R.id.member_days));
        assertEquals(2, table("_User").length());
    }

    @Test
    public void job27RetrievePassword() {
        makeUser(PHONE, "secret1");
        BmobUser.logOut();
        start();
        TestApp.click(c.findViewById(R.id.linearLayout_landing));
        TestApp.click(frag("LandingFragment").findViewById(R.id.retrieve_password));
        View r = frag("RetrievePasswordFragment");
        type(r, R.id.text_phone_no, "13900000009");
        TestApp.click(r.findViewById(R.id.button_verification_code));
        assertEquals("用户未注册，请直接注册账号", toast());
        type(r, R.id.text_phone_no, PHONE);
        TestApp.click(r.findViewById(R.id.button_verification_code));
        String code = smsCode();
        type(r, R.id.text_verification_code, code.substring(0, 5) + (code.charAt(5) == '0' ? '1' : '0'));
        type(r, R.id.text_password, "newpass1");
        TestApp.click(r.findViewById(R.id.button_submit));
        assertEquals("验证码错误！", toast());
        type(r, R.id.text_verification_code, code);
        TestApp.click(r.findViewById(R.id.button_submit));
        assertEquals("重置密码成功", toast());
        assertNull(frag("RetrievePasswordFragment"));
        login(PHONE, "newpass1");
        assertEquals("在线", online());
    }
}
