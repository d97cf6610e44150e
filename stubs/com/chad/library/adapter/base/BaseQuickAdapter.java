/*
 * 替身（stand-in）：BaseRecyclerViewAdapterHelper 2.x 的 BaseQuickAdapter（本机拿不到该库）。
 * 一个 RecyclerView.Adapter：持有数据列表，按类型用条目布局生成 BaseViewHolder 交给子类 convert()，
 * 支持头部/尾部视图、条目点击与长按监听、setNewData/getData、可展开条目的 expand/collapse/expandAll
 * 以及条目进场动画。只含代码调用到的成员。
 */
package com.chad.library.adapter.base;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {
    private static final int HEADER_VIEW = 0x10000111;
    private static final int FOOTER_VIEW = 0x10000333;
    /** openLoadAnimation 的类型：放大进场（代码只用这一种） */
    public static final int SCALEIN = 2;

    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position);
    }

    protected Context mContext;
    private final int layoutResId;
    private List<T> data;
    private LinearLayout headerLayout;
    private LinearLayout footerLayout;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private int loadAnimationType = 0;
    private boolean firstOnly = true;
    private int lastAnimatedPosition = -1;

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
        lastAnimatedPosition = -1;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    public void addHeaderView(View header) {
        if (headerLayout == null) {
            headerLayout = newHolderLayout(header.getContext());
            headerLayout.addView(header);
            notifyItemInserted(0);
        } else {
            headerLayout.addView(header);
        }
    }

    public void addFooterView(View footer) {
        if (footerLayout == null) {
            footerLayout = newHolderLayout(footer.getContext());
            footerLayout.addView(footer);
            notifyItemInserted(getItemCount() - 1);
        } else {
            footerLayout.addView(footer);
        }
    }

    private LinearLayout newHolderLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    private int getHeaderLayoutCount() {
        return headerLayout == null ? 0 : 1;
    }

    public void openLoadAnimation(int animationType) {
        loadAnimationType = animationType;
    }

    /** true：每个位置只在第一次出现时播放进场动画 */
    public void isFirstOnly(boolean firstOnly) {
        this.firstOnly = firstOnly;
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
        return getHeaderLayoutCount() + data.size() + (footerLayout == null ? 0 : 1);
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
            LinearLayout layout = viewType == HEADER_VIEW ? headerLayout : footerLayout;
            if (layout.getParent() != null) {
                ((ViewGroup) layout.getParent()).removeView(layout);
            }
            return (K) new BaseViewHolder(layout);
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
        if (loadAnimationType == SCALEIN && viewType != HEADER_VIEW && viewType != FOOTER_VIEW
                && (!firstOnly || holder.getLayoutPosition() > lastAnimatedPosition)) {
            AnimatorSet set = new AnimatorSet();
            set.playTogether(ObjectAnimator.ofFloat(holder.itemView, "scaleX", 0.5f, 1f),
                    ObjectAnimator.ofFloat(holder.itemView, "scaleY", 0.5f, 1f));
            set.setDuration(300).start();
            lastAnimatedPosition = holder.getLayoutPosition();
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
