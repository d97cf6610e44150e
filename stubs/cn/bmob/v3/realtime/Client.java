package cn.bmob.v3.realtime;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Bmob backend SDK (cn.bmob.v3): the realtime connection; holds the subscribed
 * rows and tells the listener when one of them is updated in the local store.
 */
public class Client {

    RealTimeDataListener listener;
    private final Set<String> rows = new HashSet<>();

    public void subRowUpdate(String table, String objectId) {
        rows.add(table + "/" + objectId);
    }

    public void unsubRowUpdate(String table, String objectId) {
        rows.remove(table + "/" + objectId);
    }

    void rowUpdated(String table, JSONObject row) throws JSONException {
        String objectId = row.getString("objectId");
        if (!rows.contains(table + "/" + objectId)) return;
        JSONObject message = new JSONObject().put("tableName", table).put("objectId", objectId)
                .put("action", "updateRow").put("data", row);
        RealTimeDataListener target = listener;
        new Handler(Looper.getMainLooper()).post(() -> target.onDataChange(this, message));
    }
}
