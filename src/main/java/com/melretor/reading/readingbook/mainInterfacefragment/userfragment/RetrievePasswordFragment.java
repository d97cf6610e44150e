/*
 * Resets a forgotten password using an SMS code. Three text watchers set the phoneValid, codeValid
 * and passwordValid flags and then call updateButtonStates, which enables the code button only for
 * a valid phone number and the submit button only when all three flags hold. The code button first
 * looks up a ReadBookUser whose username equals the typed phone number. If one exists, it requests
 * an SMS code and starts a 60 second countdown. Submit sends the code and the new password to
 * BmobUser.resetPasswordBySMSCode and leaves the screen on success. Both requests share the
 * loadingDialog field, and onDestroy cancels the shared countDownTimer.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.userfragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobSMS;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.QueryListener;
import cn.bmob.v3.listener.UpdateListener;

import com.blankj.utilcode.util.NetworkUtils;
import com.melretor.reading.readingbook.R;
import com.melretor.reading.readingbook.mainInterfacefragment.MainActivityFragment;
import com.melretor.reading.readingbook.utils.ReadBookUser;

import es.dmoral.toasty.Toasty;

import java.util.List;

public class RetrievePasswordFragment extends MainActivityFragment {
    /**
     * Inflated in onCreateView before any watcher or listener is installed; every view lookup in
     * this class goes through it.
     */
    View rootView;
    /**
     * These validity flags are written only by the text watchers and read only by
     * updateButtonStates.
     */
    boolean phoneValid = false;
    boolean codeValid = false;
    boolean passwordValid = false;
    /**
     * Tracks whether the password field shows plain text; the eye icon click flips it.
     */
    private Boolean passwordVisible = false;

    /**
     * One dialog field is reused by both requests. Each click builds a new dialog into this field,
     * and each callback dismisses whatever the field holds at that moment.
     */
    com.android.tu.loadingdialog.LoadingDailog loadingDialog;

    /**
     * Stays null until the first successful user lookup starts a countdown.
     */
    CountDownTimer countDownTimer ;

    void initClickListeners() {
        ((Button) rootView.findViewById(R.id.button_return)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The return button pops this fragment off the back stack.
                getFragmentManager().popBackStack();
            }
        });
        final Button button = rootView.findViewById(R.id.button_verification_code);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked before any dialog is shown, so nothing is left open when
                // the device is offline.
                if(!NetworkUtils.isConnected()){
                    Toasty.warning(getMainActivity(),"网络不通哦",Toast.LENGTH_SHORT,true).show();
                }else{
                    com.android.tu.loadingdialog.LoadingDailog.Builder builder = new com.android.tu.loadingdialog.LoadingDailog.Builder(getMainActivity());
                    builder.setMessage("获取中...");
                    // A dialog that cannot be cancelled blocks a second request while one is
                    // pending; only the request callbacks close it.
                    builder.setCancelable(false);

                    builder.setCancelOutside(false);

                    loadingDialog = builder.create();
                    loadingDialog.show();


                    BmobQuery<ReadBookUser>  query = new BmobQuery<>();
                    // The typed phone number is matched against the username column, so an account
                    // must exist whose username equals this text.
                    query.addWhereEqualTo("username",((EditText)rootView.findViewById(R.id.text_phone_no)).getText().toString());
                    query.findObjects(new FindListener<ReadBookUser>() {
                        @Override
                        public void done(List<ReadBookUser> list, BmobException e) {
                            if(e == null){
                                // An empty result means no such account exists; no code is
                                // requested and no countdown starts.
                                if (list.size() ==0){
                                    loadingDialog.dismiss();

                                    Toasty.warning(getMainActivity(),"用户未注册，请直接注册账号",Toast.LENGTH_SHORT,true).show();
                                    return;
                                }

                                // The phone field is read again for the request. The second
                                // argument is the template name passed to the SMS service.
                                BmobSMS.requestSMSCode(((EditText) rootView.findViewById(R.id.text_phone_no)).getText().toString(), "快乐点读", new QueryListener<Integer>() {
                                    @Override
                                    public void done(Integer smsId, BmobException e) {
                                        // The dialog is dismissed before branching, so it closes
                                        // whether or not the send succeeded.
                                        loadingDialog.dismiss();

                                        if (e == null) {
                                            Toasty.success(getMainActivity(),"验证码已发送",Toast.LENGTH_SHORT,true).show();
                                        } else {
                                            // cancel alone does not invoke onFinish, so it is
                                            // called by hand to re-enable the button with its
                                            // retry text.
                                            countDownTimer.cancel();
                                            countDownTimer.onFinish();
                                            Toasty.error(getMainActivity(),"验证码发送错误：" + e.toString(),Toast.LENGTH_SHORT,true).show();
                                        }
                                    }
                                });

                                // Lock the button for 60 seconds while showing the remaining time
                                // (a countdown still running from an earlier request stops first)
                                if (countDownTimer != null) countDownTimer.cancel();
                                countDownTimer = new CountDownTimer(60000,1000) {
                                    // Integer division truncates, so 59,400 ms left shows "(59)".
                                    // The countdown starts as soon as the request is sent; a
                                    // failed send ends it early so the button can be used again.
                                    public void onTick(long millisUntilFinished) {
                                        // Disabling on every tick keeps the button locked even if
                                        // a phone edit makes updateButtonStates enable it during
                                        // the countdown.
                                        button.setEnabled(false);
                                        button.setText("已发送" + "(" + millisUntilFinished / 1000 + ")");
                                    }

                                    public void onFinish() {
                                        button.setEnabled(true);
                                        button.setText("重新获取");
                                    }
                                }.start();
                            }else{
                                // A query exception is reported to the user as a network problem;
                                // no code is requested.
                                loadingDialog.dismiss();

                                Toasty.warning(getMainActivity(),"您的网络不太通畅哦！",Toast.LENGTH_SHORT,true).show();
                            }
                        }
                    });
                }
            }
        });

        final ImageView hidePasswordIcon = rootView.findViewById(R.id.hide_password);
        hidePasswordIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches between masked and plain text, with the icon image following the
                // passwordVisible state.
                if (passwordVisible) {
                    passwordVisible = false;
                    hidePasswordIcon.setImageDrawable(getResources().getDrawable(R.drawable.hide_password_ico));
                    ((EditText) rootView.findViewById(R.id.text_password)).setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    passwordVisible = true;
                    hidePasswordIcon.setImageDrawable(getResources().getDrawable(R.drawable.hide_password_down_ico));
                    ((EditText) rootView.findViewById(R.id.text_password)).setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
            }
        });

        ((Button) rootView.findViewById(R.id.button_submit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit repeats the connectivity check and shows its own blocking dialog before
                // sending.
                if (NetworkUtils.isConnected()){
                    com.android.tu.loadingdialog.LoadingDailog.Builder builder = new com.android.tu.loadingdialog.LoadingDailog.Builder(getMainActivity());
                    builder.setMessage("验证码中...");
                    builder.setCancelable(false);
                    builder.setCancelOutside(false);

                    loadingDialog = builder.create();
                    loadingDialog.show();

                    // Only the code and the new password are sent; the phone number is not part of
                    // this call.
                    BmobUser.resetPasswordBySMSCode(((TextView) rootView.findViewById(R.id.text_verification_code)).getText().toString(), ((TextView) rootView.findViewById(R.id.text_password)).getText().toString(), new UpdateListener() {

                        @Override
                        public void done(BmobException ex) {
                            loadingDialog.dismiss();
                            if (ex == null) {
                                Toast.makeText(getMainActivity(),"重置密码成功",Toast.LENGTH_SHORT).show();
                                // On success the screen is popped, returning to the previous
                                // fragment.
                                getFragmentManager().popBackStack();
                            } else {
                                // Error code 207 gets the wrong-code message; every other error
                                // code shows the phone-number message.
                                if (ex.getErrorCode()==207){
                                    Toasty.error(getMainActivity(),"验证码错误！",Toast.LENGTH_SHORT,true).show();
                                }else {
                                    Toasty.error(getMainActivity(),"手机号码有误，请核对后再输入",Toast.LENGTH_SHORT,true).show();
                                }

                            }
                        }
                    });
                } else{
                    Toasty.warning(getMainActivity(),"网络不通哦",Toast.LENGTH_SHORT,true).show();
                }
            }
        });
    }

    /**
     * Recomputes both buttons from the three flags on every keystroke in any field. For example, a
     * valid phone, a 6-character code and a 5-character password enable the code button but leave
     * submit disabled.
     */
    void updateButtonStates() {
        if (phoneValid) {
            ((Button) rootView.findViewById(R.id.button_verification_code)).setEnabled(true);
            ((Button) rootView.findViewById(R.id.button_verification_code)).setTextColor(android.graphics.Color.rgb(65, 202, 192));
            if (codeValid && passwordValid) {
                // The enabled style raises the card elevation to 2 and takes its colours from
                // resources; the disabled branch drops the elevation to 0.
                rootView.findViewById(R.id.button_submit).setEnabled(true);
                ((Button) rootView.findViewById(R.id.button_submit)).setTextColor(getResources().getColor(R.color.landingbuttontext));
                ((CardView) rootView.findViewById(R.id.cardView15)).setCardBackgroundColor(getResources().getColor(R.color.landingbutton));
                ((CardView) rootView.findViewById(R.id.cardView15)).setCardElevation(2f);
            } else {
                rootView.findViewById(R.id.button_submit).setEnabled(false);
                ((Button) rootView.findViewById(R.id.button_submit)).setTextColor(android.graphics.Color.rgb(18, 170, 197));
                ((CardView) rootView.findViewById(R.id.cardView15)).setCardBackgroundColor(android.graphics.Color.rgb(24, 191, 221));
                ((CardView) rootView.findViewById(R.id.cardView15)).setCardElevation(0f);
            }
        } else {
            ((Button) rootView.findViewById(R.id.button_verification_code)).setEnabled(false);
            ((Button) rootView.findViewById(R.id.button_verification_code)).setTextColor(android.graphics.Color.rgb(220, 220, 220));
            // Without a valid phone number, submit stays disabled even when the code and password
            // are valid.
            rootView.findViewById(R.id.button_submit).setEnabled(false);
            ((Button) rootView.findViewById(R.id.button_submit)).setTextColor(android.graphics.Color.rgb(18, 170, 197));
            ((CardView) rootView.findViewById(R.id.cardView15)).setCardBackgroundColor(android.graphics.Color.rgb(24, 191, 221));
            ((CardView) rootView.findViewById(R.id.cardView15)).setCardElevation(0f);
        }
    }

    void initTextWatchers() {

        final EditText phoneInput = rootView.findViewById(R.id.text_phone_no);
        // Focuses the phone field first, since the other two fields depend on it.
        phoneInput.requestFocus();
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The flag is recomputed on each change, so deleting a digit from a valid number
                // disables both buttons again.
                if (com.blankj.utilcode.util.RegexUtils.isMobileSimple(s.toString())) {
                    phoneValid = true;
                } else {
                    phoneValid = false;
                }
                updateButtonStates();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ((EditText) rootView.findViewById(R.id.text_verification_code)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The code must be exactly 6 characters; both "12345" and "1234567" leave
                // codeValid false.
                if (s.toString().length() == 6) {
                    codeValid = true;
                } else {
                    codeValid = false;
                }
                updateButtonStates();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ((EditText) rootView.findViewById(R.id.text_password)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Longer than 5 means at least 6 characters, so "abcdef" passes and "abcde" does
                // not.
                if (s.toString().length() > 5) {
                    passwordValid = true;
                } else {
                    passwordValid = false;
                }
                updateButtonStates();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        rootView = inflater.inflate(R.layout.fragment_retrieve_password, container, false);

        // Both init methods look views up through rootView, so the layout must be inflated before
        // either runs.
        initTextWatchers();
        initClickListeners();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // peekDecorView returns null when the window has no decor yet, so the keyboard is hidden
        // only when there is a window token to use.
        View view = getMainActivity().getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputmanger = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Cancelling stops the remaining ticks from updating the button after the fragment is
        // destroyed.
        if(countDownTimer != null){
            countDownTimer.cancel();
        }
    }
}
