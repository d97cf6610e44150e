/*
 * 替身（stand-in）：BaseRecyclerViewAdapterHelper 2.x 的 AbstractExpandableItem（本机拿不到该库）。
 * 可展开的条目：带一组子条目和展开状态，BaseQuickAdapter 的 expand/collapse 据此插入或移走子条目。
 */
package com.chad.library.adapter.base.entity;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractExpandableItem<T> {
    private boolean expanded = false;
    /**
     * Starts empty, so getSubItems never returns null, unlike the library's list, which is unset
     * until a sub item is added.
     */
    private final List<T> subItems = new ArrayList<>();

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public List<T> getSubItems() {
        return subItems;
    }

    public void addSubItem(T subItem) {
        subItems.add(subItem);
    }

    public abstract int getLevel();
}
