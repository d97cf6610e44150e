package cn.bmob.v3.realtime;

import org.json.JSONObject;

/**
 * Stand-in for the Bmob backend SDK (cn.bmob.v3): realtime callbacks, run on the main thread.
 */
public interface RealTimeDataListener {

    void onConnectCompleted(Client client, Exception e);

    void onDataChange(Client client, JSONObject data);

    void onDisconnectCompleted(Client client);
}
