/*
 * Holds process-wide state for the app: onCreate initializes the Bmob backend once when the
 * process starts, and the member-day count and last sync time are plain fields, starting at 0 and
 * null, that other screens read and write through the getters and setters.
 */
package com.melretor.reading.readingbook;

import android.app.Application;

import java.util.Date;

import cn.bmob.v3.Bmob;

public class MyApplication extends Application {

    private int count;          //剩余会员天数, 0 表示不是会员
    private Date lastSyncTime;  //上次同步日期

    @Override
    public void onCreate() {
        super.onCreate();
        Bmob.initialize(this, "readingbook");   //后端
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Date getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(Date lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }
}
