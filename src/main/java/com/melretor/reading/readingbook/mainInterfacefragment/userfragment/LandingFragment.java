/*
 * Runs the phone-and-password login screen. Two text watchers each keep a validity flag for their
 * field and call updateButtonState, which enables and restyles the login button only when both
 * flags are true. A login click also requires the agreement checkbox, then shows a blocking
 * loading dialog and calls Bmob's loginByAccount. On success it saves learning-day data to
 * preferences, posts a PayEvent and pops the back stack. Two links open the register and
 * password-retrieval fragments in the landing_fragment container, and the agreement text carries
 * two clickable, colored spans that open URLs.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.userfragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.LogInListener;

import com.android.tu.loadingdialog.LoadingDailog;
import com.blankj.utilcode.util.TimeUtils;
import com.melretor.reading.readingbook.R;
import com.melretor.reading.readingbook.mainInterfacefragment.MainActivityFragment;
import com.melretor.reading.readingbook.utils.PayEvent;
import com.melretor.reading.readingbook.utils.ReadBookUser;

import es.dmoral.toasty.Toasty;

import org.greenrobot.eventbus.EventBus;

public class LandingFragment extends MainActivityFragment {
    /**
     * Inflated layout, held so updateButtonState and the listeners can find views after
     * onCreateView has returned.
     */
    View rootView;
    /**
     * Rebuilt on every login click; the login callback dismisses whichever dialog this field holds
     * when the callback runs.
     */
    LoadingDailog loadingDialog;
    /**
     * Both flags start false and are rewritten on each edit of their own field. Each watcher
     * passes both flags to updateButtonState, so typing in one field keeps the other field's last
     * result.
     */
    boolean usernameValid = false;
    boolean passwordValid = false;

    /**
     * The enabled state, the text color and the card's color and elevation are set together, so
     * the card always shows whether login can be pressed.
     */
    void updateButtonState(boolean username, boolean password) {
        if (username && password) {
            rootView.findViewById(R.id.button_landing).setEnabled(true);
            ((Button) rootView.findViewById(R.id.button_landing)).setTextColor(getResources().getColor(R.color.landingbuttontext));
            ((CardView) rootView.findViewById(R.id.cardView8)).setCardBackgroundColor(getResources().getColor(R.color.landingbutton));
            ((CardView) rootView.findViewById(R.id.cardView8)).setCardElevation(2);
        } else {
            rootView.findViewById(R.id.button_landing).setEnabled(false);
            ((Button) rootView.findViewById(R.id.button_landing)).setTextColor(Color.rgb(18, 170, 197));
            ((CardView) rootView.findViewById(R.id.cardView8)).setCardBackgroundColor(Color.rgb(24, 191, 221));
            ((CardView) rootView.findViewById(R.id.cardView8)).setCardElevation(0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.fragment_landing, viewGroup, false);
        rootView.findViewById(R.id.button_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        EditText username = rootView.findViewById(R.id.text_username);
        // Focus goes to the phone field first when the screen opens.
        username.requestFocus();
        username.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // isMobileSimple from the utilcode library tests the text against a simple
                // mobile-number pattern. Any other text, including empty text, marks the username
                // invalid.
                if (com.blankj.utilcode.util.RegexUtils.isMobileSimple(charSequence.toString())) {
                    usernameValid = true;
                } else {
                    usernameValid = false;
                }

                updateButtonState(usernameValid, passwordValid);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        EditText password = rootView.findViewById(R.id.text_password);
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // A length above 5 means at least 6 characters: "abcde" is invalid and "abcdef" is
                // valid.
                if (charSequence.toString().length() > 5) {
                    passwordValid = true;

                } else {
                    passwordValid = false;
                }
                updateButtonState(usernameValid, passwordValid);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        rootView.findViewById(R.id.button_landing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The agreement checkbox is checked only here at click time, not by the watchers.
                // The button can therefore be enabled while the box is unchecked, and the click
                // then just warns and returns.
                if (!((CheckBox) rootView.findViewById(R.id.checkBox)).isChecked()) {
                    Toasty.warning(getMainActivity(), "请先阅读和并同意用户协议和隐私政策", Toast.LENGTH_SHORT, true).show();
                    return;
                }

                LoadingDailog.Builder loadingBuilder = new LoadingDailog.Builder(getMainActivity());
                loadingBuilder.setMessage("登陆中...");
                // Neither back nor a tap outside can close the dialog, so it stays until the login
                // callback dismisses it.
                loadingBuilder.setCancelable(false);
                loadingBuilder.setCancelOutside(false);
                loadingDialog = loadingBuilder.create();

                loadingDialog.show();
                // Username and password are read again from the fields here, so the values sent
                // are exactly what is on screen at the moment of the click.
                BmobUser.loginByAccount(((TextView) rootView.findViewById(R.id.text_username)).getText().toString(), ((TextView) rootView.findViewById(R.id.text_password)).getText().toString(), new LogInListener<ReadBookUser>() {
                    @Override
                    public void done(ReadBookUser readBookUser, BmobException e) {
                        // The dialog is dismissed before branching, so every outcome, success or
                        // failure, removes it.
                        loadingDialog.dismiss();
                        if (readBookUser != null) {
                            Toasty.success(getMainActivity(), "登陆成功", Toast.LENGTH_SHORT, true).show();
                            // commit writes synchronously, so the learn-day count and the login
                            // time string are stored before the event is posted and the screen is
                            // popped.
                            SharedPreferences.Editor editor = getMainActivity().getSharedPreferences("DATA", Context.MODE_PRIVATE).edit();
                            editor.putInt("LearnDays", readBookUser.getLearnDay());
                            editor.putString("timeSystem", TimeUtils.getNowString());
                            editor.commit();

                            EventBus.getDefault().post(new PayEvent(3, -1, null));
                            getFragmentManager().popBackStack();
                        } else if (e.getErrorCode() == 101) {
                            Toasty.error(getMainActivity(), "账号或密码错误", Toast.LENGTH_SHORT, true).show();

                        } else {
                            Toasty.warning(getMainActivity(), "连接服务器失败，请检查网络", Toast.LENGTH_SHORT, true).show();
                        }
                    }
                });
            }
        });

        ((TextView) rootView.findViewById(R.id.registered_textview)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentManager fragmentManager = getFragmentManager();
                // Looking the fragment up by tag first means a repeated tap shows the existing
                // instance instead of adding a duplicate.
                Fragment fragment = fragmentManager.findFragmentByTag("RegisteredFragment");

                if (fragment == null) {
                    fragment = new RegisterFragment();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.translate_landscape_into, R.anim.translate_landscape_out, R.anim.translate_landscape_into, R.anim.translate_landscape_out);
                    fragmentTransaction.add(R.id.landing_fragment, fragment, "RegisteredFragment");
                    // Adding to the back stack lets the return button or system back pop the
                    // register screen, and the pop plays the pop animations given above.
                    fragmentTransaction.addToBackStack("RegisteredFragment");
                    fragmentTransaction.commit();
                } else {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.show(fragment);
                    fragmentTransaction.commit();
                }
            }
        });
        ((TextView) rootView.findViewById(R.id.retrieve_password)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentManager fragmentManager = getFragmentManager();
                Fragment fragment = fragmentManager.findFragmentByTag("RetrievePasswordFragment");
                if (fragment == null) {
                    fragment = new RetrievePasswordFragment();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.translate_landscape_into, R.anim.translate_landscape_out, R.anim.translate_landscape_into, R.anim.translate_landscape_out);
                    fragmentTransaction.add(R.id.landing_fragment, fragment, "RetrievePasswordFragment");
                    // Same add-or-show pattern as registration, but the back stack entry here has
                    // no name.
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } else {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.show(fragment);
                    fragmentTransaction.commit();
                }
            }
        });
        TextView use_protocol = rootView.findViewById(R.id.textView14);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        // The span offsets below index this fixed 32-character string. The range 7 to 19 covers
        // the first bracketed title with its brackets (indices 7 to 18, end exclusive), and 20 to
        // 32 covers the second. Changing the text means recounting both ranges.
        stringBuilder.append("我已阅读并同意《快乐点读用户服务协议》和《快乐点读用户隐私政策》");

        // Opens the URL from the User_Agreement string resource in whatever app handles
        // ACTION_VIEW for it.
        stringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // 处理点击事件
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getMainActivity().getResources().getString(R.string.User_Agreement)));
                getMainActivity().startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false); // 设置文字无下划线
            }
        }, 7, 19, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        use_protocol.setText(stringBuilder);

        // Second clickable span, over the privacy-policy title, which opens the Privacy_Policy
        // resource URL the same way.
        stringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // 处理点击事件
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getMainActivity().getResources().getString(R.string.Privacy_Policy)));
                getMainActivity().startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false); // 设置文字无下划线
            }
        }, 20, 32, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        use_protocol.setText(stringBuilder);
        // 设置文本的前景色
        ForegroundColorSpan foregroundColorSpan_1 = new ForegroundColorSpan(Color.parseColor("#066F81"));
        ForegroundColorSpan foregroundColorSpan_2 = new ForegroundColorSpan(Color.parseColor("#066F81"));

        stringBuilder.setSpan(foregroundColorSpan_1, 7, 19, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        stringBuilder.setSpan(foregroundColorSpan_2, 20, 32, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // LinkMovementMethod routes taps on the TextView to the ClickableSpans; without it the
        // titles would be colored but would not respond to taps.
        use_protocol.setMovementMethod(LinkMovementMethod.getInstance());
        // This last setText shows the text with both the clickable and the color spans; the
        // earlier calls ran before the color spans were added.
        use_protocol.setText(stringBuilder);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The keyboard is hidden only when a decor view exists to supply a window token.
        View view = getMainActivity().getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputmanger = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
