package de.valrovik.lib.audio;

import android.net.Uri;

/**
 * Plays the audio of a POI and reports its playback to one listener.
 */
public interface DownloadManager {

    /**
     * attachAndShow follows each audio that play(Uri) loads; the other calls report the end or an
     * interruption of playback.
     */
    interface PlaybackListener {
        void attachAndShow();

        void onPlaybackCompleted();

        void onDetached();

        void onPlaybackPaused();

        void onPlaybackStopped();
    }

    void setPlaybackListener(PlaybackListener listener);

    /**
     * Loads the audio at uri in place of any loaded one and hands it to the listener to attach and
     * play it; an audio that can't be opened plays nothing.
     */
    void play(Uri uri);

    /**
     * Starts the loaded audio; an audio must be loaded first.
     */
    void play();

    void pause();

    void resume();

    /**
     * In DefaultDownloadManager this is milliseconds, as MediaPlayer uses them.
     */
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
