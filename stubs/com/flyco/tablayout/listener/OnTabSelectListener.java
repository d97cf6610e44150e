/*
 * 替身（stand-in）：FlycoTabLayout 库的选项卡监听（本机拿不到该库）。
 * onTabSelect：选中了另一个选项卡；onTabReselect：再次点了已选中的选项卡。
 */
package com.flyco.tablayout.listener;

public interface OnTabSelectListener {
    void onTabSelect(int position);

    void onTabReselect(int position);
}
