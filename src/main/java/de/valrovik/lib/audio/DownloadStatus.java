package de.valrovik.lib.audio;

/**
 * Volume of the app's notification sounds.
 */
public interface DownloadStatus {

    int getVolume();

    int getMaxVolume();

    /**
     * Takes a value from 0 up to getMaxVolume().
     */
    void setVolume(int volume);

    /**
     * Plays the notification sound at the current volume.
     */
    void playFeedback();

    /**
     * Stops the notification sound if it is playing.
     */
    void stopFeedback();
}
