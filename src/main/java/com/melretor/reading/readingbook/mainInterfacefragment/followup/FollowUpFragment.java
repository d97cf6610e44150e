/*
 * Runs a read-aloud practice screen. It loads questions from an encrypted XML config for each
 * selected unit and shows them one per page in a gallery-style RecyclerView, where the learner can
 * play the reference clip, record an attempt for oral evaluation and replay that recording.
 * onCreateView builds the shared question list before onActivityCreated wires the list, exit
 * handling, sound effects and Handler, so the adapter always receives a filled list. A single
 * evaluation listener colors the words of each result, computes an accuracy percentage and a 0–5
 * star score, and advances the progress bar. currentIndex names the item being recorded, and the
 * layout manager's scroll lock keeps the learner on that page until evaluation ends.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.followup;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.melretor.reading.readingbook.MyApplication;
import com.melretor.reading.readingbook.R;
import com.melretor.reading.readingbook.a.PlayerManager;
import com.melretor.reading.readingbook.main.MainInterfaceActivity;
import com.melretor.reading.readingbook.mainInterfacefragment.MainActivityFragment;
import com.melretor.reading.readingbook.mainInterfacefragment.MemberPromptPopup;
import com.melretor.reading.readingbook.mainInterfacefragment.fillblank.ResultPopup;
import com.melretor.reading.readingbook.utils.CipherUtils;
import com.blankj.utilcode.util.CloseUtils;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.OnPermissionCallback;
import com.ryan.rv_gallery.GalleryRecyclerView;
import com.tencent.taisdk.TAIError;
import com.tencent.taisdk.TAIOralEvaluation;
import com.tencent.taisdk.TAIOralEvaluationCallback;
import com.tencent.taisdk.TAIOralEvaluationData;
import com.tencent.taisdk.TAIOralEvaluationListener;
import com.tencent.taisdk.TAIOralEvaluationParam;
import com.tencent.taisdk.TAIOralEvaluationRet;
import com.willy.ratingbar.ScaleRatingBar;

import es.dmoral.toasty.Toasty;

import info.abdolahi.CircularMusicProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;

public class FollowUpFragment extends MainActivityFragment
{
    /**
     * Gallery list of question pages; assigned in onCreateView and again in setupRecyclerView from
     * the same view id.
     */
    GalleryRecyclerView recyclerView;
    /**
     * Position of the item whose recording or evaluation is in flight; the evaluation listener and
     * stop callbacks read this field rather than any index captured when they were created.
     */
    int currentIndex;
    /**
     * Max is set to the number of questions in onCreateView; progress is the count of items whose
     * score is no longer -1.
     */
    ProgressBar progressBar;
    /**
     * Selects which XML tags loadQuestionSet reads: 0 reads the "phrase" set, 1 the "Word" set, 2
     * both (Word first, then phrase).
     */
    private int mode = 0;
    /**
     * Stays null until parseQuestionXml first runs; the same list instance is handed to the
     * adapter, so changing an item and calling notifyItemChanged is enough to refresh its page.
     */
    List<QuestionItem> questions = null;
    private TAIOralEvaluation evaluator;
    /**
     * Passed unchanged into every evaluation request as the scoring coefficient.
     */
    float scoreCoeff = 2.8f;
    /**
     * Plays short effects; the four ids below are filled by load calls in onActivityCreated and
     * used after evaluations and in the result popup.
     */
    SoundPool soundPool;
    int rightSoundId;
    int wrongSoundId;
    int victorySoundId;
    int failedSoundId;
    /**
     * Created on the main thread in onActivityCreated; stopRunnable is the pending auto-stop for
     * the current recording and is removed when the learner stops manually.
     */
    Handler handler = null;
    Runnable stopRunnable = null;

    /**
     * Caches the views of one question page so onBindViewHolder and the click handlers don't look
     * them up again.
     */
    class QuestionViewHolder extends RecyclerView.ViewHolder
    {
        private TextView numberingText;//题号
        private TextView problemText;//题目
        private TextView chineseText;//中文注释
        private ScaleRatingBar ratingBar;//评分
        private CircularMusicProgressBar recordingButton;//录音
        private View playButton;//播放原文
        private View playbackButton;//播放录音
        private TextView promptText;//提示
        private TextView correctRateText;//正确率
        private TextView valuationReport;//查看测评报告
        private NestedScrollView scrollView;//正确率滚动窗

        public QuestionViewHolder(View view)
        {
            super(view);
            numberingText = view.findViewById(R.id.numbering_text);//题号
            problemText = view.findViewById(R.id.problem_text);//题目
            chineseText = view.findViewById(R.id.chinese_text);//中文注释
            ratingBar = view.findViewById(R.id.ScaleRatingBar);//评分
            recordingButton = view.findViewById(R.id.recording_button);//录音
            playButton = view.findViewById(R.id.play_button);//播放原文
            playbackButton = view.findViewById(R.id.playback_button);//播放录音
            promptText = view.findViewById(R.id.prompt_text);//提示
            correctRateText = view.findViewById(R.id.correct_rate);//正确率
            valuationReport = view.findViewById(R.id.valuation_report);//查看测评报告
            scrollView = view.findViewById(R.id.NestedScrollView);//正确率滚动窗

        }

        public TextView getCorrectRateText()
        {
            return correctRateText;
        }

        public TextView getNumberingText()
        {
            return numberingText;
        }

        public View getPlayButton()
        {
            return playButton;
        }

        public View getPlaybackButton()
        {
            return playbackButton;
        }

        public TextView getChineseText()
        {
            return chineseText;
        }

        public TextView getProblemText()
        {
            return problemText;
        }

        public TextView getPromptText()
        {
            return promptText;
        }

        public CircularMusicProgressBar getRecordingButton()
        {
            return recordingButton;
        }

        public ScaleRatingBar getRatingBar()
        {
            return ratingBar;
        }

        public NestedScrollView getScrollView()
        {
            return scrollView;
        }

        public TextView getValuationReport()
        {
            return valuationReport;
        }
    }

    /**
     * Binds each QuestionItem to a page and routes its buttons to the fragment's play, record and
     * playback methods using the bound position.
     */
    class QuestionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        List<QuestionItem> items;


        public QuestionAdapter(List<QuestionItem> items)
        {
            this.items = items;
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
        {
            // The cast holds because onCreateViewHolder only ever creates QuestionViewHolder
            // instances.
            final QuestionViewHolder viewHolder = (QuestionViewHolder) holder;
            viewHolder.getNumberingText().setText(String.valueOf(position + 1));
            viewHolder.getProblemText().setText(items.get(position).getText());
            viewHolder.getChineseText().setText(items.get(position).getChinese());
            // The score is -1 until the item is evaluated and 0–5 afterwards.
            viewHolder.getRatingBar().setRating(items.get(position).getScore());
            viewHolder.getCorrectRateText().setText(items.get(position).getFeedback());
            viewHolder.getPromptText().setText(items.get(position).getNote());
            // Every bind resets the record icon to idle; this is how notifyItemChanged after an
            // evaluation clears the waiting icon set when recording stopped.
            viewHolder.getRecordingButton().setImageDrawable(getResources().getDrawable(R.drawable.recording));

            // completed is only set on the last item, once every question has a score, so only
            // that page shows the report link.
            if (items.get(position).isCompleted())//题有完成设置查看报告可见
            {
                viewHolder.getValuationReport().setVisibility(View.VISIBLE);
            } else
            {
                viewHolder.getValuationReport().setVisibility(View.INVISIBLE);
            }

            viewHolder.getValuationReport().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showResultDialog();
                }
            });

            // When the feedback content is taller than its scroll window, pressing it locks the
            // list's vertical scrolling so a drag scrolls the feedback instead of changing page;
            // lifting the finger unlocks it. Returning false lets NestedScrollView still handle
            // the event.
            viewHolder.getScrollView().setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    NestedScrollView sv = (NestedScrollView) v;
                    if (sv.getChildAt(0).getHeight() > sv.getHeight()) // 控件中内容高度 > 控件高度
                    {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) // 手指按下时
                        {
                            // 禁用 父控件的滑动事件
                            ((ScrollControlLayoutManager) recyclerView.getLayoutManager()).setScrollEnabled(false);
                        } else if (event.getAction() == MotionEvent.ACTION_UP) // 手指松开时
                        {
                            // 恢复 父控件的滑动
                            ((ScrollControlLayoutManager) recyclerView.getLayoutManager()).setScrollEnabled(true);
                        }

                    }
                    return false;
                }
            });

            viewHolder.getPlayButton().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    playReferenceAudio(position);//播放原音
                }
            });

            viewHolder.getRecordingButton().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The same button both starts and stops recording; startRecording decides
                    // which by asking the evaluator whether it is recording.
                    startRecording(viewHolder.getPromptText(), position);//开始或停止录音并评测
                }
            });

            viewHolder.getPlaybackButton().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    playRecording(position);//播放录音
                }
            });

            // Shrinks the button to 75% while pressed and restores it on release or cancel;
            // returning false leaves the click listener in charge of the action.
            viewHolder.getPlayButton().setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    Log.d("onTouch",Integer.toString(event.getAction()));
                    if(event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        v.setScaleX(0.75f);
                        v.setScaleY(0.75f);
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP||event.getAction() == MotionEvent.ACTION_CANCEL)
                    {
                        v.setScaleX(1f);
                        v.setScaleY(1f);
                    }
                    return false;
                }
            });

            // Same press feedback as the play button, applied to the recording playback button.
            viewHolder.getPlaybackButton().setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if(event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        v.setScaleX(0.75f);
                        v.setScaleY(0.75f);
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP||event.getAction() == MotionEvent.ACTION_CANCEL)
                    {
                        v.setScaleX(1f);
                        v.setScaleY(1f);
                    }
                    return false;
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Inflated without attaching to the parent, as RecyclerView requires; the returned
            // holder is always the QuestionViewHolder cast back in onBindViewHolder.
            return new QuestionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.follow_up_problem_recycle_item, parent, false));
        }
    }

    /**
     * Vertical LinearLayoutManager whose scrolling can be switched off; the feedback touch
     * listener and setItemControlsEnabled toggle it to pin the current page.
     */
    class ScrollControlLayoutManager extends LinearLayoutManager
    {
        private boolean scrollEnabled = true;


        public ScrollControlLayoutManager(Context context, int orientation, boolean reverseLayout)
        {
            super(context, orientation, reverseLayout);
        }

        public void setScrollEnabled(boolean flag) {
            this.scrollEnabled = flag;
        }

        @Override
        public boolean canScrollVertically()
        {
            // Scrolling is allowed only when both the flag and the base manager allow it.
            return scrollEnabled && super.canScrollVertically();
        }


    }

    /**
     * One practice sentence or word. text is a mutable SpannableString whose color spans carry the
     * per-word evaluation; startTime and endTime bound the clip in the reference audio and their
     * difference is also used as milliseconds for recording timing.
     */
    class QuestionItem
    {
        private SpannableString text;
        private String chinese;
        private String audioName;
        private int startTime;
        private int endTime;
        private int score;
        private boolean completed;//是否已完成
        private SpannableString feedback = new SpannableString("");
        private String note = "";
        private String recordingPath;

        /**
         * score -1 means not yet evaluated and an empty recordingPath means nothing recorded;
         * later code tests both sentinels.
         */
        public QuestionItem(SpannableString text, String chinese, String audioName, int startTime, int endTime, int id)
        {
            this.text = text;
            this.chinese = chinese;
            this.audioName = audioName;
            this.startTime = startTime;
            this.endTime = endTime;
            this.score = -1;
            this.completed = false;
            this.recordingPath = "";
        }

        public String getRecordingPath()
        {
            return recordingPath;
        }

        public String getChinese()
        {
            return chinese;
        }

        public SpannableString getFeedback()
        {
            return feedback;
        }

        public int getEndTime()
        {
            return endTime;
        }

        public String getAudioName()
        {
            return audioName;
        }

        public String getNote()
        {
            return note;
        }

        public int getScore()
        {
            return score;
        }

        public boolean isCompleted()
        {
            return completed;
        }

        public SpannableString getText()
        {
            return text;
        }

        public int getStartTime()
        {
            return startTime;
        }

        public void setRecordingPath(String recordingPath)
        {
            this.recordingPath = recordingPath;
        }

        public void setFeedback(SpannableString feedback)
        {
            this.feedback = feedback;
        }

        public void setScore(int score)
        {
            this.score = score;
        }

        public void setCompleted(boolean completed)
        {
            this.completed = completed;
        }
    }

    /**
     * The list holds one flag per unit; onCreateView loads unit "Uint" + (i + 1) for each position
     * i whose flag is 1.
     */
    public static FollowUpFragment newInstance(ArrayList<Integer> selectedUintList)
    {
        FollowUpFragment fragment = new FollowUpFragment();
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList("selectedUintList", selectedUintList);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Runs from onActivityCreated, after onCreateView has built questions, so the adapter gets the
     * full list; the GalleryRecyclerView settings give one-page-at-a-time paging with a wide item
     * spacing.
     */
    void setupRecyclerView()
    {
        recyclerView = (GalleryRecyclerView) getView().findViewById(R.id.follow_up_question_recycle);
        recyclerView.setLayoutManager(new ScrollControlLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(new QuestionAdapter(questions));
        recyclerView.setFlingSpeed(9000); //设置滑动速度
        recyclerView.initPageParams(0, 40);//设置页景有效宽度和页景间隔此处设置为40
        recyclerView.setScaleFactor(0.1f); // 设置图片缩放比例，0~1 之间
        recyclerView.setOverlapPosition(0);//设置子项叠加位置
        recyclerView.setItemCenter(false);//子项是否居中,默认是不居中的
        recyclerView.setItemSpacing(2000);//设置未滑动时图片和图片之间的距离。如果上边设置了padding的话，recyclerView会撑开此处设置的无效了
        recyclerView.setEdgeMargin(0);//设置边距，如果没有设置padding时设置此项，recyclerView会撑开
        recyclerView.enableScaleAnimation();//设置后子项有动画,按原来的效果就不要在加这段代码了
        // When the list settles after a scroll, any playing audio is stopped so sound from the
        // previous page does not carry over.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE)    // 当不滚动时
                {
                    PlayerManager.getInstance().stop();
                }
            }
        });
    }

    /**
     * Stops whatever is playing, then plays the saved attempt at normal speed and pitch; an item
     * with no recording (empty path) just stays silent.
     */
    void playRecording(int index)
    {
        PlayerManager.getInstance().stop();
        if (!questions.get(index).getRecordingPath().equals(""))
        {
            PlayerManager.getInstance().setPlaybackParameters(1f, 1f);
            PlayerManager.getInstance().play(questions.get(index).getRecordingPath(), 0, 0);
        }
    }

    /**
     * Toggles recording for the item at index. It returns early with a warning when the
     * application's count is 0. On first use it creates the evaluator and its result listener
     * once; later calls reuse it. If a recording is running it stops it manually, otherwise it
     * starts a new recording and evaluation.
     */
    void startRecording(final TextView promptText, final int index)
    {
        if(((MyApplication) getMainActivity().getApplication()).getCount() == 0)
        {
            Toasty.warning(getContext(),"请先登陆账号以及开通会员服务再使用哦",Toast.LENGTH_SHORT).show();
            return;
        }
        // Set before starting or stopping so the shared listener and callbacks apply results to
        // this item.
        currentIndex = index;
        if (evaluator == null)
        {
            evaluator = new TAIOralEvaluation();
            evaluator.setListener(new TAIOralEvaluationListener()
            {
                @Override
                public void onEvaluationData(final TAIOralEvaluationData taiOralEvaluationData, final TAIOralEvaluationRet taiOralEvaluationRet, final TAIError taiError)
                {
                    // The listener updates views and question state, so its work is posted to the
                    // UI thread.
                    getMainActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // On an error, rebinding the page restores the idle icon and texts,
                            // and the controls are unlocked so the learner can try again.
                            if (taiError.code != 0) {
                                Toasty.warning(getContext(),"" ,Toast.LENGTH_SHORT)
                                        .show();
                                recyclerView.getAdapter().notifyItemChanged(currentIndex);
                                setItemControlsEnabled(currentIndex, true);
                                return;
                            }
                            // Only the final result (bEnd) carries the complete audio and word
                            // list, so scoring waits for it.
                            if (taiOralEvaluationData.bEnd && taiError.code == 0)
                            {
                                try
                                {
                                    // The recorded bytes go to a temp file whose path
                                    // playRecording later uses; if writing fails the previous path
                                    // is kept.
                                    File tempFile = File.createTempFile("recoud" + currentIndex, ".mp3");
                                    FileOutputStream fos = new FileOutputStream(tempFile);
                                    fos.write(taiOralEvaluationData.audio);
                                    fos.close();
                                    questions.get(currentIndex).setRecordingPath(tempFile.getAbsolutePath());
                                } catch (Exception e)
                                {
                                    e.printStackTrace();
                                }

                                // The whole text is first painted in the read color; words found
                                // and scored above 60 are painted over below, so missing or weak
                                // words stay in this color.
                                questions.get(currentIndex).getText().setSpan(new ForegroundColorSpan(getResources().getColor(R.color.read)), 0, questions.get(currentIndex).getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                // Walks the returned words. matchTag 2 counts as a word with no
                                // accuracy added, pulling the average down. matchTag 0 words are
                                // searched in the lowercased text from idx onward so repeats map
                                // to later occurrences, e.g. in "i see. i do." "i" is at 0, "see"
                                // at 2, and the second "i" is then found at 7. Other tags are
                                // ignored.
                                double accuracySum = 0;
                                int countedWords = 0;
                                int idx = 0;
                                for (int i = 0; i < taiOralEvaluationRet.words.size(); i++)
                                {

                                    if (taiOralEvaluationRet.words.get(i).matchTag == 2)
                                    {
                                        countedWords = countedWords + 1;
                                        continue;
                                    }
                                    if (taiOralEvaluationRet.words.get(i).matchTag == 0)
                                    {
                                        int j = 0;
                                        j = questions.get(currentIndex).getText().toString().toLowerCase().indexOf(taiOralEvaluationRet.words.get(i).word, idx);
                                        if (j != -1)
                                        {
                                            accuracySum = accuracySum + taiOralEvaluationRet.words.get(i).pronAccuracy;
                                            countedWords = countedWords + 1;
                                            idx = j + 1;
                                            // Above 85 the word is teal, above 60 up to 85 orange,
                                            // and 60 or below it keeps the read color; any
                                            // punctuation right after the word takes the same
                                            // color.
                                            if (taiOralEvaluationRet.words.get(i).pronAccuracy > 85.0f) {
                                                questions.get(currentIndex).getText().setSpan(new ForegroundColorSpan(getResources().getColor(R.color.teal)), j, j + taiOralEvaluationRet.words.get(i).word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                colorPunctuation(questions.get(currentIndex).getText(), j + taiOralEvaluationRet.words.get(i).word.length(), R.color.teal);

                                            }
                                            else if (taiOralEvaluationRet.words.get(i).pronAccuracy > 60.0f && taiOralEvaluationRet.words.get(i).pronAccuracy <= 85.0f) {
                                                questions.get(currentIndex).getText().setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), j, j + taiOralEvaluationRet.words.get(i).word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                colorPunctuation(questions.get(currentIndex).getText(), j + taiOralEvaluationRet.words.get(i).word.length(), R.color.orange);
                                            }
                                        }

                                    }
                                }
                                // Mean accuracy over counted words, e.g. accuracies 90 and 70 plus
                                // one matchTag 2 word give 160 / 3 = 53.3; with no counted words
                                // the result is 0.
                                double suggestedScore;
                                if (countedWords == 0)
                                    suggestedScore = 0;
                                else
                                    suggestedScore = accuracySum / countedWords;
                                // The label "准确率：" is four characters, which is why the spans
                                // below start at 4 and color only the number.
                                questions.get(currentIndex).setFeedback(new SpannableString("准确率：" + String.format("%.1f",suggestedScore) + "%"));

                                // Above 80 plays the right sound in teal; 60 to 80 and below 60
                                // both play the wrong sound, in orange and the read color
                                // respectively.
                                if (suggestedScore > 80) {
                                    soundPool.play(rightSoundId, 1, 1, 0, 0, 1);
                                    questions.get(currentIndex).getFeedback().setSpan(new ForegroundColorSpan(getResources().getColor(R.color.teal)), 4, questions.get(currentIndex).getFeedback().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } else if (suggestedScore >= 60 && suggestedScore <= 80) {
                                    soundPool.play(wrongSoundId, 1, 1, 0, 0, 1);
                                    questions.get(currentIndex).getFeedback().setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 4, questions.get(currentIndex).getFeedback().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } else if (suggestedScore < 60) {
                                    soundPool.play(wrongSoundId, 1, 1, 0, 0, 1);
                                    questions.get(currentIndex).getFeedback().setSpan(new ForegroundColorSpan(getResources().getColor(R.color.read)), 4, questions.get(currentIndex).getFeedback().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }


                                // Stars: above 90 gives 5; otherwise the score is truncated to int
                                // and integer-divided by 20, e.g. 85.4 → 85 / 20 = 4, 90 → 4, 59.9
                                // → 2.
                                if (suggestedScore > 90)
                                    questions.get(currentIndex).setScore(5);
                                else
                                    questions.get(currentIndex).setScore((int) suggestedScore / 20);


                                // Rebinding shows the new rating, feedback and colored text, and
                                // resets the record icon.
                                recyclerView.getAdapter().notifyItemChanged(currentIndex);
                                // Counts items whose score is no longer -1; when all are scored,
                                // the last item is marked completed so its report link appears.
                                int numberOfScoredItems = 0;

                                for (int i = 0; i < questions.size(); i++)
                                    if (questions.get(i).getScore() != -1)
                                        numberOfScoredItems++;

                                progressBar.setProgress(numberOfScoredItems);

                                if (numberOfScoredItems == questions.size()) {
                                    questions.get(questions.size() - 1).setCompleted(true);
                                    recyclerView.getAdapter().notifyItemChanged(questions.size() - 1);
                                }
                                // Evaluation is finished, so page scrolling and the play buttons
                                // are unlocked again.
                                setItemControlsEnabled(currentIndex, true);
                            }

                        }
                    });
                }
            });
        }

        // Manual stop: cancels the pending auto-stop, resets the progress ring, shows the waiting
        // icon and prompt while the final result arrives through the listener, and on a stop error
        // warns and unlocks the controls.
        if (evaluator.isRecording())
        {
            evaluator.stopRecordAndEvaluation(new TAIOralEvaluationCallback()
            {
                @Override
                public void onResult(final TAIError taiError)
                {
                    getMainActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            handler.removeCallbacks(stopRunnable);

                            ((CircularMusicProgressBar) recyclerView.getLayoutManager().findViewByPosition(currentIndex).findViewById(R.id.recording_button)).setValueWithNoAnimation(0f);
                            ((CircularMusicProgressBar) recyclerView.getLayoutManager().findViewByPosition(currentIndex).findViewById(R.id.recording_button)).setImageDrawable(getResources().getDrawable(R.drawable.recording_wait));
                            ((TextView) recyclerView.getLayoutManager().findViewByPosition(currentIndex).findViewById(R.id.prompt_text)).setText("评测中请稍等");

                            if (taiError.code != 0)
                            {
                                Toasty.warning(getMainActivity(),"录音失败！",Toast.LENGTH_SHORT, true).show();
                                setItemControlsEnabled(currentIndex, true);
                            }
                        }
                    });
                }
            });

        } else
        {
            // Locks scrolling and the play buttons (which also stops playback) before recording,
            // so the page cannot change while currentIndex points at it.
            setItemControlsEnabled(index, false);
            final TAIOralEvaluationParam oralEvaluationParam = new TAIOralEvaluationParam();
            oralEvaluationParam.context = getContext();
            // Each attempt gets a fresh random session id.
            oralEvaluationParam.sessionId = UUID.randomUUID().toString();
            oralEvaluationParam.appId = CipherUtils.decryptString(""); // 接入腾讯口语评测服务
            oralEvaluationParam.secretId = CipherUtils.decryptString("");
            oralEvaluationParam.secretKey = CipherUtils.decryptString("");
            oralEvaluationParam.workMode = 1;
            oralEvaluationParam.evalMode = 2;
            oralEvaluationParam.storageMode = 1;
            oralEvaluationParam.fileType = 3;
            oralEvaluationParam.serverType = 0;
            oralEvaluationParam.scoreCoeff = scoreCoeff;
            // The reference text is the plain question text, the same string the listener later
            // searches in lowercase.
            oralEvaluationParam.refText = questions.get(index).getText().toString();
            evaluator.startRecordAndEvaluation(oralEvaluationParam, new TAIOralEvaluationCallback()
            {
                @Override
                public void onResult(final TAIError taiError)
                {
                    getMainActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // On a successful start the record ring animates from 0 to 100 over
                            // 1.2 times the clip length, e.g. a 2000 ms clip gives a 2400 ms
                            // animation.
                            if (taiError.code == 0)
                            {
                                final CircularMusicProgressBar bar = (CircularMusicProgressBar) recyclerView.getLayoutManager().findViewByPosition(currentIndex).findViewById(R.id.recording_button);
                                bar.setValueWithNoAnimation(0f);
                                bar.setValueWithAnimation(100, (questions.get(currentIndex).getEndTime() - questions.get(currentIndex).getStartTime()) * 6 / 5);
                                ((TextView) recyclerView.getLayoutManager().findViewByPosition(currentIndex).findViewById(R.id.prompt_text)).setText("录音中");

                                // Auto-stop: after the clip length plus 500 ms (2500 ms in the
                                // example above) recording is stopped with the same icon and
                                // prompt changes as a manual stop; the result then arrives through
                                // the listener.
                                stopRunnable = new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        getMainActivity().runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                evaluator.stopRecordAndEvaluation(new TAIOralEvaluationCallback()
                                                {
                                                    @Override
                                                    public void onResult(TAIError taiError)
                                                    {
                                                        bar.setValueWithNoAnimation(0f);
                                                        ((CircularMusicProgressBar) recyclerView.getLayoutManager().findViewByPosition(currentIndex).findViewById(R.id.recording_button)).setImageDrawable(getResources().getDrawable(R.drawable.recording_wait));
                                                        ((TextView) recyclerView.getLayoutManager().findViewByPosition(currentIndex).findViewById(R.id.prompt_text)).setText("评测中请稍等");

                                                        if (taiError.code != 0)
                                                        {
                                                            Toasty.error(getMainActivity(), "录音失败！", Toast.LENGTH_SHORT, true).show();
                                                            setItemControlsEnabled(currentIndex, true);
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    }
                                };
                                handler.postDelayed(stopRunnable, questions.get(currentIndex).getEndTime() - questions.get(currentIndex).getStartTime() + 500);
                            } else
                            {
                                // Recording failed to start, so the page is unlocked again.
                                setItemControlsEnabled(currentIndex, true);
                                Toasty.warning(getMainActivity().getApplicationContext(),"",Toast.LENGTH_SHORT, true).show();
                            }
                        }
                    });
                }
            });
        }

    }

    /**
     * Builds the result popup. A question passes only with a score of 5, e.g. 7 of 10 gives
     * "达标：7题", 70%, a 3.5-star rating and the failed sound. Redo resets every item to unscored,
     * paints its text black, refreshes the list, returns to the first page and clears the
     * progress; Back closes the popup and pops one back stack entry.
     */
    void showResultDialog()
    {
        final ResultPopup popup = new ResultPopup(getContext());
        int pass = 0;
        for (int i = 0; i < questions.size(); i++)
            if (questions.get(i).getScore() == 5)
                pass++;

        popup.getCorrectTopicView().setText("达标：" + pass + "题");
        popup.getWrongTopicView().setText("未达标：" + (questions.size() - pass) + "题");
        // Float division avoids integer 0 and the cast truncates, e.g. 2 of 3 gives 66.
        int percentage = (int) ((pass / (float) questions.size()) * 100.0f);
        popup.getCorrectRateView().setText("正确率 " + percentage + "%");
        popup.getRatingBar().setRating(pass / (float) questions.size() * 5.0f);
        popup.getRedoView().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                for (int i = 0; i < questions.size(); i++)
                {
                    questions.get(i).setCompleted(false);
                    questions.get(i).setScore(-1);
                    questions.get(i).setFeedback(new SpannableString(""));
                    questions.get(i).setRecordingPath("");
                    questions.get(i).getText().setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)), 0, questions.get(i).getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                recyclerView.getAdapter().notifyDataSetChanged();
                recyclerView.scrollToPosition(0);
                progressBar.setProgress(0);
                popup.dismiss();
            }
        });
        popup.getBackView().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                popup.dismiss();
                getFragmentManager().popBackStack();
            }
        });
        popup.showPopupWindow();
        // percentage is an int, so above 79 means 80% or more earns the victory sound.
        if(percentage>79)
        {
            soundPool.play(victorySoundId,1,1,0,0,1);
        }
        else
        {
            soundPool.play(failedSoundId,1,1,0,0,1);
        }
    }

    public int getMode()
    {
        return mode;
    }

    /**
     * Tag names are the set name plus a suffix chosen by mode; in mode 2 the Word items are
     * appended before the phrase items in the same list.
     */
    void loadQuestionSet(String setName)
    {
        if (getMode() == 0)
            parseQuestionXml(setName + "phrase");
        else if (getMode() == 1)
            parseQuestionXml(setName + "Word");
        else if (getMode() == 2)
        {
            parseQuestionXml(setName + "Word");
            parseQuestionXml(setName + "phrase");

        }
    }

    /**
     * Stops current playback, then plays only this item's slice of the unit audio file under the
     * textbook folder; if the folder is unknown or the file is absent nothing plays.
     */
    void playReferenceAudio(int index)
    {
        PlayerManager.getInstance().stop();

        String folderPath = getMainActivity().getTextbookFolder();
        if (folderPath != null && MainInterfaceActivity.fileExists(folderPath + "soud/" + questions.get(index).getAudioName() + ".data"))
        {
            PlayerManager.getInstance().play(folderPath + "soud/" + questions.get(index).getAudioName() + ".data", questions.get(index).getStartTime(), questions.get(index).getEndTime());
            PlayerManager.getInstance().setPlaybackParameters(1f, 1f);
        }

    }

    /**
     * Reads the encrypted follow_up config and appends one QuestionItem for each start tag inside
     * the element named setName. If the config is missing it warns, pops the whole back stack and
     * returns false. Otherwise it returns true, including when the tag is not found or parsing
     * throws, in which case items added before the error remain.
     */
    boolean parseQuestionXml(String setName)
    {
        if (questions == null)
            questions = new ArrayList<>();

        String folderPath = getMainActivity().getTextbookFolder();
        if(folderPath == null || !MainInterfaceActivity.fileExists(folderPath+"test_configuration/follow_up"))
        {
            Toasty.warning(getMainActivity(),"文件丢失请重新下载哦！").show();
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return false;
        }
        FileInputStream fis = null;
        InputStream decryptedStream = null;
        try
        {
            fis = new FileInputStream(new File(folderPath+"test_configuration/follow_up"));
            decryptedStream = CipherUtils.decryptInputStream(fis);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(decryptedStream, "UTF-8");
            int evtType = parser.getEventType();
            while (evtType != XmlPullParser.END_DOCUMENT)
            {
                switch (evtType)//判断事件类型
                {
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        if (setName.equals(tag))
                        {
                            // every start tag inside the set is one question, until the set's end tag
                            while (true)
                            {
                                // Only start tags create items; question end tags are skipped, and
                                // the set's own end tag closes the streams and returns.
                                int event = parser.next();
                                if (event == XmlPullParser.START_TAG)
                                {
                                    // Attributes are read by position (0 text, 1 Chinese note, 2
                                    // audio name, 3 start, 4 end), so their order in the file
                                    // matters; a non-numeric time throws to the outer catch.
                                    QuestionItem question = new QuestionItem(new SpannableString(parser.getAttributeValue(0)), parser.getAttributeValue(1), parser.getAttributeValue(2), Integer.parseInt(parser.getAttributeValue(3)), Integer.parseInt(parser.getAttributeValue(4)), questions.size());
                                    questions.add(question);
                                    continue;
                                }

                                if (event == XmlPullParser.END_TAG && setName.equals(parser.getName()))
                                {
                                    decryptedStream.close();
                                    fis.close();
                                    return true;
                                }
                            }
                        }
                        break;
                }
                evtType = parser.next();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // Closes the streams on paths that did not return early.
        CloseUtils.closeIOQuietly(decryptedStream, fis);
        return true;
    }

    /**
     * Asks for microphone permission each time the fragment starts, with different warnings for a
     * permanent refusal and an ordinary denial.
     */
    public void requestRecordPermission()
    {
        XXPermissions permissionsAsker = XXPermissions.with(getContext());
        permissionsAsker.permission("android.permission.RECORD_AUDIO");
        permissionsAsker.request(new OnPermissionCallback()
        {

            @Override
            public void onGranted(List<String> granted, boolean all)
            {
                if (!all)
                {
                    Toasty.warning(getContext(), "",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onDenied(List<String> denied, boolean never)
            {
                if (never)
                {
                    Toasty.warning(getMainActivity().getApplicationContext(), "被永久拒绝授权，请手动授予权限",Toast.LENGTH_SHORT).show();
                } else
                    Toasty.error(getMainActivity().getApplicationContext(), "获取权限失败",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Locks or unlocks the list's scrolling and the play and playback buttons of one page; locking
     * also stops playback. The page at index must currently be laid out, since its views are
     * looked up by position.
     */
    public void setItemControlsEnabled(int index, boolean flag)
    {
        if (flag)
        {
            ((ScrollControlLayoutManager) recyclerView.getLayoutManager()).setScrollEnabled(true);
            ((TextView) recyclerView.getLayoutManager().findViewByPosition(index).findViewById(R.id.play_button)).setEnabled(true);
            ((TextView) recyclerView.getLayoutManager().findViewByPosition(index).findViewById(R.id.playback_button)).setEnabled(true);
        } else
        {
            PlayerManager.getInstance().stop();
            ((ScrollControlLayoutManager) recyclerView.getLayoutManager()).setScrollEnabled(false);
            ((TextView) recyclerView.getLayoutManager().findViewByPosition(index).findViewById(R.id.play_button)).setEnabled(false);
            ((TextView) recyclerView.getLayoutManager().findViewByPosition(index).findViewById(R.id.playback_button)).setEnabled(false);
        }
    }

    /**
     * Runs after onCreateView, so getView() is available to setupExitHandling and
     * setupRecyclerView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setupExitHandling();
        setupRecyclerView();

        AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        // Two streams let an effect overlap another; the returned ids are what later play calls
        // use.
        soundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(audioAttributes).build();
        rightSoundId = soundPool.load(getContext(), R.raw.right_answer, 1);
        wrongSoundId = soundPool.load(getContext(), R.raw.wrong_answer, 1);
        victorySoundId = soundPool.load(getContext(), R.raw.victory, 1);
        failedSoundId = soundPool.load(getContext(), R.raw.failed, 1);
        // Created here on the main thread, so the auto-stop runnable posted to it runs on the UI
        // thread.
        handler = new Handler();
    }

    /**
     * Inflates the page, builds the question list from the unit flags and sizes the progress bar
     * before the view is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_follow_up, container, false);
        recyclerView = (GalleryRecyclerView) view.findViewById(R.id.follow_up_question_recycle);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Each flag set to 1 loads its unit, e.g. [0, 1, 1] loads Uint2 and Uint3 in that order.
        ArrayList<Integer> selectedUintList = getArguments().getIntegerArrayList("selectedUintList");
        for (int i = 0; i < selectedUintList.size(); i++)
        {
            if (selectedUintList.get(i) == 1)
            {
                loadQuestionSet("Uint" + (i + 1));
            }
        }
        // One progress step per question.
        progressBar.setMax(questions.size());
        return view;
    }

    /**
     * Frees the gallery list, the sound pool and any playing audio when the fragment is destroyed.
     */
    @Override
    public void onDestroy()
    {

        super.onDestroy();
        if (recyclerView != null)
            recyclerView.release();
        soundPool.release();
        PlayerManager.getInstance().stop();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        requestRecordPermission();
    }

    /**
     * The close icon and the back key both show the same exit confirmation. Confirming is refused
     * while a recording is running; otherwise the evaluation listener is detached so late results
     * don't touch the views, and the whole back stack is popped.
     */
    void setupExitHandling()
    {
        getView().findViewById(R.id.close_ico).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final MemberPromptPopup popup = new MemberPromptPopup(getMainActivity());
                popup.getTitleView().setText("你确定要退出吗？");
                popup.getMessageView().setText("此次测试中的所有进度都将丢失哦！");
                popup.getConfirmTextView().setText("退出");
                popup.getConfirmButton().setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        popup.dismiss();

                        if (evaluator != null)
                        {
                            if (evaluator.isRecording())
                            {
                                Toasty.warning(getMainActivity(),"请等待本次测评完成再退出", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            evaluator.setListener(null);
                        }
                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                });
                popup.showPopupWindow();
            }
        });
        // The root view must be focusable and focused to receive the back key through its key
        // listener.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only the key-up of back is handled and consumed; every other key passes through.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                {
                    final MemberPromptPopup popup = new MemberPromptPopup(getMainActivity());
                    popup.getTitleView().setText("你确定要退出吗？");
                    popup.getMessageView().setText("此次测试中的所有进度都将丢失哦！");
                    popup.getConfirmTextView().setText("退出");
                    popup.getConfirmButton().setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            popup.dismiss();

                            if (evaluator != null)
                            {
                                if (evaluator.isRecording())
                                {
                                    Toasty.warning(getMainActivity(),"请等待本次测评完成再退出", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                evaluator.setListener(null);
                            }
                            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    });
                    popup.showPopupWindow();

                    return true;
                } else
                    return false;
            }
        });
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    /**
     * If the character at location is one of , . ? ! it gets the given color, e.g. for "see." a
     * word ending at index 5 colors the '.' there; a location equal to the text length means the
     * word ended the text, so nothing is colored.
     */
    public void colorPunctuation(SpannableString spannable, int location, int color)
    {
        if (spannable.length() == location)
            return;

        if (spannable.charAt(location) == ',' || spannable.charAt(location) == '.' || spannable.charAt(location) == '?' || spannable.charAt(location) == '!')
        {
            spannable.setSpan(new ForegroundColorSpan(getResources().getColor(color)), location, location + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

}
