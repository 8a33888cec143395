package app.resources;

/**
 * Help and notification resources
 *
 */
public final class IntegerRes {

    /**
     * help and notify are consecutive ids, 2131361792 (0x7F0C0000) and 2131361793. The class
     * comment describes them as the help and notification resources.
     */
    public static final int help = 2131361792;
    public static final int notify = 2131361793;
}
