package app.base.update.client.model;

/**
 * Result of an update check for one update type. A last check time of 0 means the type was never
 * checked.
 */
public class UpdateInfo {

    private final boolean updateAvailable;
    private final long lastChecked;
    private final long size;

    public UpdateInfo(boolean updateAvailable, long lastChecked, long size) {
        this.updateAvailable = updateAvailable;
        this.lastChecked = lastChecked;
        this.size = size;
    }

    /**
     * The state of a type never checked: no update, check time 0 and size 0.
     */
    public static UpdateInfo createEmpty() {
        return new UpdateInfo(false, 0, 0);
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public boolean hasBeenChecked() {
        // 0 is the never-checked mark, so a check stored with time 0 also reads as unchecked.
        return lastChecked != 0;
    }

    public long getLastChecked() {
        return lastChecked;
    }

    public long getSize() {
        return size;
    }
}
