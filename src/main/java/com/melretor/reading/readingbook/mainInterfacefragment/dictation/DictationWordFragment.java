/*
 * Runs a timed dictation drill. Words are loaded for the chosen units from an encrypted XML file,
 * each word's audio segment is played after a countdown, and the learner then reviews the answers.
 * onCreateView loads the units into allWords and copies them into selectedWords, the working list
 * whose order and selected flags the settings and word-choice popups change. Playback is a loop:
 * playNextWord skips deselected entries and posts playTask after the interval, playTask starts the
 * audio and advances currentPosition, and the player's end callback onPlaybackEnded calls
 * playNextWord again until the list runs out, when resetPlayback stops everything and shows the
 * answers. The playing flag is checked at each step, so a pause or any reset halts the loop even
 * if a callback still arrives.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.dictation;

import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melretor.reading.readingbook.R;
import com.melretor.reading.readingbook.a.PlayerListener;
import com.melretor.reading.readingbook.a.PlayerManager;
import com.melretor.reading.readingbook.main.MainInterfaceActivity;
import com.melretor.reading.readingbook.mainInterfacefragment.MainActivityFragment;
import com.melretor.reading.readingbook.mainInterfacefragment.MemberPromptPopup;
import com.melretor.reading.readingbook.mainInterfacefragment.dictation.popup.WordChoicePopup;
import com.melretor.reading.readingbook.utils.CipherUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.blankj.utilcode.util.CloseUtils;

import es.dmoral.toasty.Toasty;
import info.abdolahi.CircularMusicProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class DictationWordFragment extends MainActivityFragment implements PlayerListener{
    CircularMusicProgressBar circularProgress;
    ProgressBar progressBar;
    TextView tooltipText;
    Button endButton;
    Button restartButton;
    /**
     * Stays null until loadWordFile first runs; filled in onCreateView and afterwards only read,
     * to rebuild selectedWords.
     */
    List<WordItem> allWords=null;//要听写的所有单词
    /**
     * Working copies of allWords: their order may be shuffled and each item's selected flag
     * toggled; playback, review and the word counts all read this list.
     */
    List<WordItem> selectedWords=null;//选择过的单词
    private int mode=0;//0=>单词模式，1=>短语模式，2=>单词+短语模式
    private int playMode=0;//0=>播放第一段音频，1=>播放第二段音频
    private int orderMode=0;//0=>顺序，1=>乱序
    /**
     * Seconds of countdown before each word, used both as the post delay and as the ring
     * animation's duration.
     */
    private int intervalSeconds=4;
    private float playSpeed=1.0f;
    /**
     * True from start until pause, end or reset; playTask and onPlaybackEnded check it so that a
     * late callback after a stop does nothing.
     */
    private boolean playing=false;
    /**
     * Index in selectedWords of the next word to consider; playTask moves it past the word it
     * starts, so while a word plays it points one beyond it, and callers step it back before
     * resetPlayback so the review ends at the last word played.
     */
    private int currentPosition=0;
    /**
     * Last numbers shown by showProgress; the reset handlers reuse wordCount, the number of
     * selected words.
     */
    int wordIndex,wordCount;
    /**
     * handler and playTask are created lazily by playNextWord and then reused; every stop path
     * removes pending playTask callbacks from the handler.
     */
    Handler handler=null;
    Runnable playTask;
    /**
     * Ids of the add and delete click sounds played by the word-choice popup, loaded in
     * onActivityCreated.
     */
    int clickAddSoundId,clickDeleteSoundId;
    SoundPool soundPool;
    /**
     * Each list entry is a flag for one unit: entry i equal to 1 loads unit "Uint"+(i+1), so
     * [1,0,1] loads Uint1 and Uint3.
     */
    public static DictationWordFragment newInstance(ArrayList<Integer> selectedUints){
        DictationWordFragment fragment=new DictationWordFragment();
        Bundle args=new Bundle();
        args.putIntegerArrayList("selectedUintList",selectedUints);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_dictation_word,container,false);
        circularProgress=view.findViewById(R.id.progress_circular);
        progressBar=view.findViewById(R.id.progress_bar);
        tooltipText=view.findViewById(R.id.tooltipText);
        endButton=view.findViewById(R.id.end_button);
        restartButton=view.findViewById(R.id.Restart_button);
        selectedWords=new ArrayList<WordItem>();
        ArrayList<Integer> selectedUints=getArguments().getIntegerArrayList("selectedUintList");
        // Stops at the first unit whose file is missing, because loadWordFile has then already
        // popped the back stack.
        for(int i=0;i<selectedUints.size();i++){
            if(selectedUints.get(i)==1) {
                if (!loadUnit("Uint" + (i + 1))) {break;}
            }
        }
        // Each working item is a fresh WordItem with selected set to true, so toggling flags later
        // never touches allWords.
        if(allWords.size()>0){
            for(int i=0;i<allWords.size();i++){
                selectedWords.add(new WordItem(allWords.get(i).english,allWords.get(i).chinese,allWords.get(i).audioFile,allWords.get(i).startA,allWords.get(i).endA,allWords.get(i).startB,allWords.get(i).endB));
            }
            progressBar.setMax(selectedWords.size());
        }
        return view;
    }
    /**
     * Stores the index and count in wordIndex and wordCount, then renders both numbers enlarged,
     * bold and orange in the tooltip.
     */
    void showProgress(int index,int count){
        wordIndex=index;
        wordCount=count;
        int l1=String.valueOf(index).length();
        int l2=String.valueOf(wordCount).length();
        // The span offsets assume the fixed text before each number; changing the wording means
        // changing the offsets with it. E.g. index=3, count=12 gives l1=1 and l2=2, so spans cover
        // 5–6 and 11–13, end exclusive.
        SpannableStringBuilder ssb=new SpannableStringBuilder("正在听写第"+wordIndex+"个单词，共"+wordCount+"个词组。");
        ForegroundColorSpan fcs1=new ForegroundColorSpan(Color.parseColor("#ffaa04"));
        RelativeSizeSpan rss1=new RelativeSizeSpan(1.6f);
        StyleSpan mStyleSpan1=new StyleSpan(Typeface.BOLD);
        ForegroundColorSpan fcs2=new ForegroundColorSpan(Color.parseColor("#ffaa04"));
        RelativeSizeSpan rss2=new RelativeSizeSpan(1.6f);
        StyleSpan mStyleSpan2=new StyleSpan(Typeface.BOLD);
        //两个数字前的固定文字各占5个字符
        ssb.setSpan(fcs1,5,5+l1,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ssb.setSpan(rss1,5,5+l1,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ssb.setSpan(mStyleSpan1,5,5+l1,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ssb.setSpan(fcs2,10+l1,10+l1+l2,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ssb.setSpan(rss2,10+l1,10+l1+l2,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ssb.setSpan(mStyleSpan2,10+l1,10+l1+l2,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        tooltipText.setText(ssb);
    }
    /**
     * Ends a session: stops audio and any pending word, disables the end and restart buttons and
     * opens the answer popup. The review list runs from index 0 to currentPosition inclusive,
     * which is why every caller first steps currentPosition back onto the last word played.
     */
    void resetPlayback(){
        playing=false;
        setButtonsEnabled(false);
        PlayerManager.getInstance().stop();
        circularProgress.setImageDrawable(getResources().getDrawable(R.drawable.play_ico));
        circularProgress.setValueWithNoAnimation(0);
        if(this.handler!=null&&this.playTask!=null)
            this.handler.removeCallbacks(this.playTask);
        final DictationAnswerPopup daPopup=new DictationAnswerPopup(getMainActivity());
        daPopup.getBackToContentsButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                daPopup.dismiss();
                // Leaves the dictation screen by popping one back-stack entry.
                getFragmentManager().popBackStack();
            }
        });
        daPopup.getRedoOnceButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Redo only rewinds the counters and the progress bar; playback starts again only
                // when the user presses play.
                showProgress(0,wordCount);
                currentPosition=0;
                progressBar.setProgress(currentPosition);
                daPopup.dismiss();

            }
        });
        daPopup.getAnswerRecycler().setLayoutManager(new LinearLayoutManager(getMainActivity()));
        daPopup.getAnswerRecycler().setAdapter(new ReviewAdapter(selectedWords));
        daPopup.showPopupWindow();
    }

    @Override
    public void onPlaybackEnded() {
        PlayerManager.getInstance().stop();
        if(!playing)
            return;
        if(selectedWords.size()>currentPosition){
            playNextWord();
        }else{
            Toasty.success(getMainActivity(),"听写完成 ∩_∩",Toast.LENGTH_SHORT).show();
            currentPosition--;
            resetPlayback();
        }

    }
    /**
     * One dictation entry read from the XML attributes: English and Chinese text, the audio file
     * name, and two segment ranges, A and B, passed to PlayerManager.play as start and end, with
     * playMode picking the range. selected marks whether the entry is dictated and reviewed.
     */
    class WordItem{
        boolean selected=true;
        String english;
        String chinese;
        String audioFile;
        int startA;
        int endA;
        int startB;
        int endB;
        public WordItem(String english, String chinese, String audioFile, int startA, int endA, int startB, int endB) {
            this.english = english;
            this.chinese = chinese;
            this.audioFile = audioFile;
            this.startA = startA;
            this.endA = endA;
            this.startB = startB;
            this.endB = endB;
        }
    }
    /**
     * Holds the numbering, English and Chinese views of one dictation_word_answer_item row, for
     * ReviewAdapter.
     */
    class WordViewHolder extends RecyclerView.ViewHolder{
        private TextView numberingText;
        private TextView chineseText;
        private TextView englishText;
        public WordViewHolder(View itemView){
            super(itemView);
            numberingText=itemView.findViewById(R.id.numbering_text);
            chineseText=itemView.findViewById(R.id.answer_chinese_text);
            englishText=itemView.findViewById(R.id.answer_english_text);
        }
        public TextView getChineseText() {
            return chineseText;
        }

        public TextView getEnglishText() {
            return englishText;
        }

        public TextView getNumberText() {
            return numberingText;
        }
    }
    /**
     * Answer list shown at the end. The constructor reads the fragment's currentPosition at that
     * moment and keeps only the selected items from index 0 to currentPosition inclusive; for
     * example, currentPosition 2 with item 1 deselected lists items 0 and 2.
     */
    class ReviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        List<WordItem> items=new ArrayList<WordItem>();
        public ReviewAdapter(List<WordItem> selectedWords){
            for(int i=0;i<currentPosition+1;i++){
                if(selectedWords.get(i).selected){
                    items.add(selectedWords.get(i));
                }
            }
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view=LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dictation_word_answer_item,viewGroup,false);
            return new WordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            WordViewHolder holder=(WordViewHolder)viewHolder;
            // Numbers follow positions in the filtered list, so skipped entries leave no gaps in
            // the numbering.
            holder.getNumberText().setText((i+1)+".");
            holder.getEnglishText().setText(items.get(i).english);
            holder.getChineseText().setText(items.get(i).chinese);
            if(items.get(i).selected){
                holder.getEnglishText().setTextColor(Color.parseColor("#33b900"));
                holder.getChineseText().setTextColor(Color.parseColor("#33b900"));
                holder.getNumberText().setTextColor(Color.parseColor("#33b900"));
            }else{
                holder.getEnglishText().setTextColor(Color.parseColor("#afafaf"));
                holder.getChineseText().setTextColor(Color.parseColor("#afafaf"));
                holder.getNumberText().setTextColor(Color.parseColor("#afafaf"));
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
    WordChoicePopup wordPopup=null;
    /**
     * Lets the learner pick which words take part. A click flips the clicked item's selected flag
     * and recolors its row in place, green for chosen and grey for left out, with a matching click
     * sound. On dismiss, the selected items are counted to set the progress bar's maximum and
     * wordCount.
     */
    void showWordPopup() {
        wordPopup=new WordChoicePopup(getContext());
        wordPopup.getAnswerRecycle().setLayoutManager(new LinearLayoutManager(getContext()));
        WordAnswerAdapter adapter=new WordAnswerAdapter(selectedWords);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if(((WordItem)adapter.getData().get(position)).selected){
                    ((WordItem)adapter.getData().get(position)).selected=false;
                    ((TextView)view.findViewById(R.id.numbering_text)).setTextColor(Color.parseColor("#afafaf"));
                    ((TextView)view.findViewById(R.id.answer_english_text)).setTextColor(Color.parseColor("#afafaf"));
                    ((TextView)view.findViewById(R.id.answer_chinese_text)).setTextColor(Color.parseColor("#afafaf"));
                    soundPool.play(clickDeleteSoundId, 1, 1, 0, 0, 1);
                }else{
                    ((WordItem)adapter.getData().get(position)).selected=true;
                    ((TextView)view.findViewById(R.id.numbering_text)).setTextColor(Color.parseColor("#33b900"));
                    ((TextView)view.findViewById(R.id.answer_english_text)).setTextColor(Color.parseColor("#33b900"));
                    ((TextView)view.findViewById(R.id.answer_chinese_text)).setTextColor(Color.parseColor("#33b900"));
                    soundPool.play(clickAddSoundId, 1, 1, 0, 0, 1);
                }
            }
        });
        wordPopup.getAnswerRecycle().setAdapter(adapter);
        wordPopup.setOnDismissListener(new razerdp.basepopup.BasePopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Example: 10 words with 3 deselected give a maximum and a count of 7.
                int count=0;
                for(int i=0;i<selectedWords.size();i++){
                    if(selectedWords.get(i).selected){
                        count++;
                    }
                }
                progressBar.setMax(count);
                // Keeps wordIndex as it was; the diction_text handler has already reset it to 0
                // before opening the popup.
                showProgress(wordIndex,count);
            }
        });
        wordPopup.showPopupWindow();
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no words loaded, nothing below is wired up, so every handler may assume
        // selectedWords is non-empty.
        if(allWords.size()==0)
            return;
        setupListeners();
        circularProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                // Pausing keeps currentPosition, so resuming goes on as the end of a word does: it
                // schedules the first word not yet started, or ends the dictation if none is left.
                if(playing){
                    playing=false;
                    circularProgress.setImageDrawable(getResources().getDrawable(R.drawable.play_ico));
                    circularProgress.setValueWithNoAnimation(0);
                    PlayerManager.getInstance().stop();
                    if(handler!=null&&playTask!=null)
                        handler.removeCallbacks(playTask);
                }else{
                    playing=true;
                    circularProgress.setImageDrawable(getResources().getDrawable(R.drawable.stop_ico));
                    getView().findViewById(R.id.textView13).setVisibility(View.INVISIBLE);
                    onPlaybackEnded();
                }

            }
        });
        // Opening the settings popup stops and rewinds the session at once, whether or not the
        // user confirms. The pickers are preset from the current values by the inverse of the
        // mappings applied on confirm.
        getView().findViewById(R.id.setting_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                final DictationWordSettingPopup settingPopup=new DictationWordSettingPopup(getMainActivity());
                // Speed maps to picker index playSpeed*10-8, e.g. 1.0 → 2; confirm maps back with
                // 0.8+0.1*index.
                settingPopup.getSpeedPicker().setCurrentItem((int) (playSpeed*10-8));
                // Interval maps to index intervalSeconds/2-1, e.g. 4 → 1; confirm maps back with
                // 2+2*index.
                settingPopup.getTimeIntervalPicker().setCurrentItem(intervalSeconds/2-1);
                if(orderMode==0){
                    settingPopup.getModeRadioGroup().check(settingPopup.getModeRadio1().getId());
                }else if(orderMode==1){
                    settingPopup.getModeRadioGroup().check(settingPopup.getModeRadio2().getId());
                }
                if(playMode==0){
                    settingPopup.getLanguageRadioGroup().check(settingPopup.getLanguageRadio1().getId());
                }else if(playMode==1){
                    settingPopup.getLanguageRadioGroup().check(settingPopup.getLanguageRadio2().getId());
                }
                settingPopup.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playSpeed=0.8f+0.1f*settingPopup.getSpeedPicker().getCurrentItem();
                        intervalSeconds=2+2*settingPopup.getTimeIntervalPicker().getCurrentItem();
                        // Switching back to ordered mode rebuilds selectedWords as fresh copies of
                        // allWords, which restores the load order and also resets every selected
                        // flag to true; choosing the mode already in use changes nothing.
                        if(settingPopup.getModeRadioGroup().getCheckedRadioButtonId()==settingPopup.getModeRadio1().getId()){
                            if(orderMode!=0){
                                orderMode=0;
                                selectedWords.clear();
                                for(int i=0;i<allWords.size();i++)
                                    selectedWords.add(new WordItem(allWords.get(i).english,allWords.get(i).chinese,allWords.get(i).audioFile,allWords.get(i).startA,allWords.get(i).endA,allWords.get(i).startB,allWords.get(i).endB));
                            }
                        }else if(settingPopup.getModeRadioGroup().getCheckedRadioButtonId()==settingPopup.getModeRadio2().getId()){
                            // Shuffling is done in place, so the selected flags chosen earlier
                            // survive.
                            if(orderMode!=1){
                            orderMode=1;
                                Collections.shuffle(selectedWords);
                            }
                        }
                        // The language choice only sets playMode, which playTask reads to pick
                        // range A or B.
                        if(settingPopup.getLanguageRadioGroup().getCheckedRadioButtonId()==settingPopup.getLanguageRadio1().getId()){
                            playMode=0;
                        }else if(settingPopup.getLanguageRadioGroup().getCheckedRadioButtonId()==settingPopup.getLanguageRadio2().getId()){
                            playMode=1;
                        }
                        settingPopup.dismiss();
                    }
                });
                showProgress(0,wordCount);
                playing=false;
                circularProgress.setImageDrawable(getResources().getDrawable(R.drawable.play_ico));
                circularProgress.setValueWithNoAnimation(0);
                currentPosition=0;
                setButtonsEnabled(false);
                PlayerManager.getInstance().stop();
                if(handler!=null&&playTask!=null)
                    handler.removeCallbacks(playTask);
                progressBar.setProgress(currentPosition);
                settingPopup.showPopupWindow();
            }
        });
        // End is enabled only from playTask, after a word has started, so currentPosition is at
        // least 1 here and stepping back lands on the last word started.
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentPosition--;
                resetPlayback();
            }
        });
        // Stops and rewinds like the settings button, then opens the word-choice popup, so a new
        // selection always starts a fresh session.
        getView().findViewById(R.id.diction_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v0){
                showProgress(0,wordCount);
                playing=false;
                circularProgress.setImageDrawable(getResources().getDrawable(R.drawable.play_ico));
                circularProgress.setValueWithNoAnimation(0);
                currentPosition=0;
                progressBar.setProgress(currentPosition);
                setButtonsEnabled(false);
                PlayerManager.getInstance().stop();
                if(handler!=null&&playTask!=null)
                    handler.removeCallbacks(playTask);
                showWordPopup();
            }
        });
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toasty.success(getMainActivity(),"重新开始默写了哦",Toast.LENGTH_SHORT).show();
                // Rewinds and schedules the first selected word straight away, also after a pause.
                playing=true;
                circularProgress.setImageDrawable(getResources().getDrawable(R.drawable.stop_ico));
                currentPosition=0;
                progressBar.setProgress(currentPosition);
                showProgress(0, wordCount);
                setButtonsEnabled(false);
                PlayerManager.getInstance().stop();
                if (handler != null && playTask != null)
                    handler.removeCallbacks(playTask);
                playNextWord();
            }
        });
        // Initial state: the count of all words, since every item starts selected, and disabled
        // buttons until a word plays.
        showProgress(0,selectedWords.size());
        setButtonsEnabled(false);
        // Registers for the player's end callbacks that drive the loop; onDestroy unregisters
        // through clearPlayerEventListeners.
        PlayerManager.getInstance().addPlayerEventListener(this);


        AudioAttributes attributes=new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        // Two streams cover the add and delete click sounds of the word-choice popup.
        soundPool=new SoundPool.Builder()
                .setMaxStreams(2)
                .setAudioAttributes(attributes)
                .build();
        clickAddSoundId=soundPool.load(getMainActivity(),R.raw.move_block_click_add,1);
        clickDeleteSoundId=soundPool.load(getMainActivity(),R.raw.move_block_click_delete,1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PlayerManager.getInstance().stop();
        if(this.handler!=null&&this.playTask!=null)
            this.handler.removeCallbacks(this.playTask);
        PlayerManager.getInstance().clearPlayerEventListeners();
        if(soundPool!=null)
            soundPool.release();
    }

    public int getMode() {
        return mode;
    }
    /**
     * Builds the XML element name from mode: unit+"Word", unit+"phrase" or both. Only modes 0 and
     * 1 pass loadWordFile's result on; mode 2 and any other value return true, so the load loop in
     * onCreateView continues.
     */
    boolean loadUnit(String unitSerial) {
        if(getMode()==0){
            return loadWordFile(unitSerial+"Word");
        }else if(getMode()==1){
            return loadWordFile(unitSerial+"phrase");
        }else if(getMode()==2){
            loadWordFile(unitSerial+"Word");
            loadWordFile(unitSerial+"phrase");
            return true;
        }else{
            return true;
        }
    }

    /**
     * Appends the entries of one element of the encrypted dictationword file to allWords, creating
     * the list on first use. Returns false only when the textbook folder or the file is missing,
     * after an error toast and popping the whole back stack. A missing element or a parse error
     * still returns true, with nothing or only part of the element added.
     */
    boolean loadWordFile(String elementName){
        if(allWords==null){
            allWords=new ArrayList<WordItem>();
        }
        String textbookFolder=getMainActivity().getTextbookFolder();
        if(textbookFolder==null||!MainInterfaceActivity.fileExists(textbookFolder+"test_configuration/dictationword")){
            Toasty.error(getMainActivity(),"文件丢失请重新下载哦！").show();
            getFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return false;
        }else {
            InputStream inStream = null, decryptedStream = null;
            try {
                // The file is opened and decrypted afresh for each element requested, so words and
                // phrases for three units read it six times.
                inStream = new FileInputStream(new File(textbookFolder + "test_configuration/dictationword"));
                decryptedStream = CipherUtils.decryptInputStream(inStream);
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(decryptedStream, "utf-8");
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            // The outer loop only looks for the start tag named elementName and
                            // skips everything else.
                            if (elementName.equals(parser.getName())) {
                                while (true) {
                                    // Inside the element, every start tag becomes one WordItem
                                    // whatever its name. Its first seven attributes are read by
                                    // position: English, Chinese, audio file, then startA, endA,
                                    // startB and endB as integers. A non-numeric value throws and
                                    // ends the load.
                                    int event0=parser.next();
                                    if(event0==XmlPullParser.START_TAG){
                                        WordItem item=new WordItem(parser.getAttributeValue(0),parser.getAttributeValue(1),parser.getAttributeValue(2),Integer.parseInt(parser.getAttributeValue(3)),Integer.parseInt(parser.getAttributeValue(4)),Integer.parseInt(parser.getAttributeValue(5)),Integer.parseInt(parser.getAttributeValue(6)));
                                        allWords.add(item);
                                    }else if (event0==XmlPullParser.END_TAG && elementName.equals(parser.getName())){
                                        decryptedStream.close();
                                        inStream.close();
                                        return true;
                                    }
                                }
                            }
                            break;
                    }
                    event = parser.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached when the element is absent or an exception was thrown; the streams are
            // closed here quietly.
            CloseUtils.closeIOQuietly(decryptedStream, inStream);

            return true;
        }
    }
    /**
     * mode is read only by loadUnit during onCreateView, so a new value takes effect only if set
     * before the view is created.
     */
    public void setMode(int i){
        this.mode=i;
    }

    /**
     * Enables or disables the end and restart buttons together and restyles their cards: landing
     * colors at elevation 2 when enabled, fixed blue tones at elevation 0 when disabled. The cards
     * are looked up through getView, so the view must exist.
     */
    public void setButtonsEnabled(boolean flag){
        if(flag){
            restartButton.setEnabled(true);
            endButton.setEnabled(true);
            endButton.setTextColor(getResources().getColor(R.color.landingbuttontext));
            ((CardView)getView().findViewById(R.id.end_button_card)).setCardBackgroundColor(getResources().getColor(R.color.landingbutton));
            ((CardView)getView().findViewById(R.id.end_button_card)).setCardElevation(2);
            restartButton.setTextColor(getResources().getColor(R.color.landingbuttontext));
            ((CardView)getView().findViewById(R.id.Restart_button_card)).setCardBackgroundColor(getResources().getColor(R.color.landingbutton));
            ((CardView)getView().findViewById(R.id.Restart_button_card)).setCardElevation(2);
        }else{
            restartButton.setEnabled(false);
            endButton.setEnabled(false);
            endButton.setTextColor(Color.rgb(18,170,197));
            ((CardView)getView().findViewById(R.id.end_button_card)).setCardBackgroundColor(Color.rgb(24,191,221));
            ((CardView)getView().findViewById(R.id.end_button_card)).setCardElevation(0);
            restartButton.setTextColor(Color.rgb(18,170,197));
            ((CardView)getView().findViewById(R.id.Restart_button_card)).setCardBackgroundColor(Color.rgb(24,191,221));
            ((CardView)getView().findViewById(R.id.Restart_button_card)).setCardElevation(0);
        }
    }

    /**
     * Rows of the word-choice popup: every item of selectedWords, selected or not, colored by its
     * flag and numbered by its position in the list.
     */
    class WordAnswerAdapter extends BaseQuickAdapter<WordItem, BaseViewHolder> {

        public WordAnswerAdapter(List<WordItem> data) {
            super(R.layout.dictation_word_answer_item, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, WordItem item) {
            //实现数据绑定
            if(item.selected){
                helper.setTextColor(R.id.numbering_text,Color.parseColor("#33b900"));
                helper.setTextColor(R.id.answer_english_text,Color.parseColor("#33b900"));
                helper.setTextColor(R.id.answer_chinese_text,Color.parseColor("#33b900"));
            }else{
                helper.setTextColor(R.id.numbering_text,Color.parseColor("#afafaf"));
                helper.setTextColor(R.id.answer_english_text,Color.parseColor("#afafaf"));
                helper.setTextColor(R.id.answer_chinese_text,Color.parseColor("#afafaf"));
            }
            helper.setText(R.id.numbering_text,helper.getLayoutPosition()+1+".");
            helper.setText(R.id.answer_english_text,item.english);
            helper.setText(R.id.answer_chinese_text,item.chinese);
        }
    }

    /**
     * Schedules the word at currentPosition, first skipping deselected entries; the caller must
     * keep currentPosition inside the list. If the skip runs off the end, the session finishes as
     * in onPlaybackEnded. The ring animates from 0 to 100 over the same interval as the post
     * delay, so it fills as the word comes due.
     */
    void playNextWord(){
        circularProgress.setValueWithNoAnimation(0);
        circularProgress.setValueWithAnimation(100,intervalSeconds*1000);
        // Example: with 4 items, items 2 and 3 deselected and currentPosition 2, it moves to 3 and
        // then 4, steps back to 3 and finishes, reviewing items 0 and 1.
        while((!selectedWords.get(currentPosition).selected)){
            currentPosition++;
            if(currentPosition>=selectedWords.size()) {
                Toasty.success(getContext(),"听写完成 ∩_∩",Toast.LENGTH_SHORT).show();
                currentPosition--;
                resetPlayback();
                return;
            }
        }
        if(handler==null)
            handler=new Handler();
        // Built once and reused; it reads currentPosition, playMode and playSpeed when it runs, so
        // settings changed between words apply to the next word.
        if(playTask==null){
            playTask=new Runnable() {
                @Override
                public void run() {
                    // Skips the word if playback was stopped before the delay ran out.
                    if(!playing)
                        return;
                    // Both modes play textbookFolder+"soud/"+audioFile+".data" at playSpeed;
                    // playMode 0 plays range A and 1 plays range B. The end and restart buttons
                    // are enabled only here, once a word has started.
                    if(playMode==0){
                        String textbookFolder=getMainActivity().getTextbookFolder();
                        if(textbookFolder!=null&&MainInterfaceActivity.fileExists(textbookFolder+"soud/"+selectedWords.get(currentPosition).audioFile+".data")) {
                            PlayerManager.getInstance().play(textbookFolder+"soud/"+selectedWords.get(currentPosition).audioFile+".data", selectedWords.get(currentPosition).startA, selectedWords.get(currentPosition).endA);
                            PlayerManager.getInstance().setPlaybackParameters(playSpeed,1f);
                            setButtonsEnabled(true);
                        } else{
                            // A missing audio file ends the whole dictation by popping every
                            // back-stack entry.
                            Toasty.error(getMainActivity(), "文件丢失请重新下载哦！", Toast.LENGTH_SHORT).show();
                            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    }else if(playMode==1){
                        String textbookFolder=getMainActivity().getTextbookFolder();
                        if(textbookFolder!=null&&MainInterfaceActivity.fileExists(textbookFolder+"soud/"+selectedWords.get(currentPosition).audioFile+".data")) {
                            PlayerManager.getInstance().play(textbookFolder+"soud/"+selectedWords.get(currentPosition).audioFile+".data", selectedWords.get(currentPosition).startB, selectedWords.get(currentPosition).endB);
                            PlayerManager.getInstance().setPlaybackParameters(playSpeed,1f);
                            setButtonsEnabled(true);
                        } else{
                            Toasty.error(getMainActivity(), "文件丢失请重新下载哦！", Toast.LENGTH_SHORT).show();
                            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    }
                    // currentPosition moves past the word just started, while the progress bar
                    // counts only words played. After skipped entries the two differ: with item 0
                    // deselected, playing item 1 leaves currentPosition 2 and progress 1.
                    currentPosition++;

                    showProgress(progressBar.getProgress()+1,wordCount);
                    progressBar.setProgress(progressBar.getProgress()+1);

                }
            };
        }
        // The next call comes from onPlaybackEnded once this word's audio ends, so each word waits
        // the full interval after the previous one finishes.
        handler.postDelayed(playTask,intervalSeconds*1000);
    }
    /**
     * The close icon and the back key both ask for confirmation, and confirming pops the whole
     * back stack, not just this fragment.
     */
    void setupListeners() {
        getView().findViewById(R.id.close_ico).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MemberPromptPopup popup = new MemberPromptPopup(getMainActivity());
                popup.getTitleView().setText("你确定要退出吗？");
                popup.getMessageView().setText("此次测试中的所有进度都将丢失哦！");
                popup.getConfirmTextView().setText("退出");
                popup.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                });
                popup.showPopupWindow();
            }
        });
        // The root view must be focusable and focused for its key listener to receive the back
        // key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacts on key release and consumes it; other keys and the key press itself pass
                // on.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    final MemberPromptPopup popup = new MemberPromptPopup(getMainActivity());
                    popup.getTitleView().setText("你确定要退出吗？");
                    popup.getMessageView().setText("此次测试中的所有进度都将丢失哦！");
                    popup.getConfirmTextView().setText("退出");
                    popup.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popup.dismiss();
                            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    });
                    popup.showPopupWindow();
                    return true;
                }
                return false;
            }
        });
    }
}
