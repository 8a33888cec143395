/*
 * Shows a track's description, with a busy indicator until the first description arrives and an
 * optional load button. showEntry asks the TrackDescriptions presenter to load an entry, and the
 * presenter answers through onDescriptionChanged. Answers arrive only while the fragment is
 * started, since it registers in onStart and unregisters in onStop. Links in the text go to the
 * UriActionDelegate, whose listener comes from setLinkListener.
 */
package de.valrovik.lib.ui;

import android.support.v4.app.Fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.resources.IdRes;
import app.resources.LayoutRes;

import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.lib.track.TrackDescriptions;

public class TrackInfoFragment extends Fragment implements TrackDescriptions.DescriptionListener {

	public interface LoadListener {
		void onLoadRequested();
	}

	private static final String TAG = TrackInfoFragment.class.getSimpleName();

	private final UriActionDelegate linkListener = new UriActionDelegate();
	private View loadButton;
	private View busyIndicator;
	private ActiveTextView infoText;
	private LoadListener listener;
	private TrackDescriptions presenter;
	/**
	 * Set by showEntry; the load button appears only if this is true and the described track is
	 * reported as existing.
	 */
	private boolean loadVisible;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutRes.fragment_trackinfo, container, false);
		infoText = view.findViewById(IdRes.trackInfo);
		loadButton = view.findViewById(IdRes.load);
		busyIndicator = view.findViewById(IdRes.busy);
		// Starts with only the busy indicator visible; the first onDescriptionChanged swaps it for
		// the text.
		infoText.setVisibility(View.GONE);
		loadButton.setVisibility(View.GONE);
		busyIndicator.setVisibility(View.VISIBLE);
		infoText.setOnLinkListener(linkListener);
		return view;
	}

	@Override public void onDescriptionChanged(CharSequence description, boolean existing) {
		infoText.setText(description);
		busyIndicator.setVisibility(View.GONE);
		loadButton.setVisibility(loadVisible && existing ? View.VISIBLE : View.GONE);
		infoText.setVisibility(View.VISIBLE);
	}

	@Override public void onDescriptionCleared() {
	}

	public void setLinkListener(UriActionDelegate.UriActionListener listener) {
		this.linkListener.setListener(listener);
	}

	public void setPresenter(TrackDescriptions presenter) {
		this.presenter = presenter;
	}

	/**
	 * Needs the view already created (it uses loadButton) and a presenter set. When
	 * loadRequestable is true, the host activity must also implement LoadListener, or the call
	 * throws.
	 */
	public void showEntry(final TrackEntry entry, boolean loadRequestable) {
		if (loadRequestable) {
			if (getActivity() == null) {
				Log.e(TAG, "setSelection without Activity");
				throw new NullPointerException("No Activity attached");
			}
			try {
				this.listener = (LoadListener) getActivity();
			} catch (ClassCastException e) {
				Log.e(TAG, "setSelection caught " + e, e);
				throw new ClassCastException(getActivity().toString()
						 + " must implement OnSelectionListener");
			}
			// The click listener is attached only for requestable entries; otherwise the button
			// stays hidden because loadVisible is false.
			loadButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					if (listener != null) {
						listener.onLoadRequested();
					}
				}
			});
		}
		this.loadVisible = loadRequestable;
		presenter.load(entry);
	}

	/**
	 * Adds the listener here and removes it in onStop; the calls must stay paired so no callback
	 * reaches a detached view.
	 */
	@Override public void onStart() {
		super.onStart();
		presenter.addListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		presenter.removeListener(this);
	}
}
