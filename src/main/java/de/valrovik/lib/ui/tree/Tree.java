package de.valrovik.lib.ui.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * A tree built from items added in list order; an item's level (by default its type) places it
 * below the preceding item with a lower level.
 */
public class Tree<T extends TreeItem> extends TreeItemModel<T> {

    /**
     * Trees are built only through Builder.
     */
    private Tree(List<T> items) {
        super(items);
    }

    public static class Builder<T extends TreeItem> {
        private final List<T> items = new ArrayList<>();

        public Builder<T> add(T item) {
            items.add(item);
            return this;
        }

        public Tree<T> build() {
            // The builder's own list goes to the tree, so add nothing after build.
            return new Tree<>(items);
        }
    }
}
