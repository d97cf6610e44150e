/*
 * Runs the app's main reading screen: a two-page pager (chapter directory and extension category)
 * kept in step with a segmented tab, a textbook shelf popup and a user-centre panel, all first
 * covered by a splash fragment. On creation it makes sure a local device ID exists, restores the
 * stored textbook folder, and after the first frame inflates the content, loads that textbook's
 * decrypted configuration and tries an automatic login. For a signed-in user, syncUserData pushes
 * the device ID and learn-day count, then fetchUserInfo recomputes member days and starts a
 * realtime subscription on the user's row. A device ID on that row that differs from the local one
 * posts events that log the user out. Other screens drive this activity through PayEvent messages
 * on EventBus, and state shared between these paths lives in the "DATA" SharedPreferences and in
 * MyApplication's member-day count.
 */
package com.melretor.reading.readingbook.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.DownloadFileListener;
import cn.bmob.v3.listener.FetchUserInfoListener;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.realtime.Client;
import cn.bmob.v3.realtime.RealTimeDataListener;
import cn.bmob.v3.realtime.RealTimeDataManager;

import com.blankj.utilcode.util.TimeUtils;
import com.melretor.reading.readingbook.MyApplication;
import com.melretor.reading.readingbook.R;
import com.melretor.reading.readingbook.mainInterfacefragment.BookShelfPopup;
import com.melretor.reading.readingbook.mainInterfacefragment.CatagoryFragment;
import com.melretor.reading.readingbook.mainInterfacefragment.DirectoryFragment;
import com.melretor.reading.readingbook.mainInterfacefragment.DownloadPopup;
import com.melretor.reading.readingbook.mainInterfacefragment.userfragment.PrivacyPolicyPopup;
import com.melretor.reading.readingbook.mainInterfacefragment.userfragment.UserCentralFragment;
import com.melretor.reading.readingbook.utils.BookCatalog;
import com.melretor.reading.readingbook.utils.BookConfig;
import com.melretor.reading.readingbook.utils.BookEntry;
import com.melretor.reading.readingbook.utils.BookFlags;
import com.melretor.reading.readingbook.utils.BookGroup;
import com.melretor.reading.readingbook.utils.CipherUtils;
import com.melretor.reading.readingbook.utils.PayEvent;
import com.melretor.reading.readingbook.utils.ReadBookUser;
import com.flyco.tablayout.SegmentTabLayout;

import es.dmoral.toasty.Toasty;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as an EventBus subscriber from onCreate to onDestroy; most cross-screen actions
 * arrive through onEvent.
 */
public class MainInterfaceActivity extends AppCompatActivity {

    private ViewStub contentViewStub;
    /**
     * Delay before offlineCheckTask retries a sync that failed with error code 9015.
     */
    private int retryDelayMillis = 3000; // 重试延时，单位：毫秒
    /**
     * Created during field initialisation on the main thread, so posted tasks run on the UI
     * thread; onDestroy and onSaveInstanceState clear its queue.
     */
    private Handler handler = new Handler();
    private ViewPager viewPager;

    /**
     * Starts true and is set false after the first network warning, so that warning appears at
     * most once per activity instance.
     */
    private boolean networkToastShown = true;
    //当前课本目录
    private String textbookFolder;
    /**
     * True only when a textbook folder is stored and, at startup, its configuration loaded;
     * SplashSwitchTask reads it to choose between the main view and textbook selection.
     */
    boolean hasTextbook = false;
    //    课本配置
    BookConfig config = new BookConfig();
    /**
     * Filled by parseCatalog after the remote catalog download; only used to look for a newer
     * version of the current book.
     */
    private BookCatalog textbookCatalog;
    SegmentTabLayout tabLayout;
    public SplashFragment splashFragment;
    ImageView booksButton;
    /**
     * Kept so a textbook-switch event can dismiss the shelf popup that triggered it.
     */
    BookShelfPopup bookPopup;
    //    监听用户数据
    Client realtimeClient = null;

    //初始化主页面点读拓展滑页控件
    private void initTabLayout() {
        // The tab and the pager update each other: a tab selection moves the pager, and a page
        // change (onPageSelected) moves the tab.
        tabLayout = findViewById(R.id.tab_layout);
        String[] mTitles = {"点读", "拓展",};
        tabLayout.setTabData(mTitles);
        tabLayout.setOnTabSelectListener(new com.flyco.tablayout.listener.OnTabSelectListener() {
            @Override
            public void onTabSelect(int i) {
                viewPager.setCurrentItem(i);
            }

            @Override
            public void onTabReselect(int i) {
            }
        });
    }

    //计算两个日期之间差几天
    private long daysBetween(Date one, Date two) {
        // Whole days from two to one, plus one. If one is two days after two the difference is
        // 172800000 ms, 2 days, so it returns 3; on the same day it returns 1, and one day earlier
        // returns 0. Division truncates toward zero.
        long difference = (one.getTime() - two.getTime()) / 86400000;
        return difference + 1;
    }

    //下载课本配置文件
    private void downloadConfigFile(BmobFile file) {
        // The catalog is written to a fixed name in the external cache, so each download
        // overwrites the previous one.
        File f = new File(getExternalCacheDir().getPath() + "/happlyread_configuration");       //实例化文件
        file.download(f, new DownloadFileListener() {

            @Override
            public void done(String savePath,BmobException e) {
                // A failed download is ignored; no prompt appears and textbookCatalog keeps its
                // old value.
                if(e==null){
                    textbookCatalog=parseCatalog(savePath);
                    // Scans every group for the entry whose ID equals the current book's ID; only
                    // a strictly higher remote version triggers the update prompt.
                    for (int i=0;i<textbookCatalog.groups.size();i++){
                        for (int j=0;j<textbookCatalog.groups.get(i).entries.size();j++){
                            if(textbookCatalog.groups.get(i).entries.get(j).bookId.equals(getConfig().getBookId())){
                                if(textbookCatalog.groups.get(i).entries.get(j).version>getConfig().getVersion()){
                                    // With a null name, every entry on the support fragment
                                    // manager's back stack is popped before the prompt is shown.
                                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);//扫栈操作
                                    // The entry's bookId is passed as the folder name for the
                                    // download popup.
                                    showUpdatePrompt("更新提示",getConfig().getName()+"有更新版本哦",
                                            textbookCatalog.groups.get(i).entries.get(j).url,textbookCatalog.groups.get(i).entries.get(j).bookId);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onProgress(Integer value, long newworkSpeed) {

            }

        });
    }

    //获取用户信息
    private void fetchUserInfo() {
        // On success this continues the sync chain: it stores the sync time, recomputes member
        // days, marks the user online, refreshes the user panel and starts realtime listening.
        BmobUser.fetchUserInfo(new FetchUserInfoListener<BmobUser>() {
            @Override
            public void done(BmobUser user, BmobException e) {
                if (e == null) {
                    // SimpleDateFormat.parse reads only the leading yyyy-MM-dd part, so any time
                    // of day in the server strings is dropped and both dates fall at midnight.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    try {
//                        保存更新时间并计算会员天数
                        ((MyApplication) getApplication()).setLastSyncTime(sdf.parse(BmobUser.getCurrentUser(ReadBookUser.class).getUpdatedAt()));

                        // Days remaining from the last sync date to the membership date. For a
                        // membership date three days after the sync date, daysBetween returns 4.
                        long memberDays = daysBetween(sdf.parse(BmobUser.getCurrentUser(ReadBookUser.class).getMemberDays().getDate())
                                , ((MyApplication) getApplication()).getLastSyncTime());
                        // Zero or negative results, meaning membership ended before the sync day,
                        // store a count of 0.
                        if (memberDays > 0) {
                            ((MyApplication) getApplication()).setCount((int) memberDays);
                        } else {
                            ((MyApplication) getApplication()).setCount(0);
                        }
                        ((TextView) findViewById(R.id.user_text)).setText("在线");
                        updateLoginView(true);
                         /*
                        ===========================================================
                        监听用户数据
                        */
                        startRealTimeData();
                    } catch (ParseException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    // A fetch failure only shows the error code; the label and member count keep
                    // their previous values.
                    Toasty.warning(MainInterfaceActivity.this, "更新用户信息失败：" + e.getErrorCode(), Toast.LENGTH_SHORT, true).show();
                }
            }
        });
    }

    private void initViews() {
        initViewPager();
        initTabLayout();
//        课本更换
        booksButton = findViewById(R.id.books_button);
        booksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup gets the current book ID; picking a book is reported back through a
                // PayEvent that onEvent handles with setTextbook.
                bookPopup = new BookShelfPopup(MainInterfaceActivity.this, getConfig().getBookId());
                bookPopup.showPopupWindow();
            }
        });

        findViewById(R.id.landing_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager manager = getSupportFragmentManager();
                Fragment fragment = manager.findFragmentByTag("UserCentralFragment");
                // The user-centre fragment is added once with a tag and back-stack entry; later
                // clicks just show the existing instance. The tag is also how setTextbook and
                // updateLoginView find it.
                if (fragment == null) {
                    UserCentralFragment landingFragment = new UserCentralFragment();
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.setCustomAnimations(R.anim.translate_landscape_into, R.anim.translate_landscape_out, R.anim.translate_landscape_into, R.anim.translate_landscape_out);
                    transaction.add(R.id.landing_fragment, landingFragment, "UserCentralFragment");
                    transaction.addToBackStack("UserCentralFragment");
                    transaction.commit();
                } else {
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.show(fragment);
                    transaction.commit();
                }
            }
        });
    }

    private void initViewPager() {
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
        // With two pages this keeps both fragments alive, so instantiateItem in setTextbook
        // returns the existing instances.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageSelected(int i) {
                tabLayout.setCurrentTab(i);
            }
        });
    }

    //判断文件是否存在
    public static boolean fileExists(String fileName) {
        // A null name or a path that does not exist gives false.
        if (fileName == null) {
            return false;
        } else {
            try {
                // If the existence check throws, the exception is swallowed and the method falls
                // through to return true.
                if (!(new File(fileName)).exists()) {
                    return false;
                }
            } catch (Exception ignored) {
            }
            return true;
        }
    }

    /**
     * Fragments are built once in the constructor; position 0 is the DirectoryFragment and
     * position 1 the CatagoryFragment, and setTextbook relies on those positions.
     */
    class MainPagerAdapter extends FragmentPagerAdapter {

        List<Fragment> fragments;

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments = new ArrayList<>();
            fragments.add(new DirectoryFragment());
            fragments.add(new CatagoryFragment());
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }
    }

    private void startRealTimeData() {
        // Connects the Bmob realtime client; the client is kept in realtimeClient while connected
        // and cleared on disconnect so onRestart can tell it must reconnect.
        RealTimeDataManager.getInstance().start(new RealTimeDataListener() {
            @Override
            public void onConnectCompleted(Client client, Exception e) {
                if (e == null) {
                    System.out.println("数据：已连接");
                    realtimeClient = client;
                    // Subscribes to updates of the signed-in user's own row in the _User table;
                    // assumes a current user exists, which callers check first.
                    realtimeClient.subRowUpdate("_User", BmobUser.getCurrentUser(ReadBookUser.class).getObjectId());
                } else {
                    Log.e("startBmobRealTimeData", "连接出错：" + e.getMessage());
                }
            }

            @Override
            public void onDataChange(Client client, JSONObject jsonObject) {
                try {
                    JSONObject object = jsonObject.getJSONObject("data");
                    SharedPreferences deviceID = getSharedPreferences("DATA", MODE_PRIVATE);
                    // The pushed row's DeviceID is compared with the one generated in onCreate; a
                    // mismatch posts two events, handled in onEvent as a warning with a back-stack
                    // clear (19) and a full logout (1), in that order.
                    if (!object.getString("DeviceID").equals(deviceID.getString("DeviceID", ""))) {
//                        如果设备ID不同
                        EventBus.getDefault().post(new PayEvent(19, -1, null));
                        EventBus.getDefault().post(new PayEvent(1, -1, null));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDisconnectCompleted(Client client) {
                // Cleared here so that onRestart starts a new connection.
                realtimeClient = null;
                System.out.println(client.toString() + "：已离线");
            }
        });
    }

    /**
     * Called once at startup after the content is inflated: bump learn days, check the catalog for
     * a newer textbook version, then, if a user is cached locally, show locally computed member
     * days marked offline and start a server sync.
     */
    void tryAutoLogin() {
        updateLearnDays();
        if (hasTextbook) {
            // Clears the back stack, splash included, before the catalog check.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);//扫栈操作
            downloadConfig();
        }

        ReadBookUser user = BmobUser.getCurrentUser(ReadBookUser.class);
        if (user != null) {
            updateMemberDays();
            ((TextView) findViewById(R.id.user_text)).setText("离线");
            syncUserData();
        }
    }

    void downloadConfig() {
        BmobFile bmobFile = new BmobFile();
        // The file object only gets a URL; downloadConfigFile does the download and the version
        // check.
        bmobFile.setUrl("https://config.example/configuration/" + "textbook_configuration" + ".json");
        downloadConfigFile(bmobFile);
    }

    void onSyncTrigger() {
        syncUserData();
    }

    /**
     * Reads the whole file as UTF-8 JSON whose top-level keys are group names, each mapping to an
     * array of book objects. On a JSON or IO error it returns the groups parsed so far, which may
     * be none.
     */
    BookCatalog parseCatalog(String path)
    {
        BookCatalog catalog = new BookCatalog();
        try
        {
            File jsonFile = new File(path);
            FileInputStream fin = new FileInputStream(jsonFile);
            InputStreamReader reader = new InputStreamReader(fin, "UTF-8");
            BufferedReader bufReader = new BufferedReader(reader);

            String line="";
            StringBuilder result= new StringBuilder();
            while((line = bufReader.readLine()) != null)
                result.append(line);
            bufReader.close();

            JSONObject json_search = new JSONObject(result.toString());
            Iterator<String> iterator = json_search.keys();
            while(iterator.hasNext())
            {
                BookGroup group = new BookGroup();
                group.name = iterator.next();
                JSONArray array = json_search.getJSONArray(group.name);
                for(int i=0; i<array.length(); i++)
                {
                    JSONObject item = array.getJSONObject(i);
                    // Every field is required; a missing key throws JSONException and ends parsing
                    // at that point.
                    BookEntry entry = new BookEntry(
                            item.getString("ID"),
                            item.getString("grade"),
                            item.getString("subject"),
                            item.getInt("version"),
                            item.getString("url"),
                            item.getString("icon")
                    );

                    group.entries.add(entry);
                }

                catalog.groups.add(group);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return catalog;
    }

    /**
     * 用户操作时同步信息
     */
    void syncUserData() {
        // Builds a partial user object carrying only DeviceID and LearnDay and updates the current
        // user's row by its objectId, so it requires a signed-in user.
        ReadBookUser user = new ReadBookUser();
        SharedPreferences data = getSharedPreferences("DATA", MODE_PRIVATE);
        user.setDeviceID(data.getString("DeviceID", ""));
        user.setLearnDay(data.getInt("LearnDays", 0));
        user.update(BmobUser.getCurrentUser(ReadBookUser.class).getObjectId(), new UpdateListener() {

            @Override
            public void done(BmobException e) {
                if (e == null) {
                    // A successful update continues with fetchUserInfo, which refreshes the member
                    // days and the online label.
                    fetchUserInfo();
                } else {
                    // On error 211 the user is logged out locally, the label becomes the login
                    // prompt, and LearnDays restarts at 1; no retry is scheduled.
                    if (e.getErrorCode() == 211) {
                        Toasty.warning(MainInterfaceActivity.this, "用户登陆已过期请重新登陆", Toast.LENGTH_SHORT, true).show();
                        BmobUser.logOut();
                        ((TextView) findViewById(R.id.user_text)).setText("登陆");
                        SharedPreferences data = getSharedPreferences("DATA", MODE_PRIVATE);
                        SharedPreferences.Editor editor = data.edit();
                        editor.putInt("LearnDays", 1);
                        editor.commit();
                        return;
                    }
                    if (networkToastShown) {
                        Toasty.warning(MainInterfaceActivity.this, "网络不通哦", Toast.LENGTH_SHORT, true).show();
                        networkToastShown = false;
                    }
                    // Only error 9015 schedules a retry; offlineCheckTask then calls syncUserData
                    // again, which can schedule itself again, every 3000 ms while the label still
                    // reads offline.
                    if (e.getErrorCode() == 9015) {
                        // 如果出错，则在指定时间后重试
                        handler.postDelayed(offlineCheckTask, retryDelayMillis);

                    }
                }
            }

        });
    }

    Runnable offlineCheckTask = new Runnable() {
        @Override
        public void run() {
            CharSequence label = ((TextView) findViewById(R.id.user_text)).getText();
            // The retry loop stops once the label changes, as it does when fetchUserInfo marks the
            // user online or a logout resets it.
            if (label.equals("离线")) {
                syncUserData();
            }
        }
    };

    /**
     * Switches to the textbook in folder, which must end with a path separator because file names
     * are appended directly. If the configuration or chapters fail to load, textbookFolder goes
     * back to its old value and nothing is persisted; on success the pages and user panel are
     * refreshed, the splash is removed and the folder is saved.
     */
    void setTextbook(String folder) {
        String old_folder = textbookFolder;
        textbookFolder = folder;
        // loadConfiguration reads textbookFolder, so the new value must be set before this call.
        if (!loadConfiguration()) {
            textbookFolder = old_folder;
            return;
        }
        {
            //set textbook item visibility
            MainPagerAdapter adapter = (MainPagerAdapter)viewPager.getAdapter();
            // instantiateItem returns the pager's existing CatagoryFragment; its view must already
            // be created, as its getView result is used without a null check.
            CatagoryFragment expandFragment = (CatagoryFragment)adapter.instantiateItem(viewPager, 1);
            RecyclerView expandListView = expandFragment.getView().findViewById(R.id.expand_recycleview);
            CatagoryFragment.TestItemsAdapter expandListAdapter = (CatagoryFragment.TestItemsAdapter) expandListView.getAdapter();
            // The extension list is rebuilt from the feature flags in the newly loaded
            // configuration.
            expandListAdapter.setNewData(expandFragment.buildTestItems(config.getFlags()));

            //set textbook cover
            UserCentralFragment centralFragment = (UserCentralFragment) getSupportFragmentManager().findFragmentByTag("UserCentralFragment");
            // The user panel is updated only if it has been opened; any open book-update dialog in
            // it is closed first.
            if (centralFragment != null) {
                if (centralFragment.getBookUpdater() != null) {
                    if (centralFragment.getBookUpdater().isShowing())
                        centralFragment.getBookUpdater().dismiss();
                }


                ((TextView) centralFragment.getView().findViewById(R.id.textbook_name)).setText(getConfig().getName());
                try {
                    // decodeFile gives null, not an exception, for a missing cover: that too takes the fallback
                    ((ImageView) centralFragment.getView().findViewById(R.id.textbook_cover))
                            .setImageBitmap(Objects.requireNonNull(BitmapFactory.decodeFile(getTextbookFolder() + "book_cover.png")));
                } catch (Exception e) {
                    Toasty.warning(this, "课本封面文件丢失", Toast.LENGTH_SHORT).show();
                    ((ImageView) centralFragment.getView().findViewById(R.id.textbook_cover))
                            .setImageDrawable(getResources().getDrawable(R.drawable.bg_file_loss));
                }
            }
        }

        // The directory page reloads chapters for the new folder; a false result rolls back the
        // folder like a configuration failure.
        DirectoryFragment dirFragment = (DirectoryFragment)viewPager.getAdapter().instantiateItem(viewPager, 0);
        if (!dirFragment.loadChapters()) {
            textbookFolder = old_folder;
            return;
        }

        // The splash container is emptied when a textbook is chosen from it.
        if (getSupportFragmentManager().findFragmentById(R.id.splash_fragment) != null) {
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.remove(getSupportFragmentManager().findFragmentById(R.id.splash_fragment));
            trans.commit();
        }

        SharedPreferences data = getSharedPreferences("DATA", MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();
        // Persisted so that onCreate restores this folder on the next launch.
        editor.putString("CurrentTextbookFolder", textbookFolder);
        editor.commit();

        Toasty.info(this, "课本设置成功!").show();
    }

    //未同意服务条款和隐私政策时, 每次启动都显示
    void showPrivacyPolicy() {
        // Returns at once once consent is stored; closing the popup any other way stores nothing,
        // so it appears again on the next launch.
        final SharedPreferences data = getSharedPreferences("DATA", MODE_PRIVATE);
        if (data.getBoolean("PrivacyConsent", false))
            return;
        final PrivacyPolicyPopup privacyPopup = new PrivacyPolicyPopup(this);
        privacyPopup.getConsentButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // commit writes synchronously, so consent is on disk before the popup closes.
                data.edit().putBoolean("PrivacyConsent", true).commit();
                privacyPopup.dismiss();
            }
        });
        privacyPopup.showPopupWindow();
    }

    void showUpdatePrompt(String title, String name, String downloadUrl, String folderName) {
        DownloadPopup downloadPopup = new DownloadPopup(this);
        downloadPopup.getTitleView().setText(title);
        downloadPopup.getBookNameView().setText(name);
        // folderName tells the download popup where to place the book; downloadConfigFile passes
        // the book ID here.
        downloadPopup.setFolderName(folderName);
        downloadPopup.setDownloadUrl(downloadUrl);
        downloadPopup.showPopupWindow();
    }

    /**
     * Time of the last ACTION_DOWN in milliseconds; starts at 0 so the first touch is never
     * treated as a double tap.
     */
    long lastTouchTime;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A press within 200 ms of the previous press is consumed and never reaches any view.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (isDoubleTap())
                return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns the single shared configuration instance, which loadConfiguration changes in place.
     */
    public BookConfig getConfig() {
        return config;
    }

    public String getTextbookFolder() {
        return textbookFolder;
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // Every Resources lookup is rescaled so layouts are measured against a 360-unit design
        // width.
        com.blankj.utilcode.util.AdaptScreenUtils.adaptWidth(res, 360);//宽或高之一的尺寸
        return res;
    }

    /**
     * Also records the current time, so each call changes the next result. Presses at 0, 150 and
     * 300 ms give diffs of 150 and 150, so the second and third are both consumed.
     */
    public boolean isDoubleTap() {
        long now = System.currentTimeMillis();
        long diff = now - lastTouchTime;
        lastTouchTime = now;
        return (diff <= 200);
    }

    public boolean hasTextbook() {
        return hasTextbook;
    }

    /**
     * Offline estimate of member days used at startup, before the server sync, counted from today
     * instead of the last sync date.
     */
    void updateMemberDays() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Formatting and reparsing drops the time of day, so now is today's midnight.
            Date now = sdf.parse(sdf.format(System.currentTimeMillis()));
            long days = daysBetween(now, sdf.parse(BmobUser.getCurrentUser(ReadBookUser.class).getUpdatedAt()));
            // days is daysSince(updatedAt) + 1, so the range 1–6 means the row was updated from
            // zero to five days ago. Updated yesterday gives 2 and recomputes; six days ago gives
            // 7 and keeps the stored count.
            if (days > 0 && days < 7) {
                long memberDays = daysBetween(sdf.parse(BmobUser.getCurrentUser(ReadBookUser.class).getMemberDays().getDate()),now);
                if (memberDays > 0) {
                    ((MyApplication) getApplication()).setCount((int) memberDays);
                } else {
                    ((MyApplication) getApplication()).setCount(0);
                }
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    void refreshUserData() {
        fetchUserInfo();
    }

    /**
     * Loads configuration.json from the current textbook folder into config and returns whether
     * every field was read. Fields set before a failing key keep their new values.
     */
    boolean loadConfiguration()
    {
        String folder = getTextbookFolder();
        // A one-element array used as a mutable result holder.
        final boolean[] ret = new boolean[1];
        ret[0] = false;
        // A null folder or a missing file shows the missing-file warning and returns false.
        if (folder != null && fileExists(folder + "configuration.json")) {
            try {
                FileInputStream fileInput = new FileInputStream(new File(folder + "configuration.json"));
                // The file on disk is encrypted; CipherUtils wraps the stream so the JSON is read
                // from the decrypted bytes.
                InputStream input = CipherUtils.decryptInputStream(fileInput);
                InputStreamReader inputStreamReader = new InputStreamReader(input);
                BufferedReader reader = new BufferedReader(inputStreamReader);

                JSONObject json_search = null;
                String line = "";
                StringBuilder result = new StringBuilder();
                while ((line = reader.readLine()) != null)
                    result.append(line);
                reader.close();
                inputStreamReader.close();
                input.close();
                fileInput.close();

                json_search = new JSONObject(result.toString());
                config.setName(json_search.getString("name"));
                config.setBookId(json_search.getString("bookid"));
                config.setVersion(json_search.getInt("version"));
                String unitText = json_search.getString("units");
                List<String> units = new ArrayList<>();
                // Units are stored as one comma-separated string: "1,2,3" becomes three entries.
                // split drops trailing empty strings.
                Collections.addAll(units, unitText.split(","));
                config.setUnits(units);

                config.setBookPageSum(json_search.getInt("bookPageSum"));
                config.setMemberStartsBilling(json_search.getInt("memberStartsBilling"));
//          课本筛选配置
                config.setFlags(new BookFlags(json_search.getInt("wordSortingFlag"),
                        json_search.getInt("englishTranslationChineseFlag"),
                        json_search.getInt("fillInTheBlanksFlag"),
                        json_search.getInt("dictationWordFlag"),
                        json_search.getInt("foolowUpFlag")));

                // Set only after the last field has parsed, so any exception above leaves the
                // result false.
                ret[0] = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Toasty.error(this, "配置文件出错,请重新下载哦", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toasty.error(this, "配置文件出错,请重新下载哦", Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
                Toasty.error(this, "配置文件出错,请重新下载哦", Toast.LENGTH_SHORT).show();
            }
        } else
            Toasty.error(this, "文件丢失请重新下载哦", Toast.LENGTH_SHORT).show();
        return ret[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved fragment state is removed before super.onCreate so the FragmentManager restores
        // nothing and the fragments below are built fresh.
        if (savedInstanceState != null) {
            savedInstanceState.putParcelable("android:support:fragments", null);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        EventBus.getDefault().register(this);

        // The splash is added to the back stack under the name "splashFragment"; SplashSwitchTask
        // later pops back to that name to reveal the main view.
        splashFragment = new SplashFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(0, 0, 0, R.anim.translate_portrait_out);
        transaction.replace(R.id.splash_fragment, splashFragment, "splashFragment");
        transaction.addToBackStack("splashFragment");
        transaction.commit();

        SharedPreferences data = getSharedPreferences("DATA", MODE_PRIVATE);
        String DeviceID = data.getString("DeviceID", "");
        // The device ID is generated once and kept in preferences; the realtime listener compares
        // it with the ID on the server row to detect a login on another device.
        if (DeviceID.equals("")) {
            SharedPreferences.Editor editor = data.edit();
            SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss", Locale.getDefault());
            String id = sdf.format(new Date());          // 生成新的设备ID
            Random rand = new Random();
            // Appends a random int, which may be negative and so add a minus sign, to a MMddHHmmss
            // timestamp.
            id += rand.nextInt();
            editor.putString("DeviceID", id);
            editor.commit();
        }

        // An empty stored folder means no textbook has been chosen yet.
        textbookFolder = data.getString("CurrentTextbookFolder", "");
        if (textbookFolder.equals(""))
            hasTextbook = false;
        else
            hasTextbook = true;

        contentViewStub = findViewById(R.id.content_viewstub);
        // Posting to the decor view and then to the handler delays setup until after the first
        // frame, so the splash shows before the content stub is inflated.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The stub is inflated first; loadConfiguration, initViews and
                        // tryAutoLogin all look up views inside it.
                        contentViewStub.inflate();
                        // A stored folder whose configuration no longer loads is treated as having
                        // no textbook.
                        if (hasTextbook)
                            hasTextbook = loadConfiguration();
                        initViews();
                        tryAutoLogin();
                        showPrivacyPolicy();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Drops any pending retry or splash task so none runs against a destroyed activity.
            handler.removeCallbacksAndMessages(null);
        }
        //解除注册EventBus
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    /**
     * Handles PayEvent codes on the main thread; each case calls the matching method.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PayEvent message) {
        switch (message.getMessage()) {
            case 3:
//                同步用户数据页面上线
                onSyncTrigger();
                break;
            // The event code carries the new textbook folder; the shelf popup is dismissed and
            // released before switching.
            case 23:
                if (bookPopup != null) {
                    if (bookPopup.isShowing())
                        bookPopup.dismiss(true);


                    bookPopup = null;
                }

                setTextbook(message.getCode());
                break;
            case 18:
                refreshUserData();
                break;
            // Logout: LearnDays resets to 1 and timeSystem to now, so updateLearnDays does not add
            // a day again today; member days go to 0 and the panel shows the logged-out state.
            case 1:
                SharedPreferences data = getSharedPreferences("DATA", MODE_PRIVATE);
                SharedPreferences.Editor editor = data.edit();
                editor.putInt("LearnDays", 1);
                editor.putString("timeSystem", TimeUtils.getNowString());
                editor.commit();
                //                        会员天数清零
                ((MyApplication) getApplication()).setCount(0);
                ((TextView) findViewById(R.id.user_text)).setText("登陆");
                updateLoginView(false);
                // The user is read before logOut so its objectId is still available to cancel the
                // realtime subscription.
                ReadBookUser user = BmobUser.getCurrentUser(ReadBookUser.class);
                BmobUser.logOut();
                if (realtimeClient != null && user != null) {
                    realtimeClient.unsubRowUpdate("_User", user.getObjectId());
                }
                break;
            case 22:
                // The splash switch runs as a posted task and so is removed if the handler is
                // cleared first.
                handler.post(new SplashSwitchTask(hasTextbook, this, splashFragment));
                break;
            // Warns that the account came online elsewhere and clears the back stack; the logout
            // itself comes from event 1, posted right after.
            case 19:
                Toasty.warning(this, "账号在另一台设备上线了", Toast.LENGTH_SHORT).show();
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);                   //扫栈操作
            default:
                break;
        }
    }

    /**
     * 从其他活动回到首页时保持实时数据监听
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // A cleared client means the realtime connection dropped, so it is restarted if a user is
        // still signed in.
        if (realtimeClient == null) {
            Log.d("bmobRealTimeData", "数据失效");
            ReadBookUser user = BmobUser.getCurrentUser(ReadBookUser.class);
            if (user != null) {
                startRealTimeData();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pending tasks are dropped here because a fragment commit after state is saved throws
        // IllegalStateException.
        handler.removeCallbacksAndMessages(null);
    }

    //更新学习天数
    void updateLearnDays() {
        // LearnDays goes up by one and timeSystem is rewritten whenever TimeUtils.isToday returns false for the
        // stored timeSystem.
        SharedPreferences data = getSharedPreferences("DATA", MODE_PRIVATE);
        // Called from tryAutoLogin, so at most one day is added per launch on a new day.
        if (!TimeUtils.isToday(data.getString("timeSystem", ""))) {
            SharedPreferences.Editor editor = data.edit();
            editor.putInt("LearnDays", data.getInt("LearnDays", 0) + 1);
            editor.putString("timeSystem", TimeUtils.getNowString());
            editor.commit();
        }
    }

    //更新登陆状态
    void updateLoginView(boolean isLogin) {
        // Does nothing if the user panel has never been opened; otherwise it shows learn days from
        // preferences and member days from MyApplication.
        UserCentralFragment landingFragment = (UserCentralFragment) getSupportFragmentManager().findFragmentByTag("UserCentralFragment");
        if (landingFragment != null) {
            //                        累计学习天数重新计算
            SharedPreferences data = getSharedPreferences("DATA", MODE_PRIVATE);
            ((TextView) landingFragment.getView().findViewById(R.id.leand_days)).setText(data.getInt("LearnDays", 0) + "天");
            ((TextView) landingFragment.getView().findViewById(R.id.member_days)).setText(((MyApplication) getApplication()).getCount() + "天");
            // The logged-in branch reads the current user's phone number, so it needs a signed-in
            // user.
            if (isLogin) {
                ((TextView) landingFragment.getView().findViewById(R.id.textView5)).setText("账号：" + BmobUser.getCurrentUser(ReadBookUser.class).getMobilePhoneNumber());
                landingFragment.updateQuitButton(true);
            } else {
                ((TextView) landingFragment.getView().findViewById(R.id.textView5)).setText("登陆/注册");
                landingFragment.updateQuitButton(false);
            }
        }
    }

    /**
     * Leaves the splash: with a textbook it pops back to the main view, otherwise it shows
     * textbook selection in the splash container.
     */
    class SplashSwitchTask implements Runnable {

        /**
         * Weak references so a queued task does not keep the activity or splash fragment alive.
         */
        private WeakReference<Context> contextRef;
        private WeakReference<SplashFragment> fragmentRef;

        /**
         * The context must be a FragmentActivity, since run casts it to one.
         */
        public SplashSwitchTask(boolean bSwitchMainView, Context context, SplashFragment fragment) {
            contextRef = new WeakReference<Context>(context);
            fragmentRef = new WeakReference<SplashFragment>(fragment);
        }

        @Override
        public void run() {
            // If the splash fragment has already been collected there is nothing to switch.
            if (contextRef != null) {
                SplashFragment splashFragment = fragmentRef.get();
                if (splashFragment == null)
                    return;

                FragmentActivity activity = (FragmentActivity) contextRef.get();
                // Reads the activity's hasTextbook at run time.
                if (hasTextbook) {
                    // Pops every back-stack entry down to and including the splash entry added in
                    // onCreate.
                    activity.getSupportFragmentManager().popBackStack("splashFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } else {
                    // Replaces the splash container with the selection fragment and removes the
                    // splash in one transaction; setTextbook later clears the container once a
                    // book is chosen.
                    FragmentTransaction trans = activity.getSupportFragmentManager().beginTransaction();
                    trans.replace(activity.findViewById(R.id.splash_fragment).getId(), new TextbookSelectionFragment());
                    trans.remove(splashFragment);
                    trans.commit();
                }
            }
        }
    }
}
