/*
 * Builds the test-type grid for the current book and opens the unit selection screen for the test
 * the user taps. setupRecyclerView fills a two-column grid with a header, using rows that
 * buildTestItems derives from the config's BookFlags. The click listener works out which test was
 * tapped by reading the row's name text. For the follow-up test it first calls checkAccess, which
 * returns true only for a logged-in user whose application count is nonzero; otherwise it shows a
 * prompt whose confirm button opens the login or membership screen.
 */
package com.melretor.reading.readingbook.mainInterfacefragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.bmob.v3.BmobUser;

import com.melretor.reading.readingbook.MyApplication;
import com.melretor.reading.readingbook.R;
import com.melretor.reading.readingbook.mainInterfacefragment.userfragment.LandingFragment;
import com.melretor.reading.readingbook.mainInterfacefragment.userfragment.UserMemberFragment;
import com.melretor.reading.readingbook.utils.BookFlags;
import com.melretor.reading.readingbook.utils.ReadBookUser;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

public class CatagoryFragment extends MainActivityFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mView = inflater.inflate(R.layout.fragment_catagory, container, false);
        // setupRecyclerView looks up the recycler by id inside this freshly inflated view, so it
        // must run before the view is returned.
        setupRecyclerView(mView);
        return mView;
    }

    void setupRecyclerView(View parent) {

        RecyclerView recyclerView = parent.findViewById(R.id.expand_recycleview);

        recyclerView.setLayoutManager(new GridLayoutManager(getMainActivity(), 2));

        // The adapter's rows come from the config's flags through buildTestItems, so the grid
        // lists only the tests that the current book enables.
        TestItemsAdapter testItemsAdapter = new TestItemsAdapter(getMainActivity().getConfig().getFlags());

        // Inflating against the recycler's parent with attachToRoot false gives the header that
        // parent's layout params, while the adapter stays in charge of actually adding it.
        View header = getLayoutInflater().inflate(R.layout.head_test_items_view, (ViewGroup) recyclerView.getParent(), false);

        testItemsAdapter.addHeaderView(header);

        recyclerView.setAdapter(testItemsAdapter);

        testItemsAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The test is recognised by the name text shown in the tapped row, not by
                // position. Only the follow-up test's name is gated by checkAccess; every other
                // test opens without any check.
                if(((TextView)(view.findViewById(R.id.test_items_item_name))).getText().toString().equals("趣味跟读")
                && !checkAccess()) {
                    return;
                }

                FragmentManager fragmentManager = getFragmentManager();

                // At most one unit selection screen exists under this tag. If one is already
                // present it is only shown, and it keeps the test name it was created with rather
                // than the one just tapped.
                Fragment fragment = fragmentManager.findFragmentByTag("UnitSelectionFragment");

                if(fragment == null) {
                    UnitSelectionFragment unitSelectionFragment = UnitSelectionFragment.newInstance(
                            ((TextView)(view.findViewById(R.id.test_items_item_name))).getText().toString());

                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.setCustomAnimations(R.anim.translate_portrait_into, R.anim.translate_portrait_out,
                                    R.anim.translate_portrait_into, R.anim.translate_portrait_out);
                    // The screen is added on top of the landing_fragment container rather than
                    // replacing it. Its back-stack entry lets Back or popBackStack remove it
                    // again.
                    transaction.add(R.id.landing_fragment, unitSelectionFragment, "UnitSelectionFragment");
                    transaction.addToBackStack("UnitSelectionFragment");
                    transaction.commit();

                }else {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.show(fragment);
                    transaction.commit();
                }
            }
        });
    }

    /**
     * Each flag that equals exactly 1 adds its test name, in this fixed order; any other value
     * leaves the test out. Icons are matched by position in the resulting list, not by test. For
     * example, with only the dictation and follow-up flags set, dictation gets test_list_1_ico and
     * follow-up gets test_list_5_ico.
     */
    public List<TestItem> buildTestItems(BookFlags bookFlags) {
        List<String> nameList = new ArrayList<>();

        if (bookFlags.getFillBlank() == 1) {
            nameList.add("词组找家");
        }

        if (bookFlags.getEnglishTranslation() == 1) {
            nameList.add("单项选择");
        }

        if (bookFlags.getWordSorting() == 1) {
            nameList.add("语句排序");
        }
        if (bookFlags.getDictation() == 1) {
            nameList.add("玩转听写");
        }

        if (bookFlags.getFollowUp() == 1) {
            nameList.add("趣味跟读");
        }

        if (bookFlags.getWordSpell() == 1) {
            nameList.add("单词拼读");
        }

        // There are six icons for the six possible names, so icons[i] stays in range even when
        // every flag is set.
        int[] icons = {R.drawable.test_list_1_ico, R.drawable.test_list_5_ico, R.drawable.test_list_3_ico,
                R.drawable.test_list_4_ico, R.drawable.test_list_2_ico, R.drawable.test_list_1_ico};

        List<TestItem> result = new ArrayList<>();

        for (int i = 0; i < nameList.size(); i++) {
            result.add(new TestItem(icons[i], nameList.get(i)));
        }

        return result;
    }

    /**
     * Because this is an inner class, it can call the fragment's buildTestItems from its
     * constructor, so it can only be created through a fragment instance.
     */
    public class TestItemsAdapter extends BaseQuickAdapter<TestItem, BaseViewHolder> {

        public TestItemsAdapter(BookFlags bookFlags) {
            super(R.layout.test_items_item, buildTestItems(bookFlags));
        }

        @Override
        protected void convert(BaseViewHolder helper, TestItem item) {
            helper.setImageResource(R.id.test_items_item_ico, item.getIcon());
            helper.setText(R.id.test_items_item_name, item.getName());
        }
    }

    /**
     * An immutable pair of drawable resource id and display name for one grid row.
     */
    class TestItem {

        private int icon;
        private String name;

        TestItem(int icon, String name) {
            this.icon = icon;
            this.name = name;
        }

        public int getIcon() {
            return icon;
        }

        public String getName() {
            return name;
        }

    }

    // Returns true only for a logged-in member; otherwise shows a prompt leading to login or membership.
    public boolean checkAccess() {
        // Only the member branch sets the flag to true. The popup buttons run after this method
        // has returned, so they cannot change the result.
        final boolean[] flag = new boolean[1];
        final ReadBookUser currentUser = BmobUser.getCurrentUser(ReadBookUser.class);
        if (currentUser == null) {
            flag[0] = false;

            MemberPromptPopup popup = new MemberPromptPopup(getMainActivity());
            popup.getTitleView().setText("您还没有登陆账号");
            popup.getMessageView().setText("此功能只对会员开放，请先登陆账号哦");
            popup.getConfirmTextView().setText("登陆账号");

            popup.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getFragmentManager is null once the fragment is detached, and then the tap
                    // only closes the popup. Otherwise the top back-stack entry is popped and the
                    // login screen is added or shown; the pop is queued before the following
                    // commit, so it runs first.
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
            // The count is read from the application object, so this check never contacts the
            // server.
            int count = ((MyApplication)getMainActivity().getApplication()).getCount();
            if (count == 0) {
                flag[0] = false;

                MemberPromptPopup popup = new MemberPromptPopup(getMainActivity());
                popup.getTitleView().setText("您还没有开通特权或特权到期了");
                popup.getMessageView().setText("此功能只对特权会员开放，现在购买特权服务吗？");
                popup.getConfirmTextView().setText("开通特权");

                popup.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();

                        FragmentManager fragmentManager = getFragmentManager();
                        if (fragmentManager == null) {
                            return;
                        }
                        fragmentManager.popBackStack();
                        // The membership screen is looked up under the tag "MemberFragment" and
                        // added under that same tag. A screen that is already present is shown
                        // instead of being created a second time.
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

                popup.showPopupWindow();
            } else {
                flag[0] = true;
            }
        }
        return flag[0];
    }
}
