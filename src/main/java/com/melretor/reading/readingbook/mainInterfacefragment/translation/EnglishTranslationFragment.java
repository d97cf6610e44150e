/*
 * Runs a four-choice translation quiz over the units that were selected when the fragment was
 * created. onCreateView reads the questions for each selected unit from a decrypted XML file,
 * shuffles them and sizes the progress bar. onViewCreated then builds the sound pool and wires
 * every listener. The label on the action button also serves as the quiz state: one label means
 * check the chosen answer, another means go to the next question, and a third means show the
 * result popup. The first option of each question is the correct one. Options are shuffled for
 * display, and the checked button's text is compared with option1.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.translation;

import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.melretor.reading.readingbook.R;
import com.melretor.reading.readingbook.main.MainInterfaceActivity;
import com.melretor.reading.readingbook.mainInterfacefragment.MainActivityFragment;
import com.melretor.reading.readingbook.mainInterfacefragment.MemberPromptPopup;
import com.melretor.reading.readingbook.mainInterfacefragment.fillblank.ResultPopup;
import com.melretor.reading.readingbook.utils.CipherUtils;
import com.blankj.utilcode.util.CloseUtils;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class EnglishTranslationFragment extends MainActivityFragment {

    /**
     * Stays null until loadQuestions runs. Questions from all selected units are appended to this
     * one list.
     */
    List<QuestionItem> questions = null;
    /**
     * Index of the question on screen. It only grows through the continue branch and goes back to
     * zero on redo.
     */
    int currentIndex = 0;
    ProgressBar progressBar;
    /**
     * Wrong answers in this run. The result popup counts correct answers as the size of the list
     * minus this value.
     */
    int wrongCount;
    /**
     * Created in onViewCreated and released in onDestroy. The sound ids below are only valid for
     * this pool.
     */
    SoundPool soundPool;
    int rightSoundId;
    int wrongSoundId;
    int victorySoundId;
    int failedSoundId;
    int  clickSoundId;

    /**
     * One question: the prompt text and four options. option1 always holds the correct answer,
     * because the check compares the chosen text with it.
     */
    class QuestionItem {
        String text;
        public QuestionItem(String text, String option1, String option2, String option3, String option4) {
            this.text = text;
            this.option1 = option1;
            this.option2 = option2;
            this.option3 = option3;
            this.option4 = option4;
        }

        String option1;

        public String getOption1() {
            return option1;
        }

        public String getOption2() {
            return option2;
        }

        public String getOption3() {
            return option3;
        }

        public String getOption4() {
            return option4;
        }

        String option2;
        String option3;
        String option4;
    }


    /**
     * selectedUintList is read by position: a 1 at index i selects unit "Uint" + (i + 1). Any
     * other value skips that unit.
     */
    public static EnglishTranslationFragment newInstance(ArrayList<Integer> selectedUintList) {
        EnglishTranslationFragment englishTranslationFragment = new EnglishTranslationFragment();
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList("selectedUintList", selectedUintList);
        englishTranslationFragment.setArguments(bundle);
        return englishTranslationFragment;
    }

    /**
     * Appends the questions of one unit to the list. It returns false only when the folder is
     * unknown or the file is missing; in that case it has already shown an error toast and cleared
     * the back stack. A unit that is not found, or a parse failure, still returns true with
     * whatever was added.
     */
    boolean loadQuestions(String unitName) {
        if (questions==null){
            questions= new ArrayList<>();
        }

        String textbookFolder= getMainActivity().getTextbookFolder();
        // The file path is built by plain concatenation, so textbookFolder must already end with a
        // separator.
        if (textbookFolder!= null && MainInterfaceActivity.fileExists(textbookFolder+"test_configuration/englishtranslationchinese")){
            InputStream fileInputStream = null, in = null;
            try {
                fileInputStream = new FileInputStream(new File(textbookFolder + "test_configuration/englishtranslationchinese"));
                in = CipherUtils.decryptInputStream(fileInputStream);

                XmlPullParser xmlPullParser = Xml.newPullParser();
                xmlPullParser.setInput(in, "utf-8");
                // Walks the whole document until it meets a start tag whose name equals unitName,
                // for example "Uint2".
                int eventType = xmlPullParser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (unitName.equals(xmlPullParser.getName())) {
                                // Inside the unit element, each start tag becomes one question.
                                // Attributes are read by position, 0 for the prompt and 1 to 4 for
                                // the options, so the attribute order in the file fixes which
                                // option counts as correct.
                                while (true){
                                    int innerEventType = xmlPullParser.next();
                                    if (innerEventType == XmlPullParser.START_TAG) {
                                        QuestionItem question = new QuestionItem(xmlPullParser.getAttributeValue(0), xmlPullParser.getAttributeValue(1),
                                                xmlPullParser.getAttributeValue(2), xmlPullParser.getAttributeValue(3), xmlPullParser.getAttributeValue(4));
                                        questions.add(question);
                                    } else if (innerEventType == XmlPullParser.END_TAG && unitName.equals(xmlPullParser.getName())) {
                                        in.close();
                                        fileInputStream.close();
                                        // Returns after the first matching unit element, so a
                                        // second element with the same name is never read.
                                        return true;
                                    }
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                    }
                    eventType = xmlPullParser.next();
                }
                // Reached when the document has no element named unitName. Nothing is added, yet
                // the method still returns true.
                CloseUtils.closeIOQuietly(in, fileInputStream);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                CloseUtils.closeIOQuietly(in, fileInputStream);

            }
            // After an exception the questions added so far stay in the list, and the caller goes
            // on loading further units.
            return true;

        }else {
            Toasty.error(getMainActivity(),"文件丢失请重新下载哦！").show();
            // Pops every entry off the back stack, not only this fragment.
            getFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return false;
        }
    }

    /**
     * The close icon and the back key both open the same confirmation popup. Its confirm button
     * clears the whole back stack and drops the quiz progress.
     */
    void setupExitHandlers() {

        getView().findViewById(R.id.close_ico).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final MemberPromptPopup promptPopup = new MemberPromptPopup(getMainActivity());
                promptPopup.getTitleView().setText("你确定要退出吗？");
                promptPopup.getMessageView().setText("此次测试中的所有进度都将丢失哦！");
                promptPopup.getConfirmTextView().setText("退出");
                promptPopup.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        promptPopup.dismiss();
                        getFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    }
                });
                promptPopup.showPopupWindow();
            }
        });
        // The root view has to be focusable and focused to get key events. Without this the
        // back-key listener below never fires.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only key-up is handled, so one back press opens one popup. Returning true
                // consumes the press so the default back handling does not run too. Other keys
                // pass through.
                if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    final MemberPromptPopup promptPopup = new MemberPromptPopup(getMainActivity());
                    promptPopup.getTitleView().setText("你确定要退出吗？");
                    promptPopup.getMessageView().setText("此次测试中的所有进度都将丢失哦！");
                    promptPopup.getConfirmTextView().setText("退出");
                    promptPopup.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            promptPopup.dismiss();
                            getFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);

                        }
                    });
                    promptPopup.showPopupWindow();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Needs currentIndex to be inside the list. The four options are shuffled each time, so the
     * correct answer lands on a random button. The action button is reset to the check label.
     */
    void showCurrentQuestion() {
        ((TextView)getView().findViewById(R.id.textView)).setText(questions.get(currentIndex).text);

        List<String> options = new ArrayList<>();
        options.add(questions.get(currentIndex).getOption1());
        options.add(questions.get(currentIndex).getOption2());
        options.add(questions.get(currentIndex).getOption3());
        options.add(questions.get(currentIndex).getOption4());
        Collections.shuffle(options);

        ((TextView)getView().findViewById(R.id.answer_radio_1)).setText(options.get(0));
        ((TextView)getView().findViewById(R.id.answer_radio_2)).setText(options.get(1));
        ((TextView)getView().findViewById(R.id.answer_radio_3)).setText(options.get(2));
        ((TextView)getView().findViewById(R.id.answer_radio_4)).setText(options.get(3));
        ((TextView)getView().findViewById(R.id.tv_jump)).setText("检查");
        options.clear();

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_english_translation_chinese, container, false);
        progressBar =(ProgressBar) view.findViewById(R.id.progress_bar);
        ArrayList<Integer> selectedUintList = getArguments().getIntegerArrayList("selectedUintList");
        // For example, [1, 0, 1] loads "Uint1" and then "Uint3". The loop stops at the first
        // false, which means the file was missing and the back stack has already been cleared.
        for (int i = 0; i < selectedUintList.size(); i++) {
            if (selectedUintList.get(i) == 1) {
                if(!loadQuestions("Uint" + (i + 1))){
                    break;
                }
            }
        }
        // One shuffle per session. The progress bar maximum is the total number of questions, and
        // each checked answer advances it by one.
        Collections.shuffle(questions);
        progressBar.setMax(questions.size());

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        soundPool.release();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        // At most two sounds play at once, for example the click and the right or wrong sound.
        soundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(audioAttributes).build();
        // load returns ids that play needs later. The sounds load in the background, so a play
        // call made right away may be silent.
        rightSoundId= soundPool.load(getMainActivity(),R.raw.right_answer,1);
        wrongSoundId= soundPool.load(getMainActivity(),R.raw.wrong_answer,1);
        victorySoundId= soundPool.load(getMainActivity(),R.raw.victory,1);
        failedSoundId= soundPool.load(getMainActivity(),R.raw.failed,1);
        clickSoundId= soundPool.load(getMainActivity(),R.raw.move_block_click_add,1);
        // With no questions, the method returns before showCurrentQuestion indexes into the empty
        // list, so no buttons get listeners.
        if (questions.size()==0){
            return;
        }

        setupExitHandlers();
        showCurrentQuestion();
        // These listeners only play a click sound. The radio group still handles the selection
        // itself.
        getView().findViewById(R.id.answer_radio_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Arguments are left and right volume 1, priority 0, loop 0 (play once) and rate
                // 1.
                soundPool.play(clickSoundId,1,1,0,0,1);
            }
        });
        getView().findViewById(R.id.answer_radio_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                soundPool.play(clickSoundId,1,1,0,0,1);
            }
        });
        getView().findViewById(R.id.answer_radio_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                soundPool.play(clickSoundId,1,1,0,0,1);
            }
        });
        getView().findViewById(R.id.answer_radio_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                soundPool.play(clickSoundId,1,1,0,0,1);
            }
        });
        // While the shield is visible it swallows every touch, so the answer cannot be changed
        // once it has been checked.
        getView().findViewById(R.id.shield).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        // Lets the answer prompt be dragged up and down. It is dimmed to half opacity while held.
        getView().findViewById(R.id.answer_prompt_layout).setOnTouchListener(new View.OnTouchListener() {
            private float touchStartY;
            private float touchOffset;
            private float viewStartY;
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setAlpha(0.5F);
                    viewStartY = view.getY();
                    touchStartY = motionEvent.getY();
                    // The offset between screen and parent coordinates. Example: a view at parent
                    // Y 300, touched 20 px into it at raw Y 520, gives 520 − 20 − 300 = 200.
                    // Moving to raw Y 600 then gives newY = 600 − 20 − 200 = 380, so the view
                    // follows the finger by 80 px.
                    touchOffset = motionEvent.getRawY() - motionEvent.getY() - viewStartY;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    float newY = motionEvent.getRawY() - touchStartY - touchOffset;
                    // The move is accepted only while the view's top stays below the top of
                    // linearLayout and its bottom stays inside the parent. Otherwise the view
                    // stays where it is.
                    if (newY > getView().findViewById(R.id.linearLayout).getTop() && view.getHeight() + newY < ((ConstraintLayout) view.getParent()).getHeight()) {
                        //控制view在指定区域内拖拽
                        view.setY(newY);

                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    view.setAlpha(1F);
                }
                // Returning true for ACTION_DOWN is what makes the later move and up events arrive
                // here.
                return true;
            }
        });
        getView().findViewById(R.id.jump_next_topic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button label acts as the state, so these three label strings must match the
                // ones set elsewhere exactly.
                if (((TextView)getView().findViewById(R.id.tv_jump)).getText().equals("检查")) {
                    // -1 means that no radio button is checked.
                    if (((RadioGroup)getView().findViewById(R.id.radio_group)).getCheckedRadioButtonId() == -1) {
                        Toasty.warning(getMainActivity(), "请选择答案哦", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The answer is judged by text alone. A wrong option with the same text as
                    // option1 would count as correct.
                    CharSequence checkedText = ((RadioButton) getView().findViewById(((RadioGroup)getView().findViewById(R.id.radio_group)).getCheckedRadioButtonId())).getText();
                    if (checkedText.equals(questions.get(currentIndex).getOption1())) {
                        getView().findViewById(R.id.shield).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.answer_prompt_layout).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.answer_prompt_layout).setBackground(getResources().getDrawable(R.drawable.answer_promptback_ground_true));
                        ((TextView) getView().findViewById(R.id.text)).setTextColor(getResources().getColor(R.color.teal));
                        SpannableString spannableString = new SpannableString("正确");
                        // The bold span covers characters 0 to 2, which is the whole two-character
                        // label.
                        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ((TextView) getView().findViewById(R.id.text)).setText(spannableString);
                        soundPool.play(rightSoundId,1,1,0,0,1);
                        // Slides the prompt in from one full width to the left over 200 ms.
                        Animation animation = new TranslateAnimation(getView().findViewById(R.id.answer_prompt_layout).getWidth()*-1,0,0,0);
                        animation.setDuration(200);
                        getView().findViewById(R.id.answer_prompt_layout).setAnimation(animation);
                        animation.startNow();
                    } else {
                        getView().findViewById(R.id.shield).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.answer_prompt_layout).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.answer_prompt_layout).setBackground(getResources().getDrawable(R.drawable.answer_promptback_ground_false));
                        ((TextView) getView().findViewById(R.id.text)).setTextColor(getResources().getColor(R.color.Crimson));
                        SpannableString spannableString = new SpannableString("正确答案：\n" + questions.get(currentIndex).getOption1());
                        // Characters 0 to 5 are the five-character prefix in bold. The rest, from
                        // the line break on, is drawn at 0.9 size.
                        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new RelativeSizeSpan(0.9f), 5, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ((TextView) getView().findViewById(R.id.text)).setText(spannableString);
                        soundPool.play(wrongSoundId,1,1,0,0,1);
                        Animation animation = new TranslateAnimation(getView().findViewById(R.id.answer_prompt_layout).getWidth()*-1,0,0,0);
                        animation.setDuration(200);
                        getView().findViewById(R.id.answer_prompt_layout).setAnimation(animation);
                        animation.startNow();
                        wrongCount++;
                    }
                    // The progress bar shows the number of questions answered, counting this one.
                    progressBar.setProgress(currentIndex+1);
                    // On the last question the button switches to the result label instead of the
                    // continue label.
                    if (questions.size()-1 == currentIndex) {
                        ((TextView) getView().findViewById(R.id.tv_jump)).setText("完成测评");
                    } else {
                        ((TextView) getView().findViewById(R.id.tv_jump)).setText("继续");
                    }
                } else if (((TextView) getView().findViewById(R.id.tv_jump)).getText().equals("继续")) {
                    // Hides the shield and prompt and clears the selection before moving on, so
                    // the next question starts with no answer chosen.
                    getView().findViewById(R.id.shield).setVisibility(View.INVISIBLE);
                    ((RadioGroup)getView().findViewById(R.id.radio_group)).clearCheck();
                    getView().findViewById(R.id.answer_prompt_layout).setVisibility(View.INVISIBLE);
                    currentIndex++;
                    showCurrentQuestion();

                } else if (((TextView) getView().findViewById(R.id.tv_jump)).getText().equals("完成测评")) {
                    ResultPopup resultPopup = new ResultPopup(getMainActivity());
                    resultPopup.getCorrectTopicView().setText((questions.size() - wrongCount) + "题");
                    resultPopup.getWrongTopicView().setText(wrongCount + "题");
                    // The float result is cut down to an int. Example: 10 questions with 2 wrong
                    // gives 8 / 10 × 100 = 80, and the rating gives 8 / 10 × 5 = 4 stars.
                    int rate = (int)(((float)(questions.size() - wrongCount)) / questions.size() * 100F);
                    resultPopup.getCorrectRateView().setText("正确率 " + rate + "%");
                    resultPopup.getRatingBar().setRating(((float)(questions.size() - wrongCount)) / questions.size() * 5F);
                    resultPopup.getRedoView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Redo keeps the loaded questions and only reshuffles them, resets the
                            // counters and the progress bar, and returns the screen to the check
                            // state.
                            currentIndex = 0;
                            wrongCount=0;
                            progressBar.setProgress(0);
                            Collections.shuffle(questions);
                            showCurrentQuestion();
                            ((TextView) getView().findViewById(R.id.tv_jump)).setText("检查");
                            getView().findViewById(R.id.shield).setVisibility(View.INVISIBLE);
                            ((RadioGroup)getView().findViewById(R.id.radio_group)).clearCheck();
                            getView().findViewById(R.id.answer_prompt_layout).setVisibility(View.INVISIBLE);
                            resultPopup.dismiss();
                        }
                    });
                    resultPopup.getBackView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            resultPopup.dismiss();
                            // Unlike the exit path, this pops only the top back-stack entry.
                            getFragmentManager().popBackStack();

                        }
                    });
                    resultPopup.showPopupWindow();
                    // A rate of 80 or more plays the victory sound. Anything lower plays the
                    // failed sound.
                    if(rate>79){
                        soundPool.play(victorySoundId,1,1,0,0,1);
                    }else {
                        soundPool.play(failedSoundId,1,1,0,0,1);
                    }
                }
            }
        });
    }
}
