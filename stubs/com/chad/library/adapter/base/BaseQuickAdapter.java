/*
 * 替身（stand-in）：BaseRecyclerViewAdapterHelper 2.x 的 BaseQuickAdapter（本机拿不到该库）。
 * 一个 RecyclerView.Adapter：持有数据列表，按类型用条目布局生成 BaseViewHolder 交给子类 convert()，
 * 支持头部/尾部视图、条目点击与长按监听、setNewData/getData、可展开条目的 expand/collapse/expandAll
 * 以及条目进场的放大动画。只含代码调用到的成员。
 */
package com.chad.library.adapter.base;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {
    private static final int HEADER_VIEW = 0x10000111;
    private static final int FOOTER_VIEW = 0x10000333;

    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position);
    }

    protected Context mContext;
    private final int layoutResId;
    private List<T> data;
    private View headerView;
    private View footerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private boolean loadAnimation;

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        this.layoutResId = layoutResId;
        this.data = data == null ? new ArrayList<T>() : data;
    }

    protected abstract void convert(K helper, T item);

    public List<T> getData() {
        return data;
    }

    public void setNewData(List<T> data) {
        this.data = data == null ? new ArrayList<T>() : data;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    /** 代码每个适配器至多加一个头部、一个尾部 */
    public void addHeaderView(View header) {
        // A second call replaces the header here, while the library stacks several headers in one
        // container.
        headerView = header;
        notifyItemInserted(0);
    }

    public void addFooterView(View footer) {
        footerView = footer;
        notifyItemInserted(getItemCount() - 1);
    }

    private int getHeaderLayoutCount() {
        return headerView == null ? 0 : 1;
    }

    /** 代码只用类型 2（放大进场） */
    public void openLoadAnimation(int animationType) {
        loadAnimation = animationType == 2;
    }

    /** 代码只传 false：条目每次进场都播动画 */
    public void isFirstOnly(boolean firstOnly) {
    }

    /** 数据条目的类型，多类型子类覆盖 */
    protected int getDefItemViewType(int position) {
        return 0;
    }

    /** 某类型条目的布局，多类型子类覆盖 */
    protected int getLayoutId(int viewType) {
        return layoutResId;
    }

    @Override
    public int getItemCount() {
        return getHeaderLayoutCount() + data.size() + (footerView == null ? 0 : 1);
    }

    @Override
    public int getItemViewType(int position) {
        if (position < getHeaderLayoutCount()) {
            return HEADER_VIEW;
        }
        int index = position - getHeaderLayoutCount();
        return index < data.size() ? getDefItemViewType(index) : FOOTER_VIEW;
    }

    @SuppressWarnings("unchecked")
    @Override
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        if (viewType == HEADER_VIEW || viewType == FOOTER_VIEW) {
            View view = viewType == HEADER_VIEW ? headerView : footerView;
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            return (K) new BaseViewHolder(view);
        }
        View view = LayoutInflater.from(mContext).inflate(getLayoutId(viewType), parent, false);
        final K holder = (K) new BaseViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(BaseQuickAdapter.this, v, holder.getAdapterPosition() - getHeaderLayoutCount());
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onItemLongClickListener != null
                        && onItemLongClickListener.onItemLongClick(BaseQuickAdapter.this, v, holder.getAdapterPosition() - getHeaderLayoutCount());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        int viewType = holder.getItemViewType();
        if (viewType != HEADER_VIEW && viewType != FOOTER_VIEW) {
            convert(holder, data.get(position - getHeaderLayoutCount()));
        }
    }

    @Override
    public void onViewAttachedToWindow(K holder) {
        int viewType = holder.getItemViewType();
        if (loadAnimation && viewType != HEADER_VIEW && viewType != FOOTER_VIEW) {
            AnimatorSet set = new AnimatorSet();
            set.playTogether(ObjectAnimator.ofFloat(holder.itemView, "scaleX", 0.5f, 1f),
                    ObjectAnimator.ofFloat(holder.itemView, "scaleY", 0.5f, 1f));
            set.setDuration(300).start();
        }
    }

    /** 网格里头部、尾部占满一行 */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int viewType = getItemViewType(position);
                    return viewType == HEADER_VIEW || viewType == FOOTER_VIEW ? manager.getSpanCount() : 1;
                }
            });
        }
    }

    /** 展开 position（含头部的适配器位置）处的条目：子条目插在它下面 */
    public void expand(int position) {
        if (expandAt(position - getHeaderLayoutCount())) {
            int count = ((AbstractExpandableItem<?>) data.get(position - getHeaderLayoutCount())).getSubItems().size();
            notifyItemChanged(position);
            notifyItemRangeInserted(position + 1, count);
        }
    }

    /** 收起 position（含头部的适配器位置）处的条目：移走它下面的子条目 */
    public void collapse(int position) {
        // Only the direct sub items are removed, so sub items that are themselves expanded leave
        // their own children in the list, whereas the library collapses them recursively.
        int index = position - getHeaderLayoutCount();
        if (!(data.get(index) instanceof AbstractExpandableItem)) {
            return;
        }
        AbstractExpandableItem<?> item = (AbstractExpandableItem<?>) data.get(index);
        if (!item.isExpanded()) {
            return;
        }
        int count = item.getSubItems().size();
        data.subList(index + 1, index + 1 + count).clear();
        item.setExpanded(false);
        notifyItemChanged(position);
        notifyItemRangeRemoved(position + 1, count);
    }

    public void expandAll() {
        // Walking backwards expands only the rows already in the list, because sub items are
        // inserted after the current index and are never visited, so nested expandable items stay
        // collapsed, unlike the library's expandAll, which expands every level.
        for (int i = data.size() - 1; i >= 0; i--) {
            expandAt(i);
        }
        notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    private boolean expandAt(int index) {
        if (!(data.get(index) instanceof AbstractExpandableItem)) {
            return false;
        }
        AbstractExpandableItem<?> item = (AbstractExpandableItem<?>) data.get(index);
        if (item.isExpanded()) {
            return false;
        }
        data.addAll(index + 1, (List<T>) item.getSubItems());
        item.setExpanded(true);
        return true;
    }
}
