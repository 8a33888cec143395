/*
 * Three int constants for menus, consecutive from 2131296256 to 2131296258.
 */
package app.resources;

/**
 * Menu resources.
 */
public final class MenuRes {

    public static final int main = 2131296256;
    public static final int poi = 2131296257;
    public static final int update = 2131296258;
}
