package de.valrovik.lib;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.track.TrackEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * One dataset of the engine stand-in, read from a .map.zip in the format ShadowJNIGlue documents.
 * The constructor throws when the file is not a zip or a table is missing or does not parse.
 */
final class MapDataset {

    /** A table row; a column that is missing or empty reads as "". */
    static final class Row {
        private final Map<String, Integer> head;
        private final String[] cells;

        Row(Map<String, Integer> head, String[] cells) {
            this.head = head;
            this.cells = cells;
        }

        String get(String column) {
            Integer i = head.get(column);
            return i == null || i >= cells.length ? "" : cells[i];
        }

        Iterable<String> columns() {
            return head.keySet();
        }

        int id(String column) {
            return Integer.parseInt(get(column));
        }

        /** The column of the language, else of the dataset's first language. */
        String text(String language, List<String> languages) {
            String text = get(language);
            return text.isEmpty() ? get(languages.get(0)) : text;
        }
    }

    /** A town (kind = population) or a POI (kind = POI type id). */
    record Place(int id, int kind, String name, Coord at, Row row) {}

    /** A folder (points null) or a track (points: lat, lon, elevation in m). */
    record Node(TrackEntry entry, Row row, double[][] points) {}

    final File file;
    final Map<String, String> info = new HashMap<>();
    final List<String> languages;
    final DatasetService.Times times;
    final List<Row> licences, categories, types;
    final Map<Integer, Integer> colours = new HashMap<>(), typeCategory = new HashMap<>();
    final List<Place> towns = new ArrayList<>();
    final Map<Integer, Place> pois = new LinkedHashMap<>();
    final Map<Integer, Row> poiInfo = new HashMap<>(), trackText = new HashMap<>();
    final Map<Long, Node> nodes = new LinkedHashMap<>();
    final Map<String, byte[]> pictures = new HashMap<>();
    Node root;
    /** Centre of the towns' bounding box: where the map starts. */
    final Coord centre;

    MapDataset(File file) throws IOException {
        this.file = file;
        try (ZipFile zip = new ZipFile(file)) {
            for (Row r : table(zip, "info")) {
                info.put(r.get("key"), r.get("value"));
            }
            languages = Arrays.asList(info.get("languages").split(" "));
            times = new DatasetService.Times(millis(info.get("source")), millis(info.get("generated")));
            licences = table(zip, "licences");
            categories = table(zip, "categories");
            types = table(zip, "types");
            for (Row r : categories) {
                colours.put(r.id("id"), Integer.parseInt(r.get("colour").substring(1), 16));
            }
            for (Row r : types) {
                typeCategory.put(r.id("id"), r.id("category"));
            }
            double[] box = {90, 180, -90, -180};
            for (Row r : table(zip, "cities")) {
                Place town = place(r, "pop");
                towns.add(town);
                box = new double[] {Math.min(box[0], town.at.getLatitude()), Math.min(box[1], town.at.getLongitude()),
                        Math.max(box[2], town.at.getLatitude()), Math.max(box[3], town.at.getLongitude())};
            }
            centre = new Coord((box[0] + box[2]) / 2, (box[1] + box[3]) / 2);
            for (Row r : table(zip, "pois")) {
                pois.put(r.id("id"), place(r, "type"));
            }
            for (Row r : table(zip, "poi_info")) {
                poiInfo.put(r.id("id"), r);
            }
            for (Row r : table(zip, "track_desc")) {
                trackText.put(r.id("id"), r);
            }
            for (Row r : table(zip, "folders")) {
                Node folder = new Node(new TrackEntry(r.id("id"), r.get("name"), r.id("parent"), false), r, null);
                nodes.put(folder.entry.getID(), folder);
                root = folder.entry.isTop() ? folder : root;
            }
            Map<Long, List<double[]>> points = new HashMap<>();
            for (Row r : table(zip, "points")) {
                points.computeIfAbsent((long) r.id("track"), k -> new ArrayList<>()).add(new double[] {
                        Double.parseDouble(r.get("lat")), Double.parseDouble(r.get("lon")), Double.parseDouble(r.get("ele"))});
            }
            for (Row r : table(zip, "tracks")) {
                long id = r.id("id");
                nodes.put(id, new Node(new TrackEntry(id, r.get("name"), r.id("folder"), true), r,
                        points.getOrDefault(id, Collections.emptyList()).toArray(new double[0][])));
            }
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (e.getName().startsWith("pic/") && !e.isDirectory()) {
                    pictures.put(e.getName().substring(4), zip.getInputStream(e).readAllBytes());
                }
            }
        }
        if (root == null) {
            throw new IOException("No root folder in " + file);
        }
    }

    private static long millis(String date) {
        return LocalDate.parse(date).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    private static Place place(Row r, String kind) {
        return new Place(r.id("id"), r.id(kind), r.get("name"),
                new Coord(Double.parseDouble(r.get("lat")), Double.parseDouble(r.get("lon"))), r);
    }

    /** Reads name.txt: a header line of column names, then one row a line, cells split by tabs. */
    private static List<Row> table(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name + ".txt");
        if (entry == null) {
            throw new IOException("Table missing: " + name);
        }
        List<Row> rows = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8))) {
            Map<String, Integer> head = new LinkedHashMap<>();
            String[] columns = in.readLine().split("\t");
            for (int i = 0; i < columns.length; i++) {
                head.put(columns[i], i);
            }
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isEmpty()) {
                    rows.add(new Row(head, line.split("\t", -1)));
                }
            }
        }
        return rows;
    }
}
