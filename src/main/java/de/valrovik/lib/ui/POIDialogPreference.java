/*
 * Preference that opens a dialog with a checkable tree of POI categories and POIs, and saves only
 * the choices the user changed. buildTree visits the POIs from AppSettings and fills two
 * CheckEntry registries: POIs keyed by uid, categories by negated id, and the root under
 * Integer.MIN_VALUE. It feeds a TreeModelBuilder using the same keys as node ids. TreeModel
 * spreads checks down and recomputes parents, and its listener writes each node change back into
 * the registries. On a positive close, changed entries become AppSettings selections, and instance
 * state carries the registries across recreation.
 */
package de.valrovik.lib.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringIds;
import de.valrovik.lib.AppSettings;
import de.valrovik.lib.HttpClient;
import de.valrovik.lib.LocaleHelper;
import de.valrovik.lib.app.AppRegistry;
import de.valrovik.lib.ui.tree.TreeItem;
import de.valrovik.lib.ui.tree.TreeItemAdapter;
import de.valrovik.lib.ui.tree.TreeItemModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class POIDialogPreference extends DialogPreference {

    /**
     * Registry entry for one tree node: the keywords passed in as name, the source id, and the
     * current state beside the state it started with, so only entries whose state moved are saved.
     */
    private static class CheckEntry implements Parcelable {
        String name;
        int id;
        CheckableNode.CheckState state;
        CheckableNode.CheckState initialState;

        CheckEntry(String name, int id, CheckableNode.CheckState state) {
            this.name = name;
            this.id = id;
            this.initialState = state;
            this.state = state;
        }

        CheckEntry(String name, int id, int iState) {
            this(name, id, stateFromInt(iState));
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; both states arrive as
         * ordinals and are indexed back into CheckState.values().
         */
        CheckEntry(Parcel in) {
            this.name = in.readString();
            this.id = in.readInt();
            this.initialState = CheckableNode.CheckState.values()[in.readInt()];
            this.state = CheckableNode.CheckState.values()[in.readInt()];
        }

        /**
         * 1 gives Selected, 0 Deselected and any other value Indeterminate, so the 2 that
         * toStateValue writes for Indeterminate round-trips, and an unexpected 5 also becomes
         * Indeterminate.
         */
        private static CheckableNode.CheckState stateFromInt(int state) {
            return state == 1 ? CheckableNode.CheckState.Selected
                    : (state == 0 ? CheckableNode.CheckState.Deselected : CheckableNode.CheckState.Indeterminate);
        }

        /**
         * Compares with the state from construction or unparcelling; checking and unchecking back
         * to the start counts as unchanged, so nothing is saved for it.
         */
        boolean isChanged() {
            return state != initialState;
        }

        int getId() {
            return this.id;
        }

        String getName() {
            return this.name;
        }

        CheckableNode.CheckState getState() {
            return this.state;
        }

        void setState(CheckableNode.CheckState state) {
            this.state = state;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int i) {
            dest.writeString(this.name);
            dest.writeInt(this.id);
            dest.writeInt(this.initialState.ordinal());
            dest.writeInt(this.state.ordinal());
        }

        public static final Creator<CheckEntry> CREATOR = new Creator<CheckEntry>() {
            @Override
            public CheckEntry createFromParcel(Parcel in) {
                return new CheckEntry(in);
            }

            @Override
            public CheckEntry[] newArray(int size) {
                return new CheckEntry[size];
            }
        };
    }

    /**
     * Carries both registries in a Bundle on top of the superclass state, under the keys poiState
     * and catState.
     */
    private static class SavedState extends BaseSavedState {
        Bundle state;

        SavedState(Parcelable source, SparseArray<CheckEntry> poiStates, SparseArray<CheckEntry> catStates) {
            super(source);
            state = new Bundle();
            state.putSparseParcelableArray("poiState", poiStates);
            state.putSparseParcelableArray("catState", catStates);
        }

        SavedState(Parcel source) {
            super(source);
            // The CheckEntry class loader is passed so the bundle can recreate the CheckEntry
            // parcelables inside the sparse arrays.
            state = source.readBundle(CheckEntry.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Written after the superclass data, matching the read order of the Parcel
            // constructor.
            this.state.writeToParcel(dest, flags);
        }

        SparseArray<POIDialogPreference.CheckEntry> getPoiStates() {
            return this.state.getSparseParcelableArray("poiState");
        }

        SparseArray<POIDialogPreference.CheckEntry> getCategoryStates() {
            return this.state.getSparseParcelableArray("catState");
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    public POIDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public POIDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Registry to hold current state of each leaf item (state of category items is a computed value) with
     *  its initial state so that only changed states can be stored into preferences.
     */
    private SparseArray<CheckEntry> poiStates = new SparseArray<>();
    /** Registry to hold current state of categories with its initial (default) state. Contains an entry
     *  for the root category, which is stored under the key Integer.MIN_VALUE.
     */
    private SparseArray<CheckEntry> categoryStates = new SparseArray<>();

    /** This flag is set in {@link #onRestoreInstanceState(Parcelable)} to prevent the
     *  states of the category registry {@link #categoryStates} and of {@link #poiStates}
     *  from being overwritten by the initial states from {@link AppSettings#getInstance()}
     *  in {@link #buildTree()}.
     */
    private boolean restoring = false;

    /**
     * Returns null when no entry differs from its initial state, so the caller can skip saving.
     * Otherwise it returns a Selection sized to the changed count, holding each changed entry's
     * id, name and state as 0, 1 or 2. Example: of three entries, one moved from Deselected to
     * Selected, giving a Selection of size 1 with value 1.
     */
    private AppSettings.Selection createSelection(SparseArray<POIDialogPreference.CheckEntry> states) {

        int changed = countChanged(states);
        if (changed == 0) {
            return null;
        }

        AppSettings.Selection sel = new AppSettings.Selection(changed);
        // Iterates by position because the keys (uids, negated category ids, Integer.MIN_VALUE)
        // are not contiguous.
        for (int ixState = 0; ixState < states.size(); ixState++) {
            CheckEntry entry = states.valueAt(ixState);
            if (entry.isChanged()) {
                sel.add(entry.getId(), entry.getName(), toStateValue(entry.getState()));
            }
        }

        return sel;
    }

    private int countChanged(SparseArray<POIDialogPreference.CheckEntry> states) {
        int changed = 0;
        for (int ixState = 0; ixState < states.size(); ixState++) {
            if (states.valueAt(ixState).isChanged()) {
                changed++;
            }
        }
        return changed;
    }

    /** Builds hierarchical tree of POIs from the app settings and current user states
     *  with icons from {@link de.valrovik.lib.HttpClient}.
     * @return  The TreeModel to be used with {@link TreeView}.
     */
    private TreeModel buildTree() {

        final HttpClient host = AppRegistry.getAppFacade().getHttpClient();
        final Context ctx = getContext();

        // The builder puts the root node first, labelled from StringIds.valueAllPOIs, so list
        // position 0 of the model is the root.
        final TreeModel.TreeModelBuilder builder = new TreeModel.TreeModelBuilder(ctx.getString(StringIds.valueAllPOIs));
        // restoring is true only while onRestoreInstanceState runs its superclass call, so only a
        // build triggered inside that call keeps the unparcelled registries; any other build
        // refills both from the visited defaults.
        if (! restoring) {  // keep the states restored in onRestoreInstanceState
            poiStates.clear();
            categoryStates.clear();
        }

        // The visitor gets the stored preferences and the current language; the order of
        // onCategory and onPoi calls shapes the tree, since each POI lands under the category
        // added last before it.
        AppSettings.getInstance().visitPois(this.getSharedPreferences(),
                LocaleHelper.getLanguage(ctx.getResources()),
                new AppSettings.PoiVisitor() {
                    @Override
                    public void onCategory(int id, String label, String keywords, int defState) {
                        if (! restoring) {
                            // The same negated id goes to addCategory as the node id, so
                            // onNodeChanged finds this entry by node id.
                            categoryStates.put(-id, new CheckEntry(keywords, id, defState));
                        }
                        builder.addCategory(label, -id);
                    }

                    @Override
                    public void onPoi(int uid, String label, String keywords, int defState) {
                        // A POI without an icon gets null, which getLeafView shows as an invisible
                        // icon slot.
                        Bitmap bitmap = host.hasIcon(uid) ? host.getIcon(uid) : null;
                        // While restoring, a POI keeps its restored entry; one missing from the
                        // restored registry gets a fresh entry from defState.
                        if (! restoring || poiStates.get(uid) == null) {
                            poiStates.put(uid, new CheckEntry(keywords, uid, defState));
                        }
                        // The leaf starts checked only when its registry state is Selected, so an
                        // Indeterminate POI entry shows as unchecked.
                        builder.addPoi(uid, label, bitmap,
                                poiStates.get(uid).getState() == CheckableNode.CheckState.Selected);
                    }

                    @Override
                    public void onRoot(String allKeywords, int defState) {
                        if (! restoring) {
                            // The root entry uses id 0 and all keywords; its key Integer.MIN_VALUE
                            // equals the id of TreeNode.root, so root changes land here.
                            categoryStates.put(Integer.MIN_VALUE, new CheckEntry(allKeywords, 0, defState));
                        }
                    }
                });

        return builder.build();
    }

    /**
     * Inverse of stateFromInt: Selected 1, Deselected 0, Indeterminate 2.
     */
    private int toStateValue(CheckableNode.CheckState state) {
        switch (state) {
            case Selected:
                return 1;
            case Deselected:
                return 0;
            case Indeterminate:
                return 2;
            default:
                return AppSettings.getInstance().getDefaultState();
        }
    }

    /**
     * Rebuilds the tree each time the dialog view is bound, wires model changes into the
     * registries and leaf clicks into the model, and expands the root unless restoring.
     */
    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);

        final TreeModel model = buildTree();

        // The listener is set only after build, so the parent recomputation inside the TreeModel
        // constructor is not reported and leaves the registries as built; only later changes reach
        // them.
        model.setListener(new TreeModel.NodeListener() {
            @Override
            public void onNodeChanged(CheckableNode node) {
                // Leaves are POIs keyed by uid; every other node, categories and root, is looked
                // up in categoryStates by its node id. A node without an entry is ignored.
                SparseArray<CheckEntry> registry = node.isLeaf() ? poiStates : categoryStates;
                CheckEntry entry = registry.get(node.getId());
                if (entry != null) {
                    entry.setState(node.getCheckState());
                }
            }
        });

        TreeView treeView = view.findViewById(IdRes.poiList);

        final TreeAdapter adapter = new TreeAdapter(this.getContext(), model);

        treeView.setOnLeafClickedListener(new TreeView.LeafClickListener() {
            @Override
            public boolean onLeafClicked(TreeView parent, View v, int index, long id) {
                // the user clicked on a leaf
                model.toggle(index);
                adapter.refresh();
                return true;
            }
        });

        treeView.setAdapter(adapter);

        if (! restoring) {
            // Integer.MIN_VALUE is the root node's id, so a freshly opened dialog shows the
            // categories; during restore the expansion is not forced.
            treeView.expandGroup(Integer.MIN_VALUE);
        }
    }

    @Override
    protected View onCreateDialogView() {

        View v = super.onCreateDialogView();

        // Obtain maximum size of dialog
        Rect r = new Rect();
        // The visible display frame is the window area left by system decorations; 90 percent of
        // its height, e.g. 1728 of 1920 pixels, keeps the dialog tall while leaving a border.
        v.getWindowVisibleDisplayFrame(r);
        // Keep some border
        v.setMinimumHeight(r.height() * 9 / 10);

        return v;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if(positiveResult) {

            final SharedPreferences prefs = getSharedPreferences();
            // The int under this preference's key is read before and after saving, with -1 when
            // absent; saveSelection may update it, and the change listener fires only when the
            // value differs.
            int oldPrefVal = prefs.getInt(getKey(), -1);

            AppSettings.Selection categorySelection = createSelection(categoryStates);
            AppSettings.Selection poiSelection = createSelection(poiStates);

            if (categorySelection != null || poiSelection != null) {
                // Nothing is written when neither registry has a changed entry.
                AppSettings.getInstance().saveSelection(getSharedPreferences(), categorySelection, poiSelection);   // write to app settings
            }

            int newPrefVal = prefs.getInt(getKey(), -1);    // may have changed in AppSettings
            if (oldPrefVal != newPrefVal) {
                // Called after saving, so the listener sees the value already stored.
                callChangeListener(newPrefVal);
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        super.onPrepareDialogBuilder(builder);
        builder.setInverseBackgroundForced(true);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {

        // Only an exact SavedState is handled here; any other state goes straight to the
        // superclass.
        if (! state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        // restore dialog box state (only in own cases)
        this.restoring = true;
        // restoring must be set before the superclass call, which may show the dialog again
        // through onBindDialogView, where buildTree must keep the registries assigned here.
        SavedState st = (SavedState) state;
        poiStates = st.getPoiStates();
        categoryStates = st.getCategoryStates();
        super.onRestoreInstanceState(st.getSuperState());
        // Reset so later openings of the dialog start again from the preferences.
        this.restoring = false;
    }

    @Override
    protected Parcelable onSaveInstanceState() {

        // The superclass state is always wrapped, so onRestoreInstanceState gets a SavedState
        // back.
        final Parcelable source = super.onSaveInstanceState();

        // keep poiStates and categoryStates across recreation of the dialog
        return new SavedState(source, this.poiStates, this.categoryStates);
    }

    private interface CheckableNode extends TreeItem {
        enum CheckState {
            Selected, Deselected, Indeterminate
        }

        CheckState getCheckState();
        String getLabel();
        Bitmap getIcon();
        boolean isSelected();
        boolean isIndeterminate();
    }

    /**
     * Node of the flat tree list: level 0 root, 1 category, 2 POI. Leaves stay Leaf and never
     * collapse, while other nodes start Collapsed. The check state starts as Selected or
     * Deselected only, and the model sets Indeterminate later.
     */
    private static class TreeNode implements CheckableNode {

        private enum NodeState {
            Collapsed, Expanded, Leaf
        }

        private final int id;
        private final String label;
        private final Bitmap icon;
        private final int level;
        private NodeState nodeState;
        private CheckState checkState;


        private TreeNode(int id, int level, String label) {
            this(id, level, label, null, NodeState.Collapsed, false);
        }


        private TreeNode(int id, int level, String label, Bitmap icon, boolean isSelected) {
            this(id, level, label, icon, NodeState.Leaf, isSelected);
        }


        private TreeNode(int id, int level, String label, Bitmap icon, NodeState nodeState, boolean isSelected) {
            this.id = id;
            this.level = level;
            this.label = label;
            this.icon = icon;
            // isSelected assigned without special handling for CheckState.Indeterminate
            // -> computation of Indeterminate - is task of TreeModel
            this.nodeState = nodeState;
            this.checkState = isSelected ? CheckState.Selected : CheckState.Deselected;
        }

        public static TreeNode poi(int id, String label,  Bitmap icon, boolean isSelected) {
            return new TreeNode(id, 2, label, icon, isSelected);
        }

        public static TreeNode category(int id, String label) {
            return new TreeNode(id, 1, label);
        }

        public static TreeNode root(String label) {
            return new TreeNode(Integer.MIN_VALUE,0, label);
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public String getLabel() {
            return label;
        }

        @Override
        public Bitmap getIcon() {
            return icon;
        }

        @Override
        public boolean isSelected() {
            return checkState == CheckState.Selected;
        }

        @Override
        public int getLevel() {
            return level;
        }

        @Override
        public boolean isLeaf() {
            return nodeState == NodeState.Leaf;
        }

        private static NodeState stateOf(boolean collapsed) {
            return collapsed ? NodeState.Collapsed : NodeState.Expanded;
        }

        @Override
        public void setCollapsed(boolean collapsed) {
            // Leaves ignore collapse requests, so isLeaf stays true.
            if (nodeState != NodeState.Leaf) {
                nodeState = stateOf(collapsed);
            }
        }

        @Override
        public boolean isCollapsed() {
            return  nodeState == NodeState.Collapsed;
        }

        @Override
        public boolean isIndeterminate() {
            return checkState == CheckState.Indeterminate;
        }
        @Override
        public CheckState getCheckState() {
            return checkState;
        }

        public void setIndeterminate() {
            this.checkState = CheckState.Indeterminate;
        }

        public void setChecked(boolean checked) {
            this.checkState = checked ? CheckState.Selected : CheckState.Deselected;
        }
    }

    /**
     * Keeps all nodes in one pre-order list where the hierarchy follows from levels: a node's
     * subtree is the run of following nodes with a greater level. Visible indexes from the view
     * are mapped to nodes by getVisibleItem and to list positions by toListIndex before changes
     * spread down and up.
     */
    private static class TreeModel extends TreeItemModel<TreeNode> {

        interface NodeListener {
            void onNodeChanged(CheckableNode node);
        }

        private NodeListener listener;

        private final List<TreeNode> nodes;

        public void setListener(NodeListener listener) {
            this.listener = listener;
        }

        private TreeModel(List<TreeNode> nodes) {
            super(nodes);
            this.nodes = nodes;
            // Parents are computed once from the leaf states the builder set, before any listener
            // exists.
            updateParentChecks();
        }

        /**
         * Acts when the requested value differs or the node is Indeterminate; checking an
         * Indeterminate category sets it Selected, checks every descendant, then recomputes
         * parents. Requesting a value already set does nothing and notifies nobody.
         */
        public void setChecked(int index, boolean checked) {

            TreeNode node = getVisibleItem(index);

            if (node.isSelected() != checked || node.isIndeterminate()) {
                node.setChecked(checked);
                notifyListener(node);
                setDescendantsChecked(toListIndex(index), checked);
                updateParentChecks();
            }
        }

        private boolean hasChildren(int index) {
            int nextIx = index + 1;
            // True when the next list entry is deeper; the last entry never has children, and a
            // category followed directly by another category counts as childless.
            return nextIx < nodes.size() && nodes.get(index).getLevel() < nodes.get(nextIx).getLevel();
        }

        /** Updates check state of all parent nodes in the model.
         *  Checked-state of a parent is only updated if all children below are the same -> else it is set to indeterminate.
         *  Children that have children themselves are ignored.
         */
        private void updateParentChecks() {
            int size = nodes.size();

            // Parents are visited top-down, which works because each looks only at childless
            // descendants, never at other parents' computed states.
            for (int i = 0; i < size; i++) {
                if (hasChildren(i)) {
                    TreeNode parent = nodes.get(i);
                    int level = parent.getLevel();

                    boolean allSameState = true;
                    boolean commonState = false;
                    boolean first = true;

                    // The scan stops at the list end, at the first node not deeper than the
                    // parent, or at the first mismatch. Example: a category over POIs Selected,
                    // Selected, Deselected becomes Indeterminate; over Selected, Selected it
                    // becomes Selected. Any childless descendant counts, compared by isSelected.
                    for (int j = i + 1; allSameState && j != size && nodes.get(j).getLevel() > level; j++) {
                        // j until end or until node belongs no more to parent
                        if (! hasChildren(j)) {
                            TreeNode current = nodes.get(j);
                            if (first) {
                                commonState = current.isSelected();
                                first = false;
                            }
                            else /* not first */ if (current.isSelected() != commonState) {
                                allSameState = false;
                                commonState = false;
                            }
                        }
                    }

                    boolean changed = false;
                    if (allSameState) {
                        // An Indeterminate parent is reset even when its isSelected already equals
                        // the common value, since isSelected is false for Indeterminate.
                        if (parent.isIndeterminate() || parent.isSelected() != commonState) {
                            parent.setChecked(commonState);
                            changed = true;
                        }
                    } else /* has indeterminate state */ if (! parent.isIndeterminate()) {
                        parent.setIndeterminate();
                        changed = true;
                    }
                    // Only real changes are reported, at most once per parent per pass.
                    if (changed) {
                        notifyListener(parent);
                    }
                }
            }
        }

        /**
         * Indeterminate counts as not selected, so toggling it yields Selected; unlike setChecked
         * this always changes the node, then pushes the value to every descendant and recomputes
         * parents.
         */
        public void toggle(int ix) {
            // Invert check value of selected item
            TreeNode node = getVisibleItem(ix);
            node.setChecked(! node.isSelected());

            notifyListener(node);

            // Now set check value of all children to new value
            setDescendantsChecked(toListIndex(ix), node.isSelected());
            updateParentChecks();
        }

        private void notifyListener(CheckableNode node) {
            if (listener != null) {
                listener.onNodeChanged(node);
            }
        }

        /** Sets all children below index to check value. */
        private void setDescendantsChecked(int index, boolean on) {

            // Does nothing for a node without children.
            if (hasChildren(index)) {

                int nodeLevel = nodes.get(index).getLevel();

                ListIterator<TreeNode> iter = nodes.listIterator(index + 1);
                TreeNode node;

                // Walks the run of deeper nodes after index, setting nested categories too and
                // notifying only nodes that change. An Indeterminate descendant compares as
                // unselected, so unchecking leaves it Indeterminate until the following
                // updateParentChecks.
                while ((node = nextOrNull(iter)) != null && node.getLevel() > nodeLevel) {
                    if (node.isSelected() != on) {
                        node.setChecked(on);
                        notifyListener(node);
                    }
                }
            }
        }

        private TreeNode nextOrNull(Iterator<TreeNode> iter) {
            return iter.hasNext() ? iter.next() : null;
        }

        /**
         * Appends nodes in call order after the root, so each category must be added before its
         * POIs.
         */
        public static class TreeModelBuilder {

            private final List<TreeNode> items = new ArrayList<>();


            public TreeModelBuilder(String topLabel) {
                items.add(TreeNode.root(topLabel));
            }

            public TreeModelBuilder addCategory(String label, int id) {
                items.add(TreeNode.category(id, label));
                return this;
            }

            public TreeModelBuilder addPoi(int id, String label, Bitmap icon, boolean isSelected) {
                items.add(TreeNode.poi(id, label, icon, isSelected));
                return this;
            }

            public TreeModel build() {
                return new TreeModel(items);
            }
        }
    }

    /**
     * Binds model nodes to row_tree_entry rows, bold without icon for parent nodes and with icon
     * for leaves. Checkbox changes and group expand or collapse become model calls followed by
     * refresh.
     */
    private static class TreeAdapter extends TreeItemAdapter<TreeNode> implements  TriState.OnStateChangeListener {

        private final Context context;
        private final TreeModel treeModel;


        public TreeAdapter(Context context, final TreeModel treeModel) {
            super(treeModel);
            this.context = context;
            this.treeModel = treeModel;
        }

        @Override
        public void onGroupExpanded(long id) {
            treeModel.expand(id);
            this.refresh();
        }

        @Override
        public void onGroupCollapsed(long id) {
            treeModel.collapse(id);
            this.refresh();
        }

        @Override
        public View getNodeView(int index, boolean isLastChild, View convertView, ViewGroup parentView) {
            return bindNodeView(index, convertView, parentView);
        }

        @Override
        public View getLeafView(int index, View convertView, ViewGroup parentView) {
            View v;

            if (convertView == null) {
                v = createRow(parentView);
            } else {
                v = convertView;
            }

            ViewHolder vh = (ViewHolder) v.getTag();

            TreeNode node = getLeaf(index);

            // Detached before setState so binding a reused row cannot call back into
            // onStateChanged.
            vh.check.setOnStateChangeListener(null);
            Bitmap icon = node.getIcon();
            if (icon == null) {
                // INVISIBLE keeps the icon's space so leaf labels line up; parent rows use GONE
                // instead.
                vh.icon.setVisibility(View.INVISIBLE);
            } else {
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), icon);
                vh.icon.setVisibility(View.VISIBLE);
                vh.icon.setImageDrawable(drawable);
            }
            // Typeface is set on every bind since both row kinds share one layout and a reused row
            // may carry the other style.
            vh.name.setTypeface(null, Typeface.NORMAL);
            vh.check.setState(node.isSelected() ? TriState.State.On : TriState.State.Off);

            vh.name.setText(node.getLabel());
            // The tag holds the index that onStateChanged passes to TreeModel.setChecked.
            vh.check.setTag(index);
            vh.check.setOnStateChangeListener(this);
            return v;
        }

        private View bindNodeView(int index, View convertView, ViewGroup parentView)
        {
            View v;

            if (convertView == null) {
                v = createRow(parentView);
            } else {
                v = convertView;
            }

            ViewHolder vh = (ViewHolder) v.getTag();

            TreeNode node = getNode(index);

            vh.check.setOnStateChangeListener(null);
            vh.icon.setVisibility(View.GONE);
            vh.name.setTypeface(null, Typeface.BOLD);
            vh.check.setState(
                    node.isIndeterminate() ?
                            TriState.State.Indeterminate :
                            (node.isSelected() ? TriState.State.On : TriState.State.Off)
            );

            vh.name.setText(node.getLabel());
            vh.check.setTag(index);
            vh.check.setOnStateChangeListener(this);
            return v;
        }

        @Override
        public void onStateChanged(TriState view, TriState.State state) {
            // Indeterminate from the box is ignored: users only check or uncheck, and the model
            // derives Indeterminate itself.
            if (state != TriState.State.Indeterminate) {
                int pos = (int) view.getTag();
                treeModel.setChecked(pos, (state == TriState.State.On));
                this.refresh();
            }
        }

        private View createRow(ViewGroup parentView) {

            LayoutInflater inflater = LayoutInflater.from(context);

            // Inflated with the parent for layout params but not attached, as adapter rows must
            // be.
            View v = inflater.inflate(LayoutRes.row_tree_entry, parentView, false);

            ViewHolder vh = new ViewHolder();
            vh.icon = v.findViewById(IdRes.icon);
            vh.name = v.findViewById(IdRes.name);
            vh.check = v.findViewById(IdRes.check);

            // The holder in the tag spares reused rows the findViewById lookups.
            v.setTag(vh);

            return v;
        }

        private static class ViewHolder {
            ImageView icon;
            TextView name;
            TriState check;
        }
    }
}
