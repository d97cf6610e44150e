package com.melretor.reading.readingbook.utils.pay.http;

import com.melretor.reading.readingbook.utils.pay.model.PayOrder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.HostMapping;

/**
 * 向支付服务器提交表单 (POST, application/x-www-form-urlencoded), 返回应答正文; 连接失败或应答出错 (HTTP 4xx/5xx) 返回 ""
 */
public class PayHttpClient {

    public static String postForm(String url, Map<String, String> params) {
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (form.length() > 0)
                    form.append('&');
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
            //主机由 standin.HostMapping 指向本机; 有请求体的 http 连接以 POST 发送
            URLConnection conn = new URL(HostMapping.map(url)).openConnection();
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1)
                body.write(buf, 0, n);
            in.close();
            return body.toString("UTF-8");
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
        map.put("total_fee", order.getTotalFee() + "");
        map.put("notify_url", order.getNotifyUrl());
        map.put("device_info", order.getDeviceInfo());
        map.put("para_trade_no", order.getParaTradeNo());
        return postForm(url, map);
    }
}
