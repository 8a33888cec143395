/*
 * Declares an empty class holding only an empty nested class, Change.
 */
package app.core.domain.model.local;

public class Update {

    public static class Change {
    }
}
