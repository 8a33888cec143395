/*
 * Adapts a TreeItemModel to the TreeDataSource calls of the tree view: each position is a visible
 * index, which the model maps to its list index before an item is read. Expand and collapse change
 * the model's expanded set and rebuild its visible list, then notify the registered observers so
 * the view reads the new rows.
 */
package de.valrovik.lib.ui.tree;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Tree data source over a {@link TreeItemModel}. Positions are visible indexes of the model;
 * expanding or collapsing a group updates the model and refreshes the view.
 */
public abstract class TreeItemAdapter<T extends TreeItem> implements TreeDataSource {
    /**
     * Observers registered by the tree view; refresh is the only place that notifies them.
     */
    private final DataSetObservable observable = new DataSetObservable();
    private final TreeItemModel<T> model;

    public TreeItemAdapter(TreeItemModel<T> model) {
        this.model = model;
    }

    public abstract View getNodeView(int position, boolean isExpanded, View convertView, ViewGroup parent);

    /**
     * Tells the tree view that the model changed.
     */
    public void refresh() {
        observable.notifyChanged();
    }

    public T getLeaf(int position) {
        return model.getVisibleItem(position);
    }

    public T getNode(int position) {
        return model.getVisibleItem(position);
    }

    @Override
    public Object getGroup(int position) {
        return getNode(position);
    }

    @Override
    public View getGroupView(int position, boolean isExpanded, View convertView, ViewGroup parent) {
        return getNodeView(position, isExpanded, convertView, parent);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Positions run from 0 to this count minus one; a position outside that range makes the
     * model's list lookup throw IndexOutOfBoundsException.
     */
    @Override
    public int getCount() {
        return model.getVisibleCount();
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isLeaf(int position) {
        return model.isLeafAt(position);
    }

    @Override
    public boolean isLeafEnabled(int position) {
        return true;
    }

    @Override
    public int getLevel(int position) {
        return model.getVisibleItem(position).getLevel();
    }

    @Override
    public long getLeafId(int position) {
        return getLeaf(position).getId();
    }

    /**
     * The int id from TreeItem.getId is widened to long; the model marks every item carrying that
     * id, so items sharing an id expand and collapse together.
     */
    @Override
    public long getGroupId(int position) {
        return getNode(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * With levels 0,1,1,0 and all collapsed, only positions 0 and 1 exist; expanding the first
     * item's id makes all four rows visible. The refresh after the model update is what makes the
     * view read the new count.
     */
    @Override
    public void onGroupExpanded(long groupId) {
        model.expand(groupId);
        refresh();
    }

    @Override
    public void onGroupCollapsed(long groupId) {
        model.collapse(groupId);
        refresh();
    }
}
