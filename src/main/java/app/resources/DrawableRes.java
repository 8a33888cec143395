/*
 * Holds the int constants that name drawables, one per image or state variant, grouped by prefix:
 * action icons, back button, tristate button, zoom buttons, compass, expander and icons. Values
 * rise from 2131099648 in steps of one and none repeats, but numeric order does not always match
 * source order. As static final ints they are copied into each caller at compile time, so a
 * changed value only takes effect in recompiled callers.
 */
package app.resources;

/**
 * Drawable resources
 *
 */
public final class DrawableRes {

    /**
     * action_enter is listed first, but action_about holds the lowest value, 2131099648, with
     * action_enter one above it, so source order is no guide to value order.
     */
    public static final int action_enter = 2131099649;
    public static final int action_about = 2131099648;
    public static final int action_home = 2131099650;
    public static final int action_refresh = 2131099651;
    public static final int action_search = 2131099652;
    public static final int action_settings = 2131099653;
    public static final int action_tracks = 2131099654;
    public static final int action_up = 2131099655;

    /**
     * A base btn_back constant and its default, pressed and selected variants take 2131099656 to
     * 2131099659.
     */
    public static final int btn_back = 2131099656;
    public static final int btn_back_default = 2131099657;
    public static final int btn_back_pressed = 2131099658;
    public static final int btn_back_selected = 2131099659;

    /**
     * A base tristate constant plus 26 variants, new and old styles, each with indet, off and on
     * states and focused, pressed, disabled or disabled-focused suffixes, use 2131099660 to
     * 2131099686.
     */
    public static final int btn_tristate = 2131099660;
    public static final int btn_tristate_new_indet = 2131099661;
    public static final int btn_tristate_new_indet_focused = 2131099662;
    public static final int btn_tristate_new_indet_pressed = 2131099663;
    public static final int btn_tristate_new_off = 2131099664;
    public static final int btn_tristate_new_off_disabled = 2131099665;
    public static final int btn_tristate_new_off_disabled_focused = 2131099666;
    public static final int btn_tristate_new_off_focused = 2131099667;
    public static final int btn_tristate_new_off_pressed = 2131099668;
    public static final int btn_tristate_new_on = 2131099669;
    public static final int btn_tristate_new_on_disabled = 2131099670;
    public static final int btn_tristate_new_on_disabled_focused = 2131099671;
    public static final int btn_tristate_new_on_focused = 2131099672;
    public static final int btn_tristate_new_on_pressed = 2131099673;
    public static final int btn_tristate_old_indet = 2131099674;
    public static final int btn_tristate_old_indet_focused = 2131099675;
    public static final int btn_tristate_old_indet_pressed = 2131099676;
    public static final int btn_tristate_old_off = 2131099677;
    public static final int btn_tristate_old_off_disabled = 2131099678;
    public static final int btn_tristate_old_off_disabled_focused = 2131099679;
    public static final int btn_tristate_old_off_focused = 2131099680;
    public static final int btn_tristate_old_off_pressed = 2131099681;
    public static final int btn_tristate_old_on = 2131099682;
    public static final int btn_tristate_old_on_disabled = 2131099683;
    public static final int btn_tristate_old_on_disabled_focused = 2131099684;
    public static final int btn_tristate_old_on_focused = 2131099685;
    public static final int btn_tristate_old_on_pressed = 2131099686;

    /**
     * Zoom-in and zoom-out each have a base constant and five variants, six values apiece,
     * 2131099687 to 2131099698.
     */
    public static final int btn_zoom_in = 2131099687;
    public static final int btn_zoom_in_default = 2131099688;
    public static final int btn_zoom_in_disable = 2131099689;
    public static final int btn_zoom_in_disable_focused = 2131099690;
    public static final int btn_zoom_in_pressed = 2131099691;
    public static final int btn_zoom_in_selected = 2131099692;
    public static final int btn_zoom_out = 2131099693;
    public static final int btn_zoom_out_default = 2131099694;
    public static final int btn_zoom_out_disable = 2131099695;
    public static final int btn_zoom_out_disable_focused = 2131099696;
    public static final int btn_zoom_out_pressed = 2131099697;
    public static final int btn_zoom_out_selected = 2131099698;

    public static final int compass_arrow = 2131099699;
    public static final int compass_base = 2131099700;

    /**
     * Close and open constants come in new and old styles, with expander_group between them at
     * 2131099703.
     */
    public static final int expander_close_new = 2131099701;
    public static final int expander_close_old = 2131099702;
    public static final int expander_group = 2131099703;
    public static final int expander_open_new = 2131099704;
    public static final int expander_open_old = 2131099705;

    public static final int ic_app = 2131099706;
    public static final int ic_file = 2131099707;
    public static final int ic_folder = 2131099708;
    public static final int ic_valrovik = 2131099709;
    /**
     * Values jump from ic_valrovik at 2131099709 to ic_menu_home at 2131099714, so 2131099710 to
     * 2131099713 belong to no constant in this class.
     */
    public static final int ic_menu_home = 2131099714;
    public static final int ic_menu_refresh = 2131099715;
    public static final int ic_menu_tracks = 2131099716;
    public static final int ic_notify_update = 2131099717;
    public static final int ic_sel_position = 2131099718;
    public static final int ic_street = 2131099719;
    public static final int ic_track = 2131099720;
    public static final int ic_waypoint = 2131099721;
}
