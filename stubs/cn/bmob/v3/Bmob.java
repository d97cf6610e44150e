package cn.bmob.v3;

import android.content.Context;

import cn.bmob.v3.listener.QueryListener;

/**
 * Stand-in for the Bmob backend SDK (cn.bmob.v3): keeps the application context for the local
 * store (Store) and answers the server time in seconds from this machine's clock.
 */
public class Bmob {

    private static Context context;

    /**
     * appKey is ignored here; the real SDK uses it to reach the app's cloud backend.
     */
    public static void initialize(Context context, String appKey) {
        Bmob.context = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return context;
    }

    public static void getServerTime(QueryListener<Long> listener) {
        long seconds = System.currentTimeMillis() / 1000;
        Store.post(() -> listener.done(seconds, null));
    }
}
