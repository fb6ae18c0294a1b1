package com.mivorio.dev661033.app1068312;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An ordered list of tracks with a current position and the modes it is played in. A screen builds
 * one with {@link PlaylistExpander}; a playlist manager fetches one with {@link PlaylistExpander#expand()}
 * and keeps it as JSON with {@link PlaylistLoader}; AudioService plays it.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * How the screen keeps the list: AUTOMATIC lists are fetched again when their saved copy is old,
     * MANUAL ones are fixed until the listener refreshes them. Saved with the list.
     */
    public enum ExpandMode { AUTOMATIC, MANUAL }

    /** Why the position moves on: the listener asked for it, or the track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** The playlist's key, such as "Audio620782/playlist_2"; the managers broadcast it. */
    public String id;
    public String title;
    /** The assets folder of its bundled tracks. */
    public String folder;
    public String author;
    public String imageUrl;
    public String description;
    public String link;
    /** The screen that shows this list; the playback notification opens it. */
    public String activityClassName;
    /** Part of the class name of the screens that show this list: the first segment of the id. */
    public String activityClassHint;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** What the player does with this list; AudioService keeps it up to date. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /** While shuffle is on, the positions of the tracks in the order that advance and previous follow. */
    private List<Integer> order;

    Playlist() {
    }

    /** True when one of the entries of the two arrays must be fetched before it can be played. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < files.length; i++) {
            if (isExpandableEntry(i < types.length ? types[i] : null, files[i])) {
                return true;
            }
        }
        return false;
    }

    /** A podcast feed, or a stream given by a playlist file (.pls or .m3u). */
    static boolean isExpandableEntry(String type, String file) {
        String t = type == null ? "" : type.trim().toLowerCase(Locale.US);
        return t.equals("podcast") || (t.equals("stream") && isStreamPlaylistFile(file));
    }

    private static boolean isStreamPlaylistFile(String file) {
        if (file == null) {
            return false;
        }
        String f = file.toLowerCase(Locale.US);
        int query = f.indexOf('?');
        if (query >= 0) {
            f = f.substring(0, query);
        }
        return f.endsWith(".pls") || f.endsWith(".m3u");
    }

    /** The same playlist, maybe in another version: the ids are equal. */
    public boolean isSameAs(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** The same object, or a copy with equal fields, tracks and position. */
    public boolean isEqualTo(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof Playlist)) {
            return false;
        }
        Playlist p = (Playlist) object;
        if (!TextUtils.equals(id, p.id) || !TextUtils.equals(title, p.title) || !TextUtils.equals(folder, p.folder)
                || !TextUtils.equals(author, p.author) || !TextUtils.equals(imageUrl, p.imageUrl)
                || !TextUtils.equals(description, p.description) || !TextUtils.equals(link, p.link)
                || !TextUtils.equals(activityClassName, p.activityClassName)
                || expandMode != p.expandMode || shuffleMode != p.shuffleMode || repeatMode != p.repeatMode
                || currentIndex != p.currentIndex || items.size() != p.items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).hasSameFields(p.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same tracks, played in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.items.size() != items.size() || !playOrder().equals(other.playOrder())) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** The position of the current track, or -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Sets the current track; -1 (or any index outside the list) clears it. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The position of the same track (see {@link AudioItem#matches}), or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The position of the first track at this address, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Plays the tracks in a new random order, starting from the current track. The tracks, their
     * positions and the current track stay as they are: only advance and previous follow the order.
     */
    public void shuffle() {
        order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /** The positions in the order that the tracks play in: shuffled while shuffle is on, else the list's. */
    private List<Integer> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return Collections.emptyList();
        }
        if (order == null || order.size() != items.size()) {
            shuffle();
        }
        return order;
    }

    /** Where the track at this index plays in the play order (-1 for none). */
    private int stepOf(int index) {
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder().indexOf(index) : index;
    }

    /** The index of the track that plays at this step of the play order. */
    private int indexAt(int step) {
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder().get(step) : step;
    }

    /** Steps back one track; before the first it goes to the last only when all tracks repeat. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int step = stepOf(currentIndex);
        if (step > 0) {
            step--;
        } else {
            step = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(step);
    }

    /**
     * Moves to the track to play next, in the play order. A track that ended plays again when it
     * repeats; past the last track the list starts over only when all tracks repeat.
     *
     * @return false when there is no next track; the position is then unchanged
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int next = stepOf(currentIndex) + 1;
        if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = indexAt(next);
        return true;
    }

    private static String hintOf(String id, String className) {
        if (!TextUtils.isEmpty(id)) {
            int slash = id.indexOf('/');
            return slash > 0 ? id.substring(0, slash) : id;
        }
        return className != null ? className : "";
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("folder", folder);
        json.put("author", author);
        json.put("imageUrl", imageUrl);
        json.put("description", description);
        json.put("link", link);
        json.put("activityClassName", activityClassName);
        json.put("activityClassHint", activityClassHint);
        json.put("expandMode", expandMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            track.put("pubDate", item.pubDate);
            track.put("durationSeconds", item.durationSeconds);
            track.put("type", item.type.name());
            tracks.put(track);
        }
        json.put("items", tracks);
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist p = new Playlist();
        p.id = text(json, "id");
        p.title = text(json, "title");
        p.folder = text(json, "folder");
        p.author = text(json, "author");
        p.imageUrl = text(json, "imageUrl");
        p.description = text(json, "description");
        p.link = text(json, "link");
        p.activityClassName = text(json, "activityClassName");
        p.activityClassHint = json.has("activityClassHint") ? json.getString("activityClassHint") : hintOf(p.id, p.activityClassName);
        p.expandMode = ExpandMode.valueOf(json.optString("expandMode", ExpandMode.AUTOMATIC.name()));
        p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"), track.optString("description"),
                    AudioItem.TrackType.valueOf(track.getString("type")));
            item.artist = track.optString("artist");
            item.album = track.optString("album");
            item.year = track.optString("year");
            item.pubDate = track.optString("pubDate");
            item.durationSeconds = track.optInt("durationSeconds");
            p.items.add(item);
        }
        p.setCurrentIndex(json.optInt("currentIndex", -1));
        return p;
    }

    private static String text(JSONObject json, String name) throws JSONException {
        return json.isNull(name) ? null : json.getString(name);
    }

    /**
     * Builds a playlist from a screen's four track arrays (files, titles, descriptions, types). A
     * screen calls {@link #build()} on a list that needs no fetching, or builds an empty template for
     * its manager; the manager calls {@link #expand()}, which fetches the podcast feeds and stream
     * playlist files over HTTP and turns them into tracks.
     */
    public static class PlaylistExpander {
        private static final int TIMEOUT_MILLIS = 15000;
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        /** Becomes the playlist's id and the folder of its bundled tracks. */
        public String playlistId;
        public String author;
        public String imageUrl;
        public String description;
        public String link;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;

        private String title;
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private volatile HttpURLConnection connection;

        /** A screen's builder: the list's screen is the given one until activityClassName is set. */
        public PlaylistExpander(Context context) {
            activityClassName = context.getClass().getName();
        }

        /** A manager's expander for the playlist with this id and title. */
        public PlaylistExpander(String id, String title) {
            playlistId = id;
            this.title = title;
        }

        /** Takes the tracks from four string-array resources. */
        public PlaylistExpander withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources r = context.getResources();
            return setTracks(r.getStringArray(filesRes), r.getStringArray(titlesRes), r.getStringArray(descriptionsRes),
                    r.getStringArray(typesRes));
        }

        /** Takes the tracks; the arrays are parallel, and shorter ones leave the texts empty. */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files != null ? files : new String[0];
            this.titles = titles != null ? titles : new String[0];
            this.descriptions = descriptions != null ? descriptions : new String[0];
            this.types = trackTypes != null ? trackTypes : new String[0];
            return this;
        }

        /** The playlist of the entries as they are, with nothing fetched. */
        public Playlist build() {
            Playlist p = newPlaylist();
            for (int i = 0; i < files.length; i++) {
                p.items.add(entryItem(i));
            }
            return p;
        }

        /**
         * Fetches every expandable entry and returns the playlist, the other entries kept as they are.
         * Runs on a worker thread.
         *
         * @return null when it was cancelled or a fetch failed
         */
        public Playlist expand() {
            if (!moveOn(PlaylistLoader.LoaderState.RUNNING)) {
                return null;
            }
            Playlist p = newPlaylist();
            try {
                for (int i = 0; i < files.length && state != PlaylistLoader.LoaderState.CANCELLED; i++) {
                    String type = at(types, i);
                    if (!isExpandableEntry(type, files[i])) {
                        p.items.add(entryItem(i));
                    } else if (type.trim().equalsIgnoreCase("podcast")) {
                        readFeed(files[i], p);
                    } else {
                        readStreamPlaylist(i, p);
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                moveOn(PlaylistLoader.LoaderState.FAILED);
                return null;
            } catch (RuntimeException e) {
                // A cancel that disconnects a request midway can surface as the connection's own error.
                if (state != PlaylistLoader.LoaderState.CANCELLED) {
                    throw e;
                }
                return null;
            }
            return moveOn(PlaylistLoader.LoaderState.FINISHED) ? p : null;
        }

        /** Goes to the next state unless cancelled, so that a cancel is never overwritten. */
        private synchronized boolean moveOn(PlaylistLoader.LoaderState next) {
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /** Stops an expansion, also one waiting on the network (from any thread). */
        public void cancel() {
            synchronized (this) {
                state = PlaylistLoader.LoaderState.CANCELLED;
            }
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        private Playlist newPlaylist() {
            Playlist p = new Playlist();
            p.id = playlistId;
            p.title = title;
            p.folder = playlistId;
            p.author = author;
            p.imageUrl = imageUrl;
            p.description = description;
            p.link = link;
            p.expandMode = expandMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.activityClassName = activityClassName;
            p.activityClassHint = hintOf(playlistId, activityClassName);
            return p;
        }

        private AudioItem entryItem(int i) {
            return new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.fromName(at(types, i), files[i]));
        }

        private static String at(String[] array, int i) {
            return i < array.length && array[i] != null ? array[i] : "";
        }

        private InputStream open(String address) throws IOException {
            URLConnection c = new URL(address).openConnection();
            if (!(c instanceof HttpURLConnection)) {
                throw new IOException(address + ": not a web address");
            }
            HttpURLConnection http = (HttpURLConnection) c;
            http.setConnectTimeout(TIMEOUT_MILLIS);
            http.setReadTimeout(TIMEOUT_MILLIS);
            connection = http;
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                throw new IOException("cancelled");
            }
            int code = http.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(address + ": HTTP " + code);
            }
            return http.getInputStream();
        }

        private void close(InputStream in) {
            try {
                in.close();
            } catch (IOException ignored) {
                // the data is read already
            }
            HttpURLConnection c = connection;
            connection = null;
            if (c != null) {
                c.disconnect();
            }
        }

        /** Adds the episodes of an RSS feed; the channel fills the playlist's empty fields. */
        private void readFeed(String address, Playlist p) throws IOException, XmlPullParserException {
            InputStream in = open(address);
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            String channelTitle = null;
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(in, null);
                AudioItem item = null;
                boolean inImage = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    String name = parser.getName();
                    boolean plain = "".equals(parser.getNamespace());
                    boolean itunes = ITUNES.equals(parser.getNamespace());
                    if (event == XmlPullParser.END_TAG) {
                        if (plain && name.equals("item")) {
                            if (item != null && item.uri.length() > 0) {
                                episodes.add(item);
                            }
                            item = null;
                        } else if (plain && name.equals("image")) {
                            inImage = false;
                        }
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if (item != null) {
                        if (plain && name.equals("enclosure")) {
                            String url = parser.getAttributeValue(null, "url");
                            item.uri = url != null ? url.trim() : "";
                        } else if (plain && name.equals("title")) {
                            item.title = parser.nextText().trim();
                        } else if (plain && name.equals("description")) {
                            item.description = parser.nextText().trim();
                        } else if (itunes && name.equals("summary") && item.description.length() == 0) {
                            item.description = parser.nextText().trim();
                        } else if (plain && name.equals("pubDate")) {
                            item.pubDate = parser.nextText().trim();
                        } else if (itunes && name.equals("duration")) {
                            item.durationSeconds = parseDuration(parser.nextText());
                        } else if ((plain || itunes) && name.equals("author")) {
                            item.artist = parser.nextText().trim();
                        }
                    } else if (plain && name.equals("item")) {
                        item = new AudioItem("", "", "", AudioItem.TrackType.REMOTE);
                    } else if (plain && name.equals("image")) {
                        inImage = true;
                    } else if (inImage) {
                        if (plain && name.equals("url") && TextUtils.isEmpty(p.imageUrl)) {
                            p.imageUrl = parser.nextText().trim();
                        }
                    } else if (itunes && name.equals("image") && TextUtils.isEmpty(p.imageUrl)) {
                        p.imageUrl = parser.getAttributeValue(null, "href");
                    } else if (itunes && name.equals("author") && TextUtils.isEmpty(p.author)) {
                        p.author = parser.nextText().trim();
                    } else if (plain && name.equals("title") && channelTitle == null) {
                        channelTitle = parser.nextText().trim();
                    } else if (plain && name.equals("link") && TextUtils.isEmpty(p.link)) {
                        p.link = parser.nextText().trim();
                    } else if (plain && name.equals("description") && TextUtils.isEmpty(p.description)) {
                        p.description = parser.nextText().trim();
                    }
                }
            } finally {
                close(in);
            }
            if (TextUtils.isEmpty(p.title)) {
                p.title = channelTitle;
            }
            for (AudioItem episode : episodes) {
                if (episode.artist.length() == 0 && p.author != null) {
                    episode.artist = p.author;
                }
                episode.album = channelTitle != null ? channelTitle : "";
                p.items.add(episode);
            }
        }

        /** Seconds of an itunes:duration, written as seconds, m:ss or h:mm:ss; 0 when unreadable. */
        static int parseDuration(String text) {
            int seconds = 0;
            for (String part : text.trim().split(":")) {
                try {
                    seconds = seconds * 60 + (int) Double.parseDouble(part.trim());
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
            return seconds;
        }

        /** Adds the live streams a .pls or .m3u file names, with the entry's texts. */
        private void readStreamPlaylist(int entry, Playlist p) throws IOException {
            String address = files[entry];
            boolean pls = address.toLowerCase(Locale.US).contains(".pls");
            Map<String, String> plsFiles = new LinkedHashMap<String, String>();
            Map<String, String> plsTitles = new LinkedHashMap<String, String>();
            List<String[]> streams = new ArrayList<String[]>();
            InputStream in = open(address);
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String extinfTitle = null;
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    line = line.trim();
                    int equals = line.indexOf('=');
                    if (pls && equals > 0) {
                        String key = line.substring(0, equals).toLowerCase(Locale.US);
                        String value = line.substring(equals + 1).trim();
                        if (key.startsWith("file")) {
                            plsFiles.put(key.substring(4), value);
                        } else if (key.startsWith("title")) {
                            plsTitles.put(key.substring(5), value);
                        }
                    } else if (!pls && line.startsWith("#EXTINF")) {
                        int comma = line.indexOf(',');
                        extinfTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                        streams.add(new String[] {new URL(new URL(address), line).toString(), extinfTitle});
                        extinfTitle = null;
                    }
                }
            } finally {
                close(in);
            }
            for (Map.Entry<String, String> file : plsFiles.entrySet()) {
                streams.add(new String[] {file.getValue(), plsTitles.get(file.getKey())});
            }
            if (streams.isEmpty()) {
                throw new IOException(address + ": no stream in it");
            }
            for (String[] stream : streams) {
                String streamTitle = TextUtils.isEmpty(stream[1]) ? at(titles, entry) : stream[1];
                p.items.add(new AudioItem(stream[0], streamTitle, at(descriptions, entry), AudioItem.TrackType.STREAM));
            }
        }
    }

    /**
     * Reads a saved playlist (a JSON file in the app's files) or writes one, with the time it was
     * saved so that a manager can tell its age.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** The managers set CANCELLED to drop a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded or saved copy was written, in ms since 1970. */
        public long timestamp;

        private Playlist playlist;

        /** A loader for {@link #load}. */
        public PlaylistLoader() {
        }

        /** A writer of this playlist for {@link #save}. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a file that is not a saved playlist fails with an IOException.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                InputStream in = context.openFileInput(filename);
                StringBuilder text = new StringBuilder();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    char[] buffer = new char[4096];
                    for (int n = reader.read(buffer); n >= 0 && state != LoaderState.CANCELLED; n = reader.read(buffer)) {
                        text.append(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = fromJson(json);
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                state = LoaderState.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException(filename + ": " + e.getMessage(), e);
            } catch (IOException e) {
                if (state != LoaderState.CANCELLED) {
                    state = LoaderState.FAILED;
                }
                throw e;
            }
        }

        /** The loaded playlist. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist, stamped with the time now; the old file stays until the new one is whole. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject json = playlist.toJson();
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                File file = context.getFileStreamPath(filename);
                File part = new File(file.getPath() + ".part");
                Writer writer = new OutputStreamWriter(new FileOutputStream(part), "UTF-8");
                try {
                    writer.write(json.toString());
                } finally {
                    writer.close();
                }
                if (!part.renameTo(file)) {
                    throw new IOException("cannot write " + file);
                }
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(filename + ": " + e.getMessage(), e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
