/*
 * Shows the textbook's table of contents as an expandable grid. readUnitConfig reads and parses
 * the unit configuration file into a TableOfContents, buildItemList turns each section into a unit
 * row with chapter cells as its children, and DirectoryAdapter binds both kinds of row. Tapping a
 * unit expands or collapses its chapters, and tapping a chapter opens or reveals a
 * ReadBookFragment in the activity's landing container. The view and adapter are built once, on
 * the first onCreateView, and loadChapters later replaces the adapter's data with a fresh parse.
 */
package com.melretor.reading.readingbook.mainInterfacefragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.melretor.reading.readingbook.R;
import com.melretor.reading.readingbook.main.MainInterfaceActivity;
import com.melretor.reading.readingbook.mainInterfacefragment.readingtextbook.ReadBookFragment;
import com.melretor.reading.readingbook.utils.TableOfContents;
import com.melretor.reading.readingbook.utils.CipherUtils;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import es.dmoral.toasty.Toasty;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectoryFragment extends MainActivityFragment {
    /**
     * Kept across onCreateView calls, so the list and its adapter are built only on the first
     * inflation.
     */
    private View rootView;
    DirectoryAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Both helpers inflate against the RecyclerView's parent to get its layout params without
     * attaching, so recyclerView must be assigned before setupAdapter runs.
     */
    private View createFooterView() {
        return getLayoutInflater().inflate(R.layout.bookfragment_footer_view, (ViewGroup) recyclerView.getParent(), false);
    }

    private View createHeadView() {
        return getLayoutInflater().inflate(R.layout.bookfragment_head_view, (ViewGroup) recyclerView.getParent(), false);
    }

    void setupAdapter() {
        // Reads and parses the configuration file synchronously here. A missing or unparsable file
        // gives an adapter with no units.
        adapter = new DirectoryAdapter(buildItemList(readUnitConfig()));

        // With the span lookup below, a unit with five chapters lays out as one full-width unit
        // row, then a row of three chapter cells and a row of two.
        final GridLayoutManager layoutManager = new GridLayoutManager(getMainActivity(), 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // 章节项占一格，其余项占满一行
                return adapter.getItemViewType(position) == 2 ? 1 : layoutManager.getSpanCount();
            }
        });

        recyclerView.setAdapter(adapter);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        adapter.addHeaderView(createHeadView());
        adapter.addFooterView(createFooterView());
        adapter.openLoadAnimation(2);
        adapter.isFirstOnly(false);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Returns false and shows a warning when parsing yields no units. Otherwise it reads and
     * parses the file a second time and replaces the adapter's data. Because new UnitItem objects
     * are built, every unit starts collapsed again.
     */
    public boolean loadChapters() {
        if (buildItemList(readUnitConfig()).size() == 0) {
            Toasty.warning(getMainActivity(), "课本目录文件丢失").show();
            return false;
        } else {
            adapter.setNewData(buildItemList(readUnitConfig()));
            return true;
        }
    }

    /**
     * Each section becomes one UnitItem whose sub-items are its chapters. The unit's second text
     * holds the section's href, and each chapter carries its page number.
     */
    ArrayList<MultiItemEntity> buildItemList(TableOfContents contents) {
        final int[] IMAGES = {R.drawable.chapter_a, R.drawable.chapter_b, R.drawable.chapter_c, R.drawable.chapter_d};
        ArrayList<MultiItemEntity> res = new ArrayList<>();
        for (int i = 0; i < contents.sections.size(); ++i) {
            UnitItem item = new UnitItem(contents.sections.get(i).getTitle(), contents.sections.get(i).getHref());
            for (int j = 0; j < contents.sections.get(i).items.size(); ++j) {
                // (j + 4) % 4 equals j % 4 for non-negative j, so chapter images cycle through the
                // four drawables. For example, the sixth chapter (j = 5) gets index 1, chapter_b.
                ChapterItem chapterItem = new ChapterItem(contents.sections.get(i).items.get(j).getTitle(), IMAGES[(j + 4) % 4], contents.sections.get(i).items.get(j).getPage());
                item.addSubItem(chapterItem);
            }
            res.add(item);
        }
        return res;
    }
    /**
     * Expandable top-level row of type 1. Level 0 marks it as a root for the adapter's expand and
     * collapse, which insert or remove its ChapterItems directly after it.
     */
    public class UnitItem extends AbstractExpandableItem<ChapterItem> implements MultiItemEntity {
        private String name;
        private String pageText;

        public UnitItem(String name, String pageText) {
            this.name = name;
            this.pageText = pageText;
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

        @Override
        public int getLevel() {
            return 0;
        }
    }
    /**
     * Leaf cell of type 2, the only type the span lookup gives a single column. position holds the
     * chapter's page number, not an adapter position, and is handed to
     * ReadBookFragment.newInstance.
     */
    public class ChapterItem implements MultiItemEntity {
        private String name;
        private int imageRes;
        private int position;

        public ChapterItem(String name, int imageRes, int position) {
            this.name = name;
            this.imageRes = imageRes;
            this.position = position;
        }

        public String getName() {
            return name;
        }

        public int getImageRes() {
            return imageRes;
        }

        public int getPosition() {
            return position;
        }

        @Override
        public int getItemType() {
            return 2;
        }
    }

    /**
     * View types 1 and 2 registered here must match getItemType in UnitItem and ChapterItem and
     * the span lookup's check, or rows get the wrong layout or width.
     */
    class DirectoryAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {
        public DirectoryAdapter(List<MultiItemEntity> data) {
            super(data);
            addItemType(1, R.layout.bookfragment_item_1);
            addItemType(2, R.layout.bookfragment_item_2);
        }

        @Override
        protected void convert(BaseViewHolder holder, final MultiItemEntity item) {
            switch (holder.getItemViewType()) {
                case 1:
                    final UnitItem unitItem = (UnitItem) item;
                    // The arrow icon is chosen from the unit's current expanded state, so
                    // rebinding after a toggle swaps it.
                    holder.setText(R.id.uint_name, unitItem.getName())
                            .setText(R.id.uint_pag, (unitItem.getPageText()))
                            .setImageResource(R.id.uint_backtrack, unitItem.isExpanded() ? R.drawable.uint_backtrack_r : R.drawable.uint_backtrack);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The position is read at click time, because the header and any units
                            // expanded or collapsed above can shift this row after it was bound.
                            int pos = holder.getAdapterPosition();
                            if (unitItem.isExpanded()) {
                                collapse(pos);
                            } else {
                                expand(pos);
                            }
                        }
                    });
                    break;
                case 2:
                    final ChapterItem chapter = (ChapterItem) item;
                    holder.setText(R.id.chapter_name, chapter.getName())
                            .setImageResource(R.id.chapter_image, chapter.getImageRes());
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            FragmentManager fragmentManager = getFragmentManager();
                            // Only one reader is kept, found by its tag. If none exists, a new one
                            // is added to landing_fragment with this chapter's page and pushed on
                            // the back stack so Back removes it. Otherwise the existing one is
                            // shown as it is, without this chapter's page.
                            Fragment fragment = fragmentManager.findFragmentByTag("ReadBookFragment");
                            if (fragment == null) {
                                fragment = ReadBookFragment.newInstance(chapter.getPosition());
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                                // The same slide pair serves both for entering and exiting and for
                                // popping the back stack.
                                fragmentTransaction.setCustomAnimations(R.anim.translate_landscape_into, R.anim.translate_landscape_out,
                                        R.anim.translate_landscape_into, R.anim.translate_landscape_out);
                                fragmentTransaction.add(R.id.landing_fragment, fragment, "ReadBookFragment");
                                fragmentTransaction.addToBackStack("ReadBookFragment");
                                fragmentTransaction.commit();
                            } else {
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                fragmentTransaction.show(fragment);
                                fragmentTransaction.commit();
                            }
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Returns an empty TableOfContents when the folder is unknown or the file is absent. In that
     * case the warning toast appears only if the activity reports having a textbook. The folder
     * string is joined to the path without a separator, so it must end with one.
     */
    TableOfContents readUnitConfig(){
        TableOfContents contents = new TableOfContents();
        try {
            String foldName = getMainActivity().getTextbookFolder();
            if( foldName == null ||!MainInterfaceActivity.fileExists(foldName + "textbook_configuration/uintpage")){
                if(getMainActivity().hasTextbook()){
                    Toasty.warning(getMainActivity(), "文件丢失请重新下载哦",Toast.LENGTH_SHORT).show();
                }
                return contents;
            }
            InputStream is = new FileInputStream(new File(foldName + "textbook_configuration/uintpage"));
            // The file is read through CipherUtils.decryptInputStream, and its lines are
            // concatenated without separators before JSON parsing.
            InputStream decryptIs = CipherUtils.decryptInputStream(is);
            InputStreamReader isr = new InputStreamReader(decryptIs);
            BufferedReader br = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while((line=br.readLine())!=null){
                sb.append(line);
            }
            br.close();
            isr.close();
            decryptIs.close();
            is.close();
            JSONObject jo = new JSONObject(sb.toString());
            JSONArray ja = jo.getJSONArray("uintmanagement");
            // Expects an object whose uintmanagement array holds one object per unit. Parsing
            // relies on keys() returning keys in file order.
            for(int i = 0; i < ja.length(); i++){
                JSONObject unitJson = ja.getJSONObject(i);
                Iterator iterator = unitJson.keys();
                // 前三个键依次为单元标题、链接和页数，其余键为章节名
                TableOfContents.CatalogSection catalogSection = new TableOfContents.CatalogSection();
                catalogSection.setTitle(unitJson.getString((String)iterator.next()));
                catalogSection.setHref(unitJson.getString((String)iterator.next()));
                catalogSection.setPageCount(unitJson.getInt((String)iterator.next()));
                while (iterator.hasNext()) {
                    TableOfContents.CatalogItem catalogItem = new TableOfContents.CatalogItem();
                    catalogItem.setTitle((String) iterator.next());
                    // For example, a chapter key "Lesson 1" mapped to "12" gives a CatalogItem
                    // with page 12. A non-numeric value throws NumberFormatException, which
                    // propagates to the caller.
                    catalogItem.setPage(Integer.parseInt(unitJson.getString(catalogItem.getTitle())));
                    catalogSection.items.add(catalogItem);
                }
                contents.sections.add(catalogSection);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON error discards units already parsed, so callers get an empty result rather
            // than a partial one. File and read errors occur before any parsing and likewise
            // return no units.
            contents.sections.clear();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return contents;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On recreation the cached view may still be attached to the old container. It is detached
        // first because a View cannot be added to a second parent.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_directory, container, false);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.unit_recycler);
            setupAdapter();
        }
        return rootView;
    }

}
