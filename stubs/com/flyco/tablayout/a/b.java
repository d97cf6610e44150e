/*
 * 替身（stand-in）：FlycoTabLayout 库的选项卡监听（代码里的名字是 a.b，本机拿不到该库）。
 * b：选中了另一个选项卡；a：再次点了已选中的选项卡。
 */
package com.flyco.tablayout.a;

public interface b {
    void b(int position);

    void a(int position);
}
