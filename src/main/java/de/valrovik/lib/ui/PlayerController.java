/*
 * Adapts a DownloadManager-based player to the platform MediaController widget: the controller
 * acts as its own MediaPlayerControl, forwarding play, pause, seek and position queries to the
 * player. It also registers itself as the player's playback listener, so it hides when playback
 * completes, pauses, stops or detaches. Key, touch and trackball events set a flag around the
 * superclass dispatch, so a hide caused by the user can be reported back to the player while hides
 * from player callbacks are not.
 */
package de.valrovik.lib.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.MediaController;

import app.resources.StyleIds;
import de.valrovik.lib.audio.DownloadManager;

/**
 * Media-player controller.
 */
@SuppressLint("ViewConstructor")
public class PlayerController extends MediaController implements MediaController.MediaPlayerControl,
        DownloadManager.PlaybackListener {

    private final DownloadManager player;
    /**
     * True only while a key, touch or trackball event is being dispatched to the superclass;
     * hide() reads it to tell a user-driven hide from one triggered by player callbacks.
     */
    private boolean userInteracting;

    /**
     * Creates player controller.
     *
     * @param context
     *            Context.
     * @param player
     *            Player.
     */
    public PlayerController(final Context context, final DownloadManager player) {
        super(new ContextThemeWrapper(context, StyleIds.text_mediacontrol));
        this.player = player;
        userInteracting = false;
        // Registering in the constructor means player callbacks reach this controller from the
        // moment it exists.
        player.setPlaybackListener(this);
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    /**
     * Attaches controller to media-player and shows it.
     */
    @Override
    public void attachAndShow() {
        // The controller itself is passed as the MediaPlayerControl, so the widget's buttons call
        // back into start, pause and seekTo below.
        setMediaPlayer(this);
        player.play();
        // A timeout of 0 keeps the widget visible until hide() is called.
        show(0);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // The flag is set before and cleared after the superclass call, so any hide() that runs
        // inside the dispatch counts as user-initiated.
        userInteracting = true;
        boolean handled = super.dispatchKeyEvent(event);
        userInteracting = false;
        return handled;
    }

    @Override
    public int getAudioSessionId() {
        return 0; // dummy implementation
    }

    @Override
    public int getBufferPercentage() {
        return 0; // dummy implementation
    }

    @Override
    public int getCurrentPosition() {
        // The player's position is cast to int, as MediaPlayerControl requires.
        return (int)player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return (int)player.getDuration();
    }

    @Override
    public void hide() {
        super.hide();
        // Only hides that happen during a user event are reported; hides from the playback
        // callbacks below run with the flag false and do not call back into the player.
        if (userInteracting) {
            player.onControllerHidden();
        }
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        userInteracting = true;
        boolean handled = super.onTouchEvent(event);
        userInteracting = false;
        return handled;
    }

    @Override
    public boolean onTrackballEvent(final MotionEvent event) {
        userInteracting = true;
        boolean handled = super.onTrackballEvent(event);
        userInteracting = false;
        return handled;
    }

    @Override
    public void onPlaybackCompleted() {
        // Each playback callback only hides the widget.
        hide();
    }

    @Override
    public void onDetached() {
        hide();
    }

    @Override
    public void onPlaybackPaused() {
        hide();
    }

    @Override
    public void onPlaybackStopped() {
        hide();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void seekTo(final int pos) {
        player.seekTo(pos);
    }

    @Override
    public void show() {
        this.show(0);
    }

    @Override
    public void show(final int timeout) {
        // The media player is rebound only when the widget is not already showing and the player
        // is active; super.show(0) runs in every case, so the widget stays up without a timeout
        // whatever argument is passed.
        if (!isShowing()) {
            if (player.isActive()) {
                setMediaPlayer(this);
            }
        }
        super.show(0);
    }

    @Override
    public void start() {
        // A paused player resumes; any other starts playing.
        if (player.isPaused()) {
            player.resume();
        }
        else {
            player.play();
        }
    }
}
