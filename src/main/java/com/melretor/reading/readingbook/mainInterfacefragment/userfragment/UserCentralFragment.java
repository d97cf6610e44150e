/*
 * Drives the user center: it shows the current textbook's name and cover, learn and member day
 * counts, the login row or quit button, and a fixed menu whose rows open sub-screens. onCreateView
 * inflates the layout once into rootView and wires the lasting listeners and the menu then. Later
 * calls detach that same view from its old parent and only refresh book, button and account state.
 * Logout and account cancel show a shared non-cancelable dialog and check the network on a
 * background thread. If connected, they then post a PayEvent on the default EventBus.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.userfragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.bmob.v3.BmobUser;

import com.blankj.utilcode.util.NetworkUtils;
import com.melretor.reading.readingbook.MyApplication;
import com.melretor.reading.readingbook.R;
import com.melretor.reading.readingbook.mainInterfacefragment.BookShelfPopup;
import com.melretor.reading.readingbook.mainInterfacefragment.MainActivityFragment;
import com.melretor.reading.readingbook.utils.PayEvent;
import com.melretor.reading.readingbook.utils.ReadBookUser;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import org.greenrobot.eventbus.EventBus;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

//用户中心的fragment
public class UserCentralFragment extends MainActivityFragment{

    /**
     * Inflated once and reused across view recreations. Every helper below looks up views through
     * it, so none may run before the first onCreateView call.
     */
    private View rootView;
    /**
     * Null until the book update row is tapped, then the popup from the latest tap.
     */
    private BookShelfPopup bookUpdater;
    private RecyclerView recyclerView;

    /**
     * Shared by the quit button and the account-cancel menu row. Each action stores a new dialog
     * here, and its task dismisses whatever dialog the field holds when the task finishes.
     */
    com.android.tu.loadingdialog.LoadingDailog loadingDialog;


    /**
     * Rows come from getMenuItems(), and the click handler in setupMenuList switches on the row
     * position, so the two must keep the same order.
     */
    public class MenuAdapter extends BaseQuickAdapter<MenuItem, BaseViewHolder> {
        /**
         * The rows come from the outer fragment's getMenuItems, so this must be an inner class
         * tied to an enclosing instance.
         */
        public MenuAdapter() {
            //调用父类构造函数
            super(R.layout.user_item, getMenuItems());
        }

        /**
         * Called by the adapter for each bound row to fill the user_item views with that row's
         * drawable id and title.
         */
        @Override
        protected void convert(BaseViewHolder helper, MenuItem item) {
            //绑定菜单项的图标和标题
            helper.setImageResource(R.id.problem_ico,item.getIcon());
            helper.setText(R.id.problem_string,item.getTitle());
        }
    }

    /**
     * Immutable pair of a drawable resource id and a row title, set only by the constructor.
     */
    public class MenuItem {
        private int icon;
        private String title;

        public MenuItem(int icon, String title) {
            this.title = title;
            this.icon = icon;
        }

        public int getIcon() {
            return icon;
        }

        public String getTitle() {
            return title;
        }

    }

    /**
     * Learn days default to 0 when "LearnDays" was never saved, so the label reads "0天". Account
     * text and member days are filled only when a user is logged in; otherwise they are set back
     * to the layout's logged-out text, as a kept root view may still show a former account.
     */
    void loadUserInfo (){


        //填写学习天数和账号信息
        SharedPreferences sharedPreferences = getMainActivity().getSharedPreferences("DATA",Context.MODE_PRIVATE);

        ((TextView)rootView.findViewById(R.id.leand_days)).setText(sharedPreferences.getInt("LearnDays",0)+"天");

        // getCurrentUser yields the logged-in user as ReadBookUser, or null when nobody is logged
        // in. The member day count shown then comes from the application object's count, not from
        // this user record.
        ReadBookUser bmobUser = BmobUser.getCurrentUser(ReadBookUser.class);
        if (bmobUser != null) {
            ((TextView)rootView.findViewById(R.id.textView5)).setText("账号："+bmobUser.getMobilePhoneNumber());
            ((TextView)rootView.findViewById(R.id.member_days)).setText(((MyApplication)getMainActivity().getApplication()).getCount()+"天");
            // Only switches the quit button on. The else branch needs no updateQuitButton(false)
            // because onCreateView calls it just before this method.
            updateQuitButton(true);
        } else {
            ((TextView)rootView.findViewById(R.id.textView5)).setText("登陆/注册");
            ((TextView)rootView.findViewById(R.id.member_days)).setText("0天");
        }
    }

    /**
     * The two arrays are parallel with seven entries each, so index i pairs an icon with a title.
     * Position i also selects case i in setupMenuList's switch. A new row therefore needs an entry
     * in both arrays and a matching case; a shorter icon array makes the loop throw an index
     * exception.
     */
    public List<MenuItem> getMenuItems () {
        String[] itemNames = {"我的特权","帮助说明","我要反馈","联系客服","兑换码","注销账号","关于"};
        int[] itemIco = {R.drawable.member_ico, R.drawable.help_ico, R.drawable.opinion_ico, R.drawable.customer_ico,R.drawable.conversion_ico,R.drawable.restore,R.drawable.about_ico};

        List<MenuItem> menuItemList = new ArrayList<>();
        for (int i  = 0 ;i < itemNames.length;i++) {
            menuItemList.add(new MenuItem(itemIco[i],itemNames[i]));
        }

        return menuItemList;
    }


    public BookShelfPopup getBookUpdater() {
        return bookUpdater;
    }

    /**
     * Toggles two controls against each other. When logged in, it disables the login row and
     * enables the quit button with the landingbutton colors and a raised card. When logged out, it
     * enables the login row and shows the quit button disabled, in fixed RGB colors with a flat
     * card.
     */
    public void updateQuitButton (boolean loggedIn) {
        if (loggedIn) {
            rootView.findViewById(R.id.linearLayout_landing).setEnabled(false);
            rootView.findViewById(R.id.quit_button).setEnabled(true);

            ((Button)rootView.findViewById(R.id.quit_button)).setTextColor(getResources().getColor(R.color.landingbuttontext));
            ((CardView)rootView.findViewById(R.id.quit_button_card)).setCardBackgroundColor(getResources().getColor(R.color.landingbutton));
            ((CardView)rootView.findViewById(R.id.quit_button_card)).setCardElevation(2);
        } else {
            rootView.findViewById(R.id.linearLayout_landing).setEnabled(true);
            rootView.findViewById(R.id.quit_button).setEnabled(false);

            ((Button)rootView.findViewById(R.id.quit_button)).setTextColor(Color.rgb(18,170,197));
            ((CardView)rootView.findViewById(R.id.quit_button_card)).setCardBackgroundColor(Color.rgb(24,191,221));
            ((CardView)rootView.findViewById(R.id.quit_button_card)).setCardElevation(0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        //返回View(fragment的ui)
        if (rootView != null) {
            // A view can have only one parent, so the kept view is removed from the container it
            // was last in before the framework attaches it again; adding a view that still has a
            // parent throws.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            // First call only: inflate, then wire the listeners that never need rebinding, since
            // the same view keeps them on later calls.
            rootView = inflater.inflate(R.layout.fragment_usercentral, container, false);
            rootView.findViewById(R.id.button_return).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFragmentManager().popBackStack();
                }
            });

            //登录/注册
            rootView.findViewById(R.id.linearLayout_landing).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A LandingFragment already registered under its tag is only shown, since it
                    // may be hidden. Otherwise a new one is added into the landing_fragment
                    // container with slide animations for enter, exit, pop enter and pop exit. The
                    // add goes on the back stack, so the return button or back key removes it.
                    // Each menu row below repeats these find-or-add steps with its own tag.
                    FragmentManager fragmentManager = getFragmentManager();
                    Fragment fragment = fragmentManager.findFragmentByTag("LandingFragment");
                    if (fragment == null) {
                        LandingFragment landingFragment = new LandingFragment();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.setCustomAnimations(R.anim.translate_landscape_into,R.anim.translate_landscape_out,R.anim.translate_landscape_into,R.anim.translate_landscape_out).add(R.id.landing_fragment, landingFragment,"LandingFragment");
                        // The entry is recorded without a name; the menu rows below name their
                        // entries after their tags.
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    } else {
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.show(fragment);
                        fragmentTransaction.commit();
                    }
                }
            });

            // 书籍更新
            rootView.findViewById(R.id.bookUpdate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Built fresh on each tap from the current book's id; getConfig() must be
                    // non-null here.
                    bookUpdater = new BookShelfPopup(getMainActivity(),getMainActivity().getConfig().getBookId());
                    // After this, getBookUpdater returns the popup built on this tap.
                    bookUpdater.showPopupWindow();
                }
            });


            // recyclerView must be assigned before setupMenuList, which reads the field.
            recyclerView = (RecyclerView) rootView.findViewById(R.id.problem_recycler_view);
            setupMenuList();

        }

        //退出账号
        (rootView.findViewById(R.id.quit_button)).setOnClickListener(new View.OnClickListener() {
            // Unlike the listeners above, this one is set again on every onCreateView call. It
            // stores the new dialog in loadingDialog before starting the task, so LogoutTask can
            // dismiss it.
            @Override
            public void onClick(View v) {

                //构建不可取消的加载对话框
                com.android.tu.loadingdialog.LoadingDailog.Builder builder = new com.android.tu.loadingdialog.LoadingDailog.Builder(getMainActivity())
                        .setMessage("退出中...")
                        .setCancelable(false)
                        .setCancelOutside(false);

                loadingDialog = builder.create();

                //显示
                loadingDialog.show();

                // execute runs doInBackground off the main thread and onPostExecute back on it,
                // where the dialog is closed.
                new UserCentralFragment.LogoutTask().execute();
            }
        });


        ((TextView)rootView.findViewById(R.id.textbook_name)).setText(getMainActivity().getConfig().getName());
        // The cover file is the book path plus "book_cover.png" with no separator added, so
        // getTextbookFolder() has to end with one. A missing file decodes to null, not an
        // exception, so requireNonNull sends it to the fallback below.
        try {
            ((ImageView) rootView.findViewById(R.id.textbook_cover)).setImageBitmap(Objects.requireNonNull(BitmapFactory.decodeFile(getMainActivity().getTextbookFolder() + "book_cover.png")));
        } catch (Exception e) {
            Toasty.error(getMainActivity(), "课本封面文件丢失", Toast.LENGTH_SHORT).show();
            ((ImageView) rootView.findViewById(R.id.textbook_cover)).setImageDrawable(getResources().getDrawable(R.drawable.bg_file_loss));
        }

        // Order matters: this first resets the button to the logged-out look, and loadUserInfo
        // then switches it on only when a user is logged in.
        updateQuitButton(false);
        loadUserInfo ();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called once, from the first onCreateView, so the adapter and its click listener are attached
     * a single time to the kept view.
     */
    public void setupMenuList () {
        final BaseQuickAdapter baseQuickAdapter = new MenuAdapter();
        // Tells RecyclerView that adapter content changes do not alter its own size, so it can
        // skip measuring itself again for them.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getMainActivity()));
        recyclerView.setAdapter(baseQuickAdapter);
        baseQuickAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {


                FragmentManager fragmentManager = getFragmentManager();
                // The position is the row index from getMenuItems: 0 is the first title in
                // itemNames and 6 the last. Sub-screens open through the fragment manager this
                // fragment belongs to.
                switch (position){
                    case 0:
                        //  我的特权
                        ReadBookUser bmobUser = BmobUser.getCurrentUser(ReadBookUser.class);
                        // Needs a logged-in user. With one, the member screen opens only while the
                        // application's count is below 1000. At 1000 or more the tap does nothing
                        // and shows no toast.
                        if (bmobUser == null) {
                            Toasty.warning(getMainActivity(), "请先登陆账号哦", Toast.LENGTH_SHORT).show();
                        } else if (((MyApplication)getMainActivity().getApplication()).getCount() < 1000) {
                            // 会员存在 && 点读余额 >= 1000 则不会跳转
                            Fragment fragment = fragmentManager.findFragmentByTag("MemberFragment");
                            if (fragment == null) {
                                UserMemberFragment memberFragment = new UserMemberFragment();
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                fragmentTransaction.setCustomAnimations(R.anim.translate_landscape_into,R.anim.translate_landscape_out,R.anim.translate_landscape_into,R.anim.translate_landscape_out).add(R.id.landing_fragment,memberFragment,"MemberFragment");
                                fragmentTransaction.addToBackStack("MemberFragment");
                                fragmentTransaction.commit();
                            } else {
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                fragmentTransaction.show(fragment);
                                fragmentTransaction.commit();
                            }
                        }
                        break;
                    case 1:
                        //  帮助
                        //跳转 帮助说明
                        Fragment fragment = fragmentManager.findFragmentByTag("ProblemFragment");
                        if (fragment == null) {
                            ProblemFragment problemFragment = new ProblemFragment();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.anim.translate_landscape_into,R.anim.translate_landscape_out,R.anim.translate_landscape_into,R.anim.translate_landscape_out).add(R.id.landing_fragment,problemFragment,"ProblemFragment");
                            fragmentTransaction.addToBackStack("ProblemFragment");
                            fragmentTransaction.commit();
                        } else {
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.show(fragment);
                            fragmentTransaction.commit();
                        }

                        break;
                    case 2:
                        //  我要反馈
                        //跳转 问题反馈
                        Fragment fragment2 = fragmentManager.findFragmentByTag("FeedbackFragment");
                        if (fragment2 == null) {
                            FeedbackFragment feedbackFragment = new FeedbackFragment();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.anim.translate_landscape_into,R.anim.translate_landscape_out,R.anim.translate_landscape_into,R.anim.translate_landscape_out).add(R.id.landing_fragment,feedbackFragment,"FeedbackFragment");
                            fragmentTransaction.addToBackStack("FeedbackFragment");
                            fragmentTransaction.commit();
                        } else {
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.show(fragment2);
                            fragmentTransaction.commit();
                        }

                        break;
                    case 3:
                        //  联系客服
                        Fragment fragment3 = fragmentManager.findFragmentByTag("CustomerServiceFragment");
                        if (fragment3 == null) {
                            CustomerServiceFragment customerServiceFragment  = new CustomerServiceFragment();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.anim.translate_landscape_into,R.anim.translate_landscape_out,R.anim.translate_landscape_into,R.anim.translate_landscape_out).add(R.id.landing_fragment,customerServiceFragment,"CustomerServiceFragment");
                            fragmentTransaction.addToBackStack("CustomerServiceFragment");
                            fragmentTransaction.commit();
                        } else {
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.show(fragment3);
                            fragmentTransaction.commit();
                        }
                        break;
                    case 4:
                        //  兑换码
                        ReadBookUser readBookUser = BmobUser.getCurrentUser(ReadBookUser.class);
                        if (readBookUser == null) {
                            Toasty.error(getMainActivity(), "请先登陆账号哦", Toast.LENGTH_SHORT).show();
                        } else {
                            // The same tag is used for lookup and for the add, so a repeated tap
                            // finds the existing instance and only shows it.
                            Fragment fragment4 = fragmentManager.findFragmentByTag("RedemptionCodeFragment");
                            if (fragment4 == null) {
                                RedemptionFragment redemptionFragment = new RedemptionFragment();
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                fragmentTransaction.setCustomAnimations(R.anim.translate_landscape_into,R.anim.translate_landscape_out,R.anim.translate_landscape_into,R.anim.translate_landscape_out).add(R.id.landing_fragment,redemptionFragment,"RedemptionCodeFragment");
                                fragmentTransaction.addToBackStack("RedemptionCodeFragment");
                                fragmentTransaction.commit();
                            } else {
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                fragmentTransaction.show(fragment4);
                                fragmentTransaction.commit();
                            }
                        }

                        break;
                    case 5:
                        //  注销账号
                        ReadBookUser loggedUser = BmobUser.getCurrentUser(ReadBookUser.class);
                        // When logged out, the user gets only a warning. When logged in, this
                        // starts the same dialog-then-task flow as the quit button, but with
                        // CancelAccountTask and a dialog built from getContext().
                        if (loggedUser == null) {
                            Toasty.warning(getContext(), "请先登陆账号哦", Toast.LENGTH_SHORT).show();
                        } else {
                            //构建不可取消的加载对话框
                            com.android.tu.loadingdialog.LoadingDailog.Builder builder = new com.android.tu.loadingdialog.LoadingDailog.Builder(getContext())
                                    .setMessage("退出中...")
                                    .setCancelable(false)
                                    .setCancelOutside(false);

                            loadingDialog = builder.create();

                            //显示
                            loadingDialog.show();

                            new CancelAccountTask().execute();
                        }

                        break;
                    case 6 :
                        //  关于
                        Fragment fragment7 = fragmentManager.findFragmentByTag("AboutFragment");
                        if (fragment7 == null) {
                            AboutFragment aboutFragment = new AboutFragment();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.anim.translate_landscape_into,R.anim.translate_landscape_out,R.anim.translate_landscape_into,R.anim.translate_landscape_out).add(R.id.landing_fragment,aboutFragment,"AboutFragment");
                            fragmentTransaction.addToBackStack("AboutFragment");
                            fragmentTransaction.commit();
                        } else {
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.show(fragment7);
                            fragmentTransaction.commit();
                        }
                        break;
                }
            }
        });

    }

    /**
     * Raw AsyncTask, so doInBackground returns an Object: the Boolean from
     * NetworkUtils.isConnected(). The outcome depends only on that check, which picks the toast
     * and whether the event is posted.
     */
    private class LogoutTask extends AsyncTask  {

        @Override
        protected Object doInBackground(Object... str) {
            //在后台检查网络
            return NetworkUtils.isConnected();
        }

        /**
         * Runs on the main thread. It dismisses the held dialog first on both outcomes. On true it
         * shows a success toast and posts PayEvent(1,-1,null) on the default EventBus for its
         * subscribers; on false it shows a network warning and posts nothing.
         */
        @Override
        protected void onPostExecute(Object connected) {
            super.onPostExecute(connected);
            //处理返回数据

            if (loadingDialog != null) loadingDialog.dismiss();

            if (((Boolean) connected) == true) {
                Toasty.success(getMainActivity(),"退出账号成功",Toast.LENGTH_SHORT,true).show();
                EventBus.getDefault().post(new PayEvent(1,-1,null));

            } else {
                Toasty.warning(getMainActivity(),"退出账号失败，网络不通哦",Toast.LENGTH_SHORT,true).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    /**
     * Same steps as LogoutTask with different toasts; its success toast says the cancellation
     * takes effect after 15 days, and it posts the same PayEvent.
     */
    private class CancelAccountTask extends AsyncTask  {

        @Override
        protected Object doInBackground(Object... str) {
            //在后台检查网络
            return NetworkUtils.isConnected();
        }

        @Override
        protected void onPostExecute(Object connected) {
            super.onPostExecute(connected);
            //处理返回数据

            if (loadingDialog != null) loadingDialog.dismiss();

            // The result is cast back from the raw Object; true means NetworkUtils reported a
            // connection when the background step ran.
            if (((Boolean) connected) == true) {
                Toasty.success(getMainActivity(),"注销账号成功，将在15天后生效！",Toast.LENGTH_SHORT,true).show();
                EventBus.getDefault().post(new PayEvent(1,-1,null));

            } else {
                Toasty.warning(getMainActivity(),"注销账号失败，网络不通哦",Toast.LENGTH_SHORT,true).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }
}
