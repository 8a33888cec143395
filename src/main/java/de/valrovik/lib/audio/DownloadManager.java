package de.valrovik.lib.audio;

/**
 * Plays the audio of a POI and reports its playback to one listener.
 */
public interface DownloadManager {

    interface PlaybackListener {
        void attachAndShow();

        void onPlaybackCompleted();

        void onDetached();

        void onPlaybackPaused();

        void onPlaybackStopped();
    }

    void setPlaybackListener(PlaybackListener listener);

    void play();

    void pause();

    void resume();

    void seekTo(int position);

    long getCurrentPosition();

    long getDuration();

    boolean isPlaying();

    boolean isPaused();

    /**
     * True while an audio is loaded.
     */
    boolean isActive();

    /**
     * The user closed the controller, so playback stops.
     */
    void onControllerHidden();
}
