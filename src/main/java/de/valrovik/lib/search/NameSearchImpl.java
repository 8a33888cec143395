package de.valrovik.lib.search;

import java.util.Locale;

/**
 * Matches the raw text input of the user, like "bahnhof" or "burger king": a name matches when
 * it contains every word of the text, ignoring case.
 */
public class NameSearchImpl implements INameSearch {

    private final String[] words;

    public NameSearchImpl(String text) {
        // Locale.ROOT makes the lowercasing independent of the device locale. Example: "  Burger
        // King " gives the words "burger" and "king".
        String trimmed = text.trim().toLowerCase(Locale.ROOT);
        // Blank text yields no words, so every name matches.
        this.words = trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
    }

    @Override
    public boolean matches(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (!lower.contains(word)) {
                return false;
            }
        }
        return true;
    }

}
