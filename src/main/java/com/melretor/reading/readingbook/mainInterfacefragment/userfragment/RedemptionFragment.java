/*
 * Runs the redemption-code screen, where a logged-in user types a code and gets membership time
 * added to their account. A click starts a chain of Bmob callbacks, each calling the next:
 * queryRedemptionCode, fetchServerTime, calculateMemberDays, updateUserMembership, and finally
 * marking the code used. The fields carry results from one callback to the next, and loadingDialog
 * is shared so that any step can close it. Each failure branch dismisses the dialog and shows a
 * toast, which ends the chain.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.userfragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.QueryListener;
import cn.bmob.v3.listener.UpdateListener;

import com.blankj.utilcode.util.NetworkUtils;
import com.melretor.reading.readingbook.MyApplication;
import com.melretor.reading.readingbook.R;
import com.melretor.reading.readingbook.mainInterfacefragment.MainActivityFragment;
import com.melretor.reading.readingbook.utils.PayEvent;
import com.melretor.reading.readingbook.utils.ReadBookUser;
import com.melretor.reading.readingbook.utils.RedemptionCode;

import es.dmoral.toasty.Toasty;

import org.greenrobot.eventbus.EventBus;

import java.util.Date;
import java.util.List;

public class RedemptionFragment extends MainActivityFragment {

    /**
     * Root of the inflated layout; the query reads the code text from it at click time instead of
     * keeping a reference to the EditText.
     */
    View rootView;
    /**
     * Result of calculateMemberDays: the new membership expiry that is written to the user.
     */
    Date memberDays=null;
    /**
     * Days granted by the matched code, later overwritten with that figure plus the application's
     * day count.
     */
    Integer duration=null;
    /**
     * Server clock read just before the expiry is computed, so the expiry is counted from server
     * time, not the device clock.
     */
    Date serverTime=null;
    /**
     * Object id of the matched code, kept so the last step updates exactly that row.
     */
    String redemptionCodeId=null;
    /**
     * Rebuilt on every click; each failure branch and the final step dismiss it.
     */
    com.android.tu.loadingdialog.LoadingDailog loadingDialog;

    /**
     * Adds whole days as fixed 86,400,000 ms blocks and ignores calendar rules such as
     * daylight-saving shifts; for example, days=3 adds 259,200,000 ms. A negative count moves the
     * date back.
     */
    public  static  Date addDays(Date date, long days)
    {
        long time = date.getTime(); // 得到指定日期的毫秒数
        days = days*24*60*60*1000; // 要加上的天数转换成毫秒数
        time+=days; // 相加得到新的毫秒数
        return new Date(time); // 将毫秒数转换成日期
    }


    /**
     * First async step: matches the ID column against the typed text parsed as a number. On an
     * available hit it records the code's id and duration, then hands off to fetchServerTime.
     */
    void queryRedemptionCode(){


        BmobQuery<RedemptionCode> query =new BmobQuery<>();
        query.addWhereEqualTo("ID", Double.parseDouble(((EditText)rootView.findViewById(R.id.redemption_text)).getText().toString()));
        query.findObjects(new FindListener<RedemptionCode>() {

            @Override
            public void done(List<RedemptionCode> list, BmobException e) {
                if(e==null){
                    // Only the first match is used; an empty list means no such code exists.
                    if (list.size()>0){
                        // A code marked unavailable has already been redeemed, so the chain stops
                        // here.
                        if (list.get(0).getAvailable()){

                            redemptionCodeId=list.get(0).getObjectId();
                            duration=list.get(0).getDuration();
                            fetchServerTime();
                        }
                        else
                        {
                            loadingDialog.dismiss();
                            Toasty.warning(getMainActivity(),"注册码已被使用",Toast.LENGTH_SHORT, true).show();
                        }

                    }else
                    {
                        loadingDialog.dismiss();
                        Toasty.error(getMainActivity(),"此兑换码不存在,请联系客服处理", Toast.LENGTH_SHORT, true).show();
                    }
                }else
                {
                    loadingDialog.dismiss();
                    Toasty.warning(getMainActivity(),"连接服务器失败，请检查网络",Toast.LENGTH_SHORT, true).show();
                }
            }
        });

    }

   /**
    * Runs from the server-time callback, so serverTime is already set. The application's day count
    * is added to the code's duration, and the total is counted from server time. For example, a
    * count of 5 and a 30-day code give an expiry 35 days after the server's now.
    */
   void calculateMemberDays(){
       MyApplication myapp = (MyApplication)getMainActivity().getApplication();
       int lastDay=myapp.getCount();
       duration = lastDay+duration;
       memberDays= addDays(serverTime, duration);
       updateUserMembership();
   }


    void fetchServerTime(){

        Bmob.getServerTime(new QueryListener<Long>() {
            @Override
            public void done(Long aLong, BmobException e) {
                if (e == null)
                {
                    // The server reports seconds, while Date takes milliseconds, hence the factor
                    // of 1000.
                    serverTime=new Date(aLong*1000L);
                    calculateMemberDays();
                }
                else
                {
                    loadingDialog.dismiss();
                    Toasty.warning(getMainActivity(),"获取服务器时间失败",Toast.LENGTH_SHORT, true).show();
                }
            }

        });
    }

    /**
     * Sends a fresh user object carrying only memberDays, aimed at the current user's object id.
     * The code is marked used only after this write succeeds, so a failed write leaves the code
     * redeemable.
     */
    void updateUserMembership(){
        ReadBookUser currentUser = BmobUser.getCurrentUser(ReadBookUser.class);
        if (currentUser != null) {

            ReadBookUser updateUser = new ReadBookUser();
            updateUser.setMemberDays(new BmobDate(memberDays));

            updateUser.update(currentUser.getObjectId(), new UpdateListener() {
                @Override
                public void done(BmobException e) {
                    if (e == null)
                    {

                        // Marks the code unavailable and stores the redeeming user's phone number
                        // on it.
                        RedemptionCode newRedemptionCode=new RedemptionCode();
                        newRedemptionCode.setAvailable(false);
                        newRedemptionCode.setUserId(currentUser.getMobilePhoneNumber());

                        newRedemptionCode.update(redemptionCodeId, new UpdateListener() {

                            @Override
                            public void done(BmobException e) {
                                loadingDialog.dismiss();
                                if(e==null){
                                    Toasty.success(getMainActivity(),"兑换成功",Toast.LENGTH_SHORT, true).show();
                                    // If the user-centre entry is on the back stack, it pops back
                                    // to it and keeps it (flag 0). Otherwise it clears the whole
                                    // back stack.
                                    if (getFragmentManager().findFragmentByTag("UserCentralFragment")!=null){

                                        getFragmentManager().popBackStack("UserCentralFragment",0);
                                    }else
                                    {
                                        getFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    }
                                    // Posts a PayEvent to EventBus subscribers once the redemption
                                    // has fully succeeded.
                                    EventBus.getDefault().post(new PayEvent(18,-1,null));

                                }
                                else
                                {
                                    Toasty.success(getMainActivity(),"兑换失败,请联系客服",Toast.LENGTH_SHORT, true).show();
                                }
                            }
                        });
                       }
                    else
                     {
                        loadingDialog.dismiss();
                        Toasty.error(getMainActivity(),"兑换失败,请联系客服", Toast.LENGTH_SHORT, true).show();
                     }
                }
            });
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_redemption_code, container, false);

        Button returnButton=(Button)rootView.findViewById(R.id.button_return);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });


        EditText redemptionText=(EditText)rootView.findViewById(R.id.redemption_text);
        redemptionText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enables the redeem button only for 6 to 29 characters. A 5-character or
                // 30-character entry leaves it disabled and greyed.
                if(s.toString().length()>5&&s.toString().length()<30) {


                    rootView.findViewById(R.id.button_redemption).setEnabled(true);
                    ((Button) rootView.findViewById(R.id.button_redemption)).setTextColor(getResources().getColor(R.color.landingbuttontext));
                    ((CardView) rootView.findViewById(R.id.cardView8)).setCardBackgroundColor(getResources().getColor(R.color.landingbutton));
                    ((CardView) rootView.findViewById(R.id.cardView8)).setCardElevation(2);

                }
                else
                {


                    rootView.findViewById(R.id.button_redemption).setEnabled(false);
                    ((Button) rootView.findViewById(R.id.button_redemption)).setTextColor(Color.rgb(18,170,197));
                    ((CardView) rootView.findViewById(R.id.cardView8)).setCardBackgroundColor(Color.rgb(24,191,221));
                    ((CardView) rootView.findViewById(R.id.cardView8)).setCardElevation(0);
                }

            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        Button redemptionButton=(Button)rootView.findViewById(R.id.button_redemption);
        redemptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog cannot be cancelled by back or by tapping outside, so it stays up
                // while the request chain runs.
                com.android.tu.loadingdialog.LoadingDailog.Builder loadBuilder = new com.android.tu.loadingdialog.LoadingDailog.Builder(getMainActivity());
                loadBuilder.setMessage("兑换中...");             //内容
                loadBuilder.setCancelable(false);
                loadBuilder.setCancelOutside(false);
                loadingDialog=loadBuilder.create();
                loadingDialog.show();

                // The network check comes after the dialog is shown, so it must dismiss the dialog
                // itself before returning.
                if (!NetworkUtils.isConnected()) {
                    loadingDialog.dismiss();
                    Toasty.warning(getMainActivity(),"网络不通哦", Toast.LENGTH_SHORT, true).show();
                    return;
                }

                // A logged-in user is required because the last steps write to that user's record
                // and read their phone number.
                ReadBookUser currentUser = BmobUser.getCurrentUser(ReadBookUser.class);
                if (currentUser != null) {

                    queryRedemptionCode();

                } else {
                    loadingDialog.dismiss();
                    Toasty.warning(getMainActivity(),"请先登陆用户再兑换", Toast.LENGTH_SHORT, true).show();
                }

            }
        });


        return rootView;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the soft keyboard left open from the code field. peekDecorView returns null
        // instead of creating a decor view when none exists yet.
        if (getMainActivity().getWindow().peekDecorView() != null) {
            InputMethodManager imm = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(getMainActivity().getWindow().peekDecorView().getWindowToken(), 0);
        }
    }

}
