package de.valrovik.lib.ui.tree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A flat, level-ordered item list. An item's descendants are the following items with a greater
 * level, up to the first item at the same or lower level. All groups start collapsed; an item is
 * visible when none of its ancestors is collapsed. Visible indexes are the tree view positions.
 */
public class TreeItemModel<T extends TreeItem> {
    private final List<T> items;
    /**
     * Expanded ids, kept as Long. Collapsing a parent keeps a child's id here, so the child
     * reopens expanded.
     */
    private final Set<Long> expandedIds = new HashSet<>();
    private final List<Integer> visibleItems = new ArrayList<>();

    public TreeItemModel(List<T> items) {
        this.items = items;
        updateVisibleItems();
    }

    public int getVisibleCount() {
        return visibleItems.size();
    }

    public T getVisibleItem(int visibleIndex) {
        return items.get(toListIndex(visibleIndex));
    }

    public int toListIndex(int visibleIndex) {
        return visibleItems.get(visibleIndex);
    }

    /**
     * An item is a leaf unless the next item in the list sits at a deeper level.
     */
    public boolean isLeafAt(int visibleIndex) {
        // Looks at the next list item whether shown or not, so a collapsed group still counts as a
        // group.
        int next = toListIndex(visibleIndex) + 1;
        return next >= items.size() || items.get(next).getLevel() <= getVisibleItem(visibleIndex).getLevel();
    }

    public void expand(long id) {
        setExpanded(id, true);
    }

    public void collapse(long id) {
        setExpanded(id, false);
    }

    private void setExpanded(long id, boolean expanded) {
        if (expanded) {
            expandedIds.add(id);
        } else {
            expandedIds.remove(id);
        }
        for (T item : items) {
            // Every item with this id takes the state.
            if (item.getId() == id) {
                item.setCollapsed(!expanded);
            }
        }
        updateVisibleItems();
    }

    private void updateVisibleItems() {
        visibleItems.clear();
        // Items deeper than hideBelow lie under a collapsed (or hidden) group.
        int hideBelow = Integer.MAX_VALUE;
        for (int i = 0; i < items.size(); i++) {
            T item = items.get(i);
            // For example, levels 0,1,2,1,0 with only the first expanded: rows 0,1,3,4 show,
            // because row 1 is collapsed and hides row 2.
            boolean visible = item.getLevel() <= hideBelow;
            item.setVisible(visible);
            if (visible) {
                visibleItems.add(i);
                // The cast makes the key a Long; an Integer key would never match the set.
                hideBelow = expandedIds.contains((long) item.getId()) ? Integer.MAX_VALUE : item.getLevel();
            }
        }
    }
}
