package cn.bmob.v3;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

/**
 * Stand-in for the Bmob backend SDK (cn.bmob.v3): equality conditions over one table of the
 * local store; the table and the result class come from the FindListener's type argument.
 */
public class BmobQuery<T> {

    private final Map<String, Object> where = new LinkedHashMap<>();

    public void addWhereEqualTo(String key, Object value) {
        where.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public void findObjects(FindListener<T> listener) {
        try {
            // The table is read here on the calling thread; the real SDK sends the query to the
            // Bmob server and calls back when the reply arrives.
            Class<?> type = Store.typeArg(listener);
            JSONObject rows = Store.table(Store.tableOf(type));
            List<T> list = new ArrayList<>();
            for (Iterator<String> it = rows.keys(); it.hasNext(); ) {
                JSONObject row = rows.getJSONObject(it.next());
                boolean match = true;
                for (Map.Entry<String, Object> condition : where.entrySet()) {
                    match &= Store.same(condition.getValue(), row.opt(condition.getKey()));
                }
                if (match) list.add((T) Store.fromJson(row, type));
            }
            Store.post(() -> listener.done(list, null));
        } catch (Exception e) {
            BmobException ex = Store.error(e);
            Store.post(() -> listener.done(null, ex));
        }
    }
}
