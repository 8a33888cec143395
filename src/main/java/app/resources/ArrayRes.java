/*
 * Holds int constants in Names/Values pairs with consecutive values, each Names one below its
 * partner: networkTypeNames 2130771970, networkTypeValues 2130771971.
 */
package app.resources;

/**
 * Array resources
 */
public final class ArrayRes {

    public static final int actionOptions = 2130771968;
    public static final int findOptions = 2130771969;

    public static final int networkTypeNames = 2130771970;
    public static final int networkTypeValues = 2130771971;

    public static final int updateCheckNames = 2130771972;
    public static final int updateCheckValues = 2130771973;
}
