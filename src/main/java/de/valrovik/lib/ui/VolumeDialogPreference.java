/*
 * A dialog preference whose seek bar and hardware volume keys change the volume through the app's
 * DownloadStatus object immediately, with audible feedback, while the dialog is open. Three values
 * carry the state: committedVolume is the last accepted level, currentVolume the live one, and
 * volumeBeforeMute the level to restore when mute is toggled off, or -1 when not muted. Confirming
 * stores currentVolume in shared preferences under the preference key and notifies change
 * listeners; cancelling sets the controller back to committedVolume. These values go into the
 * instance state only when the preference is not persistent.
 */
package de.valrovik.lib.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import app.resources.IdRes;
import app.resources.LayoutRes;
import de.valrovik.lib.app.AppRegistry;
import de.valrovik.lib.audio.DownloadStatus;

/**
 * Volume dialog preference.
 */
public class VolumeDialogPreference extends DialogPreference implements View.OnKeyListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * The parcel constructor reads the three ints in the same order writeToParcel writes them:
     * committed, current, before-mute.
     */
    private static class VolumeSavedState extends Preference.BaseSavedState {
        private final int committedVolume;
        private final int currentVolume;
        private final int volumeBeforeMute;
        public static final Creator<VolumeSavedState> CREATOR = new Creator<VolumeSavedState>() {
            @Override
            public VolumeSavedState createFromParcel(final Parcel parcel) {
                return new VolumeSavedState(parcel);
            }

            @Override
            public VolumeSavedState[] newArray(final int size) {
                return new VolumeSavedState[size];
            }
        };

        public VolumeSavedState(final Parcel source) {
            super(source);
            committedVolume = source.readInt();
            currentVolume = source.readInt();
            volumeBeforeMute = source.readInt();
        }

        public VolumeSavedState(final Parcelable superState, final int committedVolume, final int currentVolume,
                final int volumeBeforeMute) {
            super(superState);
            this.committedVolume = committedVolume;
            this.currentVolume = currentVolume;
            this.volumeBeforeMute = volumeBeforeMute;
        }

        public int getCurrentVolume() {
            return currentVolume;
        }

        public int getCommittedVolume() {
            return committedVolume;
        }

        public int getVolumeBeforeMute() {
            return volumeBeforeMute;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(committedVolume);
            dest.writeInt(currentVolume);
            dest.writeInt(volumeBeforeMute);
        }
    }

    private final Drawable icon;
    private boolean destroyed;
    private int committedVolume;
    private int currentVolume;
    private final DownloadStatus volumeController;
    private int maxVolume;
    private SeekBar seekBar;
    private int volumeBeforeMute;

    public VolumeDialogPreference(final Context context) {
        this(context, null);
    }

    public VolumeDialogPreference(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public VolumeDialogPreference(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs);
        volumeController = AppRegistry.getAppFacade().getDownloadStatus();
        setDialogLayoutResource(LayoutRes.pref_volume);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        // The icon is taken from the preference and cleared from the dialog title;
        // onBindDialogView shows it inside the layout instead.
        icon = getDialogIcon();
        setDialogIcon(null);
        // -1 marks the values as unset until the dialog view is bound; for volumeBeforeMute it
        // means not muted.
        committedVolume = currentVolume = volumeBeforeMute = -1;
        destroyed = false;
    }

    private ImageView findIcon(final View dialog) {
        return dialog.findViewById(IdRes.icon);
    }

    private SeekBar findSeekBar(final View dialog) {
        return dialog.findViewById(IdRes.seekbar);
    }

    /**
     * Every change goes to the controller at once and plays feedback; the seek bar is updated only
     * after a dialog view has been bound.
     */
    private void setVolume(final int v) {
        currentVolume = v;
        volumeController.setVolume(v);
        volumeController.playFeedback();
        if (seekBar != null) {
            // This setProgress reaches onProgressChanged with fromUser false, which is ignored, so
            // it does not loop back into setVolume.
            seekBar.setProgress(v);
        }
    }

    /**
     * For example, at volume 7 the first mute stores 7 and sets 0, and the next mute restores 7
     * and resets the marker to -1; volume changes in between leave the marker set.
     */
    private void toggleMute() {
        if (volumeBeforeMute < 0) {
            volumeBeforeMute = currentVolume;
            setVolume(0);
        }
        else {
            setVolume(volumeBeforeMute);
            volumeBeforeMute = -1;
        }
    }

    /**
     * The result is clamped to 0..maxVolume; for example, with max 15 at volume 15, a step of +1
     * stays at 15.
     */
    private void adjustVolume(final int volumeDelta) {
        int newVolume = currentVolume + volumeDelta;
        newVolume = Math.max(0, newVolume);
        newVolume = Math.min(maxVolume, newVolume);
        setVolume(newVolume);
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        destroyed = true;
    }

    @Override
    protected void onBindDialogView(final View dialog) {
        super.onBindDialogView(dialog);
        if (icon == null) {
            findIcon(dialog).setVisibility(View.GONE);
        }
        else {
            findIcon(dialog).setImageDrawable(icon);
        }
        // The dialog view takes focus so that volume keys reach onKey.
        dialog.setOnKeyListener(this);
        dialog.setFocusableInTouchMode(true);
        dialog.requestFocus();
        seekBar = findSeekBar(dialog);
        // Values are reread from the controller each time the dialog binds, so changes made
        // elsewhere are picked up and any mute state is cleared.
        committedVolume = volumeController.getVolume();
        currentVolume = committedVolume;
        maxVolume = volumeController.getMaxVolume();
        volumeBeforeMute = -1;
        seekBar.setMax(maxVolume);
        seekBar.setProgress(committedVolume);
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // After the activity is destroyed, neither the preferences nor the volume are touched.
        if (destroyed) {
            // the activity is already destroyed, nothing to do
        }
        else if (positiveResult) {
            committedVolume = currentVolume;
            // apply() writes the preference asynchronously.
            getSharedPreferences().edit().putInt(getKey(), currentVolume).apply();
            callChangeListener(currentVolume);
        }
        else {
            currentVolume = committedVolume;
            // The controller is reset without feedback, and the seek bar is not moved.
            volumeController.setVolume(committedVolume);
        }
    }

    @Override
    public boolean onKey(final View view, final int keyCode, final KeyEvent event) {
        // Keys are ignored until a dialog view has been bound.
        if (seekBar == null) {
            return false;
        }
        // Each down event, including auto-repeats, steps the volume by one; up events fall through
        // and return false.
        boolean keyDown = event.getAction() == KeyEvent.ACTION_DOWN;
        if (keyDown) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    adjustVolume(1);
                    return true;

                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    adjustVolume(-1);
                    return true;

                case KeyEvent.KEYCODE_VOLUME_MUTE:
                    toggleMute();
                    return true;

                default:
                    // nothing
            }
        }
        return false;
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // The fromUser check keeps setProgress calls from setVolume out of this path.
        if (fromUser) {
            setVolume(progress);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        if (state == null || !state.getClass().equals(VolumeSavedState.class)) {
            super.onRestoreInstanceState(state);
        }
        else {
            VolumeSavedState savedState = (VolumeSavedState)state;
            super.onRestoreInstanceState(savedState.getSuperState());
            committedVolume = savedState.getCommittedVolume();
            volumeBeforeMute = savedState.getVolumeBeforeMute();
            // setVolume also pushes the restored live level to the controller, with feedback.
            setVolume(savedState.getCurrentVolume());
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();
        // The custom state is added only for non-persistent preferences; persistent ones rely on
        // the stored value.
        if (!isPersistent()) {
            parcelable = new VolumeSavedState(parcelable, committedVolume, currentVolume, volumeBeforeMute);
        }
        return parcelable;
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
        // ignore
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        // Feedback plays once more when a drag ends.
        volumeController.playFeedback();
    }
}
