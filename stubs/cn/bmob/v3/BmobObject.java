package cn.bmob.v3;

import org.json.JSONObject;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

/**
 * Stand-in for the Bmob backend SDK (cn.bmob.v3): a row of the local store (Store). The table is
 * the subclass's simple name ("_User" for users); save adds a row of the non-null fields, update
 * merges the non-null fields into the row with that objectId.
 */
public class BmobObject {

    private String objectId;
    private String updatedAt;

    public String getObjectId() {
        return objectId;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void save(SaveListener<String> listener) {
        try {
            JSONObject row = Store.insert(Store.tableOf(getClass()), Store.toJson(this));
            Store.fill(row, this);
            Store.post(() -> listener.done(objectId, null));
        } catch (Exception e) {
            BmobException ex = Store.error(e);
            Store.post(() -> listener.done(null, ex));
        }
    }

    public void update(String objectId, UpdateListener listener) {
        BmobException ex;
        try {
            ex = Store.update(Store.tableOf(getClass()), objectId, Store.toJson(this));
        } catch (Exception e) {
            ex = Store.error(e);
        }
        BmobException result = ex;
        Store.post(() -> listener.done(result));
    }
}
