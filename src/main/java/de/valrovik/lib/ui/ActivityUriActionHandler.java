package de.valrovik.lib.ui;

import android.app.Activity;
import android.net.Uri;

/**
 * Maps each link gesture to an activity result: click plays audio, long click sends, press dials
 * and release views.
 */
public class ActivityUriActionHandler implements UriActionDelegate.UriActionListener {

	private final Activity activity;

	public ActivityUriActionHandler(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onUriClicked(Uri uri) {
		ActivityResults.finishPlayAudio(activity, uri);
	}

	@Override
	public void onUriLongClicked(Uri uri) {
		ActivityResults.finishSendTo(activity, uri);
	}

	@Override
	public void onUriPressed(Uri uri) {
		ActivityResults.finishDial(activity, uri);
	}

	@Override
	public void onUriReleased(Uri uri) {
		ActivityResults.finishView(activity, uri);
	}

}
