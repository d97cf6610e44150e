package com.jpay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the JPay billing SDK (Alipay / WeChat Pay): no payment can be made here, so every
 * request answers unpaid, through the cancel callback a(), on the main thread. Only a test's own
 * call a.setPaid(true) makes it answer paid, c().
 */
public class a {

    private static boolean paid;

    /** 测试自己调用：true 时回答“已支付” */
    public static void setPaid(boolean answer) {
        paid = answer;
    }

    public static a a(Activity activity) {
        return new a();
    }

    /** 支付宝 */
    public void c(b mode, String orderInfo, a_2 listener) {
        answer(listener);
    }

    /** 微信 */
    public void e(String appId, String partnerId, String prepayId, String nonceStr, String timeStamp, String sign, a_2 listener) {
        answer(listener);
    }

    private void answer(a_2 listener) {
        boolean answer = paid;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (answer) listener.c();
            else listener.a();
        });
    }

    /** PayMode */
    public enum b {
        ALIPAY
    }

    /** 支付结果：a() 取消，b() 失败，c() 成功 */
    public interface a_2 {
        void a();

        void b(int errorCode, String message);

        void c();
    }
}
