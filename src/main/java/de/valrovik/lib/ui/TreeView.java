/*
 * A ListView that shows a flattened tree from a TreeDataSource, which supplies a flat list of
 * rows, each a group or a leaf with a nesting level. An inner adapter wraps each item view from
 * the source in a row that adds an expand indicator and left padding of level times levelIndent.
 * The view itself keeps the set of expanded group ids. Clicking a group toggles its membership,
 * calls the registered listener and then informs the data source. Expanded ids are saved and
 * restored with the view state. Listeners default to a shared no-op object, so callbacks need no
 * null checks.
 */
package de.valrovik.lib.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StyleableIds;
import de.valrovik.lib.ui.tree.TreeDataSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Tree view.
 */
public class TreeView extends ListView {

    /**
     * Group collapse listener.
     */
    public interface GroupCollapseListener {
        void onGroupCollapsed(long groupId);
    }

    /**
     * Group expand listener.
     */
    public interface GroupExpandListener {
        void onGroupExpanded(long groupId);
    }

    /**
     * Group click listener.
     */
    public interface GroupClickListener {
        /**
         * Return true to report the click as handled; performItemClick ORs this with the other
         * handlers' results.
         */
        boolean onGroupClicked(TreeView treeView, View clickedView, int position, long id);
    }

    /**
     * Leaf click listener.
     */
    public interface LeafClickListener {
        boolean onLeafClicked(TreeView treeView, View clickedView, int position, long id);
    }

    /**
     * Tree data source wrapper.
     */
    private static class TreeAdapterWrapper extends BaseAdapter {
        /**
         * State set given to the indicator image for expanded groups; a state-list drawable can
         * pick its expanded image from it.
         */
        private static final int[] EXPANDED_STATE = {android.R.attr.state_expanded};
        private static final int[] EMPTY_STATE = new int[0];

        /**
         * Stored in the row's tag, so a recycled row finds its indicator and content container
         * without new view lookups.
         */
        private static class RowHolder {
            ImageView indicator;
            ViewGroup content;
        }

        private final TreeDataSource treeAdapter;
        private final TreeView treeView;

        /**
         * Creates tree adapter wrapper.
         *
         * @param treeAdapter Tree adapter.
         * @param treeView Tree view.
         */
        public TreeAdapterWrapper(final TreeDataSource treeAdapter, final TreeView treeView) {
            super();
            this.treeAdapter = treeAdapter;
            this.treeView = treeView;
            // Forwards the source's change and invalidation events, so the ListView refreshes
            // whenever the data source notifies its observers.
            treeAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    TreeAdapterWrapper.this.notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    TreeAdapterWrapper.this.notifyDataSetInvalidated();
                }
            });
        }

        private int indentFor(final int position) {
            // For example, level 2 with a levelIndent of 16 px gives 32 px of left padding.
            return treeAdapter.getLevel(position) * treeView.getLevelIndent();
        }

        private View createRow(final Context context, final ViewGroup parent) {
            // attachToRoot is false because the ListView attaches the row itself.
            final View rowView = LayoutInflater.from(context).inflate(LayoutRes.row_tree_base, parent, false);
            RowHolder rowHolder = new RowHolder();
            rowHolder.indicator = rowView.findViewById(IdRes.indicator);
            rowHolder.content = rowView.findViewById(IdRes.content);
            rowView.setTag(rowHolder);
            return rowView;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return treeAdapter.areAllItemsEnabled();
        }

        @Override
        public int getCount() {
            return treeAdapter.getCount();
        }

        @Override
        public Object getItem(final int position) {
            return treeAdapter.isLeaf(position) ? treeAdapter.getLeaf(position) : treeAdapter.getGroup(position);
        }

        @Override
        public long getItemId(final int position) {
            return treeAdapter.isLeaf(position) ? treeAdapter.getLeafId(position) : treeAdapter.getGroupId(position);
        }

        @Override
        public int getItemViewType(final int position) {
            return treeAdapter.getItemViewType(position);
        }

        @Override
        public View getView(final int position, final View rowView, final ViewGroup parent) {
            View targetRowView = rowView;
            if (targetRowView == null) {
                targetRowView = createRow(treeView.getContext(), parent);
            }
            RowHolder rowHolder = (RowHolder)targetRowView.getTag();
            // The item view inside a recycled row is handed to the data source as its convertView
            // and then detached, so the view it returns can be added fresh; for a new row it is
            // null.
            View contentView = rowHolder.content.getChildCount() == 0 ? null : rowHolder.content.getChildAt(0);
            rowHolder.content.removeAllViews();
            View itemView;
            if (treeAdapter.isLeaf(position)) {
                rowHolder.indicator.setVisibility(View.GONE);
                itemView = treeAdapter.getLeafView(position, contentView, parent);
            }
            else {
                // Expansion state comes from the TreeView's id set, not from the data source,
                // keyed by the group's id.
                boolean isExpanded = this.treeView.isExpanded(getItemId(position));
                rowHolder.indicator.setVisibility(View.VISIBLE);
                // With merge false the given state replaces the image state instead of being
                // merged with the view's own drawable state.
                rowHolder.indicator.setImageState(isExpanded ? EXPANDED_STATE : EMPTY_STATE, false);
                itemView = treeAdapter.getGroupView(position, isExpanded, contentView, parent);
            }
            // A null item view leaves the content container empty, but the row is still returned.
            if (itemView != null) {
                rowHolder.content.addView(itemView);
            }
            // Padding is reset on every bind because a recycled row may come from a different
            // level.
            targetRowView.setPadding(indentFor(position), 0, 0, 0);
            return targetRowView;
        }

        @Override
        public int getViewTypeCount() {
            return treeAdapter.getViewTypeCount();
        }

        @Override
        public boolean hasStableIds() {
            return treeAdapter.hasStableIds();
        }

        @Override
        public boolean isEmpty() {
            return treeAdapter.isEmpty();
        }

        @Override
        public boolean isEnabled(final int position) {
            // Groups are always enabled so they stay clickable for expand and collapse; only
            // leaves defer to the data source.
            return treeAdapter.isLeaf(position) ? treeAdapter.isLeafEnabled(position) : true;
        }
    }

    /**
     * One stateless instance fills all four listener slots.
     */
    private static class NoOpListener implements GroupCollapseListener, GroupExpandListener, GroupClickListener,
            LeafClickListener {
        @Override
        public void onGroupCollapsed(final long groupId) {
        }

        @Override
        public void onGroupExpanded(final long groupId) {
        }

        @Override
        public boolean onGroupClicked(final TreeView treeView, final View clickedView, final int position,
                final long id) {
            return false;
        }

        @Override
        public boolean onLeafClicked(final TreeView treeView, final View clickedView, final int position,
                final long id) {
            return false;
        }
    }

    /**
     * Carries the expanded group ids alongside the ListView's own saved state.
     */
    private static class SavedState extends BaseSavedState {
        private final Set<Long> expandedIds;

        public SavedState(final Parcelable superState, final Set<Long> expandedIds) {
            super(superState);
            this.expandedIds = expandedIds;
        }

        private SavedState(final Parcel source, final ClassLoader loader) {
            super(source, loader);
            ArrayList<Long> ids = new ArrayList<Long>();
            // Long values can be read without a custom class loader, hence null.
            source.readList(ids, null);
            // Duplicate ids collapse into one entry in the set.
            expandedIds = new HashSet<Long>(ids);
        }

        Set<Long> getExpandedIds() {
            return expandedIds;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            // Ids are written as a list and read back by CREATOR.
            dest.writeList(new ArrayList<Long>(expandedIds));
        }

        /**
         * ClassLoaderCreator receives the loader, so the superclass state can be read with it.
         */
        public static final Creator<SavedState> CREATOR = new ClassLoaderCreator<SavedState>() {
            @Override
            public SavedState createFromParcel(final Parcel source, final ClassLoader loader) {
                return new SavedState(source, loader);
            }

            @Override
            public SavedState createFromParcel(final Parcel source) {
                return new SavedState(source, null);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };
    }

    private static final NoOpListener NO_OP_LISTENER = new NoOpListener();
    /**
     * Expanded state is keyed by group id rather than by row position.
     */
    private final Set<Long> expandedIds;
    private final int levelIndent;
    private TreeDataSource treeAdapter;
    private GroupExpandListener groupExpandListener;
    private GroupCollapseListener groupCollapseListener;
    private GroupClickListener groupClickListener;
    private LeafClickListener leafClickListener;

    public TreeView(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public TreeView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        expandedIds = new HashSet<Long>();
        groupExpandListener = NO_OP_LISTENER;
        groupCollapseListener = NO_OP_LISTENER;
        groupClickListener = NO_OP_LISTENER;
        leafClickListener = NO_OP_LISTENER;
        float scale = context.getResources().getDisplayMetrics().density;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.TreeView, defStyle, 0);
        // The default indent is 8 dp in pixels, for example 16 px at density 2.0, and is used when
        // the TreeView_levelIndent attribute is absent.
        levelIndent = typedArray.getDimensionPixelOffset(StyleableIds.TreeView_levelIndent, (int)(8 * scale));
        typedArray.recycle();
    }

    /**
     * Returns false without any callbacks when the group is not expanded; otherwise it removes the
     * id, calls the collapse listener, then the data source.
     */
    public boolean collapseGroup(final long groupId) {
        if (!isExpanded(groupId)) {
            return false;
        }
        expandedIds.remove(groupId);
        groupCollapseListener.onGroupCollapsed(groupId);
        if (treeAdapter != null) {
            treeAdapter.onGroupCollapsed(groupId);
        }
        return true;
    }

    /**
     * Mirrors collapseGroup: it returns false when the group is already expanded, so repeated
     * calls fire the callbacks only once.
     */
    public boolean expandGroup(final long groupId) {
        if (isExpanded(groupId)) {
            return false;
        }
        expandedIds.add(groupId);
        groupExpandListener.onGroupExpanded(groupId);
        if (treeAdapter != null) {
            treeAdapter.onGroupExpanded(groupId);
        }
        return true;
    }

    public boolean isExpanded(final long groupId) {
        return expandedIds.contains(groupId);
    }

    public int getLevelIndent() {
        return levelIndent;
    }

    public GroupClickListener getOnGroupClickedListener() {
        return groupClickListener;
    }

    public GroupCollapseListener getOnGroupCollapseListener() {
        return groupCollapseListener;
    }

    public GroupExpandListener getOnGroupExpandListener() {
        return groupExpandListener;
    }

    public LeafClickListener getOnLeafClickedListener() {
        return leafClickListener;
    }

    public TreeDataSource getTreeAdapter() {
        return treeAdapter;
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        // The exact class check passes any other state object, including a subclass's, to the
        // superclass untouched.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
        }
        else {
            SavedState savedState = (SavedState)state;
            super.onRestoreInstanceState(savedState.getSuperState());
            Set<Long> expandedIds = savedState.getExpandedIds();
            // Each restored id goes through expandGroup, so listeners and the data source are
            // notified as if the user had expanded it; ids already in the set are skipped.
            for (Long groupId : expandedIds) {
                expandGroup(groupId);
            }
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // The live set is handed over; writeToParcel copies it into a list when the state is
        // parceled.
        return new SavedState(superState, expandedIds);
    }

    @Override
    public boolean performItemClick(final View clickedView, final int position, final long id) {
        boolean handled = false;
        // The data source must be set before clicks arrive, since it is used here without a null
        // check.
        if (treeAdapter.isLeaf(position)) {
            handled |= leafClickListener.onLeafClicked(this, clickedView, position, id);
        }
        else {
            // For group rows the id is the group id from getItemId, so it doubles as the key in
            // expandedIds; the toggle runs before the group click listener, so the listener sees
            // the new state.
            if (isExpanded(id)) {
                collapseGroup(id);
            }
            else {
                expandGroup(id);
            }
            handled |= groupClickListener.onGroupClicked(this, clickedView, position, id);
        }
        // The ordinary OnItemClickListener path still runs; the result is true if any handler
        // returned true.
        handled |= super.performItemClick(clickedView, position, id);
        return handled;
    }

    public void setAdapter(final TreeDataSource adapter) {
        treeAdapter = adapter;
        if (adapter == null) {
            super.setAdapter(null);
        }
        else {
            // Each call builds a new wrapper, which registers its own observer on the data source.
            super.setAdapter(new TreeAdapterWrapper(adapter, this));
        }
    }

    public void setOnGroupClickedListener(final GroupClickListener listener) {
        // Null resets the slot to the no-op listener; the same holds for the setters below.
        groupClickListener = listener == null ? NO_OP_LISTENER : listener;
    }

    public void setOnGroupCollapseListener(final GroupCollapseListener listener) {
        groupCollapseListener = listener == null ? NO_OP_LISTENER : listener;
    }

    public void setOnGroupExpandListener(final GroupExpandListener listener) {
        groupExpandListener = listener == null ? NO_OP_LISTENER : listener;
    }

    public void setOnLeafClickedListener(final LeafClickListener listener) {
        leafClickListener = listener == null ? NO_OP_LISTENER : listener;
    }
}
