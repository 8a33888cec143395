/*
 * Forwards each of the four link callbacks from ActiveTextView to an optional UriActionListener.
 * Callbacks are dropped while no listener is set.
 */
package de.valrovik.lib.ui;

import android.net.Uri;

public class UriActionDelegate implements ActiveTextView.LinkListener {
	/**
	 * null until setListener, and it can be replaced or cleared at any time.
	 */
	private UriActionListener listener;

	public interface UriActionListener {

		public void onAudioLink(Uri uri);
		public void onEmailLink(Uri uri);
		public void onPhoneLink(Uri uri);
		public void onWebLink(Uri uri);
	}

	@Override
	public void onAudioLink(Uri uri) {
		if (listener != null) {
			listener.onAudioLink(uri);
		}
	}

	@Override
	public void onEmailLink(Uri uri) {
		if (listener != null) {
			listener.onEmailLink(uri);
		}
	}

	@Override
	public void onPhoneLink(Uri uri) {
		if (listener != null) {
			listener.onPhoneLink(uri);
		}
	}

	@Override
	public void onWebLink(Uri uri) {
		if (listener != null) {
			listener.onWebLink(uri);
		}
	}

	/**
	 * Passing null detaches the listener, so later link taps do nothing.
	 */
	public void setListener(UriActionListener listener) {
		this.listener = listener;
	}
}
