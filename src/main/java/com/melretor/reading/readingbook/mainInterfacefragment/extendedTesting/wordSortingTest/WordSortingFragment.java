/*
 * Runs a word-ordering quiz: questions from the selected units are read from an encrypted XML
 * file, shuffled, and shown one at a time as shuffled word blocks. Tapping a block flies the
 * single moving block between the problem list and the answer row through the listener classes,
 * which reach straight into this fragment's package-private fields. The shield covers the lists
 * during each flight. The bottom button acts as a state machine keyed on its label: check, then
 * continue or finish, with a score popup at the end. onCreateView loads the data and builds the
 * lists before onActivityCreated wires the handlers and shows the first question.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.extendedTesting.wordSortingTest;

import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.melretor.reading.readingbook.R;
import com.melretor.reading.readingbook.main.MainInterfaceActivity;
import com.melretor.reading.readingbook.mainInterfacefragment.MainActivityFragment;
import com.melretor.reading.readingbook.mainInterfacefragment.MemberPromptPopup;
import com.melretor.reading.readingbook.mainInterfacefragment.fillblank.BlankBounds;
import com.melretor.reading.readingbook.mainInterfacefragment.fillblank.ResultPopup;
import com.melretor.reading.readingbook.utils.CipherUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.blankj.utilcode.util.CloseUtils;
import com.library.flowlayout.FlowLayoutManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class WordSortingFragment extends MainActivityFragment {

    RecyclerView problemRecycler;
    FlowLayoutManager problemLayoutManager;
    ProgressBar progressBar;
    TextView questionText;
    /**
     * Words of the current question in shuffled order; a position here is also a slot in
     * blockBounds.
     */
    List<WordItem> problemItems;
    /**
     * Touch-eating overlay: while visible it takes every touch, so only one flight of movingBlock
     * runs at a time.
     */
    ImageView shield;
    /**
     * Bounds of each problem block, indexed like problemItems and taken after the first layout of
     * each question. They serve as the start and end points of the flights.
     */
    List<BlankBounds> blockBounds;
    /**
     * Words the user has placed, in placing order; each is the same object as its entry in
     * problemItems.
     */
    List<WordItem> userAnswerItems;
    RecyclerView userAnswerRecycler;
    FlowLayoutManager userAnswerLayoutManager;
    /**
     * One view reused for every flight. With fill-after animations it stays drawn where its last
     * flight ended until showCurrentQuestion clears it.
     */
    View movingBlock;

    /**
     * Position of problemRecycler in its parent at the moment the bounds were recorded.
     */
    private float problemOriginX;
    private float problemOriginY;

    /**
     * IDs returned by soundPool.load; they are valid only for this pool and are played by the
     * listeners and the bottom button.
     */
    int rightSoundId;
    int wrongSoundId;
    int victorySoundId;
    int failedSoundId;
    int moveClickAddSoundId;
    int moveClickDeleteSoundId;
    SoundPool soundPool;

    /**
     * Stays null until loadQuestions runs; each call appends, so several units pile into one list.
     */
    List<Question> questions = null;
    /**
     * Position in the shuffled questions; after each check the progress bar shows currentIndex +
     * 1.
     */
    int currentIndex = 0;

    /**
     * Counts questions whose check failed; the score is questions.size() minus this count.
     */
    int wrongCount;

    /**
     * Kept so the finish branch can skip opening a second popup while one is showing.
     */
    ResultPopup resultPopup;

    /**
     * Gap used by both SpaceItemDecorations and by BlockLandingListener's landing maths, so the
     * two must change together.
     */
    int itemSpacing = 2;

    /**
     * Each position i of selectedUintList that holds 1 selects unit "Uint" + (i + 1) in
     * onCreateView; any other value skips that unit.
     */
    public static WordSortingFragment newInstance(ArrayList<Integer> selectedUintList) {
        WordSortingFragment newFragment = new WordSortingFragment();
        Bundle args = new Bundle();
        args.putIntegerArrayList("selectedUintList", selectedUintList);
        newFragment.setArguments(args);
        return newFragment;
    }

    /**
     * Draws the problem words: state 1 gets the white frame and black text of a free word, state 0
     * the clicked frame and colour of a used one. The shown code sets no state other than 0 and 1.
     */
    public class ProblemFlowAdapter extends BaseQuickAdapter<WordItem, BaseViewHolder> {
        public ProblemFlowAdapter(List<WordItem> lists) {
            super(R.layout.word_sorting_item, lists);
        }

        @Override
        protected void convert(BaseViewHolder helper, WordItem item) {
            if (item.getState() == 1) {
                helper.getView(R.id.background).setBackground(getResources().getDrawable(R.drawable.shape_white_fram_round));
                helper.setTextColor(R.id.text, getResources().getColor(R.color.black));
                helper.setText(R.id.text, item.getText());
            } else if (item.getState() == 0) {
                helper.getView(R.id.background).setBackground(getResources().getDrawable(R.drawable.shape_clike_fram_round));
                helper.setTextColor(R.id.text, getResources().getColor(R.color.clikeColor));
                helper.setText(R.id.text, item.getText());
            }
        }
    }

    /**
     * Draws each placed word with the free-word look whatever its state, which also restores views
     * that ReturnBlockListener blanked before removal.
     */
    public class UserAnswerFlowAdapter extends BaseQuickAdapter<WordItem, BaseViewHolder> {
        public UserAnswerFlowAdapter(List<WordItem> lists) {
            super(R.layout.word_sorting_item, lists);
        }

        @Override
        protected void convert(BaseViewHolder helper, WordItem item) {

            helper.getView(R.id.background).setBackground(getResources().getDrawable(R.drawable.shape_white_fram_round));
            helper.setTextColor(R.id.text, getResources().getColor(R.color.black));
            helper.setText(R.id.text, item.getText());
        }
    }

    /**
     * One word block. State 1 means free in the problem list and 0 means placed; index is set only
     * when the word is placed and names its problem slot.
     */
    class WordItem {
        String text;
        int state;
        private int index;

        public WordItem(String text, int state) {
            this.text = text;
            this.state = state;
        }

        public int getState() {
            return state;
        }

        public int getIndex() {
            return index;
        }

        public String getText() {
            return text;
        }

        public void setState(int state) {
            this.state = state;
        }

        public void setIndex(int index) {
            this.index = index;
        }
    }

    /**
     * One quiz item: the prompt shown above the lists, the answer as space-ended words, and extra
     * words in the same format that are shuffled in with the answer's words.
     */
    class Question{
        String extraText;
        String answer;
        String prompt;
        public Question(String prompt, String answer, String extraText) {
            this.extraText = extraText;
            this.answer = answer;
            this.prompt = prompt;
        }

        public String getAnswer() {
            return answer;
        }

        public String getPrompt() {
            return prompt;
        }

        public String getExtraText() {
            return extraText;
        }

    }

    /**
     * Builds both flow lists on the very lists the fragment mutates, so notify calls elsewhere
     * redraw them. Both adapters are locals that other code reaches through getAdapter() or
     * through the fields of UserAnswerClickListener.
     */
    void setupRecyclers(){
        problemLayoutManager = new FlowLayoutManager();
        problemRecycler.addItemDecoration(new com.library.flowlayout.SpaceItemDecoration(itemSpacing));
        problemRecycler.setLayoutManager(problemLayoutManager);
        ProblemFlowAdapter problemAdapter = new ProblemFlowAdapter(problemItems);
        ((SimpleItemAnimator) problemRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        problemRecycler.setAdapter(problemAdapter);
        problemAdapter.setOnItemClickListener(new ProblemItemClickListener(this));

        userAnswerLayoutManager = new FlowLayoutManager();
        userAnswerRecycler.addItemDecoration(new com.library.flowlayout.SpaceItemDecoration(itemSpacing));
        userAnswerRecycler.setLayoutManager(userAnswerLayoutManager);
        UserAnswerFlowAdapter userAnswerAdapter = new UserAnswerFlowAdapter(userAnswerItems);
        userAnswerRecycler.setAdapter(userAnswerAdapter);

        userAnswerAdapter.setOnItemClickListener(new UserAnswerClickListener(this, problemAdapter, userAnswerAdapter));
    }

    /**
     * Records each problem position's view edges, shifted by the recycler's X and Y into the
     * parent's frame and truncated to int. A view at left 40 in a recycler at X 16.5 gives a left
     * of 56. Every position must have a laid-out view when this runs.
     */
    void recordBlockBounds(){
        problemOriginX = problemRecycler.getX();
        problemOriginY = problemRecycler.getY();

        View view;
        for (int i = 0; i < problemItems.size(); ++i){
            view = problemLayoutManager.findViewByPosition(i);
            blockBounds.add(new BlankBounds(
                    (int)(problemOriginX + view.getLeft()),
                    (int)(problemOriginY + view.getTop()),
                    (int)(problemOriginX + view.getRight()),
                    (int)(problemOriginY + view.getBottom()),
                    i
            ));
        }
    }

    /**
     * Appends every child tag of the first element named unitName from the decrypted file. It
     * returns false when the folder or file is missing.
     */
    boolean loadQuestions(String unitName) {
        // Created lazily, so calls for several units append to one list.
        if (questions == null) questions = new ArrayList<Question>();
        XmlPullParser pullParser;
        InputStream inputStream = null;
        InputStream decryptedStream = null;
        String textbookFolder = getMainActivity().getTextbookFolder();
        // The path is the folder string plus a fixed suffix, so the folder value must end with its
        // separator.
        if (textbookFolder != null && MainInterfaceActivity.fileExists(textbookFolder + "test_configuration/word_sorting")) {
            try {
                inputStream = new FileInputStream(new File(textbookFolder + "test_configuration/word_sorting"));
                // The file on disk is encrypted, so the parser reads the stream decrypted by
                // CipherUtils.
                decryptedStream = CipherUtils.decryptInputStream(inputStream);
                pullParser = Xml.newPullParser();
                pullParser.setInput(decryptedStream, "utf-8");
                int event = pullParser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_DOCUMENT:
                            break;

                        case XmlPullParser.START_TAG:
                            // Scanning skips everything up to the first start tag named after the
                            // unit. From there, every start tag, nested or not, becomes a question
                            // until that unit's end tag.
                            if (unitName.equals(pullParser.getName())) {
                                while (true) {
                                    event = pullParser.next();
                                    switch (event) {
                                        case XmlPullParser.START_TAG:
                                            // Attributes are read by position, not by name: the
                                            // first is the prompt, the second the answer, the
                                            // third the extra words.
                                            Question question = new Question(
                                                    pullParser.getAttributeValue(0),
                                                    pullParser.getAttributeValue(1),
                                                    pullParser.getAttributeValue(2)
                                            );
                                            questions.add(question);
                                            break;

                                        case XmlPullParser.END_TAG:
                                            // Only the unit's own end tag stops the loop; the
                                            // questions' end tags are passed over.
                                            if (unitName.equals(pullParser.getName())) {
                                                decryptedStream.close();
                                                inputStream.close();
                                                return true;
                                            }
                                            break;
                                    }
                                }
                            }
                            break;
                    }
                    event = pullParser.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached after an exception or when the document ends before the unit closes.
            // Whatever was read stays in the list, and the result is still true.
            CloseUtils.closeIOQuietly(decryptedStream, inputStream);
        } else {
            // A missing file shows a warning and pops every back-stack entry, since a null name
            // with POP_BACK_STACK_INCLUSIVE clears the whole stack.
            es.dmoral.toasty.Toasty.warning(getMainActivity(), "文件丢失请重新下载哦！").show();
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return false;
        }
        return true;
    }

    /**
     * The close icon and the back key open the same exit confirmation; confirming pops the whole
     * back stack and leaves the quiz.
     */
    void setupCloseHandlers(){
        getView().findViewById(R.id.close_ico).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MemberPromptPopup memberPromptPopup = new MemberPromptPopup(getMainActivity());
                memberPromptPopup.getTitleView().setText("你确定要退出吗？");
                memberPromptPopup.getMessageView().setText("此次测试中的所有进度都将丢失哦！");
                memberPromptPopup.getConfirmTextView().setText("退出");
                memberPromptPopup.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        memberPromptPopup.dismiss();
                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                });
                memberPromptPopup.showPopupWindow();
            }
        });

        // The root view must be focusable and focused to receive key events, or the back key would
        // bypass this listener.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the release of the back key opens the popup, and returning true marks that
                // event as handled.
                if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    MemberPromptPopup memberPromptPopup = new MemberPromptPopup(getMainActivity());
                    memberPromptPopup.getTitleView().setText("你确定要退出吗？");
                    memberPromptPopup.getMessageView().setText("此次测试中的所有进度都将丢失哦！");
                    memberPromptPopup.getConfirmTextView().setText("退出");
                    memberPromptPopup.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            memberPromptPopup.dismiss();
                            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    });
                    memberPromptPopup.showPopupWindow();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Resets every per-question list and the moving block, rebuilds the blocks for
     * questions.get(currentIndex), and records their bounds on the next layout. setupRecyclers
     * must already have run, since this calls getAdapter() on both lists.
     */
    void showCurrentQuestion(){
        problemItems.clear();
        blockBounds.clear();
        userAnswerItems.clear();
        movingBlock.setVisibility(View.GONE);
        // clearAnimation drops the fill-after transform left by the last flight.
        movingBlock.clearAnimation();

        int index1 = questions.get(currentIndex).getAnswer().indexOf(" ", 0);
        int index2 = 0;
        while (index1 != -1){
            problemItems.add(new WordItem(questions.get(currentIndex).getAnswer().substring(index2, index1), 1));
            index2 = index1 + 1;
            index1 = questions.get(currentIndex).getAnswer().indexOf(" ", index2);
        }
        // Extra words use the same space-ended format and join the same pool.
        index1 = questions.get(currentIndex).getExtraText().indexOf(" ", 0);
        index2 = 0;
        while (index1 != -1){
            problemItems.add(new WordItem(questions.get(currentIndex).getExtraText().substring(index2, index1), 1));
            index2 = index1 + 1;
            index1 = questions.get(currentIndex).getExtraText().indexOf(" ", index2);
        }

        // The positions fixed by this shuffle are the slots later used by blockBounds and
        // WordItem.index.
        Collections.shuffle(problemItems);

        questionText.setText(questions.get(currentIndex).getPrompt());
        ((TextView)getView().findViewById(R.id.tv_jump)).setText("检查");

        userAnswerRecycler.getAdapter().notifyDataSetChanged();
        problemRecycler.getAdapter().notifyDataSetChanged();
        // Records the bounds on the first layout after the lists change, then removes itself so
        // later layouts leave them alone.
        problemRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (blockBounds.size() == 0) {
                    recordBlockBounds();
                    problemRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AudioAttributes audioAttributes = new AudioAttributes
                .Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        // At most two sounds play at once.
        soundPool =  new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(audioAttributes).build();
        rightSoundId = soundPool.load(getMainActivity(), R.raw.right_answer, 1);
        wrongSoundId = soundPool.load(getMainActivity(), R.raw.wrong_answer, 1);
        victorySoundId = soundPool.load(getMainActivity(), R.raw.victory, 1);
        failedSoundId = soundPool.load(getMainActivity(), R.raw.failed, 1);
        moveClickAddSoundId = soundPool.load(getMainActivity(), R.raw.move_block_click_add, 1);
        moveClickDeleteSoundId = soundPool.load(getMainActivity(), R.raw.move_block_click_delete, 1);

        // With no questions, onCreateView skipped setupRecyclers, so nothing after this line may
        // run.
        if(questions.size() == 0) return;

        setupCloseHandlers();
        showCurrentQuestion();

        // Lets the user drag the result prompt up and down.
        getView().findViewById(R.id.answer_prompt_layout).setOnTouchListener(new View.OnTouchListener() {
            private float viewStartY;
            private float touchStartY;
            private float touchOffsetY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.5f);
                    viewStartY = v.getY();
                    touchStartY = event.getY();
                    // The offset is the parent's top in screen coordinates: raw Y minus the
                    // touch's Y in the view minus the view's Y. A view at 500 touched 20 into it
                    // at raw 800 gives 280.
                    touchOffsetY = event.getRawY() - event.getY() - viewStartY;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Keeps the touched point under the finger: a raw Y of 700 then gives 700 − 20
                    // − 280 = 400.
                    float viewY = event.getRawY() - touchStartY - touchOffsetY;
                    // The move applies only while the top stays below linearLayout's top and the
                    // bottom stays inside the parent; otherwise the view stays at its last spot.
                    if(viewY > getView().findViewById(R.id.linearLayout).getTop() && viewY + v.getHeight() < ((ConstraintLayout)v.getParent()).getHeight()) {
                        v.setY(viewY);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setAlpha(1.0f);
                }
                // Returning true claims the whole gesture, so the move and up events keep
                // arriving.
                return true;
            }
        });

        // The button label holds the state: label 检查 grades the answer, 继续 advances to the next
        // question, and 完成测评 shows the score.
        getView().findViewById(R.id.jump_next_topic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((TextView)getView().findViewById(R.id.tv_jump)).getText().equals("检查")) {
                    if(userAnswerItems.size() == 0) {
                        es.dmoral.toasty.Toasty.warning(getMainActivity(), "请选择答案哦", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String newAnswer = "";
                    for (int i = 0; i < userAnswerItems.size(); ++i){
                        newAnswer += userAnswerItems.get(i).getText() + " ";
                    }
                    if (questions.get(currentIndex).getAnswer().equals(newAnswer)) {
                        // The shield blocks the word lists until the user moves on.
                        getView().findViewById(R.id.shield).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.answer_prompt_layout).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.answer_prompt_layout).setBackground(getResources().getDrawable(R.drawable.answer_promptback_ground_true));
                        ((TextView) getView().findViewById(R.id.answer_prompt_text)).setTextColor(getResources().getColor(R.color.teal));
                        SpannableString spannableString = new SpannableString("正确");
                        StyleSpan spanStyle = new StyleSpan(Typeface.BOLD);
                        // The bold span covers both characters of the two-character label.
                        spannableString.setSpan(spanStyle, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ((TextView) getView().findViewById(R.id.answer_prompt_text)).setText(spannableString);
                        soundPool.play(rightSoundId, 1, 1, 0, 0, 1);
                        // Slides the prompt in from one full width to its left over 200 ms.
                        TranslateAnimation animation = new TranslateAnimation(getView().findViewById(R.id.answer_prompt_layout).getWidth() * -1, 0, 0, 0);
                        animation.setDuration(200);
                        getView().findViewById(R.id.answer_prompt_layout).setAnimation(animation);
                        animation.startNow();
                    } else {
                        getView().findViewById(R.id.shield).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.answer_prompt_layout).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.answer_prompt_layout).setBackground(getResources().getDrawable(R.drawable.answer_promptback_ground_false));
                        ((TextView) getView().findViewById(R.id.answer_prompt_text)).setTextColor(getResources().getColor(R.color.Crimson));
                        SpannableString spannableString;
                        // An answer starting with a Latin letter is shown as stored; any other
                        // answer is shown with its spaces removed, so its words appear joined.
                        char firstCh = questions.get(currentIndex).getAnswer().charAt(0);
                        if (firstCh >= 'A' && firstCh <= 'Z' || firstCh >= 'a' && firstCh <= 'z'){
                            spannableString = new SpannableString("正确答案：\n" + questions.get(currentIndex).getAnswer());
                        } else {
                            spannableString = new SpannableString("正确答案：\n" + questions.get(currentIndex).getAnswer().replace(" ", ""));
                        }
                        StyleSpan spanStyle = new StyleSpan(Typeface.BOLD);
                        // The range 0 to 5 bolds the five-character heading; the rest, from the
                        // newline on, is drawn at 0.9 size.
                        spannableString.setSpan(spanStyle, 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new RelativeSizeSpan(0.9f), 5, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ((TextView) getView().findViewById(R.id.answer_prompt_text)).setText(spannableString);
                        soundPool.play(wrongSoundId, 1, 1, 0, 0, 1);
                        TranslateAnimation animation = new TranslateAnimation(getView().findViewById(R.id.answer_prompt_layout).getWidth() * -1, 0, 0, 0);
                        animation.setDuration(200);
                        getView().findViewById(R.id.answer_prompt_layout).setAnimation(animation);
                        animation.startNow();
                        // A question counts as wrong at most once, because the label leaves the
                        // check state right after this.
                        ++ wrongCount;
                    }
                    // The progress bar counts the questions checked so far.
                    progressBar.setProgress(currentIndex + 1);
                    if (questions.size() - 1 == currentIndex){
                        ((TextView)getView().findViewById(R.id.tv_jump)).setText("完成测评");
                    } else {
                        ((TextView)getView().findViewById(R.id.tv_jump)).setText("继续");
                    }
                } else if(((TextView)getView().findViewById(R.id.tv_jump)).getText().equals("继续")){
                    // An INVISIBLE shield no longer receives touches, so the lists work again.
                    getView().findViewById(R.id.shield).setVisibility(View.INVISIBLE);
                    getView().findViewById(R.id.answer_prompt_layout).setVisibility(View.INVISIBLE);
                    ++ currentIndex;
                    showCurrentQuestion();
                } else if(((TextView)getView().findViewById(R.id.tv_jump)).getText().equals("完成测评")){
                    // A second tap while the popup is showing does nothing.
                    if (resultPopup != null && resultPopup.isShowing()) return;
                    resultPopup = new ResultPopup(getMainActivity());
                    resultPopup.getCorrectTopicView().setText(questions.size() - wrongCount + "题");
                    resultPopup.getWrongTopicView().setText(wrongCount + "题");
                    // Float division, then truncation: 10 questions with 3 wrong give a rate of 70
                    // and 3.5 stars out of 5.
                    int rate = (int) ((float) (questions.size() - wrongCount) / questions.size() * 100);
                    resultPopup.getCorrectRateView().setText("正确率 " + rate + "%");
                    resultPopup.getRatingBar().setRating((float) (questions.size() - wrongCount) / questions.size() * 5);
                    resultPopup.getRedoView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Redo restarts the same question pool in a new order without
                            // reloading the file.
                            currentIndex = 0;
                            wrongCount = 0;
                            progressBar.setProgress(0);
                            Collections.shuffle(questions);
                            showCurrentQuestion();
                            ((TextView)getView().findViewById(R.id.tv_jump)).setText("检查");
                            getView().findViewById(R.id.shield).setVisibility(View.INVISIBLE);
                            getView().findViewById(R.id.answer_prompt_layout).setVisibility(View.INVISIBLE);
                            resultPopup.dismiss();
                        }
                    });
                    resultPopup.getBackView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            resultPopup.dismiss();
                            // Back pops only one entry, unlike the exit confirmation, which clears
                            // the whole stack.
                            getFragmentManager().popBackStack();
                        }
                    });
                    resultPopup.showPopupWindow();
                    // A rate of 80 or more plays the victory sound.
                    if (rate > 79) {
                        soundPool.play(victorySoundId, 1, 1, 0, 0, 1);
                    } else {
                        soundPool.play(failedSoundId, 1, 1, 0, 0, 1);
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The lists are created before loading so that setupRecyclers can hand them to the
        // adapters. The recyclers are built only when loading returned questions.
        View view = inflater.inflate(R.layout.fragment_word_sorting, container, false);

        userAnswerItems = new ArrayList<>();
        blockBounds = new ArrayList<>();
        problemItems = new ArrayList<>();
        questionText = view.findViewById(R.id.question_text);
        progressBar = view.findViewById(R.id.progress_bar);
        problemRecycler = view.findViewById(R.id.recycler_view);
        userAnswerRecycler = view.findViewById(R.id.useranswer_recyclerView);
        movingBlock = view.findViewById(R.id.moving_block);
        shield = view.findViewById(R.id.shield);

        // The shield consumes every touch it receives, which is how it blocks taps on the lists.
        shield.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        ArrayList<Integer> selectedUintList = getArguments().getIntegerArrayList("selectedUintList");
        for (int i = 0; i < selectedUintList.size(); ++i){
            // Every selected unit is read from the same file. A false result means the file is
            // missing and the fragment is already leaving, so the loop stops.
            if (selectedUintList.get(i) == 1 && !loadQuestions("Uint" + (i + 1))) break;
        }

        if (questions.size() != 0) {
            // Question order is shuffled once per visit, and the progress bar runs from 0 to the
            // question count.
            Collections.shuffle(questions);
            progressBar.setMax(questions.size());
            setupRecyclers();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the sound pool together with every sound loaded into it.
        soundPool.release();
    }
}
