package de.valrovik.lib;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The app's storage directories.
 */
public final class StoragePaths {

    private StoragePaths() {
    }

    /**
     * Internal app storage, which is always present, unlike the external directories.
     */
    public static File getDefaultDir(Context context) {
        return context.getFilesDir();
    }

    /**
     * Storage that is not mounted has no directory and is left out.
     */
    public static Collection<File> getExternalDirs(Context context) {
        List<File> dirs = new ArrayList<>();
        // Entries are null for storage that is not mounted, so the result can be empty.
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir != null) {
                dirs.add(dir);
            }
        }
        return dirs;
    }

    public static File getMapDirectory(Context context) {
        // Only builds the path; the directory is not created here.
        return new File(getDefaultDir(context), "map");
    }
}
