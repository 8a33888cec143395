package de.valrovik.lib.ui.tree;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Data behind a {@link de.valrovik.lib.ui.TreeView}. Rows share one position space (the visible
 * rows); isLeaf decides whether a row is a leaf or a group. Group ids are the ids the tree view
 * keeps in its expanded set.
 */
public interface TreeDataSource {
    void registerDataSetObserver(DataSetObserver observer);

    boolean areAllItemsEnabled();

    int getCount();

    boolean isEmpty();

    boolean hasStableIds();

    /**
     * A row that is not a leaf is a group.
     */
    boolean isLeaf(int position);

    boolean isLeafEnabled(int position);

    int getLevel(int position);

    Object getLeaf(int position);

    Object getGroup(int position);

    long getLeafId(int position);

    long getGroupId(int position);

    int getItemViewType(int position);

    int getViewTypeCount();

    View getLeafView(int position, View convertView, ViewGroup parent);

    View getGroupView(int position, boolean isExpanded, View convertView, ViewGroup parent);

    /**
     * Called with a group id from getGroupId, not with a position.
     */
    void onGroupExpanded(long groupId);

    void onGroupCollapsed(long groupId);
}
