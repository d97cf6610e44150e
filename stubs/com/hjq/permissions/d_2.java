/*
 * 替身（stand-in）：XXPermissions 库的权限回调（代码里的名字是 d_2，本机拿不到该库）。
 * a：有权限被授予（all = 全部授予）；b：有权限被拒绝（never = 被永久拒绝，不会再弹出询问）。
 */
package com.hjq.permissions;

import java.util.List;

public interface d_2 {
    void a(List<String> granted, boolean all);

    void b(List<String> denied, boolean never);
}
