/*
 * Bmob row for one redemption code: callers read available and duration and mark the code used
 * with setAvailable and setUserId. Nothing here writes ID or duration.
 */
package com.melretor.reading.readingbook.utils;

import cn.bmob.v3.BmobObject;

/**
 * 兑换码表的一行, 按列 ID 查询
 */
public class RedemptionCode extends BmobObject {
    private Double ID;          //兑换码 (RedemptionFragment 按这一列查询)
    private Boolean available;  //是否还能使用
    private Integer duration;   //兑换的会员天数
    private String userId;      //使用者的手机号

    public Boolean getAvailable() {
        return available;
    }

    public void setAvailable(Boolean available) {
        this.available = available;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
