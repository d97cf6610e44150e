/*
 * Requests an Alipay order string off the main thread through PayManager. Back on the main thread
 * it either starts Alipay with that string or, when the request returned an empty string, posts
 * PayEvent 20 with -1 and a failure message.
 */
package com.melretor.reading.readingbook.utils.pay.task;

import android.app.Activity;
import android.os.AsyncTask;

import com.melretor.reading.readingbook.utils.PayEvent;
import com.melretor.reading.readingbook.utils.pay.manager.PayManager;
import com.melretor.reading.readingbook.utils.pay.model.PayOrder;

import org.greenrobot.eventbus.EventBus;

/**
 * 后台向支付服务器下支付宝订单, 服务器返回的订单串交给支付宝支付
 */
public class CreateAlipayOrderTask extends AsyncTask<PayOrder, Void, String> {

    private Activity activity;

    public CreateAlipayOrderTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(PayOrder... orders) {
        // Only the first order is used; executing the task with no order throws.
        return PayManager.getInstance(activity).requestAliPay(orders[0]);
    }

    @Override
    protected void onPostExecute(String orderInfo) {
        if (orderInfo.equals("")) {
            //下单失败也要发出支付结果, 等待框才会关闭
            EventBus.getDefault().post(new PayEvent(20, -1, "下单失败"));
        } else {
            PayManager.getInstance(activity).payWithAlipay(orderInfo);
        }
    }
}
