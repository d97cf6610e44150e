/*
 * 替身（stand-in）：XXPermissions 库（本机拿不到）。with(context).permission(..).request(callback)：
 * 先用 ContextCompat 查权限，已有就直接回调授予；否则经 Activity 的结果登记处向系统请求，
 * 按结果回调授予/拒绝（拒绝且不该再解释时算作永久拒绝）。代码每次只要一个权限。
 */
package com.hjq.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.List;

public class XXPermissions {
    private static int requestCount = 0;

    private final Context context;
    private String permission;

    private XXPermissions(Context context) {
        this.context = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permission(String permission) {
        // Each call replaces the earlier permission, unlike the library, which collects every
        // permission requested.
        this.permission = permission;
        return this;
    }

    public void request(final OnPermissionCallback callback) {
        final List<String> list = Collections.singletonList(permission);
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onGranted(list, true);
            return;
        }
        final ComponentActivity activity = (ComponentActivity) context;
        final ActivityResultLauncher<String>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = activity.getActivityResultRegistry().register("XXPermissions#" + (requestCount++),
                new ActivityResultContracts.RequestPermission(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean granted) {
                        launcher[0].unregister();
                        if (granted) {
                            callback.onGranted(list, true);
                        } else {
                            callback.onDenied(list, !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission));
                        }
                    }
                });
        launcher[0].launch(permission);
    }
}
