package de.valrovik.lib.ui;

import android.app.Activity;
import android.net.Uri;

/**
 * Maps each link type to an activity result: audio plays, e-mail sends, phone dials and web
 * views.
 */
public class ActivityUriActionHandler implements UriActionDelegate.UriActionListener {

	private final Activity activity;

	public ActivityUriActionHandler(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onAudioLink(Uri uri) {
		ActivityResults.finishPlayAudio(activity, uri);
	}

	@Override
	public void onEmailLink(Uri uri) {
		ActivityResults.finishSendTo(activity, uri);
	}

	@Override
	public void onPhoneLink(Uri uri) {
		ActivityResults.finishDial(activity, uri);
	}

	@Override
	public void onWebLink(Uri uri) {
		ActivityResults.finishView(activity, uri);
	}

}
