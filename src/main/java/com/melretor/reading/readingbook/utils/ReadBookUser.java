/*
 * Bmob user subclass that adds a device id, a learned-day count and a membership end date. Each
 * field stays null until set, and the device id has a setter only.
 */
package com.melretor.reading.readingbook.utils;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobDate;

/**
 * 用户表 _User 的一行, 多了设备ID、学习天数和会员到期日
 */
public class ReadBookUser extends BmobUser {
    private String DeviceID;        //最后同步的设备, 一个账号只在一台设备上线
    private Integer learnDay;       //累计学习天数
    private BmobDate memberDays;    //会员到期日

    public void setDeviceID(String deviceID) {
        DeviceID = deviceID;
    }

    public Integer getLearnDay() {
        return learnDay;
    }

    public void setLearnDay(Integer learnDay) {
        this.learnDay = learnDay;
    }

    public BmobDate getMemberDays() {
        return memberDays;
    }

    public void setMemberDays(BmobDate memberDays) {
        this.memberDays = memberDays;
    }
}
