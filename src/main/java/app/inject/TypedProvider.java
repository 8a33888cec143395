package app.inject;

import inject.api.Provider;

/**
 * Marker subtype that adds no methods to Provider; it only carries the type parameter T.
 */
public interface TypedProvider<T> extends Provider<T>{
}
