package de.valrovik.lib.ui.tree;

/**
 * Tree data source over a {@link Tree}.
 */
public abstract class TreeAdapter<T extends TreeItem> extends TreeItemAdapter<T> {

    public TreeAdapter(Tree<T> tree) {
        super(tree);
    }

    /**
     * Returns the item at a position, or null when the position is outside the visible rows.
     */
    public T findItem(int position) {
        // Positions count visible rows only; items under collapsed groups have none.
        return position >= 0 && position < getCount() ? getNode(position) : null;
    }
}
