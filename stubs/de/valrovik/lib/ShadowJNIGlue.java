package de.valrovik.lib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.domain.entity.track.Content;
import de.valrovik.domain.entity.track.ElevationProfile;
import de.valrovik.domain.entity.track.Image;
import de.valrovik.domain.entity.track.MetaData;
import de.valrovik.domain.entity.track.SearchHit;
import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.domain.interactor.track.BrowseTracks;
import de.valrovik.domain.interactor.track.GetTrackDescription;
import de.valrovik.domain.interactor.track.GetTrackMetaData;
import de.valrovik.domain.interactor.track.LoadTrack;
import de.valrovik.domain.interactor.track.SearchTracks;
import de.valrovik.domain.interactor.track.UnloadTrack;
import de.valrovik.lib.MapDataset.Node;
import de.valrovik.lib.MapDataset.Place;
import de.valrovik.lib.map.PlotResult;
import de.valrovik.lib.map.ZoomLevels;
import de.valrovik.lib.search.ICancelTester;
import de.valrovik.lib.search.INameSearch;
import de.valrovik.lib.search.NameSearchImpl;
import de.valrovik.lib.search.SearchResult;
import de.valrovik.lib.track.TrackMatch;
import de.valrovik.lib.version.BuildVersion;
import de.valrovik.lib.version.LicenceInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the native engine "valrovik", whose library can't be had: a Robolectric shadow of
 * JNIGlue (robolectric.properties names it and instruments JNIGlue). It skips
 * System.loadLibrary and answers every native that a Java call reaches in plain Java, from the
 * dataset it loaded and the call's arguments. Callbacks run before the call returns.
 * <p>
 * Dataset format: a zip (*.map.zip) of UTF-8 text tables, read by MapDataset. Each table
 * name.txt is a header line of column names, then one row a line, cells split by tabs. Columns
 * named by a language code ("de", "en") hold text in that language; an empty or missing one falls
 * back to the dataset's first language. All tables are required:
 * <pre>
 * info.txt        key, value: name, version, languages (codes split by spaces), source and
 *                 generated (dates yyyy-MM-dd, UTC)
 * licences.txt    name, text, then one column per field: its header is the label, a non-empty
 *                 cell the value
 * categories.txt  id, key, colour (#RRGGBB of the map mark), icon (a picture in pic/, unpacked
 *                 next to the dataset when asked for), a label per language
 * types.txt       id, key, category (id), icon (a picture in pic/), a label per language
 * cities.txt      id, name, lat, lon, pop (population, sizes the map mark)
 * pois.txt        id (above 0), type, name, lat, lon, web, phone, email, audio (links split by
 *                 spaces; one without a scheme names a file in the zip, unpacked next to the
 *                 dataset when asked for), audioonly (1 or 0)
 * poi_info.txt    id (POI), the special info as HTML per language
 * folders.txt     id, parent (-1 for the one root), name
 * tracks.txt      id, folder, name, course (the text a course search looks in), preview (picture)
 * points.txt      track, lat, lon, ele (m), in order along each track
 * track_desc.txt  id (track), the description as HTML per language: "pic:name" is a picture,
 *                 "ep:units" the elevation profile
 * pic/name        pictures (PNG, JPEG) that descriptions, previews and icons name
 * audio/name      audio files (Ogg) that POIs link
 * </pre>
 * Folders and tracks share the id space of TrackEntry; categories and types share that of the
 * icons (poiBitmapFiles). The display options' array (setPlotDisplayOptions) holds the shown
 * state of each POI type by its position in poiTypeKeys (ascending type id); plotMap draws the
 * POIs of the shown types, all of them until the options come.
 */
@Implements(value = JNIGlue.class, isInAndroidSdk = false)
public class ShadowJNIGlue {

    /** Resets the static state between tests: Robolectric calls the resetters of providers only. */
    public static class Reset implements ShadowProvider {
        @Override public void reset(ClassTracker classTracker) { ShadowJNIGlue.reset(); }
        @Override public String[] getProvidedPackageNames() { return new String[0]; }
        @Override public Collection<Map.Entry<String, String>> getShadows() { return Collections.emptyList(); }
    }

    /** A GPS position this close to the track (m) matches it. */
    private static final double MATCH_METRES = 50;
    private static final Pattern PICTURE = Pattern.compile("pic:([^\"'\\s>]+)");

    private static volatile MapDataset data;
    private static final Set<Long> loaded = ConcurrentHashMap.newKeySet(), visible = ConcurrentHashMap.newKeySet(),
            matching = ConcurrentHashMap.newKeySet(), reversed = ConcurrentHashMap.newKeySet();
    private static volatile DirectedCoord gps, centre;
    private static volatile Coord plotGps, home, jump;
    private static volatile int zoom, minZoom, maxZoom, viewId, width, height, dpi, searches;
    private static volatile boolean[] shownTypes;
    private static int[] keys;
    private static ByteBuffer frame;

    static {
        clear();
    }

    /** Drops JNIGlue's instance, the dataset and every setting. */
    @Resetter
    public static void reset() {
        ReflectionHelpers.setStaticField(JNIGlue.class, "instance", null);
        clear();
    }

    private static void clear() {
        data = null;
        Arrays.asList(loaded, visible, matching, reversed).forEach(Set::clear);
        gps = centre = null;
        plotGps = home = jump = null;
        zoom = ZoomLevels.getDefaultZoomLevel();
        minZoom = ZoomLevels.getMinZoomLevel();
        maxZoom = ZoomLevels.getMaxZoomLevel();
        viewId = width = height = searches = 0;
        dpi = DisplayMetrics.DENSITY_DEFAULT;
        keys = null;
        shownTypes = null;
        frame = null;
    }

    @Implementation protected static void __staticInitializer__() { }

    /** The engine's state is static here, so a new instance has nothing to set up. */
    @Implementation protected void init() { }

    // ----- DatasetService

    /** A directory stands for the single *.map.zip in it; null when there is none or it is damaged. */
    private static MapDataset open(String path) {
        File file = path == null ? null : new File(path);
        File[] zips = file != null && file.isDirectory() ? file.listFiles((dir, name) -> name.endsWith(".map.zip")) : new File[] {file};
        try {
            return zips != null && zips.length == 1 && zips[0] != null && zips[0].isFile() ? new MapDataset(zips[0]) : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected boolean setDataset(String path) {
        MapDataset d = open(path);
        if (d != null) {
            clearDataset();
            data = d;
        }
        return d != null;
    }

    @Implementation protected boolean checkDataset(String path) { return open(path) != null; }

    @Implementation
    protected void clearDataset() {
        data = null;
        Arrays.asList(loaded, visible, matching, reversed).forEach(Set::clear);
    }

    @Implementation protected boolean hasDataset() { return data != null; }

    @Implementation protected String datasetPath() { MapDataset d = data; return d == null ? null : d.file.getPath(); }

    @Implementation protected DatasetService.Times datasetTimes() { MapDataset d = data; return d == null ? null : d.times; }

    @Implementation protected String datasetVersion() { MapDataset d = data; return d == null ? null : d.info.get("version"); }

    // ----- build info

    /**
     * The build of the installed app it runs in: its package's version name, dated by its update
     * time, a release unless the app is debuggable; the branch is the build the caller names (the
     * region, e.g. LeineBergland).
     */
    @Implementation
    protected BuildVersion buildVersion(String fileName) {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info;
        try {
            info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        boolean release = (info.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
        String date = new SimpleDateFormat("yyyy-MM-dd").format(info.lastUpdateTime);
        return new BuildVersion(info.versionName, release, date, new SimpleDateFormat("HH:mm:ss").format(info.lastUpdateTime),
                fileName, info.versionName, info.versionName + "-" + date);
    }

    @Implementation
    protected LicenceInfo[] licenceInfos() {
        MapDataset d = data;
        List<LicenceInfo> result = new ArrayList<>();
        for (MapDataset.Row r : d == null ? Collections.<MapDataset.Row>emptyList() : d.licences) {
            List<String> fields = new ArrayList<>();
            for (String label : r.columns()) {
                if (!label.equals("name") && !label.equals("text") && !r.get(label).isEmpty()) {
                    fields.addAll(Arrays.asList(label, r.get(label)));
                }
            }
            result.add(new LicenceInfo(r.get("name"), r.get("text"), fields.toArray(new String[0])));
        }
        return result.toArray(new LicenceInfo[0]);
    }

    @Implementation protected String activeABI() { return System.getProperty("os.arch"); }

    // ----- POI search

    /**
     * The towns that name matches (with towns) and the POIs that poi passes, within metres of the
     * anchor (0 or less: anywhere), nearest first, at most limit of them (0 or less: all). Empty
     * once cancel says stop.
     */
    private static SearchResult[] search(Coord anchor, int metres, int limit, ICancelTester cancel, boolean towns,
            Predicate<Place> poi, INameSearch name) {
        MapDataset d = data;
        List<SearchResult> found = new ArrayList<>();
        for (Place p : d == null || !towns ? Collections.<Place>emptyList() : d.towns) {
            if (cancel != null && cancel.shouldStop()) {
                return new SearchResult[0];
            }
            if (name.matches(p.name())) {
                found.add(new SearchResult(p.at(), p.name(), p.id(), SearchResult.CAT_CITY, 0));
            }
        }
        for (Place p : d == null || poi == null ? Collections.<Place>emptyList() : d.pois.values()) {
            if (cancel != null && cancel.shouldStop()) {
                return new SearchResult[0];
            }
            if (poi.test(p)) {
                found.add(new SearchResult(p.at(), p.name(), p.kind(), SearchResult.CAT_POI, p.id()));
            }
        }
        found.removeIf(r -> metres > 0 && anchor.distanceTo(r.getCoord()) > metres);
        found.sort(new SearchResult.DistanceComparator(anchor));
        return found.subList(0, Math.min(found.size(), limit > 0 ? limit : Integer.MAX_VALUE)).toArray(new SearchResult[0]);
    }

    /** The third argument is the search screen's radius in metres (SearchProvider.findName). */
    @Implementation
    protected SearchResult[] findName(Coord center, INameSearch cbFound, int maximumCount, ICancelTester cbCancel) {
        return search(center, maximumCount, 0, cbCancel, true, p -> cbFound.matches(p.name()), cbFound);
    }

    @Implementation
    protected SearchResult[] findCity(Coord center, INameSearch cbFound, ICancelTester cbCancel) {
        return search(center, 0, 0, cbCancel, true, null, cbFound);
    }

    /** The second argument is the category id, the third the radius in metres (SearchProvider.findCategory). */
    @Implementation
    protected SearchResult[] findCategory(Coord center, int category, int maximumCount, ICancelTester cbCancel) {
        MapDataset d = data;
        return search(center, maximumCount, 0, cbCancel, false, p -> d.typeCategory.getOrDefault(p.kind(), -1) == category, null);
    }

    @Implementation
    protected SearchResult[] findNearBy(Coord p, int maxResults, ICancelTester cbCancel) {
        return search(p, 0, maxResults, cbCancel, false, poi -> true, null);
    }

    // ----- track search

    /**
     * Hits for the tracks that keep passes, found at their point nearest to the position (without
     * one: at their start, in name order), within maxDistance m (0: anywhere), at most maxResults
     * (0: all).
     */
    private static void trackSearch(int maxDistance, Coord position, int maxResults, Predicate<Node> keep, SearchTracks.Callback cb) {
        MapDataset d = data;
        List<SearchHit> hits = new ArrayList<>();
        Map<SearchHit, Double> distance = new HashMap<>();
        for (Node n : d == null ? Collections.<Node>emptyList() : d.nodes.values()) {
            if (n.points() == null || n.points().length == 0 || !keep.test(n)) {
                continue;
            }
            Coord at = coord(n.points()[0]);
            for (double[] p : position == null ? new double[0][] : n.points()) {
                at = position.distanceTo(coord(p)) < position.distanceTo(at) ? coord(p) : at;
            }
            double metres = position == null ? 0 : position.distanceTo(at);
            if (maxDistance <= 0 || metres <= maxDistance) {
                SearchHit hit = new SearchHit(n.entry(), at);
                hits.add(hit);
                distance.put(hit, metres);
            }
        }
        hits.sort(Comparator.comparing((SearchHit h) -> distance.get(h)).thenComparing(h -> h.getEntry().getName()));
        cb.onSearchResults(++searches, new ArrayList<>(hits.subList(0, maxResults > 0 ? Math.min(maxResults, hits.size()) : hits.size())));
    }

    @Implementation
    protected void findMatchingTracksNearBy(int maxDistance, String key, Coord position, int maxResults, SearchTracks.Callback cb) {
        NameSearchImpl name = new NameSearchImpl(key);
        trackSearch(maxDistance, position, maxResults, n -> name.matches(n.entry().getName()), cb);
    }

    /** Tracks whose name and course hold every word of the course text. */
    @Implementation
    protected void findTracksByCourse(int maxResults, String course, SearchTracks.Callback cb) {
        NameSearchImpl text = new NameSearchImpl(course);
        trackSearch(0, null, maxResults, n -> text.matches(n.entry().getName() + " " + n.row().get("course")), cb);
    }

    @Implementation
    protected void findTracksNearBy(int maxDistance, Coord position, int maxResults, SearchTracks.Callback cb) {
        trackSearch(maxDistance, position, maxResults, n -> true, cb);
    }

    @Implementation protected boolean supportsSearch() { return true; }

    // ----- track tree, metadata, description

    private static Node node(long id) {
        MapDataset d = data;
        return d == null ? null : d.nodes.get(id);
    }

    private static Node track(long id) {
        Node n = node(id);
        return n != null && n.points() != null ? n : null;
    }

    private static Coord coord(double[] point) {
        return new Coord(point[0], point[1]);
    }

    /** Kilometres from the start to each point. */
    private static float[] kilometres(double[][] points) {
        float[] km = new float[points.length];
        for (int i = 1; i < points.length; i++) {
            km[i] = km[i - 1] + (float) (coord(points[i - 1]).distanceTo(coord(points[i])) / 1000);
        }
        return km;
    }

    /** The root of the loaded dataset; without one an empty root. */
    @Implementation
    protected void browserRoot(BrowseTracks.Callback cb) {
        MapDataset d = data;
        cb.onBrowserRoot(d == null ? new TrackEntry(0, "", -1, false) : d.root.entry());
    }

    @Implementation
    protected void contents(TrackEntry entry, BrowseTracks.Callback cb) {
        MapDataset d = data;
        Node n = node(entry.getID());
        if (n == null ? entry.isLeaf() : n.points() != null) {
            cb.onErrorWrongKind(entry);
            return;
        }
        List<TrackEntry> items = new ArrayList<>();
        for (Node child : d == null || n == null ? Collections.<Node>emptyList() : d.nodes.values()) {
            if (child.entry().getParentID() == entry.getID()) {
                items.add(child.entry());
            }
        }
        cb.onContents(entry, items);
    }

    @Implementation
    protected void parentEntry(TrackEntry entry, BrowseTracks.Callback cb) {
        Node n = node(entry.getID());
        Node parent = n == null ? null : node(n.entry().getParentID());
        if (parent == null) {
            cb.onErrorNoParent(entry);
        } else {
            cb.onParentEntry(entry, parent.entry());
        }
    }

    @Implementation
    protected void trackMetaData(TrackEntry entry, GetTrackMetaData.Callback cb) {
        MapDataset d = data;
        Node n = track(entry.getID());
        if (n == null) {
            cb.onErrorWrongKind(entry);
            return;
        }
        double gain = 0;
        for (int i = 1; i < n.points().length; i++) {
            gain += Math.max(0, n.points()[i][2] - n.points()[i - 1][2]);
        }
        float[] km = kilometres(n.points());
        byte[] preview = d.pictures.get(n.row().get("preview"));
        cb.onTrackMetaData(entry, new MetaData(true, km.length == 0 ? 0 : km[km.length - 1], true, gain,
                preview == null ? null : new MetaData.Preview(preview)));
    }

    /** The description in the locale's language ("de_DE": de), else in the dataset's first. */
    @Implementation
    protected void trackDescription(TrackEntry entry, String locale, GetTrackDescription.Callback cb) {
        MapDataset d = data;
        Node n = track(entry.getID());
        if (n == null) {
            cb.onErrorWrongKind(entry);
            return;
        }
        MapDataset.Row row = d.trackText.get((int) entry.getID());
        String html = row == null ? null : row.text(locale.split("_")[0], d.languages);
        Map<String, Image> images = new HashMap<>();
        for (Matcher m = PICTURE.matcher(html == null ? "" : html); m.find(); ) {
            if (d.pictures.containsKey(m.group(1))) {
                images.put(m.group(1), new Image(d.pictures.get(m.group(1))));
            }
        }
        float[] elevations = new float[n.points().length];
        for (int i = 0; i < elevations.length; i++) {
            elevations[i] = (float) n.points()[i][2];
        }
        cb.onTrackDescription(entry, new Content(html, false, new ElevationProfile(kilometres(n.points()), elevations), images));
    }

    // ----- loaded tracks and matching

    @Implementation
    protected void loadTrack(TrackEntry entry, LoadTrack.Callback cb) {
        Node n = node(entry.getID());
        if (n == null) {
            cb.onErrorNotFound(entry);
        } else if (n.points() == null) {
            cb.onErrorWrongKind(entry);
        } else if (n.points().length < 2) {
            cb.onErrorLoadFailure(entry);
        } else {
            loaded.add(entry.getID());
            cb.onTrackLoaded(entry);
        }
    }

    @Implementation
    protected void unloadTrack(TrackEntry entry, UnloadTrack.Callback cb) {
        Arrays.asList(loaded, visible, matching, reversed).forEach(s -> s.remove(entry.getID()));
        cb.onTrackUnloaded(entry);
    }

    /** Points of a loaded track, else null. */
    private static double[][] loadedPoints(long id) {
        Node n = loaded.contains(id) ? track(id) : null;
        return n == null ? null : n.points();
    }

    /** Length in km, as MetaData gives it. */
    @Implementation
    protected double getTrackLength(long traceID) {
        double[][] points = loadedPoints(traceID);
        return points == null ? 0 : kilometres(points)[points.length - 1];
    }

    /** The start of the track. */
    @Implementation
    protected boolean getTrackAnchor(long traceID, Coord result) {
        double[][] points = loadedPoints(traceID);
        if (points != null) {
            result.set(points[0][0], points[0][1]);
        }
        return points != null;
    }

    /** The lowest (first Coord) and highest (second) latitude and longitude, as TrackManager.getBounds names them. */
    @Implementation
    protected boolean getTrackBounds(long traceID, Coord upperLeft, Coord lowerRight) {
        double[][] points = loadedPoints(traceID);
        if (points != null) {
            upperLeft.set(90, 180);
            lowerRight.set(-90, -180);
            for (double[] p : points) {
                upperLeft.set(Math.min(upperLeft.getLatitude(), p[0]), Math.min(upperLeft.getLongitude(), p[1]));
                lowerRight.set(Math.max(lowerRight.getLatitude(), p[0]), Math.max(lowerRight.getLongitude(), p[1]));
            }
        }
        return points != null;
    }

    @Implementation
    protected void setTrackVisible(long traceID, boolean show) {
        if (show && loaded.contains(traceID)) {
            visible.add(traceID);
        } else {
            visible.remove(traceID);
        }
    }

    @Implementation
    protected void enableTrackMatching(long traceID) {
        if (loaded.contains(traceID)) {
            matching.add(traceID);
            reversed.remove(traceID);
        }
    }

    /** Keeps the position for the matcher; the other arguments are not needed. */
    @Implementation
    protected void setGPSPosition(DirectedCoord wgsPos, double latitude, double longitude, double altitude, double bearing, int speed, long accuracy) {
        gps = new DirectedCoord(wgsPos);
    }

    /**
     * Matches the last GPS position against each track that is loaded with matching enabled: matched
     * within MATCH_METRES of it, multimatch near more than one stretch of it, backwards as toggled.
     */
    @Implementation
    protected boolean processPositions(TrackMatch[] match) {
        DirectedCoord at = gps;
        for (TrackMatch m : match == null ? new TrackMatch[0] : match) {
            double[][] points = matching.contains(m.getTrackId()) ? loadedPoints(m.getTrackId()) : null;
            int stretches = 0;
            boolean near = false;
            for (int i = 1; points != null && at != null && i < points.length; i++) {
                boolean close = distanceToSegment(at, points[i - 1], points[i]) <= MATCH_METRES;
                stretches += close && !near ? 1 : 0;
                near = close;
            }
            m.updateFrom(new TrackMatch(m.getTrackId(), stretches > 0, reversed.contains(m.getTrackId()), stretches > 1));
        }
        return true;
    }

    private static double distanceToSegment(Coord p, double[] a, double[] b) {
        double m = 111111.11111111111, cos = p.cosLatitude();
        double ax = (a[1] - p.getLongitude()) * m * cos, ay = (a[0] - p.getLatitude()) * m;
        double dx = (b[1] - a[1]) * m * cos, dy = (b[0] - a[0]) * m;
        double length = dx * dx + dy * dy;
        double t = length == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / length));
        return Math.hypot(ax + t * dx, ay + t * dy);
    }

    @Implementation
    protected boolean toggleTrackDirection(long traceID, TrackMatch resolved) {
        if (!matching.contains(traceID)) {
            return false;
        }
        if (!reversed.remove(traceID)) {
            reversed.add(traceID);
        }
        resolved.updateFrom(new TrackMatch(traceID, resolved.isMatched(), reversed.contains(traceID), resolved.isMultimatch()));
        return true;
    }

    // ----- POI details and catalogue

    private static Place poi(int id) {
        MapDataset d = data;
        return d == null ? null : d.pois.get(id);
    }

    @Implementation
    protected boolean isAudioOnlyPOI(int index) {
        Place p = poi(index);
        return p != null && p.row().get("audioonly").equals("1");
    }

    /** The file of the dataset's zip at name, unpacked next to the dataset unless it was from this one. */
    private static synchronized File unpack(MapDataset d, String name) {
        File file = new File(d.file.getParentFile(), name);
        try (ZipFile zip = new ZipFile(d.file)) {
            ZipEntry entry = zip.getEntry(name);
            if (entry != null && file.lastModified() < d.file.lastModified()) {
                file.getParentFile().mkdirs();
                Files.copy(zip.getInputStream(entry), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }

    @Implementation
    protected String[] poiAudioLinks(int id) {
        MapDataset d = data;
        Place p = poi(id);
        List<String> links = new ArrayList<>();
        for (String link : p == null ? new String[0] : p.row().get("audio").split(" ")) {
            if (!link.isEmpty()) {
                links.add(link.contains(":") ? link : unpack(d, link).toURI().toString());
            }
        }
        return links.toArray(new String[0]);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * HTML for the info screen: name, type, the special info in the locale's language (else in the
     * dataset's first), the contact and audio links as HtmlTagHandler's tags, and the distance.
     */
    @Implementation
    protected String specialPOIInfo(int poi, String locale) {
        MapDataset d = data;
        Place p = poi(poi);
        if (p == null) {
            return "";
        }
        String language = locale.split("_")[0];
        MapDataset.Row info = d.poiInfo.get(p.id());
        StringBuilder html = new StringBuilder("<div><h4>").append(escape(p.name())).append("</h4>")
                .append(escape(poiTypes(language).get(p.kind(), ""))).append(info == null ? "" : info.text(language, d.languages))
                .append("<dl>");
        for (String tag : new String[] {"web", "phone", "email"}) {
            if (!p.row().get(tag).isEmpty()) {
                html.append("<dt><").append(tag).append('>').append(escape(p.row().get(tag))).append("</").append(tag).append('>');
            }
        }
        for (String link : poiAudioLinks(poi)) {
            html.append("<dt><audio>").append(escape(p.name())).append('|').append(escape(link)).append("</audio>");
        }
        return html.append("<dt><distance/></dl></div>").toString();
    }

    /** Ids to keys (language null) or to labels in the language, of categories or types. */
    private static SparseArray<String> column(boolean categories, String language) {
        MapDataset d = data;
        SparseArray<String> result = new SparseArray<>();
        for (MapDataset.Row r : d == null ? Collections.<MapDataset.Row>emptyList() : categories ? d.categories : d.types) {
            result.put(r.id("id"), language == null ? r.get("key") : r.text(language, d.languages));
        }
        return result;
    }

    /** The argument is a language code, as DatasetInfo and AppSettings pass it. */
    @Implementation protected SparseArray<String> poiCategories(String language) { return column(true, language); }

    @Implementation protected SparseArray<String> poiTypes(String language) { return column(false, language); }

    @Implementation protected SparseArray<String> poiCategoryKeys() { return column(true, null); }

    @Implementation protected SparseArray<String> poiTypeKeys() { return column(false, null); }

    @Implementation
    protected SparseArray<int[]> poiCategoryMembers() {
        MapDataset d = data;
        SparseArray<int[]> result = new SparseArray<>();
        for (MapDataset.Row c : d == null ? Collections.<MapDataset.Row>emptyList() : d.categories) {
            result.put(c.id("id"), d.types.stream().filter(t -> t.id("category") == c.id("id")).mapToInt(t -> t.id("id")).toArray());
        }
        return result;
    }

    /** Category and type ids to the files of their icons: BitmapFactory reads a file. */
    @Implementation
    protected SparseArray<String> poiBitmapFiles() {
        MapDataset d = data;
        SparseArray<String> result = new SparseArray<>();
        for (List<MapDataset.Row> rows : d == null ? Collections.<List<MapDataset.Row>>emptyList() : Arrays.asList(d.categories, d.types)) {
            for (MapDataset.Row r : rows) {
                result.put(r.id("id"), unpack(d, "pic/" + r.get("icon")).getPath());
            }
        }
        return result;
    }

    @Implementation protected void setKeys(int[] categories) { keys = categories; }

    /** The plot canvas covers the larger side of the display. */
    @Implementation
    protected void setMetrics(int displayHeightPixels, int displayWidthPixels, int displayDensity) {
        height = displayHeightPixels;
        width = displayWidthPixels;
        dpi = displayDensity;
    }

    @Implementation
    protected void setScale(int position, int min, int max) {
        minZoom = min;
        maxZoom = max;
        zoom = Math.max(min, Math.min(max, position));
    }

    // ----- plotter

    @Implementation protected boolean initPlotter(String datasetPath, String displaySpecs) { return data != null || setDataset(datasetPath); }

    @Implementation protected int getPlotCanvasSize() { return Math.max(width, height) > 0 ? Math.max(width, height) : 512; }

    @Implementation protected int resizePlotCanvas(int width, int height) { return ++viewId; }

    /** MapPlotter.setZoom passes the absolute zoom level. */
    @Implementation protected int setPlotZoom(int zoomLevel) { zoom = Math.max(minZoom, Math.min(maxZoom, zoomLevel)); return ++viewId; }

    @Implementation protected int jumpTo(DirectedCoord position) { centre = new DirectedCoord(position); return ++viewId; }

    @Implementation protected void setPlotPosition(DirectedCoord wgsPos) { centre = new DirectedCoord(wgsPos); }

    @Implementation protected void setPlotGPSPosition(Coord wgsPos) { plotGps = new Coord(wgsPos); }

    @Implementation protected void setPlotHomePosition(Coord wgsPos) { home = new Coord(wgsPos); }

    @Implementation protected void setPlotJumpPosition(Coord wgsPos) { jump = new Coord(wgsPos); }

    /** The plain rendering has no schematic variants; shownPoiTypes is the shown state of each POI type. */
    @Implementation protected void setPlotDisplayOptions(boolean schematicStreetView, boolean schematicIconView, boolean[] shownPoiTypes) { shownTypes = shownPoiTypes; }

    @Implementation protected void releaseDataset() { clearDataset(); }

    private static short rgb565(int rgb) {
        return (short) (((rgb >> 8) & 0xF800) | ((rgb >> 5) & 0x07E0) | ((rgb >> 3) & 0x001F));
    }

    /** Pixels of a north-up map around a centre, RGB_565, n by n. */
    private static final class Canvas {
        final int n;
        final short[] px;
        final Coord centre;
        final double yPerDegree, xPerDegree;

        Canvas(int n, Coord centre, double metresPerPixel) {
            this.n = n;
            this.px = new short[n * n];
            this.centre = centre;
            yPerDegree = 111111.11111111111 / metresPerPixel;
            xPerDegree = yPerDegree * centre.cosLatitude();
        }

        double x(double longitude) { return n / 2.0 + (longitude - centre.getLongitude()) * xPerDegree; }

        double y(double latitude) { return n / 2.0 - (latitude - centre.getLatitude()) * yPerDegree; }

        void dot(double cx, double cy, int r, int rgb) {
            short colour = rgb565(rgb);
            for (int y = Math.max(0, (int) cy - r); y <= Math.min(n - 1, cy + r); y++) {
                for (int x = Math.max(0, (int) cx - r); x <= Math.min(n - 1, cx + r); x++) {
                    if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r + 1) {
                        px[y * n + x] = colour;
                    }
                }
            }
        }

        void dot(Coord at, int r, int rgb) {
            if (at != null) {
                dot(x(at.getLongitude()), y(at.getLatitude()), r, rgb);
            }
        }

        void line(double[][] points, int rgb) {
            for (int i = 1; i < points.length; i++) {
                double x0 = x(points[i - 1][1]), y0 = y(points[i - 1][0]), x1 = x(points[i][1]), y1 = y(points[i][0]);
                int steps = (int) Math.min(4 * n, Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0))) + 1;
                for (int s = 0; s <= steps; s++) {
                    dot(x0 + (x1 - x0) * s / steps, y0 + (y1 - y0) * s / steps, 1, rgb);
                }
            }
        }
    }

    /**
     * Draws the background, towns, the visible tracks, the POIs of the shown types in their
     * category's colour and the home, jump and GPS markers at the zoom level's metres per pixel.
     * Stale without a dataset.
     */
    @Implementation
    protected boolean plotMap(PlotResult result) {
        MapDataset d = data;
        result.c = d == null;
        if (d == null) {
            return false;
        }
        int id = viewId;
        Canvas canvas = new Canvas(getPlotCanvasSize(), centre == null ? d.centre : centre,
                ZoomLevels.getScale(zoom, Math.max(1, dpi / DisplayMetrics.DENSITY_DEFAULT)));
        Arrays.fill(canvas.px, rgb565(0xF2EFE9));
        for (Place town : d.towns) {
            canvas.dot(town.at(), (int) (3 + Math.sqrt(town.kind()) / 20), 0xA0A0A0);
        }
        for (long track : visible) {
            double[][] points = loadedPoints(track);
            canvas.line(points == null ? new double[0][] : points, 0xC2185B);
        }
        SparseArray<String> types = poiTypeKeys();
        boolean[] shown = shownTypes;
        for (Place p : d.pois.values()) {
            if (shown == null || shown[types.indexOfKey(p.kind())]) {
                canvas.dot(p.at(), 4, d.colours.getOrDefault(d.typeCategory.get(p.kind()), 0));
            }
        }
        canvas.dot(home, 6, 0x6A1B9A);
        canvas.dot(jump, 6, 0xFF6F00);
        canvas.dot(plotGps, 6, 0x0D47A1);
        canvas.dot(plotGps, 2, 0xFFFFFF);
        // Read once: a reset on another thread may clear the field meanwhile.
        ByteBuffer pixels = frame;
        if (pixels == null || pixels.capacity() != canvas.px.length * 2) {
            frame = pixels = ByteBuffer.allocateDirect(canvas.px.length * 2).order(ByteOrder.nativeOrder());
        }
        pixels.clear();
        pixels.asShortBuffer().put(canvas.px);
        result.b = pixels;
        result.a.d = id;
        return true;
    }
}
