/*
 * Sends URL-encoded form bodies to the pay server. postOrder copies a PayOrder's fields into an
 * ordered map and hands it to postForm, which encodes the pairs with Uri.Builder, writes them as
 * the request body and reads the whole reply as UTF-8.
 */
package com.melretor.reading.readingbook.utils.pay.http;

import android.net.Uri;

import com.blankj.utilcode.util.ConvertUtils;
import com.melretor.reading.readingbook.utils.pay.model.PayOrder;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.HostMapping;

/**
 * 向支付服务器提交表单 (POST, application/x-www-form-urlencoded), 返回应答正文; 连接失败或应答出错 (HTTP 4xx/5xx) 返回 ""
 */
public class PayHttpClient {

    public static String postForm(String url, Map<String, String> params) {
        try {
            Uri.Builder form = new Uri.Builder();
            for (Map.Entry<String, String> entry : params.entrySet())
                form.appendQueryParameter(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            //主机由 standin.HostMapping 指向本机; 有请求体的 http 连接以 POST 发送
            URLConnection conn = new URL(HostMapping.map(url)).openConnection();
            // setDoOutput must come before getOutputStream, and enabling output is what turns the
            // request into a POST.
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(form.build().getEncodedQuery().getBytes("UTF-8"));
            out.close();
            return ConvertUtils.inputStream2String(conn.getInputStream(), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    //支付宝订单: 订单各字段原样作为表单提交
    public static String postOrder(String url, PayOrder order) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("subject", order.getSubject());
        map.put("body", order.getBody());
        map.put("attach", order.getAttach());
        // Concatenating with an empty string gives the number's default text form, with no extra
        // formatting.
        map.put("total_fee", order.getTotalFee() + "");
        map.put("notify_url", order.getNotifyUrl());
        map.put("device_info", order.getDeviceInfo());
        map.put("para_trade_no", order.getParaTradeNo());
        return postForm(url, map);
    }
}
