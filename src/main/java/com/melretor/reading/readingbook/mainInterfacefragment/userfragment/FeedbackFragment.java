/*
 * Shows a feedback form whose submit button is active only while the message field holds 10 to 199
 * characters, and whose return button pops the fragment back stack. On submit it builds a
 * feedbackForm from the contact field and the message, and puts the logged-in Bmob user's phone
 * number in front of the message when a user is present. The form is then saved asynchronously,
 * and a successful save pops the back stack. The soft keyboard is hidden when the view is
 * destroyed.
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

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;

import com.melretor.reading.readingbook.R;
import com.melretor.reading.readingbook.mainInterfacefragment.MainActivityFragment;
import com.melretor.reading.readingbook.utils.ReadBookUser;
import com.melretor.reading.readingbook.utils.feedbackForm;

import es.dmoral.toasty.Toasty;

public class FeedbackFragment extends MainActivityFragment {
    /**
     * Inflated root, kept in a field so the anonymous listeners can still look up the submit
     * button, its card and the input fields after onCreateView has returned.
     */
    private View view;

    public FeedbackFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(
            LayoutInflater layoutInflater,
            ViewGroup viewGroup,
            Bundle bundle
    ) {
        view = layoutInflater.inflate(R.layout.fragment_feedback, viewGroup, false);
        view.findViewById(R.id.button_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        EditText text = view.findViewById(R.id.edittext);
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Enables submit for lengths 10 through 199. A 9-character message stays disabled,
                // 10 characters enable it, and 200 disable it again. Both branches also restyle
                // cardView8 so its look matches the button's enabled state.
                if (charSequence.toString().length() > 9 && charSequence.toString().length() < 200) {
                    view.findViewById(R.id.button_submit).setEnabled(true);
                    ((Button) view.findViewById(R.id.button_submit)).setTextColor(getResources().getColor(R.color.landingbuttontext));
                    ((CardView) view.findViewById(R.id.cardView8)).setCardBackgroundColor(getResources().getColor(R.color.landingbutton));
                    ((CardView) view.findViewById(R.id.cardView8)).setCardElevation(2);
                } else {
                    view.findViewById(R.id.button_submit).setEnabled(false);
                    ((Button) view.findViewById(R.id.button_submit)).setTextColor(Color.rgb(18, 170, 197));
                    ((CardView) view.findViewById(R.id.cardView8)).setCardBackgroundColor(Color.rgb(24, 191, 221));
                    ((CardView) view.findViewById(R.id.cardView8)).setCardElevation(0);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        Button button = view.findViewById(R.id.button_submit);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedbackForm feedbackForm = new feedbackForm();
                // The text of the information field is stored as the form's ID; nothing checks it,
                // so it may be empty.
                feedbackForm.setID(((EditText) view.findViewById(R.id.information)).getText().toString());
                // With a logged-in user the phone number goes in front of the message with no
                // separator, so phone P and text T give "collective_phone: PT". Without a user the
                // prefix is "collective" with no colon or space.
                if (BmobUser.getCurrentUser(ReadBookUser.class) != null) {
                    feedbackForm.setOpinion("collective_phone: " + BmobUser.getCurrentUser(ReadBookUser.class).getMobilePhoneNumber() + ((EditText) view.findViewById(R.id.edittext)).getText().toString());
                } else {
                    feedbackForm.setOpinion("collective" + ((EditText) view.findViewById(R.id.edittext)).getText().toString());
                }
                // The save is asynchronous. The listener treats a null exception as success and
                // appends any failure message to the toast. Submit stays off while it is pending,
                // and a failure turns it on again for a retry.
                v.setEnabled(false);
                feedbackForm.save(new SaveListener<String>() {
                    @Override
                    public void done(String s, BmobException e) {
                        if (e == null) {
                            Toasty.success(getMainActivity(), "意见我们意见收到,谢谢您的反馈", Toast.LENGTH_SHORT, true).show();
                            // Popping here, inside the callback, leaves the screen only after the
                            // server has confirmed the save.
                            getFragmentManager().popBackStack();
                        } else {
                            v.setEnabled(true);
                            Toasty.success(getMainActivity(), "反馈失败,请检查您的网络" + e.getMessage(), Toast.LENGTH_SHORT, true).show();
                        }
                    }
                });
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // peekDecorView returns null when the window has no decor view yet, so the keyboard is
        // hidden only when a window token can be taken from it.
        View view = getMainActivity().getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputmanger = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
