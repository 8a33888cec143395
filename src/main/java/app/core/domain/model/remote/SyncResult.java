/*
 * Declares an empty class with no members, so instances carry no data.
 */
package app.core.domain.model.remote;

public class SyncResult {
}
