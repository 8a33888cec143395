package de.valrovik.lib.search;

/**
 * Polled by a running search; once it returns true the search should stop and return.
 */
public interface ICancelTester {

    /**
     * Polled repeatedly while a search runs, so it should return quickly.
     */
    boolean shouldStop();

}
