/*
 * Bmob row recording a membership purchase; the three-argument constructor fills trade number,
 * price and payment type, and paymentSuccessful stays null until it is set.
 */
package com.melretor.reading.readingbook.utils;

import cn.bmob.v3.BmobObject;

/**
 * 购买会员的订单记录
 */
public class PurchaseFrder extends BmobObject {
    private String tradeNo;             //商户订单号
    private String price;
    private String paymentType;         //微信 / 支付宝
    private Boolean paymentSuccessful;

    public PurchaseFrder() {
    }

    public PurchaseFrder(String tradeNo, String price, String paymentType) {
        this.tradeNo = tradeNo;
        this.price = price;
        this.paymentType = paymentType;
    }

    public void setPaymentSuccessful(Boolean paymentSuccessful) {
        this.paymentSuccessful = paymentSuccessful;
    }
}
