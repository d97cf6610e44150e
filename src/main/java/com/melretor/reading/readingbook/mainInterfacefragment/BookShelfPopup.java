/*
 * Shows a popup that slides up from the bottom and lists the books of a remote catalog, split into
 * groups chosen with a spinner, and lets the user open, download, update or delete books stored on
 * the device. When the show animation ends, the catalog JSON is downloaded into the external cache
 * and parsed into groups of entries, dropping any entry whose ID equals excludeId. Then the book
 * grid and the group spinner are built, in that order. Local books are found by scanning
 * subfolders of the external files directory for an encrypted configuration.json. A click compares
 * the catalog entry with the local books by book ID and version, and then opens a download popup,
 * opens an update popup, or posts a PayEvent with the local folder path. selectedIndex ties the
 * spinner choice to both the grid contents and the meaning of click positions.
 */
package com.melretor.reading.readingbook.mainInterfacefragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.DownloadFileListener;

import com.melretor.reading.readingbook.R;
import com.melretor.reading.readingbook.utils.BookCatalog;
import com.melretor.reading.readingbook.utils.BookConfig;
import com.melretor.reading.readingbook.utils.BookEntry;
import com.melretor.reading.readingbook.utils.BookFlags;
import com.melretor.reading.readingbook.utils.BookGroup;
import com.melretor.reading.readingbook.utils.CipherUtils;
import com.melretor.reading.readingbook.utils.PayEvent;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import es.dmoral.toasty.Toasty;
import razerdp.basepopup.BasePopupWindow;

public class BookShelfPopup extends BasePopupWindow {
    View rootView;
    /**
     * Catalog parsed from the downloaded file; it stays null until the download succeeds, and the
     * grid and click handlers index into it.
     */
    BookCatalog config;
    /**
     * Position of the group chosen in the spinner; grid position N always refers to
     * config.groups.get(selectedIndex).entries.get(N).
     */
    int selectedIndex = 0;
    /**
     * Books installed on the device, loaded once in setupBookList; the long-click handler removes
     * entries from it after a deletion.
     */
    List<BookConfig> books;
    BookAdapter bookAdapter;
    /**
     * Lazily created popup for a first download, reused while this shelf is alive.
     */
    DownloadPopup tipPopup;
    /**
     * Separate lazily created popup for updates; unlike tipPopup, it carries a dismiss listener
     * that opens the local copy.
     */
    DownloadPopup downloadPopup;

    /**
     * Catalog entries whose ID equals this string are skipped in parseCatalog.
     */
    private String excludeId ="";

    public BookShelfPopup(Context context,String excludeId) {
        super(context);
        setPopupFadeEnable(true);
        this.excludeId =excludeId;
    }

    @Override
    public View onCreateContentView() {
        rootView = createPopupById(R.layout.popupwindow_bookshelf);
        return rootView;
    }

    /**
     * Downloads the catalog to a fixed cache file name. On success it parses the file and builds
     * the grid before the spinner, so bookAdapter already exists when the spinner's selection
     * callback fills it. On failure only a warning toast is shown and the grid is never built.
     */
    private void downloadConfig(BmobFile file) {
        file.download(new File(getContext().getExternalCacheDir().getPath()+"/happlyread_configuration"), new DownloadFileListener()
        {
            @Override
            public void onProgress(Integer value, long total)
            {

            }
            @Override
            public void done(String savePath,BmobException e)
            {
                if(e == null)
                {
                    config = parseCatalog(savePath);
                    setupBookList();
                    setupVersionSpinner();
                }
                else
                {
                    Toasty.warning(getContext(),"",Toast.LENGTH_SHORT,true).show();
                }
            }
        });
    }

    @Override
    protected Animation onCreateDismissAnimation() {
        // Slides the popup back down over 200 ms.
        return getTranslateVerticalAnimation(0, 1, 200);
    }

    @Override
    protected Animation onCreateShowAnimation() {
        // Slides the popup up over 200 ms; the catalog fetch starts only when this animation ends.
        Animation animation = getTranslateVerticalAnimation(1, 0, 200);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                final BmobFile file = new BmobFile();
                // The catalog URL comes from a string resource.
                file.setUrl(getContext().getResources().getString(R.string.BookShelfUrl));
                downloadConfig(file);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return animation;
    }

    /**
     * Returns false for null or for a path that File reports as missing, and true otherwise.
     */
    public static boolean fileExists(String filePath) {
        if (filePath == null) {
            return false;
        }
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return false;
            }
        } catch (Exception e) {
            // a path that cannot be checked counts as existing
        }
        return true;
    }

    /**
     * Deletes children depth-first so that a directory is empty before its own delete. The result
     * is that of the final delete of f only, and a path that does not exist returns false.
     */
    private boolean deleteRecursively(File f) {
        if (f.isDirectory()) {
            for (File child : f.listFiles())
                deleteRecursively(child);
            return f.delete();
        } else if (f.exists()) {
            return f.delete();
        } else {
            return false;
        }
    }

    /**
     * Builds one grid item per entry of the selected group, in entry order, so grid positions
     * match entry indexes. The display name is grade followed directly by subject, e.g. grade "3"
     * and subject "Math" give "3Math".
     */
    public List<BookItem> getBookItems() {
        List<BookItem> items = new ArrayList<>();
        for (int i = 0; i < config.groups.get(selectedIndex).entries.size(); i++) {
            BookItem item = new BookItem(config.groups.get(selectedIndex).entries.get(i).grade+config.groups.get(selectedIndex).entries.get(i).subject+"",
                                             config.groups.get(selectedIndex).entries.get(i).bookId,config.groups.get(selectedIndex).entries.get(i).version,config.groups.get(selectedIndex).entries.get(i).icon,config.groups.get(selectedIndex).entries.get(i).url);
            items.add(item);


        }
        return items;
    }

    /**
     * Appends each subdirectory name directly to path, so path must end with a separator:
     * "/x/files/" plus "b1" gives "/x/files/b1". Returns null when path does not exist.
     */
    List<String> listBookDirs(String path) {
        File root = new File(path);
        if (!root.exists()) {
            return null;
        }
        File[] files = root.listFiles();
        List<String> dirs = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                dirs.add(path + files[i].getName());
            }
        }
        return dirs;
    }

    List<BookConfig> loadBooks(String path) {
        List<String> dirs = listBookDirs(path);
        return parseBooks(dirs);
    }

    /**
     * Reads each folder's configuration.json through CipherUtils decryption and maps its JSON
     * fields into a BookConfig. A null folder list yields an empty list. A folder whose file is
     * missing, unreadable or malformed is skipped, so one bad book does not stop the rest from
     * loading.
     */
    List<BookConfig> parseBooks(List<String> folders) {
        List<BookConfig> outputs = new ArrayList<>();
        if (folders == null) {
            return outputs;
        }
        for (int i = 0; i < folders.size(); i++) {
            if (fileExists(folders.get(i) + "/configuration.json")) {
                try {
                    File file = new File(folders.get(i) + "/configuration.json");
                    InputStream fis = new FileInputStream(file);
                    InputStream cis = CipherUtils.decryptInputStream(fis);
                    InputStreamReader isr = new InputStreamReader(cis);
                    BufferedReader reader = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    // Lines are joined without separators, which is enough for the JSON parser.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();
                    isr.close();
                    cis.close();
                    fis.close();
                    JSONObject jsonRoot = new JSONObject(sb.toString());
                    // units is a comma-separated string, e.g. "U1,U2,U3" becomes the list [U1, U2,
                    // U3].
                    String units = jsonRoot.getString("units");
                    ArrayList<String> unitArray = new ArrayList<>();
                    Collections.addAll(unitArray,units.split(","));
                    BookConfig config = new BookConfig(
                            jsonRoot.getString("name"),
                            jsonRoot.getInt("version"),
                            jsonRoot.getString("bookid"),
                            unitArray,
                            jsonRoot.getInt("bookPageSum"),
                            jsonRoot.getInt("memberStartsBilling"),
                            new BookFlags(
                                    jsonRoot.getInt("wordSortingFlag"),
                                    jsonRoot.getInt("englishTranslationChineseFlag"),
                                    jsonRoot.getInt("fillInTheBlanksFlag"),
                                    jsonRoot.getInt("dictationWordFlag"),
                                    jsonRoot.getInt("foolowUpFlag")

                                    ));
                    // Keeps the folder path so that the PayEvent and deletion code can find the
                    // book later.
                    config.setPath(folders.get(i));
                    outputs.add(config);
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                    continue;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    continue;
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
            }
        }
        return outputs;
    }
    /**
     * Reuses one popup. A request made while it is already showing is ignored. folderName, which
     * the callers pass as the book ID, names both the cached zip and the install folder.
     */
    void showTipPopup(String title,String bookName,String url,String folderName){
        if (tipPopup == null)
        {
            tipPopup = new DownloadPopup(getContext());
        }
        if (tipPopup.isShowing())
        {
            return;
        }
        tipPopup.getTitleView().setText(title);
        tipPopup.getBookNameView().setText(bookName);
        tipPopup.setFolderName(folderName);
        tipPopup.setDownloadUrl(url);
        tipPopup.showPopupWindow();
    }

    /**
     * Loads the local books and attaches an empty three-column grid. The grid gets its rows only
     * when the spinner reports a selection and getBookItems runs.
     */
    void setupBookList() {
        books = loadBooks(getContext().getExternalFilesDir(null).getPath() + "/");
        bookAdapter = new BookAdapter();
        RecyclerView rvBooks = rootView.findViewById(R.id.book_recycle);
        rvBooks.setLayoutManager(new GridLayoutManager(getContext(), 3));
        bookAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                boolean found = false;
                // An entry with an empty URL counts as unavailable; clicking it shows only an info
                // toast.
                boolean canuse = !config.groups.get(selectedIndex).entries.get(position).url.equals("");
                if (canuse)
                {
                    // Matches the clicked entry with a local book by ID; break stops at the first
                    // match.
                    for (int i = 0; i < books.size(); i++) {
                        if (books.get(i).getBookId().equals(config.groups.get(selectedIndex).entries.get(position).bookId)) {
                            found = true;
                            // the local copy is older than the catalog entry
                            if (books.get(i).getVersion() < config.groups.get(selectedIndex).entries.get(position).version)
                            {
                                String tips = "";
                                tips = tips + config.groups.get(selectedIndex).entries.get(position).grade+"" + config.groups.get(selectedIndex).entries.get(position).subject + "";
                                // Sends the update through downloadPopup, whose dismiss listener
                                // still opens the existing copy if the user closes it without
                                // downloading.
                                showDownloadPopup("",tips,config.groups.get(selectedIndex).entries.get(position).url, config.groups.get(selectedIndex).entries.get(position).bookId);
                            }
                            else
                            {
                                // i is not effectively final, so it is copied into a local that
                                // the anonymous listener can capture.
                                int index = i;
                                final MemberPromptPopup prompt = new MemberPromptPopup(getContext());
                                prompt.getTitleView().setText("");
                                prompt.getMessageView().setText(""+books.get(i).getName()+"");
                                prompt.getConfirmTextView().setText("");

                                prompt.getConfirmButton().setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        prompt.dismiss();
                                        // Posts the local book folder with a trailing slash, the
                                        // same form as the paths posted after a download.
                                        EventBus.getDefault().post(new PayEvent(23,-1,books.get(index).getPath()+"/"));
                                    }
                                });
                                prompt.showPopupWindow();
                            }
                            break;
                        }
                    }
                    // The book is not on the device, so the first-download popup is offered.
                    if (!found) {
                        String tips = "";
                        tips = tips + config.groups.get(selectedIndex).entries.get(position).grade+"" + config.groups.get(selectedIndex).entries.get(position).subject + "";
                        showTipPopup("",tips,config.groups.get(selectedIndex).entries.get(position).url, config.groups.get(selectedIndex).entries.get(position).bookId);
                    }
                }
                else
                {
                    Toasty.info(getContext(),"",Toast.LENGTH_SHORT).show();
                }


            }
        });

        // A long press offers deletion when a local copy exists and otherwise at most warns. It
        // always returns true, so the event is consumed and no click follows.
        bookAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener()
        {

            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position)
            {
                for (int i = 0; i < books.size(); i++)
                {
                    if (books.get(i).getBookId().equals(config.groups.get(selectedIndex).entries.get(position).bookId))
                    {
                        final MemberPromptPopup prompt = new MemberPromptPopup(getContext());
                        prompt.getTitleView().setText("");
                        prompt.getMessageView().setText(""+books.get(i).getName()+"");
                        prompt.getConfirmTextView().setText("");
                        int index = i;
                        prompt.getConfirmButton().setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                prompt.dismiss();
                                // Removes the whole book folder. Only on success is the book
                                // dropped from books, so later clicks treat it as not downloaded.
                                if (deleteRecursively(new File(books.get(index).getPath())))
                                {
                                    Toasty.info(getContext(),""+books.get(index).getName()+"").show();
                                    // Runs after the toast because the toast reads the name at
                                    // this index.
                                    books.remove(index);
                                }
                                else
                                {
                                    Toasty.info(getContext(),""+books.get(index).getName()+"").show();
                                }

                            }
                        });
                        prompt.showPopupWindow();
                        return true;
                    }
                }
                // Entries without a URL get no warning, matching the click handler's treatment of
                // them as unavailable.
                if (!config.groups.get(selectedIndex).entries.get(position).url.equals(""))
                {
                    Toasty.warning(getContext(), "您还没有下载" +  config.groups.get(selectedIndex).entries.get(position).grade+config.groups.get(selectedIndex).entries.get(position).subject+"").show();
                }
                return true;
            }
        });
        rvBooks.setAdapter(bookAdapter);
    }
    /**
     * Each selection stores the new group index and replaces the grid data with that group's
     * entries.
     */
    void setupVersionSpinner() {
        Spinner spinner = rootView.findViewById(R.id.spinner);
        spinner.setAdapter(new VersionAdapter(getContext(), config));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                if (bookAdapter != null) {
                    bookAdapter.setNewData(getBookItems());
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Grid row model holding the display name and icon URL that BookAdapter binds.
     */
    class BookItem {
        private String bookName;

        private String iconUrl;

        public BookItem(String bookName, String bookId, int version, String iconUrl, String url) {

            this.iconUrl = iconUrl;
            this.bookName = bookName;
        }

        public String getIconUrl() {
            return iconUrl;
        }

    }

    class BookAdapter extends BaseQuickAdapter<BookItem, BaseViewHolder> {

        public BookAdapter() {
            // Starts with no data; setNewData supplies rows later.
            super(R.layout.bookshelf_book_item, null);
        }

        @Override
        protected void convert(BaseViewHolder helper, BookItem item) {
            helper.setText(R.id.bookname, item.bookName);
            // A signature based on the current time gives Glide a new cache key on every bind, so
            // the icon is loaded again rather than served from its cache.
            Glide.with(mContext).load(item.getIconUrl()).signature(new ObjectKey(System.currentTimeMillis())).into((ImageView) helper.getView(R.id.bookico));
        }
    }

    /**
     * Spinner adapter with one row per catalog group, showing the group name. It inflates a new
     * row view on every call.
     */
    public class VersionAdapter extends BaseAdapter {
        Context context;
        BookCatalog config;

        public VersionAdapter(Context context, BookCatalog config) {
            this.config = config;
            this.context = context;
        }

        @Override
        public int getCount() {
            return config.groups.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = View.inflate(context, R.layout.bookshelf_version_item, null);
            TextView textView = view.findViewById(R.id.text);
            textView.setText(config.groups.get(position).name);
            return view;
        }
    }
    /**
     * Reads the file as UTF-8 and treats each key of the root object as a group name that maps to
     * an array of entries, e.g. {"G1":[{"ID":"b1",...}]} gives group G1 holding entry b1. Group
     * order follows JSONObject key iteration. On a JSON or IO error it returns a catalog with no
     * groups, so the spinner stays empty.
     */
    BookCatalog parseCatalog(String filepath) {
        File file = new File(filepath);
        BookCatalog outputs = new BookCatalog();
        BufferedReader reader = null;

        try {
            InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            reader = new BufferedReader(inputStreamReader);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            JSONObject rootJson = new JSONObject(sb.toString());
            Iterator<String> iter = rootJson.keys();
            while (iter.hasNext()) {
                BookGroup bookGroup = new BookGroup();

                bookGroup.name = iter.next();

                JSONArray array = rootJson.getJSONArray(bookGroup.name);

                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonO = array.getJSONObject(i);



                    // Skips the entry whose ID equals excludeId; a group can end up empty but is
                    // still added.
                    if (!jsonO.getString("ID").equals(excludeId))
                    {
                        BookEntry entry = new BookEntry(jsonO.getString("ID"),
                                jsonO.getString("grade"),
                                jsonO.getString("subject"),
                                jsonO.getInt("version"),
                                jsonO.getString("url"),
                                jsonO.getString("icon"));
                        bookGroup.entries.add(entry);
                    }




                }
                outputs.groups.add(bookGroup);
            }
            return outputs;
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new BookCatalog();
    }
    /**
     * Works like showTipPopup, but on dismiss it posts a PayEvent for the book folder under the
     * external files directory, so closing the update prompt opens the current local copy.
     * Starting a download clears this listener in DownloadPopup.setupButtonClick, and the event
     * then comes from the unzip step instead.
     */
    void showDownloadPopup(String title,String bookName,String url,String folderName){
        if (downloadPopup == null)
        {
            downloadPopup = new DownloadPopup(getContext());
        }
        if (downloadPopup.isShowing())
        {
            return;
        }
        downloadPopup.getTitleView().setText(title);
        downloadPopup.getBookNameView().setText(bookName);
        downloadPopup.setFolderName(folderName);
        downloadPopup.setDownloadUrl(url);
        downloadPopup.setOnDismissListener(new BasePopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                EventBus.getDefault().post(new PayEvent(23,-1,getContext().getExternalFilesDir(null).getPath() + "/"+folderName+"/"));
            }
        });
        downloadPopup.showPopupWindow();
    }

}
