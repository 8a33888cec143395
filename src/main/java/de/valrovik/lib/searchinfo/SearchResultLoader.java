package de.valrovik.lib.searchinfo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import app.resources.StringIds;

import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.LocaleHelper;
import de.valrovik.lib.PoiProvider;
import de.valrovik.lib.app.AppRegistry;
import de.valrovik.lib.search.SearchResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility to load a description of the currently selected search result
 * in a background thread, using a {@link SearchResultDisplay} instance.
 * When loading is done, the description is passed back as styled text.
 */
public class SearchResultLoader {

	public interface InfoListener {
		/**
		 * Called when data have been loaded.
		 *
		 * @param description A text description.
		 */
		void onLoaded(CharSequence description);

		/**
		 * Called on cancellation.
		 */
		void onLoadCancelled();
	}

	private final List<InfoListener> listeners;
	private DescriptionTask task;
	private SearchResultDisplay display;
	private CharSequence description;
	private final Context context;
	private final PoiProvider service;

	/**
	 * No task is started here; prepare must be called before startLoading, which uses display.
	 */
	public SearchResultLoader(Context context) {
		this.context = context;
		listeners = new ArrayList<>();
		service = JNIGlue.getInstance();
		this.display = null;
		this.description = null;
		task = null;
	}

	private void notifyCancelled() {
		// Listeners are iterated without the lock, while add and remove synchronise on this.
		for (InfoListener l : listeners)
			l.onLoadCancelled();
	}

	private void notifyLoaded(CharSequence result) {
		task = null;
		description = result;
		for (InfoListener l : listeners)
			l.onLoaded(result);
	}

	/**
	 * Register a new listener for this service. Already available descriptions
	 * will be handed over immediately.
	 *
	 * @param listener The listener, may be <code>null</code>.
	 */
	public void addListener(InfoListener listener) {
		if (listener == null)
			return;
		synchronized (this) {
			listeners.add(listener);
		}
		// handover existing text
		if (description != null)
			listener.onLoaded(description);
	}

	/**
	 * Get the display data for the current result.
	 *
	 * @return The display, or <code>null</code>.
	 */
	public SearchResultDisplay getDisplay() { return display; }

	/**
	 * Remove a registered listener.
	 *
	 * @param listener The listener, may be <code>null</code>.
	 */
	public void removeListener(InfoListener listener) {
		synchronized (this) {
			listeners.remove(listener);
		}
	}

	/**
	 * Initialize the loader using information about the current position.
	 */
	public void prepare(DirectedCoord position) {
		display = new SearchResultDisplay(position, context.getResources());
	}

	/**
	 * (Re-)start loading the POI description.
	 */
	public void startLoading() {
		// A running task is cancelled first so its late result cannot overwrite the new one;
		// cancellation reaches listeners through onCancelled.
		synchronized (this) {
			if (task != null) {
				task.cancel(true);
				task = null;
			}
		}
		// Cleared so listeners added during loading do not receive the previous description.
		description = null;
		SearchResult r = AppRegistry.getAppFacade().getSearchEngine().getSelectedResult();
		if (r != null) {
			display.setResult(r);
			task = new DescriptionTask(context, display);
			task.execute();
		} else
			display.clear();
	}

	@SuppressLint("StaticFieldLeak")
	private class DescriptionTask extends AsyncTask<Void, Void, CharSequence> {
		private final Resources resources;
		private final SearchResultDisplay display;

		/**
		 * Create a new async task that builds the description of the given display.
		 *
		 * @param context Any context.
		 */
		public DescriptionTask(Context context, SearchResultDisplay display) {
			this.resources = context.getResources();
			this.display = display;
		}

		private String buildSpecialInfo() {
			return service.specialPOIInfo(display.getResultKind(), LocaleHelper.getLocale(resources).toString());
		}

		private String buildDistanceHtml() {
			return "<div><h4>" + display.getTitle() + "</h4>\n<dl><dt><b>"
					+ resources.getString(StringIds.infoDistanceFromPos)
					+ "</b>\n<dd><distance/></dl></div>";
		}

		@Override
		protected CharSequence doInBackground(Void... params) {
			// Ranked results use the service description; others get a minimal block with the
			// title and a distance tag filled in by HtmlTagHandler.
			return LocaleHelper.fromHtml(display.isComplete()
							? buildSpecialInfo()
							: buildDistanceHtml(),
					new HtmlImageGetter(context, display.getIcon()),
							new HtmlTagHandler(display));
		}

		@Override
		protected void onPostExecute(CharSequence description) {
			// Runs on the main thread, clearing task and storing the text for later listeners.
			notifyLoaded(description);
		}

		@Override
		protected void onCancelled() {
			notifyCancelled();
		}
	}

}
