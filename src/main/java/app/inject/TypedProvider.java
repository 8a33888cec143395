/*
 * Generic Provider subtype adding no methods; implementers still supply get().
 */
package app.inject;

import javax.inject.Provider;

public interface TypedProvider<T> extends Provider<T>{
}
