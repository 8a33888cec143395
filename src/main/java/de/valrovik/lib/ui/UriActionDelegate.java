package de.valrovik.lib.ui;

import android.net.Uri;

/**
 * Forwards link events to an optional listener. With no listener set, every event is silently
 * dropped.
 */
public class UriActionDelegate implements ActiveTextView.LinkListener {
	private UriActionListener listener;

	public interface UriActionListener {

		public void onUriClicked(Uri uri);
		public void onUriLongClicked(Uri uri);
		public void onUriPressed(Uri uri);
		public void onUriReleased(Uri uri);
	}

	@Override
	public void onUriClicked(Uri uri) {
		if (listener != null) {
			listener.onUriClicked(uri);
		}
	}

	@Override
	public void onUriLongClicked(Uri uri) {
		if (listener != null) {
			listener.onUriLongClicked(uri);
		}
	}

	@Override
	public void onUriPressed(Uri uri) {
		if (listener != null) {
			listener.onUriPressed(uri);
		}
	}

	@Override
	public void onUriReleased(Uri uri) {
		if (listener != null) {
			listener.onUriReleased(uri);
		}
	}

	public void setListener(UriActionListener listener) {
		this.listener = listener;
	}
}
