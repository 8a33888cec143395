/*
 * Reads and sets the notification stream's volume through the AudioManager, and plays the
 * notification sound on that stream as feedback. playFeedback replaces any sound that is still
 * loaded, and stopFeedback releases it.
 */
package de.valrovik.lib.download;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;

import app.resources.IntegerRes;
import de.valrovik.lib.audio.DownloadStatus;

/**
 * Controls the notification stream's volume and plays the notification sound on it.
 */
public class DefaultDownloadStatus implements DownloadStatus {

    private final Context context;
    private final AudioManager audioManager;
    private MediaPlayer feedback;

    public DefaultDownloadStatus(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public int getVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
    }

    @Override
    public int getMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
    }

    @Override
    public void setVolume(int volume) {
        // Flags 0 changes the volume without showing the system volume UI or playing a sound.
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume, 0);
    }

    @Override
    public void playFeedback() {
        // Releasing the previous player first keeps at most one feedback sound loaded.
        stopFeedback();
        AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
        // The notification usage routes the sound to the stream whose volume the other methods
        // control.
        feedback = MediaPlayer.create(context, IntegerRes.notify, attributes, audioManager.generateAudioSessionId());
        feedback.start();
    }

    @Override
    public void stopFeedback() {
        if (feedback != null) {
            feedback.release();
            feedback = null;
        }
    }
}
