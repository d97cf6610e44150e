/*
 * 替身（stand-in）：BaseRecyclerViewAdapterHelper 2.x 的 MultiItemEntity（本机拿不到该库）。
 * 多类型列表的条目：getItemType() 给出条目类型，BaseMultiItemQuickAdapter 按它选布局。
 */
package com.chad.library.adapter.base.entity;

public interface MultiItemEntity {
    int getItemType();
}
