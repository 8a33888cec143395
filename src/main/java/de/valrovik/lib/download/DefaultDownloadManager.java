/*
 * Plays POI audio through one MediaPlayer at a time and reports its state changes to a single
 * PlaybackListener. play(Uri) loads an audio and asks the listener to attach, and the listener
 * then starts it with play(). Completion, or the controller being hidden, releases the player,
 * which ends the active state and clears the paused flag.
 */
package de.valrovik.lib.download;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import de.valrovik.lib.audio.DownloadManager;

/**
 * Audio player on a MediaPlayer. It is active while an audio is loaded into the player.
 */
public class DefaultDownloadManager implements DownloadManager, MediaPlayer.OnCompletionListener {

    /** Opens the audio sources. */
    private final Context context;
    private MediaPlayer player;
    private PlaybackListener listener;
    /**
     * Set by pause and cleared by play, resume and release, so isPaused is false once no audio is
     * loaded.
     */
    private boolean paused;

    public DefaultDownloadManager(Context context) {
        this.context = context;
    }

    private void release() {
        player.release();
        player = null;
        paused = false;
    }

    @Override
    public void setPlaybackListener(PlaybackListener listener) {
        // The replaced listener is told that it no longer controls the player.
        if (this.listener != null) {
            this.listener.onDetached();
        }
        this.listener = listener;
    }

    @Override
    public void play(Uri uri) {
        if (isActive()) {
            // The previous player is released before its reference is overwritten.
            release();
        }
        // create returns null when the audio can't be opened, so the player stays null, isActive
        // is false and the listener is not asked to attach.
        player = MediaPlayer.create(context, uri);
        if (player != null) {
            listener.attachAndShow();
        }
    }

    @Override
    public void play() {
        // Registered on each start, so reaching the end of the audio releases the player and
        // reports completion.
        player.setOnCompletionListener(this);
        player.start();
        paused = false;
    }

    @Override
    public void pause() {
        player.pause();
        paused = true;
        listener.onPlaybackPaused();
    }

    @Override
    public void resume() {
        player.start();
        paused = false;
    }

    @Override
    public void seekTo(int position) {
        player.seekTo(position);
    }

    @Override
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return player.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return isActive() && player.isPlaying();
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public boolean isActive() {
        return player != null;
    }

    @Override
    public void onControllerHidden() {
        if (isActive()) {
            release();
            listener.onPlaybackStopped();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        release();
        listener.onPlaybackCompleted();
    }
}
