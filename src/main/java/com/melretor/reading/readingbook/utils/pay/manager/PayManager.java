/*
 * Shared entry point for payments. The two request methods send order data to a payment server
 * through PayHttpClient and return its raw response text. The two pay methods pass order strings
 * to com.jpay.a.a with a callback whose three overrides each show a Toasty message on the stored
 * activity and post a PayEvent with code 20 and extra -1. Subscribers can therefore tell cancel,
 * failure and success apart only by the message text. The activity is fixed when the singleton is
 * first built.
 */
package com.melretor.reading.readingbook.utils.pay.manager;

import android.app.Activity;
import android.widget.Toast;

import com.melretor.reading.readingbook.utils.PayEvent;
import com.melretor.reading.readingbook.utils.pay.model.PayOrder;
import com.melretor.reading.readingbook.utils.pay.http.PayHttpClient;

import java.util.HashMap;

import es.dmoral.toasty.Toasty;

import org.greenrobot.eventbus.EventBus;

public class PayManager {

    /**
     * Used for every Toasty message and as the argument to com.jpay.a.a; never replaced after
     * construction.
     */
    private Activity activity;

    private static PayManager instance = null;

    private PayManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Builds the instance on the first call only; the recheck inside the lock stops two threads
     * that both saw null from creating two. Later calls return the same object and ignore their
     * activity argument.
     */
    public static PayManager getInstance(Activity activity) {
        if (instance == null) {
            synchronized (PayManager.class) {
                if (instance == null) {
                    instance = new PayManager(activity);
                }
            }
        }
        return instance;
    }

    /**
     * 向服务器请求微信支付订单
     *
     * @return 请求结果
     */
    public String requestWxPay(PayOrder order) {
        String body = order.getBody();
        String attach = order.getAttach();
        int total_fee = order.getTotalFee();
        String notify_url = order.getNotifyUrl();
        String device_info = order.getDeviceInfo();
        String para_trade_no = order.getParaTradeNo();
        String subject = order.getSubject();

        String ret = "";
        String url = "https://shop.example:443/pay/wxpay/appPay";
        HashMap<String, String> map = new HashMap<>();

        map.put("body", body);
        map.put("attach", attach);
        // The fee is multiplied by 100 and sent as a decimal string, so a totalFee of 12 is sent
        // as "1200".
        map.put("total_fee", total_fee * 100 + "");
        map.put("notify_url", notify_url);
        map.put("device_info", device_info);
        map.put("para_trade_no", para_trade_no);
        map.put("subject", subject);
        // The response from postForm is returned unchanged, with no parsing here.
        ret = PayHttpClient.postForm(url, map);

        return ret;
    }

    /**
     * 向服务器请求支付宝订单
     *
     * @param payOrder 内部参数
     * @return 请求结果
     */
    public String requestAliPay(PayOrder payOrder) {
        String ret = "";
        String url = "https://shop.example:443/pay/alipay/appPay";

        // The whole PayOrder goes to postOrder as is; unlike requestWxPay, no fields are mapped or
        // scaled in this method.
        ret = PayHttpClient.postOrder(url, payOrder);

        return ret;
    }

    /**
     * 支付宝支付
     *
     * @param orderInfo 表单内容
     */
    public void payWithAlipay(String orderInfo) {
        // 支付宝支付
        com.jpay.a.a(activity).c(com.jpay.a.b.ALIPAY, orderInfo, new com.jpay.a.a_2() {
            // This override warns that payment was cancelled and posts the cancel text.
            @Override
            public void a() {
                Toasty.warning(activity, "取消了支付", Toast.LENGTH_SHORT).show();
                EventBus.getDefault().post(new PayEvent(20, -1, "取消了支付"));
            }

            // The callback's msg appears in the toast, but the PayEvent carries only the fixed
            // failure text.
            @Override
            public void b(int error_code, String msg) {
                Toasty.error(activity, "支付失败：" + msg, Toast.LENGTH_SHORT).show();
                EventBus.getDefault().post(new PayEvent(20, -1, "支付失败"));
            }

            // This override shows success and posts the success text; like the other two, it
            // reuses code 20 and extra -1.
            @Override
            public void c() {
                Toasty.success(activity, "支付成功", Toast.LENGTH_SHORT).show();
                EventBus.getDefault().post(new PayEvent(20, -1, "支付成功"));
            }
        });
    }

    /**
     * 微信支付
     *
     * @param mAppID     APPID
     * @param mPartnerID 商户号
     * @param mPrepayId  预支付交易会话ID
     * @param mNonceStr  随机字符串
     * @param mTimeStamp 时间戳
     * @param mSign      签名
     */
    public void payWithWechat(String mAppID, String mPartnerID, String mPrepayId, String mNonceStr, String mTimeStamp, String mSign) {
        // The six WeChat fields are passed through unchanged, and the three overrides mirror
        // payWithAlipay.
        com.jpay.a.a(activity).e(mAppID, mPartnerID, mPrepayId,
                mNonceStr, mTimeStamp, mSign, new com.jpay.a.a_2() {
                    @Override
                    public void a() {
                        Toasty.warning(activity, "取消了支付", Toast.LENGTH_SHORT).show();
                        EventBus.getDefault().post(new PayEvent(20, -1, "取消了支付"));
                    }

                    @Override
                    public void b(int error_code, String msg) {
                        Toasty.error(activity, "支付失败：" + msg, Toast.LENGTH_SHORT).show();
                        EventBus.getDefault().post(new PayEvent(20, -1, "支付失败"));
                    }

                    @Override
                    public void c() {
                        // Success here uses Toasty.info with its default duration, while
                        // payWithAlipay uses Toasty.success with LENGTH_SHORT.
                        Toasty.info(activity, "支付成功").show();
                        EventBus.getDefault().post(new PayEvent(20, -1, "支付成功"));
                    }
                });
    }
}
