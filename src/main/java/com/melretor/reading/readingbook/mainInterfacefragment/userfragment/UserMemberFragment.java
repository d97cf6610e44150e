/*
 * Sells a membership from a two-option screen: the submit button opens a PayPopupWindow, and each
 * of its two buttons saves an order record through Bmob, shows a blocking loading dialog and
 * starts a payment task. The outcome arrives later and asynchronously as a PayEvent on the main
 * thread, and message 20 drives handlePayResult. On success the saved order is marked paid, and
 * the member expiry is computed from Bmob server time and written to the current user. The
 * fragment then pops the back stack and posts a refresh event. The loadingDialog and order_no
 * fields carry state from the click handlers to that later callback.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.userfragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.melretor.reading.readingbook.MyApplication;
import com.melretor.reading.readingbook.R;
import com.melretor.reading.readingbook.mainInterfacefragment.MainActivityFragment;
import com.melretor.reading.readingbook.utils.PayEvent;
import com.melretor.reading.readingbook.utils.PurchaseFrder;
import com.melretor.reading.readingbook.utils.ReadBookUser;
import com.melretor.reading.readingbook.utils.pay.task.CreateAlipayOrderTask;
import com.melretor.reading.readingbook.utils.pay.task.CreateWeixinOrderTask;
import com.melretor.reading.readingbook.utils.pay.model.PayOrder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserMemberFragment extends MainActivityFragment {

    /**
     * Recreated on every submit click; its button handlers read the radio selection when clicked,
     * not when bound.
     */
    PayPopupWindow popup;

    /**
     * Created by whichever pay button was clicked and dismissed in handlePayResult, so a PayEvent
     * must follow a button click or this field is still null.
     */
    com.android.tu.loadingdialog.LoadingDailog loadingDialog;

    /**
     * Bmob objectId of the last saved order record, set only when saveOrder's callback succeeds;
     * while it is still empty, a successful payment skips marking the order paid.
     */
    String order_no = "";

    //获取选中的时间
    private int getSelectedDays() {
        View vt = this.getView();
        RadioGroup rg = (RadioGroup) vt.findViewById(R.id.radopgroup);     //获取父对象

        // Returns 49 when the 180 option is checked and 89 otherwise; the same value serves as the
        // order's total fee and as the switch key in handlePayResult that selects 180 or 360 days.
        if(rg.getCheckedRadioButtonId() == ((RadioButton)vt.findViewById(R.id.radio_button_180)).getId()) return 49;
        else return 89;
    }

    //生成订单号码
    public static String createOrderNo() {
        // Ten digits of month, day and time are followed by the random int's text, the first 15
        // characters are kept, and the current user's phone number is appended; e.g. ten date
        // digits plus 987654321 keeps the date digits and 98765. A logged-in ReadBookUser is
        // required.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMddHHmmss", Locale.getDefault());
        String date = dateFormat.format(new Date());
        int randomNum = new Random().nextInt();
        String code = date + randomNum;
        ReadBookUser readBookUser = BmobUser.getCurrentUser(ReadBookUser.class);
        return code.substring(0, 15) + readBookUser.getMobilePhoneNumber();
    }

    /**
     * 支付完成后的回调结果
     *
     * @param payState 是否支付成功
     * @param days     选取的天数
     */
    private void handlePayResult(boolean payState, int days) {
        // A failed payment only closes the loading dialog, and the order record is left untouched.
        if (payState) {
            //支付成功
            final PurchaseFrder pf = new PurchaseFrder();
            pf.setPaymentSuccessful(true);

            if (!order_no.equals("")) {
                pf.update(order_no, new UpdateListener() {
                    @Override
                    public void done(BmobException e) {
                        if (e == null) Log.d("purchaseFrder", "订单更新成功");
                        else Log.d("purchaseFrder", "订单更新失败");
                    }
                });
            }

            // Expiry is computed from server time rather than the device clock, and then written
            // back to the user.
            Bmob.getServerTime(new QueryListener<Long>() {
                @Override
                public void done(Long aLong, BmobException e) {
                    if (e == null) {
                        Calendar date = Calendar.getInstance();
                        // The callback value is treated as seconds, so it is multiplied by 1000 to
                        // get the milliseconds that Date expects.
                        date.setTime(new Date(aLong * 1000));
                        switch (days) {
                            case 49:
                                // Adds 179 days plus the application's count, so with a count of 5
                                // the expiry lands 184 days after the server time; case 89 uses
                                // 359 in the same way.
                                date.add(Calendar.DAY_OF_MONTH, 180 - 1 + ((MyApplication) getMainActivity().getApplication()).getCount());     //更新支付的天数
                                break;
                            case 89:
                                date.add(Calendar.DAY_OF_MONTH, 360 - 1 + ((MyApplication) getMainActivity().getApplication()).getCount());     //更新支付的天数
                                break;
                            // Any other value leaves the expiry at the current server time.
                            default:
                                break;
                        }
                        // A fresh ReadBookUser with only memberDays set is updated by the current
                        // user's objectId.
                        final ReadBookUser readBookUser = new ReadBookUser();
                        readBookUser.setMemberDays(new BmobDate(date.getTime()));
                        readBookUser.update(BmobUser.getCurrentUser(ReadBookUser.class).getObjectId(), new UpdateListener() {
                            @Override
                            public void done(BmobException e) {
                                // The loader is not cancellable, so it is closed here before
                                // either outcome is reported.
                                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                                if (e == null) {
                                    es.dmoral.toasty.Toasty.success(getMainActivity(), "购买成功", Toast.LENGTH_SHORT).show();      //提示成功
                                    // Returns to the back-stack entry named UserCentralFragment
                                    // when a fragment with that tag exists, keeping it on the
                                    // stack; otherwise flag 1 (POP_BACK_STACK_INCLUSIVE) with a
                                    // null name pops the whole back stack.
                                    if (getFragmentManager().findFragmentByTag("UserCentralFragment") != null) getFragmentManager().popBackStack("UserCentralFragment", 0);
                                    else getFragmentManager().popBackStack(null, 1);
                                    // Posted after navigation so that other PayEvent subscribers
                                    // can refresh their page data.
                                    EventBus.getDefault().post(new PayEvent(18, -1, null));   //刷新页面数据

                                }
                                else {
                                    es.dmoral.toasty.Toasty.success(getMainActivity(), "连接服务器失败，请联系客服", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                    else  {
                        // No expiry is written on this path, and the user is asked to reopen the
                        // app.
                        loadingDialog.dismiss();
                        es.dmoral.toasty.Toasty.error(getMainActivity(), "获取服务器时间失败，请重新打开应用", Toast.LENGTH_SHORT, true).show();
                    }
                }
            });
        } else {
            if (loadingDialog.isShowing()) loadingDialog.dismiss();
        }
    }

    //保存订单信息
    void saveOrder (String trade_no, String price, String payment_type) {
        // The save runs asynchronously, and the payment task starts alongside it without waiting
        // for it.
        PurchaseFrder pf = new PurchaseFrder(trade_no, price, payment_type);
        pf.save(new SaveListener<String>() {
            @Override
            public void done(String objectId,BmobException e) {
                if (e == null) {
                    order_no = objectId;
                }
            }
        });
    }

    //为两个按钮绑定支付事件
    private void bindPayButtons(final PayPopupWindow b) {
        final Properties config = new Properties();
        config.setProperty("money", Integer.toString(getSelectedDays()));
        config.setProperty("TotalAmount", "支付预计总金额");

        //微信支付的实现
        b.getWeixinButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (b.isShowing()) b.dismiss();      //关闭支付选择弹窗
                // The same trade number goes into the saved record and into the payment order,
                // which ties the two together.
                String trade_no = createOrderNo();      //生成商户订单号
                saveOrder(trade_no, Integer.toString(getSelectedDays()), "微信");

                com.android.tu.loadingdialog.LoadingDailog.Builder builder = new com.android.tu.loadingdialog.LoadingDailog.Builder(getMainActivity());
                builder.setMessage("购买中……");
                builder.setCancelable(false);
                builder.setCancelOutside(false);
                // Replaces any earlier dialog in the field; handlePayResult dismisses whichever
                // was created last.
                loadingDialog = builder.create();    //创建loadingDialog
                loadingDialog.show();   //显示loadingDialog

                PayOrder order = new PayOrder();
                order.setBody("开通会员");       //商品说明
                // getSelectedDays is read again here, so the subject and the fee follow whatever
                // option is checked at click time.
                if (getSelectedDays() == 49) {
                    order.setSubject("开通180天快乐点读会员"); //商品名称
                }
                else {
                    order.setSubject("开通360天快乐点读会员");
                }
                order.setParaTradeNo(trade_no);     //商户订单号
                order.setTotalFee(getSelectedDays());       //金额
                order.setAttach("");    //附加数据
                order.setNotifyUrl("");      //异步通知回调函数地址
                order.setDeviceInfo("");     //机器标识

                new CreateWeixinOrderTask(getMainActivity()).execute(order);    //执行发送支付请求
            }
        });


        //支付宝支付的实现
        b.getAlipayButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (b.isShowing()) b.dismiss();      //关闭支付选择弹窗
                String trade_no = createOrderNo();      //生成商户订单号
                saveOrder(trade_no, Integer.toString(getSelectedDays()), "支付宝");

                com.android.tu.loadingdialog.LoadingDailog.Builder builder = new com.android.tu.loadingdialog.LoadingDailog.Builder(getMainActivity());
                builder.setMessage("购买中……");
                builder.setCancelable(false);
                builder.setCancelOutside(false);
                loadingDialog = builder.create();    //创建loadingDialog
                loadingDialog.show();   //显示loadingDialog

                PayOrder order = new PayOrder();
                order.setBody("开通会员");       //商品说明
                if (getSelectedDays() == 49) {
                    order.setSubject("开通180天快乐点读会员"); //商品名称
                }
                else {
                    order.setSubject("开通360天快乐点读会员");
                }
                order.setParaTradeNo(trade_no);     //商户订单号
                order.setTotalFee(getSelectedDays());       //金额
                // This order's attach data carries the user's objectId and the application count,
                // separated by a comma.
                order.setAttach(BmobUser.getCurrentUser(ReadBookUser.class).getObjectId() + "," + Integer.toString(((MyApplication) getMainActivity().getApplication()).getCount()));

                // The result is not read here; handlePayResult runs only when a PayEvent with
                // message 20 arrives.
                new CreateAlipayOrderTask(getMainActivity()).execute(order);    //执行发送支付请求
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_member, container, false);
        //注册EventBus
        EventBus.getDefault().register(this);

        //返回按钮点击事件
        Button back = (Button)view.findViewById(R.id.button_return);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();     //返回上一个fragment
            }
        });

        //设置默认选中状态
        ((RadioGroup)view.findViewById(R.id.radopgroup)).check(((RadioButton)view.findViewById(R.id.radio_button_180)).getId());
        //设置提交按钮的点击事件
        final Button submit = (Button)view.findViewById(R.id.button_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //显示支付弹窗
                popup = new PayPopupWindow(getMainActivity());
                bindPayButtons(popup);
                popup.showPopupWindow();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreateView; the check skips unregister when no
        // registration is active.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PayEvent event) {
        // Only message 20 counts as a payment result, and its code string decides success; the
        // success path reads the current radio selection again to choose the extension.
        if (event.getMessage() == 20) {
            if (event.getCode().equals("支付成功")) {
                //调用处理函数, 日期延续
                handlePayResult(true, getSelectedDays());
            }
            else {
                //调用处理函数, 不延续
                handlePayResult(false, 0);
            }
        }
    }
}
