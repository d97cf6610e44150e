package cn.bmob.v3;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FetchUserInfoListener;
import cn.bmob.v3.listener.LogInListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

/**
 * Stand-in for the Bmob backend SDK (cn.bmob.v3): users in the local store's "_User" table. The
 * logged-in user is kept in a file, so it survives a restart. Errors: 101 bad account or
 * password, 207 bad SMS code, 211 no valid session (no current user, another user's row, or the
 * row is gone).
 */
public class BmobUser extends BmobObject {

    private String username;
    private String password;
    private String mobilePhoneNumber;

    public String getMobilePhoneNumber() {
        return mobilePhoneNumber;
    }

    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        this.mobilePhoneNumber = mobilePhoneNumber;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public static <T> void loginByAccount(String account, String password, LogInListener<T> listener) {
        logIn(() -> {
            JSONObject row = Store.findUser(account);
            // The password is compared as plain text against the local row here; the real SDK
            // leaves the check to the Bmob server.
            return row != null && row.optString("password").equals(password) ? row : null;
        }, new BmobException(101, "username or password incorrect."), listener, listener::done);
    }

    /** find 找到的行成为当前用户并交给 done；找不到时交 refusal */
    @SuppressWarnings("unchecked")
    private static <T> void logIn(Callable<JSONObject> find, BmobException refusal, Object listener, BiConsumer<T, BmobException> done) {
        try {
            JSONObject row = find.call();
            if (row == null) {
                Store.post(() -> done.accept(null, refusal));
                return;
            }
            Store.setCurrent(row);
            T user = (T) Store.fromJson(row, Store.typeArg(listener));
            Store.post(() -> done.accept(user, null));
        } catch (Exception e) {
            BmobException ex = Store.error(e);
            Store.post(() -> done.accept(null, ex));
        }
    }

    /** 验证码对了：手机号已注册就登录，否则以手机号为用户名注册并登录 */
    @SuppressWarnings("unchecked")
    public <T> void signOrLogin(String smsCode, SaveListener<T> listener) {
        try {
            // The code is matched against the one BmobSMS keeps in memory for this number, and is
            // removed once used; the real SDK has the Bmob server verify it.
            if (smsCode == null || !smsCode.equals(BmobSMS.codes.get(mobilePhoneNumber))) {
                Store.post(() -> listener.done(null, new BmobException(207, "code error.")));
                return;
            }
            BmobSMS.codes.remove(mobilePhoneNumber);
            JSONObject row = Store.findUser(mobilePhoneNumber);
            if (row == null) {
                if (username == null) username = mobilePhoneNumber;
                row = Store.insert("_User", Store.toJson(this));
            }
            Store.setCurrent(row);
            Store.fill(row, this);
            Store.post(() -> listener.done((T) this, null));
        } catch (Exception e) {
            BmobException ex = Store.error(e);
            Store.post(() -> listener.done(null, ex));
        }
    }

    public static void resetPasswordBySMSCode(String smsCode, String newPassword, UpdateListener listener) {
        BmobException ex;
        try {
            String phone = null;
            // The phone is found by searching the locally kept codes for this value; the real SDK
            // sends the code and new password to the Bmob server, which resolves the user.
            for (Map.Entry<String, String> entry : BmobSMS.codes.entrySet()) {
                if (entry.getValue().equals(smsCode)) phone = entry.getKey();
            }
            JSONObject row = phone == null ? null : Store.findUser(phone);
            if (row == null) {
                ex = new BmobException(207, "code error.");
            } else {
                BmobSMS.codes.remove(phone);
                ex = Store.update("_User", row.getString("objectId"), new JSONObject().put("password", newPassword));
            }
        } catch (Exception e) {
            ex = Store.error(e);
        }
        BmobException result = ex;
        Store.post(() -> listener.done(result));
    }

    public static <T> T getCurrentUser(Class<T> type) {
        try {
            JSONObject row = Store.current();
            return row == null ? null : Store.fromJson(row, type);
        } catch (Exception e) {
            return null;
        }
    }

    /** 当前用户在库里的行；会话无效时为 null */
    private static JSONObject sessionRow() throws Exception {
        JSONObject current = Store.current();
        return current == null ? null : Store.table("_User").optJSONObject(current.getString("objectId"));
    }

    public static <T> void fetchUserInfo(FetchUserInfoListener<T> listener) {
        logIn(BmobUser::sessionRow, new BmobException(211, "session expired."), listener, listener::done);
    }

    public static void logOut() {
        try {
            Store.setCurrent(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 只能改当前登录用户自己的行 */
    @Override
    public void update(String objectId, UpdateListener listener) {
        try {
            JSONObject row = sessionRow();
            if (row == null || !row.getString("objectId").equals(objectId)) {
                Store.post(() -> listener.done(new BmobException(211, "session expired.")));
                return;
            }
        } catch (Exception e) {
            BmobException ex = Store.error(e);
            Store.post(() -> listener.done(ex));
            return;
        }
        super.update(objectId, listener);
    }
}
