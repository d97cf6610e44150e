package cn.bmob.v3.realtime;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import cn.bmob.v3.Bmob;

/**
 * Stand-in for the Bmob backend SDK (cn.bmob.v3): one realtime Client per app; start connects at
 * once (the store is local) and the store reports each updated row through rowUpdated.
 */
public class RealTimeDataManager {

    private static final RealTimeDataManager instance = new RealTimeDataManager();
    private Client client;
    private Context context;

    public static RealTimeDataManager getInstance() {
        return instance;
    }

    public void start(RealTimeDataListener listener) {
        if (client == null || context != Bmob.getApplicationContext()) {
            client = new Client();
            context = Bmob.getApplicationContext();
        }
        client.listener = listener;
        Client connected = client;
        new Handler(Looper.getMainLooper()).post(() -> listener.onConnectCompleted(connected, null));
    }

    /** 桩自己的入口：本地库改了一行后调用 */
    public void rowUpdated(String table, JSONObject row) throws JSONException {
        if (client != null && context == Bmob.getApplicationContext()) client.rowUpdated(table, row);
    }
}
