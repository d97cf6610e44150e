/*
 * 替身（stand-in）：BaseRecyclerViewAdapterHelper 2.x 的 BaseMultiItemQuickAdapter（本机拿不到该库）。
 * 条目类型取自 MultiItemEntity.getItemType()，每种类型用 addItemType 登记的布局。
 */
package com.chad.library.adapter.base;

import android.util.SparseIntArray;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

public abstract class BaseMultiItemQuickAdapter<T extends MultiItemEntity, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {
    private final SparseIntArray layouts = new SparseIntArray();

    public BaseMultiItemQuickAdapter(List<T> data) {
        super(0, data);
    }

    protected void addItemType(int type, int layoutResId) {
        layouts.put(type, layoutResId);
    }

    @Override
    protected int getDefItemViewType(int position) {
        return getData().get(position).getItemType();
    }

    @Override
    protected int getLayoutId(int viewType) {
        // An unregistered type gives layout id 0 here; BRVAH 2.x returns TYPE_NOT_FOUND (-404).
        return layouts.get(viewType);
    }
}
