/*
 * Three int constants with consecutive values, 2131034112 to 2131034114, for dimensions.
 */
package app.resources;

/**
 * Dimension resources
 */
public final class DimenRes {

    public static final int activity_horizontal_margin = 2131034112;
    public static final int activity_vertical_margin = 2131034113;

    public static final int text_width_max = 2131034114;
}
