package de.valrovik.lib.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.lib.track.TrackEntryBundles;

/**
 * Activity results.
 */
public class ActivityResults {

    /**
     * Finishes activity with code CANCELED.
     *
     * @param activity Activity.
     */
    public static void finishCanceled(final Activity activity) {
        finishWithCode(activity, Activity.RESULT_CANCELED);
    }

    private static void finishWithCode(final Activity activity, final int resultCode) {
        activity.setResult(resultCode);
        activity.finish();
    }

    private static void finishWithAction(final Activity activity, final Uri data, final String action) {
        // All the intent-based results share result code 1, with the action telling them apart.
        activity.setResult(1, new Intent(action, data));
        activity.finish();
    }

    public static void finishWithResult(final Activity activity, final int resultCode, final Intent data) {
        activity.setResult(resultCode, data);
        activity.finish();
    }

    /**
     * Finish with load-track result.
     *
     * @param activity
     *            Activity.
     * @param trackEntry
     *            Track entry.
     */
    public static void finishLoadTrack(final Activity activity, final TrackEntry trackEntry) {
        // The same action string serves as the extra key for the track bundle.
        Intent intent = new Intent("de.valrovik.ui.LOAD_TRACK");
        intent.putExtra(intent.getAction(), TrackEntryBundles.toBundle(trackEntry));
        // Result codes 4 and 5, and 2 and 3 below, are bare numbers that the caller must match.
        activity.setResult(4, intent);
        activity.finish();
    }

    /**
     * Finish activity with result 'play audio'
     *
     * @param activity
     *            Activity.
     * @param uri
     *            Uri.
     */
    public static void finishPlayAudio(final Activity activity, final Uri uri) {
        activity.setResult(5, new Intent("de.valrovik.ui.PLAY_AUDIO", uri));
        activity.finish();
    }

    /**
     * Finishes activity with result 'send to'.
     *
     * @param activity
     *            Activity.
     * @param data
     *            Uri of content to send.
     */
    public static void finishSendTo(final Activity activity, final Uri data) {
        finishWithAction(activity, data, Intent.ACTION_SENDTO);
    }

    /**
     * Finishes activity with result 'dial'.
     *
     * @param activity
     *            Activity.
     * @param data
     *            Uri of dial entry to call.
     */
    public static void finishDial(final Activity activity, final Uri data) {
        finishWithAction(activity, data, Intent.ACTION_DIAL);
    }

    /**
     * Finishes activity with result 'view'.
     *
     * @param activity
     *            Activity.
     * @param data
     *            Uri to display.
     */
    public static void finishView(final Activity activity, final Uri data) {
        finishWithAction(activity, data, Intent.ACTION_VIEW);
    }

    /**
     * Finishes activity with result status three.
     *
     * @param activity
     *            Activity.
     */
    public static void finishSetHomePosition(final Activity activity) {
        finishWithCode(activity, 3);
    }

    /**
     * Finishes activity with result status two.
     *
     * @param activity
     *            Activity.
     */
    public static void finishShowOnMap(final Activity activity) {
        finishWithCode(activity, 2);
    }

    /**
     * Finishes activity with code OK.
     *
     * @param activity
     *            Activity.
     */
    public static void finishOk(final Activity activity) {
        finishWithCode(activity, Activity.RESULT_OK);
    }
}
