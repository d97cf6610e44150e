/*
 * Runs a spelling drill over words read from an encrypted XML file for the chosen units: each
 * selected word gets a prompt sound, its spoken audio, each letter highlighted and sounded, then
 * the word again. Playback is a chain: schedulePlayback posts playRunnable on a Handler, the
 * runnable starts one clip and advances playState, and onPlaybackEnded calls schedulePlayback for
 * the next step. The play button flips playing and calls animateButtons, whose start animation
 * begins the chain and whose stop animation calls resetPlayback. The answer popup shares the words
 * list, so toggling selected there changes what is played and the progress maximum.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.dictation.popup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.melretor.reading.readingbook.R;
import com.melretor.reading.readingbook.main.MainInterfaceActivity;
import com.melretor.reading.readingbook.utils.CipherUtils;
import com.melretor.reading.readingbook.a.PlayerListener;
import com.melretor.reading.readingbook.a.PlayerManager;
import com.melretor.reading.readingbook.mainInterfacefragment.MainActivityFragment;
import com.melretor.reading.readingbook.mainInterfacefragment.MemberPromptPopup;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.blankj.utilcode.util.CloseUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import es.dmoral.toasty.Toasty;
import razerdp.basepopup.BasePopupWindow;

/**
 * Registers itself as a PlayerManager listener in onCreateView so that onPlaybackEnded can drive
 * the step chain.
 */
public class WordSpellFragment extends MainActivityFragment implements PlayerListener
{
    TextView wordText;
    ImageView playButton;
    /**
     * Its maximum is the count of selected words and it advances by one each time a word finishes
     * step 3.
     */
    ProgressBar progressBar;


    // Offsets of each letter's sound in char.data; entry n+1 ends letter n
    int[] letterOffsets = { 0, 490, 1107, 1775, 2345, 2817, 3304, 3885, 4508, 5118, 5760, 6346, 7037, 7607, 8199,
            8741, 9229, 9969, 10638, 11361, 11887, 12441, 13012, 13977, 14695, 15413, 15977 };

    /**
     * Used for the two tap sounds in the answer popup; built in onActivityCreated and released in
     * onDestroy.
     */
    SoundPool soundPool;
    int addSoundId;
    int deleteSoundId;

    /**
     * Set by the button and dictation-text clicks before animateButtons reads it, and cleared by
     * checkWordsRemaining when the list runs out.
     */
    boolean playing = false;

    /**
     * resetPlayback leaves this alone, so stopping and restarting resumes at the same word from
     * its prompt; running out of words or closing the answer popup rewinds it to 0.
     */
    int wordIndex = 0;
    /**
     * Indexes both english and charRanges, which have equal length because parseLetters adds one
     * range per character.
     */
    int charIndex = 0;

    /**
     * Filled by loadWords across all selected units and handed to the answer adapter as its data.
     */
    List<WordItem> words = null;

    /**
     * Created lazily on the first schedulePlayback, bound to the looper of the thread making that
     * call.
     */
    Handler handler = null;
    /**
     * One instance is reused for every step, so a single removeCallbacks cancels whichever step is
     * pending.
     */
    Runnable playRunnable;
    // 0: prompt sound, 1: whole word, 2: letter by letter, 3: whole word again and advance
    int playState = 0;

    WordChoicePopup answerPopup = null;


    /**
     * Stores the unit flags under selectedUintList for onCreateView; an entry of 1 at index i
     * selects unit i+1.
     */
    public static WordSpellFragment newInstance(ArrayList<Integer> selectedUintList)
    {
        WordSpellFragment wordSpellFragment = new WordSpellFragment();

        Bundle args = new Bundle();
        args.putIntegerArrayList("selectedUintList", selectedUintList);
        wordSpellFragment.setArguments(args);

        return wordSpellFragment;
    }


    /**
     * Each finished clip schedules the following step, which is what moves playState forward
     * during a drill.
     */
    @Override
    public void onPlaybackEnded()
    {
        PlayerManager.getInstance().stop();
        schedulePlayback();
    }


    /**
     * One dictation entry; selected starts true and is toggled in the answer popup to drop a word
     * from playback and from the progress count.
     */
    class WordItem
    {
        String english;
        String chinese;
        String audioName;
        int audioStart;
        int audioEnd;

        /**
         * One range into char.data per character of english.
         */
        List<CharRange> charRanges;

        boolean selected = true;


        public WordItem(String english, String chinese, String audioName, int audioStart, int audioEnd,
                        int audioCharHeadStart, int audioCharTailEnd, List<CharRange> charRanges)
        {
            this.english = english;
            this.chinese = chinese;
            this.audioName = audioName;
            this.audioStart = audioStart;
            this.audioEnd = audioEnd;
            this.charRanges = charRanges;
        }
    }


    /**
     * Start and end offsets into char.data for one letter's sound; (0, 0) is used for a
     * non-letter.
     */
    class CharRange
    {
        int startIndex;
        int endIndex;

        CharRange(int startIndex, int endIndex)
        {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }
    }


    /**
     * A letter c maps to letterOffsets[c-'a'] through letterOffsets[c-'a'+1], anything else to (0,
     * 0); the table's 27 entries keep 'z' in bounds. For "Cat" this gives (1107, 1775), (0, 490),
     * (11361, 11887).
     */
    List<CharRange> parseLetters(String word)
    {
        List<CharRange> rangeList = new ArrayList<>();
        // Lower-casing lets uppercase letters use the same offsets.
        String lowerCaseWord = word.toLowerCase();

        for(int i=0; i<word.length(); i++)
        {
            if (lowerCaseWord.charAt(i)>='a' && lowerCaseWord.charAt(i)<='z')
                rangeList.add(new CharRange(letterOffsets[lowerCaseWord.charAt(i)-'a'],
                        letterOffsets[lowerCaseWord.charAt(i)-'a'+1]));
            else
                rangeList.add(new CharRange(0, 0));
        }

        return rangeList;
    }


    /**
     * Skips unselected words, then posts playRunnable after a delay picked by playState: 1000 ms
     * before a word's prompt (state 0), 400 ms between letters (state 2), 50 ms before word audio
     * (states 1 and 3). Posts nothing once checkWordsRemaining reports the list is exhausted.
     */
    void schedulePlayback()
    {
        if (!checkWordsRemaining())
            return;

        // Each skip re-checks the bounds, so trailing unselected words end the drill instead of
        // indexing past the list.
        while (words.get(wordIndex).selected==false)
        {
            wordIndex++;

            if (!checkWordsRemaining())
                return;
        }

        if (handler==null)
        {
            handler = new Handler();
        }

        // The runnable reads the fields when it runs, so one instance serves every word and state.
        if (playRunnable==null)
            playRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // The textbook folder and this word's audio file are checked before every
                    // step; if either is missing an error toast shows and the whole back stack is
                    // popped.
                    String rootPath = getMainActivity().getTextbookFolder();

                    if (rootPath==null)
                    {
                        Toasty.error(getMainActivity(), "文件丢失请重新下载哦！", Toast.LENGTH_SHORT).show();
                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        return;
                    }

                    if (!MainInterfaceActivity.fileExists(rootPath+"soud/"+words.get(wordIndex).audioName+".data"))
                    {
                        Toasty.error(getMainActivity(), "文件丢失请重新下载哦！", Toast.LENGTH_SHORT).show();
                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        return;
                    }

                    // Plays the fixed prompt segment of the bundled char.data and shows word and
                    // meaning with no letter coloured, since length 0 gives an empty colour span.
                    if (playState==0)
                    {
                        PlayerManager.getInstance().play("file:///android_asset/soud/char.data",
                                16066, 16925);
                        PlayerManager.getInstance().setPlaybackParameters(1, 1);
                        wordText.setText(buildHighlightedText(
                                words.get(wordIndex).english + "\n\n" + words.get(wordIndex).chinese, 0, 0));

                        playState=1;
                    }
                    else if (playState==1)
                    {
                        // Plays this word's own range from its audio file.
                        PlayerManager.getInstance().play(rootPath+"soud/"+words.get(wordIndex).audioName+".data",
                                words.get(wordIndex).audioStart, words.get(wordIndex).audioEnd);
                        PlayerManager.getInstance().setPlaybackParameters(1, 1);

                        playState=2;
                    }
                    else if (playState==2)
                    {
                        // Highlights and sounds the letter at charIndex, then moves charIndex to
                        // the next letter. For "ice-cream", after 'e' at 2 the loop passes '-' at
                        // 3 and stops at 'c' at 4.
                        wordText.setText(buildHighlightedText(
                                words.get(wordIndex).english + "\n\n" + words.get(wordIndex).chinese, charIndex, 1));
                        PlayerManager.getInstance().play("file:///android_asset/soud/char.data",
                                words.get(wordIndex).charRanges.get(charIndex).startIndex,
                                words.get(wordIndex).charRanges.get(charIndex).endIndex);
                        PlayerManager.getInstance().setPlaybackParameters(1, 1);

                        // Skip to the next letter, ignoring non-letter characters
                        do
                        {
                            charIndex++;

                            if (charIndex >= words.get(wordIndex).charRanges.size())
                            {
                                playState = 3;
                                // play() has already started, so onPlaybackEnded still fires and
                                // leads into state 3.
                                return;
                            }
                        }
                        while (words.get(wordIndex).english.toLowerCase().charAt(charIndex) < 'a' ||
                                words.get(wordIndex).english.toLowerCase().charAt(charIndex) > 'z');
                    }
                    else if (playState==3)
                    {
                        // Replays the word with the whole English part coloured, counts it on the
                        // progress bar and sets state 0 for the next word; schedulePlayback then
                        // skips unselected words or ends the drill.
                        PlayerManager.getInstance().play(rootPath+"soud/"+words.get(wordIndex).audioName+".data",
                                words.get(wordIndex).audioStart, words.get(wordIndex).audioEnd);
                        PlayerManager.getInstance().setPlaybackParameters(1, 1);
                        wordText.setText(buildHighlightedText(
                                words.get(wordIndex).english + "\n\n" + words.get(wordIndex).chinese,
                                0, words.get(wordIndex).english.length()));
                        progressBar.setProgress(progressBar.getProgress()+1);

                        wordIndex++;
                        playState=0;
                        charIndex = 0;
                    }
                }
            };

        if (playState==2)
        {
            handler.postDelayed(playRunnable, 400);
        }
        else if (playState == 1 || playState==3)
        {
            handler.postDelayed(playRunnable, 50);
        }
        else
        {
            handler.postDelayed(playRunnable, 1000);
        }
    }


    /**
     * Appends the children of the first element named tag to words, reading attributes by
     * position: 0 english, 1 chinese, 2 audio name, 3 and 4 the audio range, 5 and 6 passed to
     * WordItem, with letter ranges built from attribute 0. Returns false only when the folder or
     * file is missing, after popping the back stack.
     */
    boolean loadWords(String tag)
    {
        if (words==null)
            words = new ArrayList<>();

        String rootPath = getMainActivity().getTextbookFolder();

        if (rootPath==null || !MainInterfaceActivity.fileExists(rootPath+"test_configuration/dictationword"))
        {
            Toasty.error(getMainActivity(), "文件丢失请重新下载哦！").show();
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return false;
        }

        InputStream fileIn = null, in = null;
        try
        {
            fileIn = new FileInputStream(new File(rootPath+"test_configuration/dictationword"));
            in = CipherUtils.decryptInputStream(fileIn);

            WordItem wordItem;
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "utf-8");
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next())
            {
                if (type == XmlPullParser.START_TAG)
                {
                    if (tag.equals(parser.getName()))
                    {
                        do
                        {
                            // Walks this unit's children until its matching end tag, where both
                            // streams are closed and the method returns.
                            type = parser.next();
                            if (type == XmlPullParser.START_TAG)
                            {
                                wordItem = new WordItem(parser.getAttributeValue(0), parser.getAttributeValue(1),
                                        parser.getAttributeValue(2), Integer.parseInt(parser.getAttributeValue(3)),
                                        Integer.parseInt(parser.getAttributeValue(4)), Integer.parseInt(parser.getAttributeValue(5)),
                                        Integer.parseInt(parser.getAttributeValue(6)), parseLetters(parser.getAttributeValue(0)));

                                words.add(wordItem);
                            }
                            else if (type == XmlPullParser.END_TAG && tag.equals(parser.getName()))
                            {
                                in.close();
                                fileIn.close();
                                return true;
                            }
                        } while(true);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Reached after a parse exception or when tag never appears; closes both streams without
        // throwing.
        CloseUtils.closeIOQuietly(in, fileIn);

        return true;
    }


    /**
     * playing must already hold the new state. Starting slides the button 400 px down while fading
     * to 0.8 over 500 ms and fades wordText in, and the animation start calls schedulePlayback.
     * Stopping reverses the slide, fades wordText out and calls resetPlayback only when the slide
     * ends. The button stays disabled during either slide, so a second tap cannot overlap them.
     */
    void animateButtons(final View playButton, final View wordText)
    {
        if (playing)
        {
            PropertyValuesHolder pvhA = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.8f);
            PropertyValuesHolder pvhT = PropertyValuesHolder.ofFloat("translationY", 0.0f, 400);
            Animator animator = ObjectAnimator.ofPropertyValuesHolder(playButton, pvhA, pvhT);
            animator.setDuration(500);
            animator.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    playButton.setEnabled(true);
                }

                @Override
                public void onAnimationStart(Animator animation)
                {
                    super.onAnimationStart(animation);

                    playButton.setEnabled(false);

                    schedulePlayback();
                }
            });
            animator.start();

            ObjectAnimator.ofFloat(wordText, "alpha", 0, 1).setDuration(600).start();
        }
        else
        {
            PropertyValuesHolder pvhA = PropertyValuesHolder.ofFloat("alpha", 0.8f, 1.0f);
            PropertyValuesHolder pvhT = PropertyValuesHolder.ofFloat("translationY", 400, 0.0f);
            Animator animator = ObjectAnimator.ofPropertyValuesHolder(playButton, pvhA, pvhT);
            animator.setDuration(500);
            animator.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    playButton.setEnabled(true);

                    resetPlayback();
                }

                @Override
                public void onAnimationStart(Animator animation)
                {
                    super.onAnimationStart(animation);

                    playButton.setEnabled(false);
                }
            });
            animator.start();

            ObjectAnimator.ofFloat(wordText, "alpha", 1, 0).setDuration(400).start();
        }
    }


    /**
     * The close icon and the Back key open the same confirmation popup, and confirming pops the
     * whole back stack to leave the drill.
     */
    void setupListeners()
    {
        getView().findViewById(R.id.close_ico).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final MemberPromptPopup memberPopup = new MemberPromptPopup(getMainActivity());
                memberPopup.getTitleView().setText("你确定要退出吗？");
                memberPopup.getMessageView().setText("此次测试中的所有进度都将丢失哦！");
                memberPopup.getConfirmTextView().setText("退出");
                memberPopup.getConfirmButton().setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        memberPopup.dismiss();
                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                });
                memberPopup.showPopupWindow();
            }
        });

        // The root view has to be focusable and focused to receive the key events handled below.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only the key-up of Back is consumed; every other key event returns false.
                if(event.getAction() == KeyEvent.ACTION_UP)
                {
                    if (keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        final MemberPromptPopup memberPopup = new MemberPromptPopup(getMainActivity());
                        memberPopup.getTitleView().setText("你确定要退出吗？");
                        memberPopup.getMessageView().setText("此次测试中的所有进度都将丢失哦！");
                        memberPopup.getConfirmTextView().setText("退出");
                        memberPopup.getConfirmButton().setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                memberPopup.dismiss();
                                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }
                        });
                        memberPopup.showPopupWindow();
                        return true;
                    }
                }

                return false;
            }
        });
    }


    /**
     * Counting selected words makes the bar fill exactly when the last selected word reaches state
     * 3.
     */
    public void updateProgressMax()
    {
        int selectedWordSize = 0;
        for (int i=0; i<words.size(); i++)
        {
            if (words.get(i).selected)
                selectedWordSize++;
        }
        progressBar.setMax(selectedWordSize);
    }


    /**
     * Expects english + "\n\n" + chinese; length counts from startIndex. For example,
     * "cat\n\n猫" with (1, 1) colours and enlarges "a" (1–2) and shrinks "猫" (5–6).
     */
    SpannableString buildHighlightedText(String word, int startIndex, int length)
    {
        SpannableString sp;

        int chineseIndex = word.indexOf("\n\n", 0);
        sp = new SpannableString(word);
        ForegroundColorSpan textColorSpan = new ForegroundColorSpan(Color.parseColor("#ffaa04"));
        RelativeSizeSpan englishSizeSpan = new RelativeSizeSpan(1.6f);
        RelativeSizeSpan chineseSizeSpan = new RelativeSizeSpan(0.6f);
        // Spans are set only when the highlight ends before the text does. State 3 passes
        // english.length(), still shorter than the whole string because "\n\n" and the meaning
        // follow, so the entire English part is coloured.
        if (length+startIndex<word.length())
        {
            sp.setSpan(textColorSpan, startIndex, startIndex + length, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            sp.setSpan(englishSizeSpan, startIndex, startIndex + length, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            sp.setSpan(chineseSizeSpan, chineseIndex + 2, word.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        return sp;
    }


    /**
     * Halts the clip and any pending step, then lists every word. Tapping a row flips selected in
     * the shared list, recolours the row green or grey and plays the add or delete click;
     * dismissing recomputes the progress maximum and rewinds to the first word.
     */
    void showAnswerPopup()
    {
        PlayerManager.getInstance().stop();

        if (handler!=null && playRunnable!=null)
            handler.removeCallbacks(playRunnable);

        answerPopup = new WordChoicePopup(getContext());
        answerPopup.getAnswerRecycle().setLayoutManager(new LinearLayoutManager(getContext()));
        BaseQuickAdapter adapter = new WordAnswerAdapter(words);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int i)
            {
                // These colours match WordAnswerAdapter.convert, so a rebound row keeps the same
                // look.
                if (((WordItem)(adapter.getData().get(i))).selected)
                {
                    ((WordItem)(adapter.getData().get(i))).selected = false;

                    ((TextView)(view.findViewById(R.id.numbering_text))).setTextColor(Color.parseColor("#afafaf"));
                    ((TextView)(view.findViewById(R.id.answer_english_text))).setTextColor(Color.parseColor("#afafaf"));
                    ((TextView)(view.findViewById(R.id.answer_chinese_text))).setTextColor(Color.parseColor("#afafaf"));

                    soundPool.play(deleteSoundId, 1, 1, 0, 0, 1);
                }
                else
                {
                    ((WordItem)(adapter.getData().get(i))).selected = true;

                    ((TextView)(view.findViewById(R.id.numbering_text))).setTextColor(Color.parseColor("#33b900"));
                    ((TextView)(view.findViewById(R.id.answer_english_text))).setTextColor(Color.parseColor("#33b900"));
                    ((TextView)(view.findViewById(R.id.answer_chinese_text))).setTextColor(Color.parseColor("#33b900"));

                    soundPool.play(addSoundId, 1, 1, 0, 0, 1);
                }
            }
        });
        answerPopup.getAnswerRecycle().setAdapter(adapter);
        answerPopup.setOnDismissListener(new BasePopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                updateProgressMax();

                wordIndex = 0;
                progressBar.setProgress(0);
            }
        });
        answerPopup.showPopupWindow();
    }


    /**
     * Returns true while wordIndex points into words. Otherwise the drill ends: success toast,
     * play icon, stop animation (which calls resetPlayback when it finishes), and wordIndex and
     * progress set back to 0.
     */
    boolean checkWordsRemaining()
    {
        if (words.size()<=wordIndex)
        {
            Toasty.success(getContext(), "拼读结束 ∩_∩", Toast.LENGTH_SHORT).show();

            playing = false;
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.play_ico));
            animateButtons(playButton, wordText);

            wordIndex = 0;
            progressBar.setProgress(0);
            return false;
        }

        return true;
    }


    /**
     * Cancels the pending step and current clip and returns the word to its prompt step; wordIndex
     * is kept.
     */
    void resetPlayback()
    {
        if (handler!=null && playRunnable!=null)
            handler.removeCallbacks(playRunnable);

        PlayerManager.getInstance().stop();
        if (wordText!=null)
            wordText.setText("");
        charIndex = 0;
        playState = 0;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Runs after onCreateView, so getView() is available to the listeners set here.
        super.onActivityCreated(savedInstanceState);

        setupListeners();

        // A running drill is stopped first so the popup opens with playback halted.
        getView().findViewById(R.id.diction_text).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (playing)
                {
                    playButton.setImageDrawable(getResources().getDrawable(R.drawable.play_ico));

                    playing = false;
                    animateButtons(playButton, wordText);
                }

                showAnswerPopup();
            }
        });

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        // Two streams let an add and a delete click overlap.
        soundPool = new SoundPool.Builder()
                .setMaxStreams(2)
                .setAudioAttributes(audioAttributes)
                .build();
        addSoundId = soundPool.load(getMainActivity(), R.raw.move_block_click_add, 1);
        deleteSoundId = soundPool.load(getMainActivity(), R.raw.move_block_click_delete, 1);
    }


    /**
     * Wires the play button, loads words for each selected unit and sizes the progress bar before
     * returning the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_word_spell, container, false);

        wordText = view.findViewById(R.id.wordSpellText);
        playButton = view.findViewById(R.id.play_button);
        progressBar = view.findViewById(R.id.progress_bar);

        // The icon and playing flag change before animateButtons, which branches on playing.
        playButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (playing)
                {
                    ((ImageView)view).setImageDrawable(getResources().getDrawable(R.drawable.play_ico));

                    playing = false;
                    animateButtons(view, wordText);
                }
                else
                {
                    ((ImageView)view).setImageDrawable(getResources().getDrawable(R.drawable.stop_ico));

                    playing = true;
                    animateButtons(view, wordText);
                }
            }
        });

        // Index i with value 1 loads tag "Uint" + (i+1) + "Word", so [0, 1, 1] loads Uint2Word
        // then Uint3Word into one list.
        ArrayList<Integer> selectedUintList = getArguments().getIntegerArrayList("selectedUintList");
        for (int i=0; i<selectedUintList.size(); i++)
        {
            if (selectedUintList.get(i) == 1)
            {
                // false means the back stack was already popped, so the remaining units are not
                // loaded.
                if (!loadWords("Uint" + (i+1) + "Word"))
                    break;
            }
        }

        updateProgressMax();

        // Needed for onPlaybackEnded; onDestroy clears the player's listeners again.
        PlayerManager.getInstance().addPlayerEventListener(this);

        return view;
    }


    /**
     * Stops the clip, removes the queued step, clears player listeners and releases the SoundPool
     * built in onActivityCreated.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        PlayerManager.getInstance().stop();

        if (handler!=null && playRunnable!=null)
            handler.removeCallbacks(playRunnable);

        PlayerManager.getInstance().clearPlayerEventListeners();
        soundPool.release();
    }



    /**
     * Each row shows its position plus one, the English word and its meaning, coloured green when
     * selected and grey otherwise.
     */
    class WordAnswerAdapter extends BaseQuickAdapter<WordItem, BaseViewHolder>
    {
        public WordAnswerAdapter(List<WordItem> list)
        {
            super(R.layout.dictation_word_answer_item, list);
        }

        @Override
        protected void convert(BaseViewHolder holder, WordItem word)
        {
            if (word.selected)
            {
                holder.setTextColor(R.id.numbering_text, Color.parseColor("#33b900"));
                holder.setTextColor(R.id.answer_english_text, Color.parseColor("#33b900"));
                holder.setTextColor(R.id.answer_chinese_text, Color.parseColor("#33b900"));
            }
            else
            {
                holder.setTextColor(R.id.numbering_text, Color.parseColor("#afafaf"));
                holder.setTextColor(R.id.answer_english_text, Color.parseColor("#afafaf"));
                holder.setTextColor(R.id.answer_chinese_text, Color.parseColor("#afafaf"));
            }

            holder.setText(R.id.numbering_text, (holder.getLayoutPosition()+1)+".");
            holder.setText(R.id.answer_english_text, word.english);
            holder.setText(R.id.answer_chinese_text, word.chinese);
        }
    }
}
