/*
 * Shows a fixed FAQ as a collapsible list. buildItems pairs fifteen question strings with their
 * answers, making each question an expandable parent that holds one answer child. onCreateView
 * inflates the layout, wires the return button to pop the back stack, and then calls
 * initRecyclerView, which hands the items to ProblemAdapter. The adapter binds type 1 as a
 * question row and type 2 as an answer row, and tapping a question row expands or collapses its
 * answer.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.userfragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.melretor.reading.readingbook.R;
import com.melretor.reading.readingbook.mainInterfacefragment.MainActivityFragment;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.ArrayList;
import java.util.List;

public class ProblemFragment extends MainActivityFragment {

    /**
     * Assigned in onCreateView before initRecyclerView runs, because initRecyclerView finds the
     * RecyclerView through this view.
     */
    View rootView;
    ArrayList<MultiItemEntity> buildItems() {
        String questions[] = {
                "新注册用户有什么优惠活动呢？",
                "软件为什么需要一些权限呢？",
                "中文翻译太长，还没有看完就消失了？",
                "忘记密码怎么办？",
                "如果版本不对怎么办？",
                "购买会员只能使用当前这本配套点读吗？",
                "一个账号可以在多台手机上使用吗？",
                "语音跟读不能录音怎么办？",
                "已经付款成功但是会员已经没有开通怎么办？",
                "网络正常，软件还是提示网络有问题怎么解决？",
                "软件放在后台不能长时间自动播放",
                "下载课本资源包一直失败",
                "如何删除已下载的资源包",
                "注销账户为什么需要15天？",
                "在使用中出现问题怎么办？",
        };
        // Entries must stay index-aligned with questions, since answers[i] becomes the child of
        // questions[i].
        String answers[] = {
                "若您是第一次注册用户，我们会免费提供7天的会员试用，软件所有的功能在试用期内都可以使用",
                "软件内提供语音测评功能，需要录音功能，所以需要系统权限才可以正常使用，只需要在提示权限申请的时候同意即可正常使用",
                "当遇到中文翻译比较长的时候，如果想仔细看完可以点击中文翻译字幕，会自动弹出一个比较大的对话框，不会自动消失，方便细细阅读哦",
                "在登陆页面选择找回密码，然后在找回密码界面上输入手机号码 并获取输入验证码，同时输入新的密码，最后点击提交按钮 即完成重置密码",
                "可以点击主界面的右上角书架的图标，在弹出的书架里选择对应的版本即可，如果找不到您需要的配套版本，可以通过用户界面反馈给我们，同时我们也在积极制作相关的配套版本，我们会尽快添加的哦",
                "购买快乐点读会员后，可以使用点读软件里面的所有课本，不限制某一本，简而言之，本软件只是根据会员时间收费，不限制课本，不限制手机",
                "本软件账号支持多台手机（目前只支持安卓系统）上使用,不限制使用手机台数，但是不支持同时在线哦，简单说，可以在任何一台手机上登陆账号使用，另一台登陆过本账号的软件就会下线",
                "软件不能录音是因为软件在申请录音权限时，您没有正确同意权限申请，现在你可以到手机设置里打开本软件的相关权限，每个手机设置不一样，以实际操作为准，也可以重新安装软件一次",
                "在付款后若因为网络问题，没有正常开通会员相关功能，可以把付款订单截图，然后通过用户管理界面点击联系客服找到我们的QQ或者微信联系方式，以截图为凭证，联系客服处理（客服会在90分钟内回复）;也可等待系统24小时内刷新数据更新",
                "检查软件权限，软件需要访问网络更新用户信息，所以需要打开软件的网络权限即可（若网络权限已经打开，还是无法正常联网使用，可以通过重启手机解决）",
                "如果软件长时间放在手机后台，系统会收回软件使用权，造成软件暂停运行（为了控制电量流失），最好把软件放在前台使用，如果一定要在后台使用，可以把软件加入手机的白名单（一般在手机设置里电池和性能，以实际操作为准)",
                "请保证手机有足够的内存下载资源，一般300M左右",
                "打开书架后，长按需要删除的课本封面，如果您已经下载了对应的资源包则会提示确定删除资源包",
                "注销账户将从服务器清空所有关于本账号的信息，并且无法恢复，延长注销时间是为了防止误操作造成数据丢失不可找回，当您点击了注销账号后15天内不登陆账号，15天后将自动删除账号，若在15天内您登陆了账号，则自动终止注销账号的相关操作",
                "在本软件使用过程中有任何问题都可以通过用户界面 我要反馈模块给我提意见，或者直接通过联系客服，直接同我们取得联系，将得到最快的回复，我们的客服服务:9点到24点"
        };
        ArrayList<MultiItemEntity> res = new ArrayList<>();
        // The bound is a fixed 15 rather than an array length, so adding a question means adding
        // an answer and raising this bound; a shorter array would throw
        // ArrayIndexOutOfBoundsException.
        for(int i=0;i!=15;++i){
            // Numbering is one-based, so for i = 0 the row text is "1. " followed by the first
            // question.
            ProblemQuestionItem question = new ProblemQuestionItem(Integer.valueOf((i+1)).toString()+". "+questions[i]);
            // Each question gets exactly one answer child, which stays hidden until the question
            // is expanded.
            question.addSubItem(new ProblemAnswerItem(answers[i]));
            res.add(question);
        }
        return res;
    }
    void initRecyclerView(){
        // Change animations are turned off so rows that are rebound after expanding or collapsing
        // redraw without the default cross-fade.
        ProblemAdapter adapter = new ProblemAdapter(buildItems());
        ((SimpleItemAnimator)((RecyclerView)rootView.findViewById(R.id.recyclerview)).getItemAnimator()).setSupportsChangeAnimations(false);
        ((RecyclerView)rootView.findViewById(R.id.recyclerview)).setAdapter(adapter);
        ((RecyclerView)rootView.findViewById(R.id.recyclerview)).setLayoutManager(new LinearLayoutManager(getMainActivity()));

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_problem, container, false);
        rootView.findViewById(R.id.button_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the back stack to return to whatever fragment was shown before this one.
                getFragmentManager().popBackStack();
            }
        });
        initRecyclerView();
        return rootView;
    }

    /**
     * Adds nothing beyond the superclass behaviour.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    class ProblemAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {
        public ProblemAdapter(List<MultiItemEntity> data){
            super(data);
            // These type ids must match the getItemType values: 1 for ProblemQuestionItem and 2
            // for ProblemAnswerItem. An item type with no registered layout has no row to bind.
            addItemType(1, R.layout.problem_item_1);
            addItemType(2, R.layout.problem_item_2);
        }
        @Override
        protected void convert(BaseViewHolder holder, final MultiItemEntity item) {
            switch (holder.getItemViewType()){
                case 1:
                    final ProblemQuestionItem question = (ProblemQuestionItem) item;
                    // The arrow drawable reflects the expanded state and is re-chosen on every
                    // bind, so it updates when the row is rebound.
                    holder.setText(R.id.prblem_name, question.getText()).setImageResource(R.id.uint_backtrack, question.isExpanded() ? R.drawable.uint_backtrack_r
                            : R.drawable.uint_backtrack);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The position is read when the click happens, not when the row is
                            // bound, because expanding an earlier question shifts the rows below
                            // it. For example, once question 1 is expanded, its answer sits at
                            // position 1 and question 2 moves from 1 to 2.
                            int pos = holder.getAdapterPosition();
                            if (question.isExpanded()) {
                                // Collapsing removes the answer row from the flat list, and
                                // expanding inserts it directly after pos.
                                collapse(pos);
                            } else {
                                expand(pos);
                            }
                        }
                    });
                    break;
                case 2:
                    holder.setText(R.id.answer_text,((ProblemAnswerItem)item).getText());
                    break;
            }
        }
    }
    /**
     * Leaf row holding one answer text. Its type 2 selects the answer layout in ProblemAdapter.
     */
    public class ProblemAnswerItem implements MultiItemEntity{

        private String text;
        public ProblemAnswerItem(String str){
            this.text = str;
        }
        public String getText() {
            return text;
        }

        @Override
        public int getItemType() {
            return 2;
        }


    }
    /**
     * Expandable parent row. Its sub-items are the answers that expand(pos) inserts below it.
     */
    public class ProblemQuestionItem extends AbstractExpandableItem<ProblemAnswerItem> implements MultiItemEntity {

        private String text;
        public ProblemQuestionItem(String str){
            this.text = str;
        }
        public String getText() {
            return text;
        }

        @Override
        public int getItemType() {
            return 1;
        }

        @Override
        public int getLevel() {
            // Level 0 marks questions as top-level entries in the expandable hierarchy.
            return 0;
        }
    }
}
