/*
 * Declares an empty class with no fields, constructors or methods.
 */
package app.core.domain.model.local;

public class LocalContext {
}
