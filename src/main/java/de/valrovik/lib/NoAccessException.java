package de.valrovik.lib;

import java.io.IOException;

/**
 * Thrown when a file or directory the setup needs can not be accessed.
 */
public class NoAccessException extends IOException {

    private final String target;

    public NoAccessException(String target) {
        // The message names the target, and getTarget returns it as given.
        super("No access to " + target);
        this.target = target;
    }

    public String getTarget() {
        return target;
    }
}
