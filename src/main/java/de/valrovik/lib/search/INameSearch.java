package de.valrovik.lib.search;

/**
 * Decides which names a name search finds; the search provider asks it for each candidate name.
 */
public interface INameSearch {

    /**
     * @param name
     *      a candidate name
     * @return true if the name matches the searched text
     */
    boolean matches(String name);

}
