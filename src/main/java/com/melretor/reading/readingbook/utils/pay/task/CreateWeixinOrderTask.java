/*
 * Requests a WeChat prepay reply off the main thread through PayManager. Back on the main thread
 * it parses the reply as JSON and passes six fields to payWithWechat. A reply that fails to parse
 * or lacks any of the fields posts PayEvent 20 with -1 and a failure message instead.
 */
package com.melretor.reading.readingbook.utils.pay.task;

import android.app.Activity;
import android.os.AsyncTask;

import com.melretor.reading.readingbook.utils.PayEvent;
import com.melretor.reading.readingbook.utils.pay.manager.PayManager;
import com.melretor.reading.readingbook.utils.pay.model.PayOrder;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台向支付服务器下微信订单, 拿到预支付参数后调起微信支付
 * 服务器返回 JSON: appid, partnerid, prepayid, noncestr, timestamp, sign
 */
public class CreateWeixinOrderTask extends AsyncTask<PayOrder, Void, String> {

    private Activity activity;

    public CreateWeixinOrderTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(PayOrder... orders) {
        return PayManager.getInstance(activity).requestWxPay(orders[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // An empty reply also throws JSONException here, so a request that returned nothing
            // takes the catch path.
            JSONObject json = new JSONObject(result);
            PayManager.getInstance(activity).payWithWechat(json.getString("appid"), json.getString("partnerid"),
                    json.getString("prepayid"), json.getString("noncestr"), json.getString("timestamp"), json.getString("sign"));
        } catch (JSONException e) {
            //下单失败也要发出支付结果, 等待框才会关闭
            EventBus.getDefault().post(new PayEvent(20, -1, "下单失败"));
        }
    }
}
