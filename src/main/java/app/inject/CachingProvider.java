package app.inject;

import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Wraps a {@code Provider} and caches the created object.
 * <p/>
 * Uses double-checked locking so the wrapped provider is asked only once.
 */
public final class CachingProvider implements Provider {

    // Special null value for uninitialized state
    private static final Object UNINITIALIZED = new Object();

    /**
     * Left non-final so get() can drop it once the value is cached; it is read only while value is
     * still UNINITIALIZED.
     */
    private volatile Provider provider;
    /**
     * The sentinel, not null, marks the empty state, so a provider that returns null is still
     * asked only once and null is cached.
     */
    private volatile Object value = UNINITIALIZED;


    /**
     * Private so instances come only from wrap, which rejects null providers.
     */
    private CachingProvider(Provider provider) {
        this.provider = provider;
    }

    /**
     * Wraps a {@code Provider} with a {@code CachingProvider} to cache the created object
     * so only one object instance is provided.
     *
     * @param provider instance provider
     * @return the given provider if it already caches, else a new provider caching instances
     */
    public static <T> Provider<T> wrap(Provider<T> provider) {
        Preconditions.checkNotNull(provider);
        // Skips double wrapping, so the returned provider caches at most one layer deep.
        if (provider instanceof CachingProvider) {
            return provider;
        }
        return new CachingProvider(provider);
    }

    @Override
    public Object get() {
        // Reads the volatile field once into a local, so the fast path costs a single volatile
        // read after initialization.
        Object v = value;
        if (v == UNINITIALIZED) {
            synchronized (this) {
                // Read again under the lock because another thread may have filled the value while
                // this one waited.
                v = value;
                if (v == UNINITIALIZED) {
                    // Assigns value before provider is nulled, so no thread can see UNINITIALIZED
                    // together with a null provider.
                    value = v = provider.get();


                    // Null provider reference so it can be GCed
                    provider = null;
                }
            }
        }
        return v;
    }
}
