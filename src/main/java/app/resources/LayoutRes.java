/*
 * Holds 32 int constants for layouts, valued consecutively from 2131230720 to 2131230751 in ASCII
 * name order and grouped by prefix as activities, fragments, parts, preferences and rows. Two
 * entries are listed out of that order, so a constant's position in the source does not give its
 * value.
 */
package app.resources;

/**
 * Layout resources
 *
 */
public final class LayoutRes {

    public static final int activity_find = 2131230720;
    public static final int activity_help = 2131230721;
    public static final int activity_info = 2131230722;
    public static final int activity_main = 2131230723;
    public static final int activity_poiinfo = 2131230724;
    public static final int activity_splash = 2131230725;
    public static final int activity_trackbrowse = 2131230726;
    public static final int activity_trackinfo = 2131230727;
    public static final int activity_update = 2131230728;
    public static final int btn_progress = 2131230729;
    public static final int dialog_update = 2131230730;

    public static final int fragment_poiinfo = 2131230731;
    public static final int fragment_searchresult = 2131230732;
    public static final int fragment_trackinfo = 2131230733;
    public static final int fragment_tracksel = 2131230734;

    /**
     * part_progress and the two pref constants fill 2131230735 to 2131230737, between the
     * fragments and the rows.
     */
    public static final int part_progress = 2131230735;
    public static final int pref_poitree = 2131230736;
    public static final int pref_volume = 2131230737;

    /**
     * row_dataset_source, listed last, holds 2131230738, one below row_linksel, because it sorts
     * first among the row constants.
     */
    public static final int row_linksel = 2131230739;
    public static final int row_search_result = 2131230740;
    public static final int row_tracksel = 2131230741;
    public static final int row_tree_base = 2131230742;
    public static final int row_tree_entry = 2131230743;
    public static final int row_tree_help_chapter = 2131230744;
    /**
     * row_tree_help_section is listed before row_tree_help_content yet is one higher, 2131230746
     * against 2131230745, following name order.
     */
    public static final int row_tree_help_section = 2131230746;
    public static final int row_tree_help_content = 2131230745;
    public static final int row_update = 2131230747;
    public static final int row_versions_dataset = 2131230748;
    public static final int row_versions_header = 2131230749;
    public static final int row_versions_licence = 2131230750;
    public static final int row_versions_program = 2131230751;
    public static final int row_dataset_source = 2131230738;
}
