package cn.bmob.v3;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.realtime.RealTimeDataManager;

/**
 * Stand-in for the Bmob backend SDK (cn.bmob.v3): the local store behind it. Each table is one
 * JSON file (objectId -> row) under <files dir>/bmob/; users live in "_User", the logged-in user
 * in current_user.json. Rows are read from and written to the objects' fields by reflection.
 * Callbacks are posted to the main looper.
 */
class Store {

    static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static BmobException error(Exception e) {
        return new BmobException(9015, e.toString());
    }

    private static File file(String name) {
        File dir = new File(Bmob.getApplicationContext().getFilesDir(), "bmob");
        dir.mkdirs();
        return new File(dir, name + ".json");
    }

    private static JSONObject read(File f) throws Exception {
        return f.exists() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : null;
    }

    private static void write(File f, JSONObject json) throws Exception {
        Files.write(f.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject table(String name) throws Exception {
        JSONObject rows = read(file(name));
        return rows == null ? new JSONObject() : rows;
    }

    static String tableOf(Class<?> type) {
        return BmobUser.class.isAssignableFrom(type) ? "_User" : type.getSimpleName();
    }

    /** 新行：补上 objectId、createdAt、updatedAt 后写入表 */
    static JSONObject insert(String table, JSONObject row) throws Exception {
        JSONObject rows = table(table);
        // The objectId here is the first ten hex digits of a random UUID, where the real service
        // has the Bmob server issue it.
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        // Both timestamps come from the device clock here; the real service stamps them on the
        // server.
        String now = FORMAT.format(new Date());
        row.put("objectId", id).put("createdAt", now).put("updatedAt", now);
        rows.put(id, row);
        write(file(table), rows);
        return row;
    }

    /** 只合并 changes 里有的字段；行不存在时返回 101 */
    static BmobException update(String table, String objectId, JSONObject changes) throws Exception {
        JSONObject rows = table(table);
        JSONObject row = objectId == null ? null : rows.optJSONObject(objectId);
        if (row == null) return new BmobException(101, "object not found for " + objectId);
        for (Iterator<String> it = changes.keys(); it.hasNext(); ) {
            String key = it.next();
            row.put(key, changes.get(key));
        }
        row.put("updatedAt", FORMAT.format(new Date()));
        write(file(table), rows);
        RealTimeDataManager.getInstance().rowUpdated(table, row);
        return null;
    }

    /** 按用户名或手机号找用户行 */
    static JSONObject findUser(String account) throws Exception {
        JSONObject rows = table("_User");
        for (Iterator<String> it = rows.keys(); it.hasNext(); ) {
            JSONObject row = rows.getJSONObject(it.next());
            if (account.equals(row.optString("username", null)) || account.equals(row.optString("mobilePhoneNumber", null))) return row;
        }
        return null;
    }

    static JSONObject current() throws Exception {
        return read(file("current_user"));
    }

    static void setCurrent(JSONObject row) throws Exception {
        if (row == null) file("current_user").delete();
        else write(file("current_user"), row);
    }

    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        return b != null && String.valueOf(a).equals(String.valueOf(b));
    }

    /** 监听器的类型参数，如 new FindListener<ReadBookUser>() 的 ReadBookUser */
    static Class<?> typeArg(Object listener) {
        return (Class<?>) ((ParameterizedType) listener.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    private static List<Field> fields(Class<?> c) {
        List<Field> list = new ArrayList<>();
        for (; c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    /** 对象的非空字段（含父类字段）转成一行 */
    static JSONObject toJson(Object o) throws Exception {
        JSONObject json = new JSONObject();
        for (Field f : fields(o.getClass())) {
            Object v = f.get(o);
            if (v instanceof BmobDate) v = new JSONObject().put("__type", "Date").put("iso", ((BmobDate) v).getDate());
            json.put(f.getName(), v);   //null 不写入
        }
        return json;
    }

    /** 把一行写回对象的字段（密码不回传） */
    static void fill(JSONObject row, Object o) throws Exception {
        for (Field f : fields(o.getClass())) {
            Object v = row.opt(f.getName());
            if (v == null || f.getName().equals("password")) continue;
            Class<?> t = f.getType();
            if (t == Integer.class) v = ((Number) v).intValue();
            else if (t == Double.class) v = ((Number) v).doubleValue();
            else if (t == BmobDate.class) v = new BmobDate(FORMAT.parse(((JSONObject) v).getString("iso")));
            f.set(o, v);
        }
    }

    static <T> T fromJson(JSONObject row, Class<T> type) throws Exception {
        T o = type.getConstructor().newInstance();
        fill(row, o);
        return o;
    }
}
