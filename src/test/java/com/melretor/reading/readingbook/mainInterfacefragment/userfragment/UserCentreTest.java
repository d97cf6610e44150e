/*
 * Robolectric tests of the user centre reached from the home screen: login, registration, password
 * retrieval, membership purchase, redemption codes, feedback, logout and the info pages. Saved
 * backend rows are read back from JSON files under the app's files folder ("bmob/<table>.json"),
 * so a test checks what was written without another request. Before each test, the
 * "readingbook.host" system property points at an empty temp folder, and the payment tests point
 * it at a local HttpServer or a closed port. Helpers find fragments by tag, type into fields and
 * return the latest toast, so each step asserts on the message it caused.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.userfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.melretor.reading.readingbook.TestApp.latestToast;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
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
import org.robolectric.annotation.GraphicsMode;

import com.melretor.reading.readingbook.utils.RedemptionCode;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

/** The user centre from the home screen's landing_button, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {

    /**
     * The account most tests sign up and log in with.
     */
    static final String PHONE = "13800000001";
    /**
     * Both are set by start(). `c` is the centre's root view, which row(), login() and the text
     * checks read. A new start() replaces both.
     */
    MainInterfaceActivity a;
    View c;

    @Before
    public void setUp() throws Exception {
        // 课本目录的主机指向一个空文件夹：启动时的目录检查就近失败
        System.setProperty("readingbook.host", Files.createTempDirectory("host").toString());
        // The book is installed before the app starts, so the centre can show its name and cover.
        TestBook.install();
    }

    @After
    public void tearDown() {
        // Clearing the property lets the next setUp start from an empty folder again.
        System.clearProperty("readingbook.host");
        com.jpay.a.setPaid(false);
        if (TestApp.controller != null) TestApp.controller.pause().stop().destroy();
        // Nulled so that a test that never calls start() does not destroy the previous test's
        // activity a second time.
        TestApp.controller = null;
    }

    // ---- helpers ----

    /** Starts the app, consents, opens the user centre. */
    View start() {
        a = TestApp.startAgreed();
        TestApp.click(a.findViewById(R.id.landing_button));
        return c = frag("UserCentralFragment");
    }

    View frag(String tag) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
        // Gives null when no fragment has the tag, or when that fragment has no view. Tests rely
        // on this to check that a page has closed.
        return f == null ? null : f.getView();
    }

    View row(int pos) {
        RecyclerView rv = c.findViewById(R.id.problem_recycler_view);
        // findViewHolderForAdapterPosition gives null for rows that are not laid out. Scrolling
        // and then idling makes sure the holder exists before its itemView is read.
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

    /** On the register or retrieve form: asks a code for phone; gives the toast. */
    static String askCode(View form, String phone) {
        type(form, R.id.text_phone_no, phone);
        TestApp.click(form.findViewById(R.id.button_verification_code));
        return latestToast();
    }

    /** Submits the form with code and password; gives the toast. */
    static String submit(View form, String code, String password) {
        type(form, R.id.text_verification_code, code);
        type(form, R.id.text_password, password);
        TestApp.click(form.findViewById(R.id.button_submit));
        return latestToast();
    }

    /** The sent code with its last digit changed. */
    static String wrongCode() {
        String code = TestApp.smsCode();
        // Expects a code of six characters and replaces the sixth: '0' becomes '1', and any other
        // digit becomes '0'. Example: 482910 gives 482911, and 482913 gives 482910. The result
        // always differs from the sent code.
        return code.substring(0, 5) + (code.charAt(5) == '0' ? '1' : '0');
    }

    static JSONObject table(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bmob/" + name + ".json");
        // A missing file gives an empty object, so a length of 0 means no rows were saved.
        return f.exists() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8")) : new JSONObject();
    }

    static JSONObject onlyRow(String table) throws Exception {
        JSONObject rows = table(table);
        // Asserts there is exactly one row and returns it, whatever key it is stored under.
        assertEquals(1, rows.length());
        return rows.getJSONObject(rows.keys().next());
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

    // ---- the centre's pages ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void centreShowsBookDaysAndMenu() {
        start();
        assertEquals(TestBook.NAME, text(c, R.id.textbook_name));
        // the book's own cover, not the missing-file picture
        assertEquals(0xFF3366CC, ((BitmapDrawable) ((ImageView) c.findViewById(R.id.textbook_cover)).getDrawable()).getBitmap().getPixel(0, 0));
        assertFalse(ShadowToast.showedToast("课本封面文件丢失"));
        assertEquals("登陆/注册", text(c, R.id.textView5));
        assertEquals("1天", text(c, R.id.leand_days));
        assertFalse(c.findViewById(R.id.quit_button).isEnabled());
        // Rows 0, 4 and 5 need an account, so a guest only gets a toast and no page opens.
        for (int r : new int[]{0, 4, 5}) {
            TestApp.click(row(r));
            assertEquals("请先登陆账号哦", latestToast());
        }
        assertNull(frag("MemberFragment"));
        assertNull(frag("RedemptionCodeFragment"));
        // Indexed by row position. Empty entries belong to rows this loop does not open. Each
        // opened page must close through its return button.
        String[] tags = {"", "ProblemFragment", "FeedbackFragment", "CustomerServiceFragment", "", "", "AboutFragment"};
        for (int r : new int[]{1, 2, 3, 6}) {
            TestApp.click(row(r));
            TestApp.click(frag(tags[r]).findViewById(R.id.button_return));
            assertNull(tags[r], frag(tags[r]));
        }
    }

    @Test
    public void login() {
        TestApp.signUp(PHONE, 6);
        BmobUser.logOut();
        start();
        TestApp.click(c.findViewById(R.id.linearLayout_landing));
        View l = frag("LandingFragment");
        View button = l.findViewById(R.id.button_landing);
        // The button stays disabled for a phone number that is too short, even when a password is
        // filled in. It becomes enabled only once the full-length number is typed.
        assertFalse(button.isEnabled());
        type(l, R.id.text_username, "1380000");
        type(l, R.id.text_password, "secret1");
        assertFalse(button.isEnabled());
        type(l, R.id.text_username, PHONE);
        assertTrue(button.isEnabled());
        TestApp.click(button);
        // The agreement box is still unticked, so this first attempt is refused before any
        // password check.
        assertEquals("请先阅读和并同意用户协议和隐私政策", latestToast());
        ((CheckBox) l.findViewById(R.id.checkBox)).setChecked(true);
        type(l, R.id.text_password, "wrong12");
        TestApp.click(button);
        assertEquals("账号或密码错误", latestToast());
        type(l, R.id.text_password, "secret1");
        TestApp.click(button);
        assertNull(frag("LandingFragment"));
        assertEquals("在线", online());
        assertEquals("账号：" + PHONE, text(c, R.id.textView5));
        assertEquals("3天", text(c, R.id.leand_days));
        assertEquals("7天", text(c, R.id.member_days));
        assertTrue(c.findViewById(R.id.quit_button).isEnabled());
        // logged out while the centre's view is gone: the kept root view comes back logged out
        Fragment centre = a.getSupportFragmentManager().findFragmentByTag("UserCentralFragment");
        a.getSupportFragmentManager().beginTransaction().detach(centre).commitNow();
        BmobUser.logOut();
        a.getSupportFragmentManager().beginTransaction().attach(centre).commitNow();
        assertEquals("登陆/注册", text(c, R.id.textView5));
        assertEquals("0天", text(c, R.id.member_days));
    }

    @Test
    public void registerWithSmsCode() throws Exception {
        TestApp.signUp("13800000002", 6);
        BmobUser.logOut();
        start();
        TestApp.click(c.findViewById(R.id.linearLayout_landing));
        TestApp.click(frag("LandingFragment").findViewById(R.id.registered_textview));
        View r = frag("RegisteredFragment");
        ((CheckBox) r.findViewById(R.id.checkBox)).setChecked(true);
        // A number that already has an account is refused before any code is sent.
        assertEquals("用户已注册，请直接登陆", askCode(r, "13800000002"));
        assertEquals("验证码已发送", askCode(r, PHONE));
        assertEquals("注册成功", submit(r, TestApp.smsCode(), "secret1"));
        assertNull(frag("RegisteredFragment"));
        assertEquals("在线", online());
        assertEquals("账号：" + PHONE, text(c, R.id.textView5));
        // The new account starts with a count of 7. The user table now holds two rows: the signUp
        // account and the new one.
        assertEquals(7, count());
        assertEquals("7天", text(c, R.id.member_days));
        assertEquals(2, table("_User").length());
    }

    @Test
    public void retrievePassword() {
        TestApp.signUp(PHONE, 6);
        BmobUser.logOut();
        start();
        TestApp.click(c.findViewById(R.id.linearLayout_landing));
        TestApp.click(frag("LandingFragment").findViewById(R.id.retrieve_password));
        View r = frag("RetrievePasswordFragment");
        // A number with no account is refused. A wrong code fails, the correct one resets the
        // password, and logging in with the new password proves the reset.
        assertEquals("用户未注册，请直接注册账号", askCode(r, "13900000009"));
        askCode(r, PHONE);
        assertEquals("验证码错误！", submit(r, wrongCode(), "newpass1"));
        assertEquals("重置密码成功", submit(r, TestApp.smsCode(), "newpass1"));
        assertNull(frag("RetrievePasswordFragment"));
        login(PHONE, "newpass1");
        assertEquals("在线", online());
    }

    @Test
    public void buyMembershipEndsUnpaidUnlessTheBillingStandInPays() throws Exception {
        TestApp.signUp(PHONE, 6);
        start();
        // The handler runs on the server's own thread, so the list is synchronized. Port 0 lets
        // the system pick a free port.
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            asked.add(ex.getRequestURI().getPath() + "?" + new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
            // Paths containing "wxpay" get a JSON prepay object. Every other path gets a plain
            // order string.
            byte[] out = (ex.getRequestURI().getPath().contains("wxpay") ? "{appid:w,partnerid:p,prepayid:q,noncestr:n,timestamp:1,sign:s}" : "alipay-order").getBytes("UTF-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        // The host is repointed only after start(), so only the payment requests reach this
        // server.
        System.setProperty("readingbook.host", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            TestApp.click(row(0));
            View m = frag("MemberFragment");
            // The 360 plan is sent as total_fee=8900 and saved with price "89". The first payment
            // ends unpaid, so the count stays 7.
            TestApp.click(m.findViewById(R.id.radio_button_360));
            TestApp.click(m.findViewById(R.id.button_submit));
            TestApp.click(TestApp.latestPopup().findViewById(R.id.weixin_paly_button));
            assertNull(TestApp.latestPopup());
            assertTrue(TestApp.await(() -> "取消了支付".equals(latestToast())));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertTrue(asked.get(0), asked.get(0).startsWith("/pay/wxpay/appPay?") && asked.get(0).contains("total_fee=8900"));
            JSONObject order = onlyRow("PurchaseFrder");
            assertEquals("微信", order.getString("paymentType"));
            assertEquals("89", order.getString("price"));
            assertEquals(7, count());

            com.jpay.a.setPaid(true);
            TestApp.click(m.findViewById(R.id.button_submit));
            TestApp.click(TestApp.latestPopup().findViewById(R.id.zfb_paly_button));
            // After a paid order the count is 7 + 360 = 367, and the member page closes. Both
            // orders are saved, and one is marked successful.
            assertTrue(TestApp.await(() -> frag("MemberFragment") == null && count() == 367));
            assertTrue(asked.get(1).startsWith("/pay/alipay/appPay?"));
            assertEquals(2, table("PurchaseFrder").length());
            assertTrue(table("PurchaseFrder").toString().contains("\"paymentSuccessful\":true"));
            assertEquals("367天", text(c, R.id.member_days));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    /** A redemption code row as the operator saves it through the backend. */
    static void saveCode(double id, int days, boolean available) throws Exception {
        RedemptionCode code = new RedemptionCode();
        code.setAvailable(available);
        // Writes the private ID and duration fields by reflection, then saves the row through the
        // backend.
        for (Object[] f : new Object[][]{{"ID", id}, {"duration", days}}) {
            Field field = RedemptionCode.class.getDeclaredField((String) f[0]);
            field.setAccessible(true);
            field.set(code, f[1]);
        }
        code.save(new SaveListener<String>() {
            public void done(String objectId, BmobException e) { assertNull(e); }
        });
        // Running queued tasks lets the save and its callback finish before the test continues.
        TestApp.idle(0);
    }

    @Test
    public void redeemCodeAddsItsDaysOnce() throws Exception {
        TestApp.signUp(PHONE, 6);
        saveCode(12345678, 30, true);
        saveCode(87654321, 30, false);
        start();
        TestApp.click(row(4));
        View r = frag("RedemptionCodeFragment");
        type(r, R.id.redemption_text, "123");
        // A three-digit code keeps the redeem button disabled.
        assertFalse(r.findViewById(R.id.button_redemption).isEnabled());
        // Tried in order: an unknown code, a code already marked unavailable, then the valid one,
        // which closes the page.
        String[][] tries = {{"99999999", "此兑换码不存在,请联系客服处理"}, {"87654321", "注册码已被使用"}, {"12345678", "兑换成功"}};
        for (String[] t : tries) {
            type(r, R.id.redemption_text, t[0]);
            TestApp.click(r.findViewById(R.id.button_redemption));
            assertEquals(t[1], latestToast());
        }
        assertNull(frag("RedemptionCodeFragment"));
        // 7 days from signUp plus the code's 30 days gives 38.
        assertEquals(38, count());
        assertEquals("38天", text(c, R.id.member_days));
        TestApp.click(row(4));
        r = frag("RedemptionCodeFragment");
        type(r, R.id.redemption_text, "12345678");
        TestApp.click(r.findViewById(R.id.button_redemption));
        // The valid code is refused the second time, and the count stays at 38.
        assertEquals("注册码已被使用", latestToast());
        assertEquals(38, count());
    }

    @Test
    public void feedback() throws Exception {
        start();
        TestApp.click(row(2));
        View f = frag("FeedbackFragment");
        assertFalse(f.findViewById(R.id.button_submit).isEnabled());
        type(f, R.id.edittext, "太短了");
        // Text this short keeps submit disabled. Longer text enables it.
        assertFalse(f.findViewById(R.id.button_submit).isEnabled());
        type(f, R.id.edittext, "希望增加更多的课本版本");
        assertTrue(f.findViewById(R.id.button_submit).isEnabled());
        type(f, R.id.information, "QQ 10001");
        TestApp.click(f.findViewById(R.id.button_submit));
        assertEquals("意见我们意见收到,谢谢您的反馈", latestToast());
        assertNull(frag("FeedbackFragment"));
        JSONObject row = onlyRow("feedbackForm");
        assertEquals("QQ 10001", row.getString("ID"));
        // The contact field is saved as ID, and the opinion is saved with "collective" before the
        // typed text.
        assertEquals("collective希望增加更多的课本版本", row.getString("Opinion"));
    }

    @Test
    public void helpQuestionsExpandAndCollapse() {
        start();
        TestApp.click(row(1));
        RecyclerView rv = frag("ProblemFragment").findViewById(R.id.recyclerview);
        assertEquals(15, rv.getAdapter().getItemCount());
        TestApp.click(rv.findViewHolderForAdapterPosition(0).itemView);
        // Tapping the first question inserts its answer as a new row right after it (15 to 16
        // items). Tapping it again removes that row.
        assertEquals(16, rv.getAdapter().getItemCount());
        assertTrue(text(rv.findViewHolderForAdapterPosition(1).itemView, R.id.answer_text).startsWith("若您是第一次注册用户"));
        TestApp.click(rv.findViewHolderForAdapterPosition(0).itemView);
        assertEquals(15, rv.getAdapter().getItemCount());
    }

    @Test
    public void customerServiceCopiesIds() {
        start();
        TestApp.click(row(3));
        View s = frag("CustomerServiceFragment");
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        TestApp.click(s.findViewById(R.id.wx_card));
        // Each card copies its id to the clipboard and confirms with a toast.
        assertEquals("sample_service_wx", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功，在微信里粘贴搜索微信号即可", latestToast());
        TestApp.click(s.findViewById(R.id.qq_card));
        assertEquals("123456789", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功，在QQ里粘贴搜索即可", latestToast());
    }

    @Test
    public void aboutShowsVersionAndLinks() {
        start();
        TestApp.click(row(6));
        View ab = frag("AboutFragment");
        assertEquals("当前版本： 1.0", text(ab, R.id.codeNameText));
        TextView links = ab.findViewById(R.id.privacy_policy);
        assertEquals("服务条款 | 隐私政策", links.getText().toString());
        List<String> opened = new ArrayList<>();
        for (ClickableSpan span : ((Spanned) links.getText()).getSpans(0, links.length(), ClickableSpan.class)) {
            span.onClick(links);
            // Each span's click starts one VIEW intent. Taking the next started activity after
            // each click collects each URL once.
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            opened.add(i.getDataString());
        }
        assertEquals(2, opened.size());
        assertTrue(opened.contains(a.getString(R.string.User_Agreement)));
        assertTrue(opened.contains(a.getString(R.string.Privacy_Policy)));
    }

    @Test
    public void logoutAndCancelAccount() throws Exception {
        TestApp.signUp(PHONE, 6);
        start();
        TestApp.click(c.findViewById(R.id.quit_button));
        // Logout finishes asynchronously. Once the status reads logged out, the stored user and
        // the count have been cleared.
        assertTrue(TestApp.await(() -> "登陆".equals(online())));
        assertEquals("退出账号成功", latestToast());
        assertNull(BmobUser.getCurrentUser(ReadBookUser.class));
        assertEquals(0, count());
        assertEquals("登陆/注册", text(c, R.id.textView5));
        assertEquals("0天", text(c, R.id.member_days));
        login(PHONE, "secret1");
        assertEquals("在线", online());
        TestApp.click(row(5));
        // Row 5 cancels the account and also logs the user out.
        assertTrue(TestApp.await(() -> "登陆".equals(online())));
        assertEquals("注销账号成功，将在15天后生效！", latestToast());
        assertNull(BmobUser.getCurrentUser(ReadBookUser.class));
    }

    /**
     * Records PayEvent messages in the order they arrive. It is registered on the default EventBus
     * only around the device-change step.
     */
    public static class Events {
        final List<Integer> got = new ArrayList<>();

        @Subscribe
        public void on(PayEvent e) {
            got.add(e.getMessage());
        }
    }

    @Test
    public void syncAtStartAndOneDevicePerAccount() throws Exception {
        ReadBookUser user = TestApp.signUp(PHONE, 6);
        Calendar day = Calendar.getInstance();
        // The server's member date is set 9 days ahead. The date then goes back 10 days, so the
        // stored timeSystem is one day in the past. Start-up then gives LearnDays 4 + 1 = 5 and a
        // count of 10.
        day.add(Calendar.DATE, 9);
        ReadBookUser change = new ReadBookUser();
        change.setMemberDays(new BmobDate(day.getTime()));
        change.update(user.getObjectId(), new UpdateListener() {
            public void done(BmobException e) { assertNull(e); }
        });
        day.add(Calendar.DATE, -10);
        RuntimeEnvironment.getApplication().getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putInt("LearnDays", 4)
                .putString("timeSystem", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(day.getTime())).commit();
        start();
        assertEquals("在线", online());
        assertEquals(10, count());
        assertEquals("5天", text(c, R.id.leand_days));
        assertEquals("10天", text(c, R.id.member_days));
        // A second start on the same day keeps 5 learn days, so the day is not counted twice.
        TestApp.controller.pause().stop().destroy();
        start();
        assertEquals("5天", text(c, R.id.leand_days));

        Events events = new Events();
        EventBus.getDefault().register(events);
        ReadBookUser otherInstall = new ReadBookUser();
        otherInstall.setDeviceID("another-phone");
        // A different device ID on the account's row makes the running app post PayEvent messages
        // 19 and then 1, show a toast and log out.
        otherInstall.update(user.getObjectId(), new UpdateListener() {
            public void done(BmobException e) { assertNull(e); }
        });
        TestApp.idle(500);
        EventBus.getDefault().unregister(events);
        assertEquals(Arrays.asList(19, 1), events.got);
        assertEquals("账号在另一台设备上线了", latestToast());
        assertEquals("登陆", online());
        assertNull(BmobUser.getCurrentUser(ReadBookUser.class));
    }

    @Test
    public void syncRefusedWith211LogsOut() throws Exception {
        TestApp.signUp(PHONE, 6);
        // 服务器上的账号行没了：存着的登录失效
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "bmob/_User.json").delete());
        start();
        assertEquals("用户登陆已过期请重新登陆", latestToast());
        assertEquals("登陆", online());
        assertNull(BmobUser.getCurrentUser(ReadBookUser.class));
        assertEquals("1天", text(c, R.id.leand_days));
    }

    @Test
    public void registerNeedsAgreementAndTheRightCode() throws Exception {
        start();
        TestApp.click(c.findViewById(R.id.linearLayout_landing));
        TestApp.click(frag("LandingFragment").findViewById(R.id.registered_textview));
        View r = frag("RegisteredFragment");
        // Asking for a code is refused until the agreement box is ticked.
        assertEquals("请先阅读和并同意用户协议和隐私政策", askCode(r, PHONE));
        ((CheckBox) r.findViewById(R.id.checkBox)).setChecked(true);
        askCode(r, PHONE);
        // A wrong code is refused, and no user row is created.
        assertEquals("请核对您的输入！", submit(r, wrongCode(), "secret1"));
        assertEquals(0, table("_User").length());
        assertEquals("登陆", online());
    }

    @Test
    public void payServerDownClosesTheWaitingDialogWithoutDays() throws Exception {
        TestApp.signUp(PHONE, 6);
        start();
        // Binding a free loopback port and closing it at once gives a port where connections are
        // refused.
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        gone.close();
        System.setProperty("readingbook.host", "http://127.0.0.1:" + gone.getLocalPort());
        com.jpay.a.setPaid(true);
        TestApp.click(row(0));
        TestApp.click(frag("MemberFragment").findViewById(R.id.button_submit));
        TestApp.click(TestApp.latestPopup().findViewById(R.id.zfb_paly_button));
        // The failed request still closes the waiting dialog. The member page stays open, and the
        // count stays at 7.
        assertTrue(TestApp.await(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertNotNull(frag("MemberFragment"));
        assertEquals(7, count());
    }
}
