/*
 * 替身（stand-in）：XXPermissions 库的权限回调（本机拿不到该库）。
 * onGranted：有权限被授予（all = 全部授予）；onDenied：有权限被拒绝（never = 被永久拒绝，不会再弹出询问）。
 */
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    void onGranted(List<String> granted, boolean all);

    void onDenied(List<String> denied, boolean never);
}
