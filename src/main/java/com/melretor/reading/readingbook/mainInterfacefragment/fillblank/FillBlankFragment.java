/*
 * Runs a drag-to-fill sentence quiz. Sentences for the selected units are read from an encrypted
 * XML file, shuffled, and shown one at a time: showSentence splits one into words interleaved with
 * blank slots and lifts one word out into questionView, while a RecyclerView with a flow layout
 * shows the rest. A long press records the screen bounds of every flow item; dragging then moves
 * the word and opens the nearest blank, and releasing over the flow scores the drop, plays a sound
 * and shows the rebuilt sentence. The next button advances or, after the last sentence, opens
 * ResultPopup. wordList is shared by reference with the adapter, and hoverIndex decides which
 * blank the adapter opens.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.fillblank;

import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melretor.reading.readingbook.R;
import com.melretor.reading.readingbook.main.MainInterfaceActivity;
import com.melretor.reading.readingbook.mainInterfacefragment.MainActivityFragment;
import com.melretor.reading.readingbook.mainInterfacefragment.MemberPromptPopup;
import com.melretor.reading.readingbook.utils.CipherUtils;
import com.library.flowlayout.FlowLayoutManager;
import com.blankj.utilcode.util.CloseUtils;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;

public class FillBlankFragment extends MainActivityFragment {

    /**
     * Returns a value in [min, max), for example 2 to 5 for (2, 6), and 0 when max is not greater
     * than min.
     */
    public static int randomInt(int min, int max) {
        if (max > min) {
            Random random = new Random();
            return random.nextInt(max - min) + min;
        }
        return 0;
    }

    /**
     * Position i of the list holds 1 when unit "Uint" + (i + 1) is to be quizzed; any other value
     * skips it.
     */
    public static FillBlankFragment newInstance(ArrayList<Integer> selectedUintList) {
        Bundle args = new Bundle();
        FillBlankFragment fragment = new FillBlankFragment();
        args.putIntegerArrayList("selectedUintList",selectedUintList);
        fragment.setArguments(args);
        return fragment;
    }



    RecyclerView recyclerView;
    ProgressBar progressBar;

    private TextView questionView;
    private LinearLayout answerLayout;
    private FlowLayoutManager flowLayoutManager;
    private List<BlankWord> wordList;
    private TextView rightAnswerView;
    private TextView yourAnswerView;
    private List<BlankBounds> blankBoundsList;
    /**
     * Position in wordList of the blank the dragged word is over, or -1 for none; the adapter
     * opens only the divider at this position.
     */
    private int hoverIndex = -1;
    /**
     * Centre of the dragged view in the recycler parent's coordinates, reused on every move
     * instead of allocating.
     */
    private Point touchPoint = new Point();
    private View nextTopicView;
    private TextView jumpText;

    /**
     * Returns the bounds with the smallest straight-line distance from touchPoint, or null when no
     * bounds were recorded. Only even positions are compared, because blanks sit at even positions
     * of wordList and blankBoundsList is built in the same order. Ties go to the later position
     * because of <=. Example: touch (100, 50), blank 0 centred at (10, 50) is 90 away, blank 2 at
     * (100, 60) is 10 away, so blank 2 wins.
     */
    private BlankBounds findNearestBlank() {
        if (blankBoundsList.isEmpty()) {
            return null;
        }
        int minIndex = 0;
        double minDistance = Math.sqrt(
                Math.pow(touchPoint.x - blankBoundsList.get(minIndex).getCenter().x, 2)
                + Math.pow(touchPoint.y - blankBoundsList.get(minIndex).getCenter().y, 2)
        );
        for (int i = 1; i < blankBoundsList.size(); i++) {
            if (i % 2 != 0) {
                continue;
            }
            double distance = Math.sqrt(
                    Math.pow(touchPoint.x - blankBoundsList.get(i).getCenter().x, 2)
                    + Math.pow(touchPoint.y - blankBoundsList.get(i).getCenter().y, 2)
            );
            if (distance <= minDistance) {
                minIndex = i;
                minDistance = distance;
            }
        }
        return blankBoundsList.get(minIndex);
    }

    private int answerIndex;
    private boolean dragEnabled;// 是否允许拖动
    private float touchStartX, touchStartY;// 拖动前view的位置
    private float touchDownX, touchDownY;// 触摸点距离view左上角位置
    private float offsetX, offsetY;// 渲染view坐标偏移量
    private float flowX, flowY ,flowHeight;// 整个flow的坐标和高度
    private float blankWidth, blankHeight;// 填空空白处的宽和高
    private boolean hovering;// 是否在flow中悬浮

    /**
     * Built in onActivityCreated and released in onDestroyView; the four ids come from load and
     * are passed to play.
     */
    SoundPool soundPool;
    int rightSoundId, wrongSoundId, victorySoundId, failedSoundId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses getView(), so it relies on onCreateView having already returned the layout.
        setupCloseAndBack();
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        // At most two sounds play at once.
        soundPool = new SoundPool.Builder() //SoundPool对象
                .setMaxStreams(2)
                .setAudioAttributes(audioAttributes)
                .build();
        rightSoundId = soundPool.load(getMainActivity(),R.raw.right_answer,1);//加载音频文件
        wrongSoundId = soundPool.load(getMainActivity() ,R.raw.wrong_answer ,1);//加载音频文件
        victorySoundId = soundPool.load(getMainActivity() ,R.raw.victory ,1);//加载音频文件
        failedSoundId = soundPool.load(getMainActivity() ,R.raw.failed ,1);//加载音频文件
        nextTopicView.setOnClickListener(v->{
            // On the last sentence the button shows the summary instead of advancing.
            if (currentIndex == answers.size()-1) {
                ResultPopup resultPopup = new ResultPopup(getMainActivity());
                resultPopup.getCorrectTopicView().setText(answers.size() - wrongCount + "题");
                resultPopup.getWrongTopicView().setText(wrongCount + "题");
                // The cast truncates: 10 sentences with 3 wrong give 7 / 10 * 100 = 70.
                int rates = (int) ((float)(answers.size() - wrongCount) / answers.size() * 100) ;
                resultPopup.getCorrectRateView().setText("正确率 " + rates + "%");
                // Scales the same ratio to five stars: 7 right out of 10 gives 3.5.
                resultPopup.getRatingBar().setRating((float)(answers.size()  - wrongCount) / answers.size() * 5);
                resultPopup.getRedoView().setOnClickListener(v2->{
                    // Redo restarts the round: counters reset, sentences reshuffled, the first one
                    // shown, then resetState redraws the new wordList and hides the answer panel.
                    currentIndex = 0;
                    wrongCount = 0;
                    progressBar.setProgress(0);
                    Collections.shuffle(answers);
                    showSentence(answers.get(currentIndex));
                    resetState();
                    resultPopup.dismiss();
                });
                resultPopup.getBackView().setOnClickListener(v2->{
                    resultPopup.dismiss();
                    getFragmentManager().popBackStack();
                });
                resultPopup.showPopupWindow();
                // 80 percent or more counts as a pass for the sound played.
                if (rates > 79) {
                    soundPool.play(victorySoundId, 1, 1, 0, 0, 1);
                } else {
                    soundPool.play(failedSoundId, 1, 1, 0, 0, 1);
                }
            } else {
                currentIndex += 1;
                showSentence(answers.get(currentIndex));
                resetState();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_fill_in_the_blanks, container, false);
        questionView = (TextView)v.findViewById(R.id.flow_text);
        answerLayout = (LinearLayout) v.findViewById(R.id.ll_answer);
        rightAnswerView = (TextView)v.findViewById(R.id.tv_right);
        yourAnswerView = (TextView)v.findViewById(R.id.tv_your);
        jumpText = (TextView)v.findViewById(R.id.tv_jump);
        nextTopicView = v.findViewById(R.id.jump_next_topic);
        progressBar = (ProgressBar)v.findViewById(R.id.progress_bar);
        wordList = new ArrayList<>();
        blankBoundsList = new ArrayList<>();
        wrongCount = 0;
        // Units load in order and the loop stops at the first false return, which only happens
        // when the config file is missing and the fragment is already being popped.
        ArrayList<Integer> selectedList = getArguments().getIntegerArrayList("selectedUintList");
        for (int i = 0; i < selectedList.size(); i++) {
            if (selectedList.get(i) == 1) {
                if (!loadAnswers("Uint" + (i + 1))) {
                    break;
                }
            }
        }
        // With no sentences loaded the recycler, adapter and drag listeners are never set up.
        if (answers.size() > 0) {
            Collections.shuffle(answers);
            progressBar.setMax(answers.size());
            showSentence(answers.get(currentIndex));
            setupRecycler(v);
            setupDragListeners();
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        soundPool.release();
    }

    /**
     * Created lazily by loadAnswers so several units add to one list; currentIndex points into it
     * and wrongCount counts wrong drops in the current round.
     */
    List<String> answers = null;
    int currentIndex = 0;
    int wrongCount;

    /**
     * Prepares the screen for a new sentence: the answer panel and next button hide, the word to
     * drag shows again, dragging waits for a new long press, and the bounds are cleared so the
     * next long press measures the new layout.
     */
    void resetState() {
        nextTopicView.setVisibility(View.GONE);
        jumpText.setVisibility(View.GONE);
        questionView.setVisibility(View.VISIBLE);
        answerLayout.setVisibility(View.GONE);
        dragEnabled = false;
        blankBoundsList.clear();
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Decrypts the config file with CipherUtils, parses it as XML, and for the start tag named
     * after the unit adds the first attribute of every nested start tag until that unit's end tag.
     * Returns false only when the textbook folder is null or the file is missing, after warning
     * and popping the whole back stack. A missing unit tag adds nothing, and a parse error is
     * logged and still returns true, keeping any sentences already added.
     */
    boolean loadAnswers(String unit) {
        if (answers == null) {
            answers = new ArrayList<>();
        }
        String textbookFolder = getMainActivity().getTextbookFolder();
        if (textbookFolder == null || !MainInterfaceActivity.fileExists(textbookFolder + "test_configuration/fillintheblanks")) {
            Toasty.warning(getMainActivity(), "文件丢失请重新下载哦！").show();
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return false;
        }
        InputStream fileIn = null, in = null;
        try {
            fileIn = new FileInputStream(new File(textbookFolder + "test_configuration/fillintheblanks"));
            in = CipherUtils.decryptInputStream(fileIn);
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(in, "utf-8");
            for (int eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()) {
                if (eventType == XmlPullParser.START_TAG && unit.equals(xmlPullParser.getName())) {
                    // 读取该单元下每个子标签的第一个属性，直到单元结束
                    while (true) {
                        int next = xmlPullParser.next();
                        if (next == XmlPullParser.START_TAG) {
                            answers.add(xmlPullParser.getAttributeValue(0));
                            continue;
                        }
                        // End tags of nested elements have other names, so only the unit's own end
                        // tag stops the loop.
                        if (next == XmlPullParser.END_TAG && unit.equals(xmlPullParser.getName())) {
                            in.close();
                            fileIn.close();
                            return true;
                        }
                    }
                }
            }
            in.close();
            fileIn.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Closes both streams and ignores any error from closing.
            CloseUtils.closeIOQuietly(in, fileIn);
        }
        return true;
    }

    void setupCloseAndBack() {
        //顶部

        getView().findViewById(R.id.close_ico)
                .setOnClickListener(v -> {
                    MemberPromptPopup exitPopup = new MemberPromptPopup(getMainActivity());
                    exitPopup.getTitleView().setText("你确定要退出吗？");
                    exitPopup.getMessageView().setText("此次测试中的所有进度都将丢失哦！");
                    exitPopup.getConfirmTextView().setText("退出");
                    exitPopup.getConfirmButton().setOnClickListener(v2->{
                        exitPopup.dismiss();
                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    });
                    exitPopup.showPopupWindow();
                });
        // The root view must be focusable and focused to receive the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener((v,keyCode,event)->{
            // Acting only on key-up shows one popup per press; returning true consumes the back
            // key, while other keys fall through.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                MemberPromptPopup exitPopup = new MemberPromptPopup(getMainActivity());
                exitPopup.getTitleView().setText("你确定要退出吗？");
                exitPopup.getMessageView().setText("此次测试中的所有进度都将丢失哦！");
                exitPopup.getConfirmTextView().setText("退出");
                exitPopup.getConfirmButton().setOnClickListener(v2->{
                    exitPopup.dismiss();
                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                });
                exitPopup.showPopupWindow();
                return true;
            }
            return false;
        });
    }

    /**
     * The long press fills blankBoundsList; the touch listener then uses it while dragEnabled is
     * true and scores the drop on release.
     */
    void setupDragListeners() {
        // 长按开启拖动模式
        questionView.setOnLongClickListener(v->{
            // Bounds are measured once per sentence: after resetState clears them the sizes
            // differ, so the next long press records every laid-out item.
            if (blankBoundsList.size() != wordList.size()) {
                // The dragged word's size serves both to find its centre while moving and to size
                // the opened blank in the adapter.
                blankWidth = v.getWidth();
                blankHeight = v.getHeight();
                flowX = recyclerView.getX();
                flowY = recyclerView.getY();
                flowHeight = recyclerView.getHeight();
                for (int i = 0; i < wordList.size(); i++) {
                    View view = flowLayoutManager.findViewByPosition(i);
                    // Item positions are relative to the RecyclerView, so the recycler's own x and
                    // y are added to put them in the same parent coordinates as the dragged view.
                    BlankBounds bounds = new BlankBounds(
                            (int)(flowX + view.getLeft()),
                            (int)(flowY + view.getTop()),
                            (int)(flowX + view.getRight()),
                            (int)(flowY + view.getBottom()),
                            i
                    );
                    blankBoundsList.add(bounds);
                }
            }
            dragEnabled = true;
            return true;
        });
        // 触摸拖动填空
        questionView.setOnTouchListener((v,event)->{
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchStartX = v.getX();
                touchStartY = v.getY();
                touchDownX = event.getX();
                touchDownY = event.getY();
                // rawX - x is the screen x of the view's left edge; subtracting the view's x in
                // its parent leaves the parent's screen origin. Example: parent origin 20, view at
                // 100, finger 15 into the view (raw 135) gives 135 - 15 - 100 = 20.
                offsetX = event.getRawX() - event.getX() - touchStartX;
                offsetY = event.getRawY() - event.getY() - touchStartY;
                hovering = false;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Moves before a long press are ignored, so the word does not follow the finger.
                if (!dragEnabled) {
                    hovering = false;
                    return false;
                }
                // Keeps the finger on the same grab point: in the example above, moving the finger
                // to raw 185 puts the view at 185 - 15 - 20 = 150.
                float x = event.getRawX() - touchDownX - offsetX;
                float y = event.getRawY() - touchDownY - offsetY;
                v.setX(x);
                v.setY(y);
                int centerX = (int)(x + blankWidth / 2);
                int centerY = (int)(y + blankHeight / 2);
                // Only the centre's vertical position decides whether the word is over the flow;
                // its x is not checked.
                if (centerY > flowY && centerY < flowY + flowHeight) {
                    hovering = true;
                    touchPoint.set(centerX ,centerY);
                    BlankBounds nearestBlank = findNearestBlank();
                    if (nearestBlank != null) {
                        hoverIndex = nearestBlank.getIndex();
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                } else {
                    hoverIndex = -1;
                    hovering = false;
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // A drop is scored only when released over the flow with a blank chosen; otherwise
                // the word snaps back.
                if (hovering && hoverIndex > -1) {
                    // The word is hidden and moved back to its start so it is in place when
                    // resetState shows it for the next sentence.
                    v.setVisibility(View.GONE);
                    v.setX(touchStartX);
                    v.setY(touchStartY);
                    progressBar.setProgress(currentIndex + 1);
                    BlankWord current = new BlankWord(((TextView)v).getText().toString(), 0);
                    // 表示回答了
                    if (answerIndex == hoverIndex) {
                        current.setAnswerState(1);
                    } else {
                        current.setAnswerState(2);
                    }
                    // Inserting the word and a new blank after the chosen blank keeps blanks at
                    // even positions: B0 W1 B2 W3 B4 with a drop on 2 becomes B0 W1 B2 X3 B4 W5
                    // B6.
                    wordList.add(hoverIndex + 1, current);
                    wordList.add(hoverIndex + 2, new BlankWord("", 1));
                    // The word before the chosen blank, or nothing when the drop was on the first
                    // blank.
                    String prefix = hoverIndex == 0 ? "" : wordList.get(hoverIndex - 1).getText() + " ";
                    // The word after the new blank sits at hoverIndex + 3; when the chosen blank
                    // was the last one, hoverIndex equals size - 3 and there is no following word.
                    String postfix = hoverIndex == wordList.size()-3 ? "" : " " + wordList.get(hoverIndex + 3).getText();
                    StringBuffer builder = new StringBuffer();
                    // 1 空白
                    for (BlankWord word : wordList) {
                        if (word.getType() == 0) {
                            builder.append(word.text + " ");
                        }
                    }
                    String newText = builder.substring(0, builder.length() - 1);
                    String sub = ((TextView) v).getText().toString();
                    String result = prefix + sub + postfix;
                    int indexOfSub = newText.indexOf(result);
                    SpannableString coloredString = new SpannableString(newText);
                    if (answerIndex == hoverIndex) {
                        // Colour for a right answer; the other branch uses the colour for a wrong
                        // one and counts the miss.
                        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#04983f"));
                        coloredString.setSpan(fcs, indexOfSub + prefix.length(), indexOfSub + prefix.length() + sub.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                        soundPool.play(rightSoundId, 1, 1, 0, 0, 1);
                    }
                    else {
                        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#D62119"));
                        coloredString.setSpan(fcs, indexOfSub + prefix.length(), indexOfSub + prefix.length() + sub.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                        wrongCount++;
                        soundPool.play(wrongSoundId, 1, 1, 0, 0, 1);
                    }
                    yourAnswerView.setText(coloredString);
                    answerLayout.setVisibility(View.VISIBLE);
                    nextTopicView.setVisibility(View.VISIBLE);
                    jumpText.setVisibility(View.VISIBLE);
                    if (answers.size() - 1 == currentIndex) {
                        jumpText.setText("完成测试");
                    } else {
                        jumpText.setText("下一题");
                    }
                } else {
                    v.setX(touchStartX);
                    v.setY(touchStartY);
                }
                // Every release ends drag mode and closes the open blank, so each new drag needs
                // another long press.
                dragEnabled = false;
                hoverIndex = -1;
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            // Returning false lets the view handle the events itself, which long-press detection
            // depends on.
            return false;
        });
    }

    void showSentence(String sentence) {
        wordList.clear();
        StringBuffer buffer = new StringBuffer(sentence);
        rightAnswerView.setText(sentence);
        // Each space adds a word, so two spaces in a row produce an empty word.
        int wordCount = 1;
        for (int i = 0; i < sentence.length(); i++) {
            if (sentence.charAt(i) == ' ') {
                wordCount++;
            }
        }
        for (int i = 0; i < wordCount * 2 + 1; i++) {
            if (i % 2 == 0) {
                wordList.add(new BlankWord("", 1));
            } else {
                int index = buffer.indexOf(" ");
                if (index != -1) {
                    wordList.add(new BlankWord(buffer.substring(0, buffer.indexOf(" ")), 0));
                    buffer.delete(0, buffer.indexOf(" ") + 1);
                } else {
                    wordList.add(new BlankWord(buffer.toString(), 0));
                }
            }
        }
        // The size is always odd, so the draw lies in [2, size - 2] and is bumped to an odd word
        // position from 3 upward; the first word is never chosen unless the sentence has one word,
        // where randomInt returns 0 and the bump picks position 1. Example: size 9, draw 4,
        // answerIndex 5, word "red".
        answerIndex = randomInt(2, wordList.size() - 1);
        if (answerIndex % 2 == 0) answerIndex += 1;
        questionView.setText(wordList.get(answerIndex).getText());
        // Removes the blank before the word and then the word, which has shifted into that spot,
        // leaving one blank; with answerIndex 5 the list becomes B I B like B apples B and
        // answerIndex becomes the blank at 4.
        wordList.remove(answerIndex - 1);
        wordList.remove(answerIndex - 1);
        answerIndex -= 1;
    }

    void setupRecycler(View v) {
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        flowLayoutManager = new FlowLayoutManager();
        recyclerView.setLayoutManager(flowLayoutManager);
        // The adapter shares wordList, so changes made in the fragment show after
        // notifyDataSetChanged.
        recyclerView.setAdapter(new WordAdapter(wordList));
    }

    class WordHolder extends RecyclerView.ViewHolder {

        private TextView wordView;

        public WordHolder(View itemView) {
            super(itemView);
            wordView = (TextView) itemView.findViewById(R.id.flow_text);
        }
    }

    class DividerHolder extends RecyclerView.ViewHolder {

        private TextView dividerView;

        public DividerHolder(View itemView) {
            super(itemView);
            dividerView = (TextView) itemView.findViewById(R.id.tv_divider);
        }
    }

    /**
     * The view type is the BlankWord type, so type 0 items get a word holder and every other type
     * a divider holder.
     */
    class WordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<BlankWord> items;

        public WordAdapter(List<BlankWord> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getType();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                return new WordHolder(View.inflate(getMainActivity(), R.layout.flow_item, null));
            } else {
                return new DividerHolder(View.inflate(getMainActivity(), R.layout.flow_divider, null));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BlankWord current = items.get(position);
            if (current != null) {
                if (current.getType() == 0) {
                    TextView wordView = ((FillBlankFragment.WordHolder)holder).wordView;
                    wordView.setText(items.get(position).text);
                    if (current.getAnswerState() == 1) {
                        wordView.setBackground(getResources().getDrawable(R.drawable.shape_green_fram_round));
                        wordView.setTextColor(Color.WHITE);
                    } else if (current.getAnswerState() == 2) {
                        wordView.setBackground(getResources().getDrawable(R.drawable.shape_red_fram_round));
                        wordView.setTextColor(Color.WHITE);
                    } else {
                        wordView.setBackground(getResources().getDrawable(R.drawable.shape_white_fram_round));
                        wordView.setTextColor(Color.parseColor("#444444"));
                    }
                } else {
                    // Only the hovered blank is shown, widened to the dragged word's width,
                    // opening a gap where the word would land; all other blanks stay hidden.
                    if (hoverIndex == position) {
                        TextView dividerView = ((DividerHolder)holder).dividerView;
                        dividerView.setWidth((int)blankWidth);
                        dividerView.setVisibility(View.VISIBLE);
                    } else {
                        ((DividerHolder)holder).dividerView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
}
