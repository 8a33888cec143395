package de.valrovik.lib.ui.tree;

/**
 * An item of a flat, level-ordered tree list (see {@link TreeItemModel}). Only the id is
 * required; the tree keeps the expanded state and derives leaves from the levels, and it reports
 * visibility and collapse changes through the setters. An item without a level of its own is
 * placed by its type.
 */
public interface TreeItem {
    int getId();

    default int getType() { return 0; }

    /**
     * Left as is, every item has level 0: the list stays flat and every row is a leaf.
     */
    default int getLevel() { return getType(); }

    default boolean isLeaf() { return false; }

    default boolean hasMarkup() { return false; }

    /**
     * The defaults store nothing, so an item must keep the state itself for the getters to report
     * it.
     */
    default void setVisible(boolean visible) { }

    default boolean isVisible() { return true; }

    default void setCollapsed(boolean collapsed) { }

    default boolean isCollapsed() { return false; }
}
