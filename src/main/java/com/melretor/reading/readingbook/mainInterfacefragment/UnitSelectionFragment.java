/*
 * Lets the user pick one or more units of the current book and then launches the test type that
 * was passed in as the "testTypeName" argument. selections holds one entry per unit in the config,
 * -1 for unselected and 1 for selected, and it is shared by the row click handler, the adapter's
 * convert, hasSelection and the start button. The start button switches on the test name and adds
 * the matching test fragment, passing it the selections list; dictation and follow-up also receive
 * selectedIndex from the spinner. Row 0 can always be toggled, while the other rows first pass
 * through checkAccess, which shows a login or membership prompt when access is denied.
 */
package com.melretor.reading.readingbook.mainInterfacefragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.bmob.v3.BmobUser;

import com.melretor.reading.readingbook.MyApplication;
import com.melretor.reading.readingbook.R;
import com.melretor.reading.readingbook.mainInterfacefragment.extendedTesting.wordSortingTest.WordSortingFragment;
import com.melretor.reading.readingbook.mainInterfacefragment.dictation.DictationWordFragment;
import com.melretor.reading.readingbook.mainInterfacefragment.fillblank.FillBlankFragment;
import com.melretor.reading.readingbook.mainInterfacefragment.followup.FollowUpFragment;
import com.melretor.reading.readingbook.mainInterfacefragment.translation.EnglishTranslationFragment;
import com.melretor.reading.readingbook.mainInterfacefragment.dictation.popup.WordSpellFragment;
import com.melretor.reading.readingbook.mainInterfacefragment.userfragment.LandingFragment;
import com.melretor.reading.readingbook.mainInterfacefragment.userfragment.UserMemberFragment;
import com.melretor.reading.readingbook.utils.ReadBookUser;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.angmarch.views.NiceSpinner;

public class UnitSelectionFragment extends MainActivityFragment {


    /**
     * The test name is stored in the arguments bundle, so both setupSpinner and the start button
     * can read it back later with getArguments.
     */
    public static UnitSelectionFragment newInstance(String testName){
        UnitSelectionFragment fragment = new UnitSelectionFragment();
        Bundle args = new Bundle();
        args.putString("testTypeName",testName);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Indexed by unit position in the config's units list; each entry is -1 when the unit is
     * unselected and 1 when it is selected.
     */
    ArrayList<Integer> selections;

    /**
     * The spinner position chosen by the user. It stays 0 until the user picks an item, and only
     * the dictation and follow-up tests receive it.
     */
    int selectedIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mView = inflater.inflate(R.layout.fragment_unit_selection, container, false);
        // The list is rebuilt on every onCreateView, so a recreated view starts with nothing
        // selected. It always has one entry per unit, so a row position can index it directly.
        selections = new ArrayList<>();
        for(int i=0; i<getMainActivity().getConfig().getUnits().size(); i++) {
            selections.add(-1);
        }

        mView.findViewById(R.id.button_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top back-stack entry, which removes this screen when it is the one on
                // top.
                UnitSelectionFragment.this.getFragmentManager().popBackStack();
            }
        });



        RecyclerView recyclerView = mView.findViewById(R.id.recyclerView2);
        recyclerView.setLayoutManager(new LinearLayoutManager(getMainActivity()));
        // The adapter's rows are built from the same units list in the same order, and no header
        // is added. This keeps row positions aligned with the indexes in selections.
        UnitSelectionAdapter unitSelectionAdapter = new UnitSelectionAdapter();
        recyclerView.setAdapter(unitSelectionAdapter);
        unitSelectionAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The first unit is free to toggle. Any other row calls checkAccess on every tap,
                // whether selecting or deselecting, and the tap is ignored when access is denied.
                if(position == 0 || checkAccess()) {
                    // Selection state is read from the row's check image: no drawable means the
                    // unit is unselected. Tapping row 2 twice, for example, sets selections[2] to
                    // 1 and then back to -1.
                    if (((ImageView) view.findViewById(R.id.imageView6)).getDrawable() == null) {
                        ((ImageView) view.findViewById(R.id.imageView6)).setImageResource(R.drawable.correct_answer);
                        selections.set(position, 1);
                    } else {
                        ((ImageView) view.findViewById(R.id.imageView6)).setImageDrawable(null);
                        selections.set(position, -1);
                    }
                }
            }
        });

        mView.findViewById(R.id.cardView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting a test requires at least one selected unit; otherwise a warning toast
                // is shown and nothing is opened.
                if (!hasSelection()) {
                    Toast toast = Toasty.warning(getMainActivity(), "至少选择一个单元哦∩_∩",Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                FragmentManager fragmentManager = getFragmentManager();
                Fragment fragment;
                // The cases use the same names that CatagoryFragment.buildTestItems produces.
                // There is no default branch, so an unmatched name opens nothing.
                String testTypeName = getArguments().getString("testTypeName");
                switch(testTypeName){
                    case "词组找家":
                        // Every branch follows the same pattern. If nothing is registered under
                        // the tag, the test is created with selections, added with portrait
                        // animations and given a back-stack entry named after the tag. If a
                        // fragment is already registered, it is only shown and keeps the
                        // selections it was first given.
                        fragment = fragmentManager.findFragmentByTag("FillInTheBlanksFragment");
                        if(fragment == null) {
                            // The selections list object itself is what gets handed to newInstance
                            // here.
                            FillBlankFragment fillInTheBlanksFragment = FillBlankFragment.newInstance(selections);

                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.setCustomAnimations(R.anim.translate_portrait_into,
                                            R.anim.translate_portrait_out,
                                            R.anim.translate_portrait_into,
                                            R.anim.translate_portrait_out);
                            transaction.add(R.id.landing_fragment, fillInTheBlanksFragment, "FillInTheBlanksFragment");
                            transaction.addToBackStack("FillInTheBlanksFragment");
                            transaction.commit();

                        } else {
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.show(fragment);
                            transaction.commit();
                        }
                        break;
                    case "单项选择":
                        fragment = fragmentManager.findFragmentByTag("EnglishTranslationChineseFragment");
                        if(fragment == null) {
                            EnglishTranslationFragment englishTranslationChineseFragment = EnglishTranslationFragment.newInstance(selections);

                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.setCustomAnimations(R.anim.translate_portrait_into,
                                            R.anim.translate_portrait_out,
                                            R.anim.translate_portrait_into,
                                            R.anim.translate_portrait_out);
                            transaction.add(R.id.landing_fragment, englishTranslationChineseFragment, "EnglishTranslationChineseFragment");
                            transaction.addToBackStack("EnglishTranslationChineseFragment");
                            transaction.commit();

                        } else {
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.show(fragment);
                            transaction.commit();
                        }
                        break;
                    case "语句排序":
                        fragment = fragmentManager.findFragmentByTag("WordSortingFragment");
                        if(fragment == null) {
                            WordSortingFragment wordSortingFragment = WordSortingFragment.newInstance(selections);

                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.setCustomAnimations(R.anim.translate_portrait_into,
                                            R.anim.translate_portrait_out,
                                            R.anim.translate_portrait_into,
                                            R.anim.translate_portrait_out);
                            transaction.add(R.id.landing_fragment, wordSortingFragment, "WordSortingFragment");
                            transaction.addToBackStack("WordSortingFragment");
                            transaction.commit();

                        } else {
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.show(fragment);
                            transaction.commit();
                        }
                        break;
                    case "玩转听写":

                        fragment = fragmentManager.findFragmentByTag("DictationWordFragment");
                        if(fragment == null) {
                            DictationWordFragment dictationFragment = DictationWordFragment.newInstance(selections);
                            // setMode is called before the transaction is committed, so the chosen
                            // spinner position is set before the fragment is attached.
                            dictationFragment.setMode(selectedIndex);
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.setCustomAnimations(R.anim.translate_portrait_into,
                                            R.anim.translate_portrait_out,
                                            R.anim.translate_portrait_into,
                                            R.anim.translate_portrait_out);
                            transaction.add(R.id.landing_fragment, dictationFragment, "DictationWordFragment");
                            transaction.addToBackStack("DictationWordFragment");
                            transaction.commit();

                        } else {
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.show(fragment);
                            transaction.commit();
                        }
                        break;
                    case "趣味跟读":
                        fragment = fragmentManager.findFragmentByTag("FollowUpFragment");
                        if(fragment == null) {
                            FollowUpFragment followUpFragment = FollowUpFragment.newInstance(selections);
                            // As with dictation, the follow-up test gets the spinner position
                            // through setMode before it is added.
                            followUpFragment.setMode(selectedIndex);
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.setCustomAnimations(R.anim.translate_portrait_into,
                                            R.anim.translate_portrait_out,
                                            R.anim.translate_portrait_into,
                                            R.anim.translate_portrait_out);
                            transaction.add(R.id.landing_fragment, followUpFragment, "FollowUpFragment");
                            transaction.addToBackStack("FollowUpFragment");
                            transaction.commit();

                        } else {
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.show(fragment);
                            transaction.commit();
                        }
                        break;
                    case "单词拼读":
                        fragment = fragmentManager.findFragmentByTag("WordSpellFragment");
                        if(fragment == null) {
                            WordSpellFragment wordSpellFragment = WordSpellFragment.newInstance(selections);

                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.setCustomAnimations(R.anim.translate_portrait_into,
                                            R.anim.translate_portrait_out,
                                            R.anim.translate_portrait_into,
                                            R.anim.translate_portrait_out);
                            transaction.add(R.id.landing_fragment, wordSpellFragment, "WordSpellFragment");
                            transaction.addToBackStack("WordSpellFragment");
                            transaction.commit();

                        } else {
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.show(fragment);
                            transaction.commit();
                        }
                        break;
                    }
                }
        });

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setupSpinner finds the spinner through getView, which is only available after
        // onCreateView has returned, so it is called from here rather than during inflation.
        setupSpinner();
    }

    private void setupSpinner() {
        String testTypeName = getArguments().getString("testTypeName");
        switch (testTypeName) {
            // Only the follow-up test gets spinner entries and makes the spinner visible.
            // Positions 0, 1 and 2 follow the order of this list.
            case "趣味跟读":
                List<String> dataset = new LinkedList<>(Arrays.asList("课文   ", "单词   ", "课文+单词"));
                ((NiceSpinner)getView().findViewById(R.id.spinner)).attachDataSource(dataset);
                ((NiceSpinner)getView().findViewById(R.id.spinner)).setVisibility(View.VISIBLE);
                break;
        }
        ((NiceSpinner)getView().findViewById(R.id.spinner)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Records the chosen position for the start button to pass on through setMode. A
                // listener is attached for every test type, not just follow-up.
                selectedIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
    }

    /**
     * Stops at the first entry that is not -1. With no units at all, the list is empty and the
     * method returns false, so the start button only shows its warning.
     */
    boolean hasSelection() {
        boolean result = false;

        for(int i=0; i<selections.size(); i++) {
            if(selections.get(i) != -1) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Row model. index is the unit's index into selections.
     */
    class UnitItem {
        String title;
        int index;

        public UnitItem(String title, int index) {
            this.title = title;
            this.index = index;
        }

        public String getTitle() {
            return title;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }
    }

    /**
     * Creates one row per unit title, and each row's index is set to its loop position. The 0
     * given to the constructor is overwritten right away, so row i always points at selections[i].
     */
    public List<UnitItem> buildUnitList() {
        List<UnitItem> list = new ArrayList<>();
        for(int i=0; i<getMainActivity().getConfig().getUnits().size(); i++) {
            UnitItem unitItem = new UnitItem(getMainActivity().getConfig().getUnits().get(i), 0);
            unitItem.setIndex(i);
            list.add(unitItem);
        }
        return list;
    }

    public class UnitSelectionAdapter extends BaseQuickAdapter<UnitItem, BaseViewHolder> {

        public UnitSelectionAdapter() {
            super(R.layout.unit_selection_item, buildUnitList());
        }

        @Override
        protected void convert(BaseViewHolder helper, UnitItem item) {
            helper.setText(R.id.text, item.getTitle());
            if(selections.get(item.getIndex()) == -1) {
                helper.setImageDrawable(R.id.imageView6, null);
            } else {
                helper.setImageDrawable(R.id.imageView6, getResources().getDrawable(R.drawable.correct_answer));
            }
        }
    }

    /**
     * Holds only the login prompt; the membership prompt is a local variable inside checkAccess.
     */
    MemberPromptPopup popup;

    // Returns true only for a logged-in member; otherwise shows a prompt leading to login or membership.
    public boolean checkAccess() {

        // Any login prompt from an earlier check that is still showing is dismissed and dropped,
        // so repeated taps do not stack login prompts.
        if(popup != null) {
            if(popup.isShowing()) {
                popup.dismiss();
            }
            popup = null;
        }

        if(popup != null) {
            return false;
        }
        // Only the member branch sets the flag to true. The prompt buttons fire after this method
        // has returned, so they never change the result.
        final boolean[] flag = new boolean[1];
        // Bmob's current user, which is null when nobody is logged in.
        final ReadBookUser currentUser = BmobUser.getCurrentUser(ReadBookUser.class);
        if (currentUser == null) {
            popup = new MemberPromptPopup(getMainActivity());
            popup.getTitleView().setText("您还没有登陆账号");
            popup.getMessageView().setText("没有登陆账号的用户只能试用第一章节测试功能哦");
            popup.getConfirmTextView().setText("登陆账号");

            popup.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When detached, getFragmentManager returns null and the tap only dismisses
                    // the prompt. Otherwise the top back-stack entry is popped and the login
                    // screen is added or shown; the pop is queued ahead of the commit, so it runs
                    // first.
                    popup.dismiss();
                    FragmentManager fragmentManager = getFragmentManager();

                    if(fragmentManager == null) {
                        return;
                    }

                    fragmentManager.popBackStack();
                    Fragment fragment = fragmentManager.findFragmentByTag("LandingFragment");

                    if(fragment == null) {
                        LandingFragment landingFragment = new LandingFragment();

                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.setCustomAnimations(R.anim.translate_landscape_into,
                                R.anim.translate_landscape_out,
                                R.anim.translate_landscape_into,
                                R.anim.translate_landscape_out);
                        transaction.add(R.id.landing_fragment, landingFragment, "LandingFragment");
                        transaction.addToBackStack("LandingFragment");
                        transaction.commit();

                    } else {

                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.show(fragment);
                        transaction.commit();
                    }
                }
            });

            popup.showPopupWindow();
        } else {
            // A count of zero leads to the membership prompt, and any other value grants access.
            int count = ((MyApplication) getMainActivity().getApplication()).getCount();
            if (count == 0) {
                // This prompt is kept in a local variable, not the popup field, so the reset at
                // the start of checkAccess never dismisses it.
                MemberPromptPopup promptPopup = new MemberPromptPopup(getMainActivity());
                promptPopup.getTitleView().setText("您还没有开通特权或特权到期了");
                promptPopup.getMessageView().setText("若不开通您的特权，将只能试用第一章节测试功能哦（如果已经开通会员了，请检查您的网络）");
                promptPopup.getConfirmTextView().setText("开通特权");

                promptPopup.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        promptPopup.dismiss();

                        FragmentManager fragmentManager = getFragmentManager();
                        if (fragmentManager == null) {
                            return;
                        }
                        fragmentManager.popBackStack();
                        // The membership screen is looked up under the tag "MemberFragment" and
                        // added under that same tag. A screen that is already present is only
                        // shown rather than created again.
                        Fragment fragment = fragmentManager.findFragmentByTag("MemberFragment");

                        if(fragment == null) {
                            UserMemberFragment userMemberFragment = new UserMemberFragment();

                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.setCustomAnimations(R.anim.translate_landscape_into,
                                            R.anim.translate_landscape_out,
                                            R.anim.translate_landscape_into,
                                            R.anim.translate_landscape_out);
                            transaction.add(R.id.landing_fragment, userMemberFragment, "MemberFragment");
                            transaction.addToBackStack("MemberFragment");
                            transaction.commit();

                        } else {
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.show(fragment);
                            transaction.commit();
                        }
                    }
                });

                promptPopup.showPopupWindow();
            } else {
                flag[0] = true;
            }
        }
        // The method returns as soon as any prompt is displayed, so the row tap that called it is
        // rejected right away.
        return flag[0];
    }
}
