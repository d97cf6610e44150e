/*
 * Mutable holder for one payment order's fields, filled through setters and read by PayManager.
 * requestWxPay copies each field into form parameters, while requestAliPay hands the whole object
 * to PayHttpClient.postOrder. Fields start as null or zero, and no setter checks its input.
 */
package com.melretor.reading.readingbook.utils.pay.model;

public class PayOrder {

    private String subject;
    private String body;
    private String attach;
    private String deviceInfo;
    /**
     * requestWxPay multiplies this by 100 before sending, so a value of 3 goes out as "300".
     */
    private int totalFee;
    private String notifyUrl;
    private String paraTradeNo;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getAttach() {
        return attach;
    }

    public void setAttach(String attach) {
        this.attach = attach;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public int getTotalFee() {
        return totalFee;
    }

    public void setTotalFee(int totalFee) {
        this.totalFee = totalFee;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public String getParaTradeNo() {
        return paraTradeNo;
    }

    public void setParaTradeNo(String paraTradeNo) {
        this.paraTradeNo = paraTradeNo;
    }
}
