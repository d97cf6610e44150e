/*
 * Runs the phone-number sign-up screen: phone, SMS code, password and a consent checkbox with two
 * clickable policy links. Each text watcher sets one validity flag and calls updateButtonStates,
 * which derives the enabled state of both buttons from the three flags. The code button checks
 * consent and the network, confirms that no user has that phone number as username, requests an
 * SMS code and starts a 60-second countdown. Submit copies the local LearnDays count, reads server
 * time, grants membership six days past it, and calls signOrLogin with the typed code.
 * onCreateView must inflate rootView before the setup methods run, because they all look up views
 * through it.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.userfragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobSMS;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.QueryListener;
import cn.bmob.v3.listener.SaveListener;

import com.blankj.utilcode.util.NetworkUtils;
import com.melretor.reading.readingbook.R;
import com.melretor.reading.readingbook.mainInterfacefragment.MainActivityFragment;
import com.melretor.reading.readingbook.utils.PayEvent;
import com.melretor.reading.readingbook.utils.ReadBookUser;

import es.dmoral.toasty.Toasty;

import org.greenrobot.eventbus.EventBus;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RegisterFragment extends MainActivityFragment {

    /**
     * Every listener and updateButtonStates find their views through this root, so it must be set
     * before setupTextWatchers and setupClickListeners run.
     */
    View rootView;

    /**
     * Countdown on the code button; it is replaced on each request and cancelled in onDestroy.
     */
    CountDownTimer countDownTimer;
    /**
     * Shared by the code request and the submit flow; whichever flow runs last owns it.
     */
    com.android.tu.loadingdialog.LoadingDailog loadingDialog;
    /**
     * Set by the phone watcher; when false, both buttons are disabled.
     */
    boolean phoneValid=false;
    /**
     * True only for exactly six typed characters.
     */
    boolean codeValid=false;
    /**
     * True once the password has at least six characters.
     */
    boolean passwordValid=false;


    /**
     * False means the password field masks its input; the eye icon flips it.
     */
    private Boolean passwordVisible=false;


    /**
     * Wires the back, code-request, submit and show-password controls. Called from onCreateView
     * after setupTextWatchers.
     */
    void setupClickListeners()
    {


        rootView.findViewById(R.id.button_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getFragmentManager().popBackStack();

            }
        });

        Button verificationButton=(Button) rootView.findViewById(R.id.button_verification_code);
        verificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            // Consent is checked first, before any network or server work.
            if (!((CheckBox)rootView.findViewById(R.id.checkBox)).isChecked())
            {
                Toasty.warning(getMainActivity(),"请先阅读和并同意用户协议和隐私政策", Toast.LENGTH_SHORT, true).show();
                return;
            }


            // Checked before the dialog is built, so this branch has no dialog to dismiss.
            if (!NetworkUtils.isConnected()) {
                    Toasty.warning(getMainActivity(),"网络不通哦", Toast.LENGTH_SHORT, true).show();
                    return;
                }

                com.android.tu.loadingdialog.LoadingDailog.Builder loadBuilder = new com.android.tu.loadingdialog.LoadingDailog.Builder(getMainActivity());
                loadBuilder.setMessage("获取中...");             //内容
                loadBuilder.setCancelable(false);
                loadBuilder.setCancelOutside(false);
                loadingDialog=loadBuilder.create();
                loadingDialog.show();

                // Looks for an existing user whose username equals the typed phone number; an
                // empty result means the number is free to register.
                BmobQuery<ReadBookUser> query =new BmobQuery<>();
                query.addWhereEqualTo("username",((EditText)rootView.findViewById(R.id.text_phone_no)).getText().toString());
                query.findObjects(new FindListener<ReadBookUser>() {

                    @Override
                    public void done(List<ReadBookUser> list, BmobException e) {
                       if (e==null)
                       {
                           if(list.size()==0)
                           {

                            // The countdown below is assigned in the same click pass right after
                            // this request is issued, so the error branch can cancel it.
                            BmobSMS.requestSMSCode(((EditText)rootView.findViewById(R.id.text_phone_no)).getText().toString(), "快乐点读", new QueryListener<Integer>() {
                                @Override
                                public void done(Integer smsId, BmobException e) {
                                    if (e == null) {
                                        loadingDialog.dismiss();
                                        Toasty.success(getMainActivity(),"验证码已发送",Toast.LENGTH_SHORT, true).show();

                                    } else {
                                        // On failure it cancels the countdown and calls onFinish
                                        // directly, so the button is re-enabled at once with the
                                        // retry label instead of waiting out 60 seconds.
                                        loadingDialog.dismiss();
                                        countDownTimer.cancel();
                                        countDownTimer.onFinish();
                                        Toasty.warning(getMainActivity(),"验证码发送错误：" + e.toString(),Toast.LENGTH_SHORT, true).show();

                                    }
                                }

                            });

                            // Stops any earlier countdown so two timers never update the same
                            // button.
                            if (countDownTimer != null) countDownTimer.cancel();
                            // 60,000 ms total with a tick every 1,000 ms. The button stays
                            // disabled while the label counts down.
                            countDownTimer=new CountDownTimer(60000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    // 每隔1000毫秒（1秒）更新一次按钮的文本
                                    verificationButton.setEnabled(false);
                                    // Integer division drops the fraction, so 59,400 ms remaining
                                    // shows as 59.
                                    verificationButton.setText("已发送(" + millisUntilFinished / 1000 + ")");
                                }
                                @Override
                                public void onFinish() {
                                    // 倒计时完成后的操作
                                    verificationButton.setEnabled(true);
                                    verificationButton.setText("重新获取");
                                }
                            }.start(); // 开始倒计时

                        }
                           else
                           {
                               loadingDialog.dismiss();
                               Toasty.warning(getMainActivity(),"用户已注册，请直接登陆",Toast.LENGTH_SHORT, true).show();
                           }
                       }
                       else
                       {
                         loadingDialog.dismiss();
                         Toasty.warning(getMainActivity(),"您的网络不太通畅哦！",Toast.LENGTH_SHORT, true).show();
                       }
                    }
                });

            }
        });



        Button submitButton=(Button) rootView.findViewById(R.id.button_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Unlike the code button, the dialog is shown before the network check, so that
                // branch dismisses it.
                com.android.tu.loadingdialog.LoadingDailog.Builder loadBuilder = new com.android.tu.loadingdialog.LoadingDailog.Builder(getMainActivity());
                loadBuilder.setMessage("注册中...");             //内容
                loadBuilder.setCancelable(false);
                loadBuilder.setCancelOutside(false);
                loadingDialog=loadBuilder.create();
                loadingDialog.show();

                if (!NetworkUtils.isConnected()) {
                    loadingDialog.dismiss();
                    Toasty.warning(getMainActivity(),"网络不通哦", Toast.LENGTH_SHORT, true).show();
                    return;
                }

                // The local object gathers phone, password and learning days; membership is added
                // only after server time arrives.
                ReadBookUser user = new ReadBookUser();
                user.setMobilePhoneNumber(((EditText)rootView.findViewById(R.id.text_phone_no)).getText().toString());
                user.setPassword(((EditText)rootView.findViewById(R.id.text_password)).getText().toString());
                // Carries the learning-day count stored on the device (default 0) into the new
                // account.
                SharedPreferences shared = getMainActivity().getSharedPreferences("DATA",Context.MODE_PRIVATE);
                user.setLearnDay(shared.getInt("LearnDays",0));

                Bmob.getServerTime(new QueryListener<Long>() {
                    @Override
                    public void done(Long aLong, BmobException e) {
                        if (e == null)
                        {
                            Calendar calendar = Calendar.getInstance();
                            // Server seconds are turned into milliseconds, then six calendar days
                            // are added. Calendar.add rolls month and year over, so 28 February
                            // plus six days lands in early March.
                            calendar.setTime(new Date(aLong*1000L));
                            calendar.add(Calendar.DATE, +6);
                            user.setMemberDays(new BmobDate(calendar.getTime()));
                            // signOrLogin takes the typed SMS code and the prepared user; a wrong
                            // or expired code comes back as an error.
                            user.signOrLogin(((EditText)rootView.findViewById(R.id.text_verification_code)).getText().toString(), new SaveListener<ReadBookUser>() {

                                @Override
                                public void done(ReadBookUser bmobUser, BmobException e) {
                                    loadingDialog.dismiss();
                                    if(e==null){
                                        Toast.makeText(getMainActivity(), "注册成功", Toast.LENGTH_SHORT).show();
                                        // The PayEvent is posted before the back stack is popped.
                                        EventBus.getDefault().post(new PayEvent(3,-1,null));
                                        // Same return rule as after redemption: go back to the
                                        // user-centre entry if present, otherwise empty the back
                                        // stack.
                                        if (getFragmentManager().findFragmentByTag("UserCentralFragment")!=null){

                                            getFragmentManager().popBackStack("UserCentralFragment",0);
                                        }else
                                        {
                                            getFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                        }

                                    }else{
                                        loadingDialog.dismiss();
                                        Toasty.warning(getMainActivity(),"请核对您的输入！",Toast.LENGTH_SHORT, true).show();
                                    }
                                }
                            });

                        }
                        else
                        {
                            loadingDialog.dismiss();
                            Toasty.warning(getMainActivity(),"连接服务器失败，请检查网路",Toast.LENGTH_SHORT, true).show();
                        }
                    }

                });



            }
        });


        ImageView hidePassword=(ImageView) rootView.findViewById(R.id.hide_password);


        hidePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tap swaps both the icon and the transformation method.
                // HideReturnsTransformationMethod shows the password as plain text.
                if (passwordVisible)
                {
                    passwordVisible=false;
                    hidePassword.setImageDrawable(getResources().getDrawable(R.drawable.hide_password_ico));
                    ((EditText)rootView.findViewById(R.id.text_password)).setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                else
                {
                    passwordVisible=true;
                    hidePassword.setImageDrawable(getResources().getDrawable(R.drawable.hide_password_down_ico));
                    ((EditText)rootView.findViewById(R.id.text_password)).setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }

            }
        });




    }

    /**
     * Derives both buttons' looks and enabled states from the three flags alone. The code button
     * needs only a valid phone; submit needs all three flags. Any watcher can call it at any time,
     * because it repaints every state from scratch.
     */
    void updateButtonStates()
    {

        if (phoneValid)
        {
            ((Button)rootView.findViewById(R.id.button_verification_code)).setEnabled(true);
            ((Button)rootView.findViewById(R.id.button_verification_code)).setTextColor(Color.rgb(65,202,192));
            // For example, a valid phone, a six-character code and a five-character password leave
            // submit disabled.
            if (codeValid&&passwordValid)
            {
                rootView.findViewById(R.id.button_submit).setEnabled(true);
                ((Button)rootView.findViewById(R.id.button_submit)).setTextColor(getResources().getColor(R.color.landingbuttontext));
                ((CardView) rootView.findViewById(R.id.cardView15)).setCardBackgroundColor(getResources().getColor(R.color.landingbutton));
                ((CardView) rootView.findViewById(R.id.cardView15)).setCardElevation(2);
            }
            else
            {
                rootView.findViewById(R.id.button_submit).setEnabled(false);
                ((Button)rootView.findViewById(R.id.button_submit)).setTextColor(Color.rgb(18,170,197));
                ((CardView) rootView.findViewById(R.id.cardView15)).setCardBackgroundColor(Color.rgb(24,191,221));
                ((CardView) rootView.findViewById(R.id.cardView15)).setCardElevation(0);


            }
        }
        else
        {
            ((Button)rootView.findViewById(R.id.button_verification_code)).setEnabled(false);
            ((Button)rootView.findViewById(R.id.button_verification_code)).setTextColor(Color.rgb(220,220,220));

            // Without a valid phone, submit is disabled even if the code and password are filled
            // in.
            rootView.findViewById(R.id.button_submit).setEnabled(false);
            ((Button)rootView.findViewById(R.id.button_submit)).setTextColor(Color.rgb(18,170,197));
            ((CardView) rootView.findViewById(R.id.cardView15)).setCardBackgroundColor(Color.rgb(24,191,221));
            ((CardView) rootView.findViewById(R.id.cardView15)).setCardElevation(0);

        }
    }





    /**
     * Attaches one watcher per field; each one refreshes its flag on every edit and then calls
     * updateButtonStates.
     */
    void setupTextWatchers()
    {

        EditText phoneNo=(EditText)rootView.findViewById(R.id.text_phone_no);
        // Gives the phone field focus first, since the code button depends on it.
        phoneNo.requestFocus();

        phoneNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Uses the utility's simple mobile-number pattern; any edit that breaks the match
                // disables both buttons again.
                if(com.blankj.utilcode.util.RegexUtils.isMobileSimple(s.toString()))
                {
                    phoneValid=true;

                }
                else
                {
                    phoneValid=false;


                }

                updateButtonStates();

            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        EditText verificationCode=(EditText)rootView.findViewById(R.id.text_verification_code);
        verificationCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Exactly six characters; for example, 5 or 7 characters keep submit disabled.
                if(s.toString().length()==6)
                {
                    codeValid=true;


                }
                else
                {
                    codeValid=false;

                }
                updateButtonStates();
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        EditText password=(EditText)rootView.findViewById(R.id.text_password);
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A length above 5 means at least six characters; content is not checked.
                if(s.toString().length()>5)
                {
                    passwordValid=true;
                }
                else
                {
                    passwordValid=false;

                }
                updateButtonStates();
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated before the setup calls, because they look up views through
        // rootView.
        rootView = inflater.inflate(R.layout.fragment_registered, container, false);
        setupTextWatchers();
        setupClickListeners();

        TextView textView=(TextView) rootView.findViewById(R.id.textView14);


        // Indices 7 to 19 cover the first bracketed title, brackets included, 19 is the separator
        // between the titles, and 20 to 32 cover the second bracketed title.
        String consentText = "我已阅读并同意《快乐点读用户服务协议》和《快乐点读用户隐私政策》";
        SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
        ssBuilder.append(consentText);
        // Opens the user agreement URL from string resources; the draw-state override removes the
        // link underline.
        ssBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getMainActivity().getResources().getString(R.string.User_Agreement)));
                    getMainActivity().startActivity(intent);

            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                //去掉下划线
                ds.setUnderlineText(false);
            }
        }, 7, 19, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        textView.setText(ssBuilder);

        // Same pattern for the privacy-policy title, whose URL comes from its own string resource.
        ssBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getMainActivity().getResources().getString(R.string.Privacy_Policy)));
                    getMainActivity().startActivity(intent);

            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                //去掉下划线
                ds.setUnderlineText(false);
            }
        }, 20, 32, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        textView.setText(ssBuilder);

        //设置字体颜色
        ForegroundColorSpan agreementColor =new ForegroundColorSpan(Color.parseColor("#066F81"));
        ForegroundColorSpan privacyColor = new ForegroundColorSpan(Color.parseColor("#066F81"));

        // Colours the same two ranges as the click spans, so the visible links match the tappable
        // areas.
        ssBuilder.setSpan(agreementColor, 7, 19, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ssBuilder.setSpan(privacyColor, 20, 32, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        //关键（使点击事件有效）
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // Set again after the colour spans are added; the movement method set just above is what
        // routes taps to the ClickableSpans.
        textView.setText(ssBuilder);


         return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the soft keyboard opened by the form fields; it is skipped when the window has no
        // decor view.
        if (getMainActivity().getWindow().peekDecorView() != null) {
            InputMethodManager imm = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(getMainActivity().getWindow().peekDecorView().getWindowToken(), 0);
        }
        // Cancels the countdown so later ticks don't update the button of a destroyed fragment.
        if (countDownTimer != null) {
            countDownTimer.cancel();

        }
    }


}
