/*
 * Shows a textbook's table of contents as a popup list that drops down from the top of the screen.
 * Building the content view reads an encrypted JSON file from the current activity's textbook
 * folder and turns it into sections and their items. Those become expandable group and child rows,
 * which go to a two-layout adapter shown fully expanded. Tapping any row posts a PayEvent with
 * code 17 and a page number on the default EventBus, for subscribers elsewhere to act on.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.readingtextbook;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melretor.reading.readingbook.R;
import com.melretor.reading.readingbook.main.MainInterfaceActivity;
import com.melretor.reading.readingbook.utils.TableOfContents;
import com.melretor.reading.readingbook.utils.CipherUtils;
import com.melretor.reading.readingbook.utils.PayEvent;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableOfContentsPopup extends razerdp.basepopup.BasePopupWindow {
    /**
     * Root view inflated from the popup layout, kept so setupList can find the RecyclerView inside
     * it.
     */
    View contentView;

    public TableOfContentsPopup(Context context) {
        super(context);
    }

    @Override
    protected Animation onCreateDismissAnimation() {
        // Slides up from the resting position by one full parent height over 200 ms, the reverse
        // of the show animation.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT, 0,
                TranslateAnimation.RELATIVE_TO_PARENT, 0,
                TranslateAnimation.RELATIVE_TO_PARENT, 0,
                TranslateAnimation.RELATIVE_TO_PARENT, -1);
        translateAnimation.setDuration(200);
        return translateAnimation;
    }

    @Override
    protected Animation onCreateShowAnimation() {
        // Starts one parent height above and slides down to rest, so the list appears to drop in
        // from the top.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT, 0,
                TranslateAnimation.RELATIVE_TO_PARENT, 0,
                TranslateAnimation.RELATIVE_TO_PARENT, -1,
                TranslateAnimation.RELATIVE_TO_PARENT, 0);
        translateAnimation.setDuration(200);
        return translateAnimation;
    }

    @Override
    public View onCreateContentView() {

        this.contentView = createPopupById(R.layout.popupwindow_table_of_contents);
        // Failures are only logged, and the view is still returned either way.
        try {
            setupList(contentView);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return contentView;
    }

    void setupList(View contentTableView) throws IOException, JSONException
    {
        RecyclerView listView = contentTableView.findViewById(R.id.directory_list);
        // An empty catalog, from a missing file or a failed parse, gives an empty list rather than
        // an error.
        BaseQuickAdapter adapter = new DirectoryAdapter(buildDirectoryItems(loadDirectory()));
        // Expanding every group up front puts all child rows in the list at once, so groups act as
        // headings that need no tap to open.
        adapter.expandAll();

        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    /**
     * Maps each section to a group row holding its title, href and page count, and each item to a
     * child row with its title and page, keeping catalog order.
     */
    ArrayList<MultiItemEntity> buildDirectoryItems(TableOfContents catalog)
    {
        int[] subIcons = {R.drawable.chapter_a,R.drawable.chapter_b,R.drawable.chapter_c,R.drawable.chapter_d};
        DirectoryGroupItem group = null;
        ArrayList<MultiItemEntity> items = new ArrayList<>();
        for(int i = 0;i < catalog.sections.size();i++){
            group = new DirectoryGroupItem(catalog.sections.get(i).getTitle(),catalog.sections.get(i).getHref(),catalog.sections.get(i).getPageCount());
            for(int k = 0;k < catalog.sections.get(i).items.size();k++){
                // For non-negative k, (k + 4) % 4 equals k % 4, so the four icons repeat in turn:
                // item 5 gets 9 % 4 = 1, which is chapter_b.
                group.addSubItem(new DirectoryChildItem(catalog.sections.get(i).items.get(k).getTitle(),subIcons[(k + 4) % 4],catalog.sections.get(i).items.get(k).getPage()));
            }
            items.add(group);
        }

        return items;
    }

    /**
     * Returns an empty catalog when the folder is null or the file is missing. After a read or
     * parse exception it returns only the sections completed before the failure.
     */
    TableOfContents loadDirectory()
    {
        TableOfContents catalog = new TableOfContents();

        // The cast throws ClassCastException unless getContext() returns a MainInterfaceActivity.
        MainInterfaceActivity activity = (MainInterfaceActivity) getContext();
        String folder = activity.getTextbookFolder();

        // The folder is joined to the relative path by plain concatenation, so it must already end
        // with a path separator.
        if(folder != null && MainInterfaceActivity.fileExists(folder + "textbook_configuration/uintpage")){
            try {
                FileInputStream fileStream = new FileInputStream(new File( folder + "textbook_configuration/uintpage"));
                // The file is stored encrypted, and CipherUtils wraps the raw stream in one that
                // decrypts it.
                InputStream decryptedStream = CipherUtils.decryptInputStream(fileStream);
                InputStreamReader is = new InputStreamReader(decryptedStream);
                BufferedReader reader = new BufferedReader(is);
                String line;
                StringBuilder builder1 = new StringBuilder();
                // Lines are joined without separators, which JSON tolerates because newlines
                // between tokens are only whitespace.
                while ((line = reader.readLine()) != null) {
                    builder1.append(line);
                }
                reader.close();
                is.close();
                decryptedStream.close();
                fileStream.close();
                JSONObject jsonObject = new JSONObject(builder1.toString());
                JSONArray uintmanagement = jsonObject.getJSONArray("uintmanagement");

                for(int i=0;i<uintmanagement.length();i++)
                {
                    JSONObject object = uintmanagement.getJSONObject(i);
                    Iterator<String> ite = object.keys();
                    TableOfContents.CatalogSection section = new TableOfContents.CatalogSection();
                    // The first three keys hold the section's title, href and page count;
                    // every remaining key is an item title mapped to its page.
                    section.setTitle(object.getString(ite.next()));
                    section.setHref(object.getString(ite.next()));
                    section.setPageCount(object.getInt(ite.next()));
                    while (ite.hasNext()){
                        TableOfContents.CatalogItem item = new TableOfContents.CatalogItem();
                        item.setTitle(ite.next());
                        // Item pages are stored as strings and parsed here. A non-numeric value
                        // throws and is caught below, which drops this section and every later
                        // one.
                        item.setPage(Integer.parseInt(object.getString(item.getTitle())));
                        section.items.add(item);
                    }
                    catalog.sections.add(section);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            // Shown only when the folder is null or the file is absent; parse failures leave
            // nothing but a stack trace.
            es.dmoral.toasty.Toasty.warning(getContext(), "文件丢失请重新下载哦！").show();
        }

        return catalog;
    }

    /**
     * Child row; item type 2 matches the level-2 layout registered in DirectoryAdapter.
     */
    public class DirectoryChildItem implements MultiItemEntity
    {
        private String title;
        private int page;

        public DirectoryChildItem(String title, int icon, int page) {
            this.title = title;
            this.page = page;
        }

        public String getTitle() {
            return title;
        }

        public int getPage() {
            return page;
        }

        @Override
        public int getItemType() {
            return 2;
        }
    }

    /**
     * Expandable header row for a section: name is the section title, pageText is the href shown
     * beside it, and pageIndex is the section's integer value sent when the row is tapped.
     */
    public class DirectoryGroupItem extends com.chad.library.adapter.base.entity.AbstractExpandableItem<DirectoryChildItem>
            implements MultiItemEntity
    {
        private String name;
        private String pageText;
        private int pageIndex;

        public int getPageIndex() {
            return pageIndex;
        }

        public DirectoryGroupItem(String name, String pageText, int pageIndex) {
            this.name = name ;
            this.pageText = pageText;
            this.pageIndex = pageIndex;
        }

        public String getName() {
            return name;
        }

        public String getPageText() {
            return pageText;
        }

        @Override
        public int getItemType() {
            return 1;
        }

        /**
         * Level 0 marks the row as top-level for the adapter's expand and collapse handling.
         */
        @Override
        public int getLevel(){
            return 0;
        }
    }

    /**
     * Picks a row layout by item type, then fills in the text and sets a click handler in convert.
     */
    class DirectoryAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>
    {
        public DirectoryAdapter(List<MultiItemEntity> data){
            super(data);
            addItemType(1, R.layout.directory_list_item_level_1);
            addItemType(2, R.layout.directory_list_item_level_2);
        }

        @Override
        protected void convert(BaseViewHolder baseViewHolder, MultiItemEntity multiItemEntity) {
            switch(baseViewHolder.getItemViewType()) {
                case 1:
                    {
                        DirectoryGroupItem group = (DirectoryGroupItem) multiItemEntity;
                        baseViewHolder.setText(R.id.uint_name_contents, group.getName());
                        baseViewHolder.setText(R.id.uint_page_contents, group.getPageText());
                        baseViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The group sends its pageIndex, not the pageText it displays, as
                                // the event's string argument.
                                EventBus.getDefault().post(new PayEvent(17, -1, String.valueOf(group.getPageIndex())));
                            }
                        });
                        break;
                    }
                case 2:
                    {
                        DirectoryChildItem child = (DirectoryChildItem)multiItemEntity;
                        baseViewHolder.setText(R.id.TextView_uint_xiangmu, child.getTitle());
                        baseViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // A child sends its own page: an item with page 12 posts
                                // PayEvent(17, -1, "12").
                                EventBus.getDefault().post(new PayEvent(17, -1, String.valueOf(child.getPage())));
                            }
                        });
                        break;
                    }
            }
        }
    }
}
