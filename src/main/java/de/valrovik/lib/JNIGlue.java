/*
 * Exposes one process-wide object whose methods, apart from getInstance, are native functions of
 * the valrovik library. The static initialiser loads that library when the class is first
 * initialised. getInstance creates the object on first use and runs the native init on it before
 * handing it out. Clients depend on the narrow interfaces it implements for tracks, search,
 * datasets, POIs, plotting, GPS and build information, while every one of them is served by this
 * single object.
 */
package de.valrovik.lib;

import android.util.SparseArray;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.domain.interactor.track.BrowseTracks;
import de.valrovik.domain.interactor.track.GetTrackDescription;
import de.valrovik.domain.interactor.track.GetTrackMetaData;
import de.valrovik.domain.interactor.track.LoadTrack;
import de.valrovik.domain.interactor.track.SearchTracks;
import de.valrovik.domain.interactor.track.UnloadTrack;
import de.valrovik.lib.map.NativePlotter;
import de.valrovik.lib.map.PlotResult;
import de.valrovik.lib.search.ICancelTester;
import de.valrovik.lib.search.INameSearch;
import de.valrovik.lib.search.SearchProvider;
import de.valrovik.lib.search.SearchResult;
import de.valrovik.lib.track.TrackMatch;
import de.valrovik.lib.track.TrackNative;
import de.valrovik.lib.version.BuildInfoProvider;
import de.valrovik.lib.version.BuildVersion;
import de.valrovik.lib.version.LicenceInfo;

/**
 * Single Java face of the native "valrovik" library; every interface method is implemented in
 * native code.
 */
public class JNIGlue implements
		BrowseTracks,
		BuildInfoProvider,
		DatasetService,
		GetTrackDescription,
		GetTrackMetaData,
		GpsReceiver,
		LoadTrack,
		NativePlotter,
		PoiInfoProvider,
		PoiProvider,
		SearchProvider,
		SearchTracks,
		TrackNative,
		UnloadTrack {

	/**
	 * Stays null until the first getInstance call has finished init; the first check there reads
	 * it without holding the lock.
	 */
	private static volatile JNIGlue instance;

	static {
		// Runs when the class is initialised, so the library is loaded before any native method is
		// first called; if the library cannot be found, loadLibrary throws UnsatisfiedLinkError
		// and the class fails to initialise.
		System.loadLibrary("valrovik");
	}

	/**
	 * Double-checked lazy singleton: init() runs on a local instance before it is published, so
	 * other threads never get an uninitialised object through the unsynchronised first check;
	 * the volatile field makes that publication safe.
	 */
	public static JNIGlue getInstance() {
		if (instance == null) {
			synchronized (JNIGlue.class) {
				if (instance == null) {
					JNIGlue newInstance = new JNIGlue();
					newInstance.init();
					instance = newInstance;
				}
			}
		}
		return instance;
	}

	/**
	 * Private, so the only instance is the one that getInstance builds and initialises under the
	 * class lock.
	 */
	private JNIGlue() {
	}

	/**
	 * Called only from getInstance, once, before the instance is published.
	 */
	private native void init();

	public native String activeABI();

	/**
	 * beginTrace returns an int handle, and commitTrace and rollbackTrace take an int traceID,
	 * while the track methods further down take theirs as a long.
	 */
	public native int beginTrace(String fileName);

	/**
	 * The browsing, loading, description, metadata and track search methods return nothing and
	 * instead take a Callback of the interface they serve.
	 */
	public native void browserRoot(BrowseTracks.Callback cbProcedure);

	public native BuildVersion buildVersion(String fileName);

	public native boolean checkDataset(String datasetPath);

	public native void clearDataset();

	public native boolean commitTrace(int traceID);

	public native void contents(TrackEntry entry, BrowseTracks.Callback cbProcedure);

	public native String datasetPath();

	public native Times datasetTimes();

	public native Times datasetTimesOf(String datasetPath);

	public native String datasetVersion();

	public native void enableTrackMatching(long traceID);

	/**
	 * The four find methods that return SearchResult arrays each receive an ICancelTester, so a
	 * cancellation check supplied by the caller is passed into the native search along with the
	 * query.
	 */
	public native SearchResult[] findCategory(Coord center, int radius, int maximumCount, ICancelTester cbCancel);

	public native SearchResult[] findCity(Coord center, INameSearch cbFound, ICancelTester cbCancel);

	public native void findMatchingTracksNearBy(int maxDistance, String key, Coord position, int maxResults, SearchTracks.Callback cbProcedure);

	public native SearchResult[] findName(Coord center, INameSearch cbFound, int maximumCount, ICancelTester cbCancel);

	public native SearchResult[] findNearBy(Coord p, int maxResults, ICancelTester cbCancel);

	public native void findTracksByCourse(int maxResults, String course, SearchTracks.Callback cbProcedure);

	public native void findTracksNearBy(int maxDistance, Coord position, int maxResults, SearchTracks.Callback cbProcedure);

	public native int getPlotCanvasSize();

	public native boolean getTrackAnchor(long traceID, Coord result);

	public native boolean getTrackBounds(long traceID, Coord upperLeft, Coord lowerRight);

	public native double getTrackLength(long traceID);

	public native boolean hasDataset();

	public native boolean initPlotter(String datasetPath, String displaySpecs);

	public native boolean isAudioOnlyPOI(int index);

	public native int jumpTo(DirectedCoord position);

	public native LicenceInfo[] licenceInfos();

	public native void loadTrack(TrackEntry entry, LoadTrack.Callback cbProcedure);

	public native void parentEntry(TrackEntry entry, BrowseTracks.Callback cbProcedure);

	public native boolean plotMap(PlotResult result);

	public native String[] poiAudioLinks(int poi);

	/**
	 * These lookups return Android SparseArrays keyed by int; only poiCategories and poiTypes take
	 * a language, and the key tables do not.
	 */
	public native SparseArray<String> poiBitmapFiles();

	public native SparseArray<String> poiCategories(String language);

	public native SparseArray<String> poiCategoryKeys();

	public native SparseArray<int[]> poiCategoryMembers();

	public native SparseArray<String> poiTypeKeys();

	public native SparseArray<String> poiTypes(String language);

	public native boolean processPositions(TrackMatch[] match);

	public native void releaseDataset();

	public native int resizePlotCanvas(int width, int height);

	public native boolean rollbackTrace(int traceID);

	public native boolean setDataset(String datasetPath);

	public native void setGPSPosition(DirectedCoord wgsPos, double latitude, double longitude, double altitude, double bearing, int speed, long accuracy);

	/**
	 * Varargs, so it can be called with no arguments, which passes an empty array.
	 */
	public native void setKeys(int... categories);

	public native void setMetrics(int displayHeightPixels, int displayWidthPixels, int displayDensity);

	public native void setPlotDisplayOptions(boolean schematicStreetView, boolean schematicIconView, boolean[] shownPoiTypes);

	/**
	 * The plot position setters take a plain Coord, except setPlotPosition, which takes a
	 * DirectedCoord that also carries a heading.
	 */
	public native void setPlotGPSPosition(Coord wgsPos);

	public native void setPlotHomePosition(Coord wgsPos);

	public native void setPlotJumpPosition(Coord wgsPos);

	public native void setPlotPosition(DirectedCoord wgsPos);

	public native int setPlotZoom(int zoomLevel);

	public native void setScale(int position, int min, int max);

	public native void setTrackVisible(long traceID, boolean show);

	public native String specialPOIInfo(int poi, String locale);

	public native boolean supportsSearch();

	/**
	 * Takes a TrackMatch alongside the trace id; processPositions receives the same type as an
	 * array.
	 */
	public native boolean toggleTrackDirection(long traceID, TrackMatch resolved);

	public native void trackDescription(TrackEntry entry, String locale, GetTrackDescription.Callback cbProcedure);

	public native void trackMetaData(TrackEntry entry, GetTrackMetaData.Callback cbProcedure);

	public native void unloadTrack(TrackEntry entry, UnloadTrack.Callback cbProcedure);

}
