/*
 * Holds one fixed set of facts about a dataset source: its kind, path, size and times, with checks
 * for the unknown values.
 */
package app.core.common.data.source;

import java.io.File;

/**
 * A place a dataset can be installed from. A negative size or a modification time of 0 means
 * unknown.
 */
public class DatasetSource {

    public enum SourceKind {
        Network, File, Bundled
    }

    private final SourceKind kind;
    private final String path;
    private final long size;
    private final long modificationTime;
    private final long lastAccess;

    /**
     * The installer builds the bundled source with size -1 and time 0, so hasSize and hasDate
     * report both as unknown.
     */
    public DatasetSource(SourceKind kind, String path, long size, long modificationTime, long lastAccess) {
        this.kind = kind;
        this.path = path;
        this.size = size;
        this.modificationTime = modificationTime;
        this.lastAccess = lastAccess;
    }

    public SourceKind getKind() {
        return kind;
    }

    /**
     * Gives the last path segment, for example a/b.map.zip gives b.map.zip; the installer names
     * the copied file after it.
     */
    public String getName() {
        return new File(path).getName();
    }

    public String getPath() {
        return path;
    }

    public boolean hasSize() {
        return size >= 0;
    }

    public long getSize() {
        return size;
    }

    public boolean hasDate() {
        return modificationTime > 0;
    }

    public long getModificationTime() {
        return modificationTime;
    }

    public long getLastAccess() {
        return lastAccess;
    }
}
