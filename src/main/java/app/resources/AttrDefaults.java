/*
 * Eight consecutive int constants from 2130903040, numbered in ASCII name order; being static
 * final ints they are inlined where used, so edits need callers recompiled.
 */
package app.resources;

/**
 * Default value resources of the settings.
 */
public final class AttrDefaults {

    public static final int defAllDetails = 2130903040;
    public static final int defAutoZoom = 2130903041;
    public static final int defHeadUp = 2130903042;
    public static final int defPowerSave = 2130903043;
    public static final int defRoaming = 2130903044;
    public static final int defShowPOIs = 2130903045;
    public static final int defShowProfile = 2130903046;
    public static final int defShowProfileRange = 2130903047;
}
