package cn.bmob.v3;

import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import cn.bmob.v3.listener.QueryListener;

/**
 * Stand-in for the Bmob backend SDK (cn.bmob.v3): the SMS gateway. A new six-digit code is kept
 * for the phone number and written to the log (tag "BmobSMS") instead of being sent.
 */
public class BmobSMS {

    static final Map<String, String> codes = new HashMap<>();
    private static int smsId;

    /**
     * template only reaches the log here; the real SDK uses it to choose the message text.
     */
    public static void requestSMSCode(String phone, String template, QueryListener<Integer> listener) {
        String code = String.format(Locale.US, "%06d", new Random().nextInt(1000000));
        codes.put(phone, code);
        Log.i("BmobSMS", "template " + template + ", phone " + phone + ", code " + code);
        int id = ++smsId;
        Store.post(() -> listener.done(id, null));
    }
}
