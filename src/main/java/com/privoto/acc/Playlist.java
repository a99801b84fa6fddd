/*
 * Holds a playlist's tracks, play state and modes, and moves the current track through a play
 * order that shuffle can reorder. Expander gathers tracks from resource arrays or, on a worker
 * thread, from remote M3U lists, and build then copies them into a Playlist. Loader writes a
 * playlist's fields and tracks to a private JSON file with the save time and reads them back, so
 * callers can judge the file's age. The current track is an item index, not an order position, so
 * reordering never changes which track is current; previous and advance look it up in the order on
 * each call.
 */
package com.privoto.acc;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, a play order and play modes. Expander builds one
 * from a screen's resource arrays and Loader keeps it in a JSON file.
 */
public class Playlist
{
    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlaylistType
    {
        AUTOMATIC
    }

    /**
     * MANUAL is a user's next; TRACK_FINISHED follows the end of a track, which repeats it in
     * ONE_TRACK mode and stops at the end of the list unless all tracks repeat.
     */
    public enum AdvanceReason
    {
        MANUAL, TRACK_FINISHED
    }

    String id;
    String name;
    /**
     * Asset folder of the local tracks: the part of the id before its first '/'.
     */
    String folder;
    PlaylistType playlistType;
    String ownerName;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * Index into items, or -1 when there is none; setCurrentIndex turns any out-of-range value
     * into -1.
     */
    int currentTrack = -1;
    /**
     * Copied by build and kept by Loader; nothing in this class reads it.
     */
    int currentPosition;

    /**
     * Held as passed, not copied; build hands over its own copy, so later Expander additions do
     * not reach a built playlist.
     */
    private final List<AudioItem> items;
    /**
     * The item indexes in play order.
     */
    private final List<Integer> order = new ArrayList<>();

    Playlist(String id, String name, List<AudioItem> items)
    {
        this.id = id;
        this.name = name;
        this.items = items;
        // Example: id "news/daily" gives folder "news"; an id with no '/' or one that starts with
        // '/' gives "", since slash must be above 0.
        int slash = id != null ? id.indexOf('/') : -1;
        folder = slash > 0 ? id.substring(0, slash) : "";
        // Starts as 0..n-1, the same as the sequential order, so a playlist that is never shuffled
        // plays in list order in either mode.
        for (int i = 0; i < items.size(); i++)
            order.add(i);
    }

    /**
     * True when an entry of the arrays is a remote list, which only a playlist manager can expand.
     */
    static boolean requiresExpansion(Context context, int trackTypesResId, int trackFilesResId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(trackFilesResId);
        // Stops at the shorter array, so extra entries in either array are ignored.
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (AudioItem.MediaType.fromType(types[i]) == AudioItem.MediaType.PLAYLIST)
                return true;
        }
        return false;
    }

    /**
     * Called before a service's playlist is compared with a screen's. Playlists hold no shared
     * state that could be stale, so there is nothing to bring up to date.
     */
    static void sync()
    {
    }

    boolean isSamePlaylist(Playlist other)
    {
        // Playlists without an id never match, not even themselves.
        return other != null && id != null && id.equals(other.id);
    }

    boolean matches(Object other)
    {
        // Playlist does not override equals, so this is true only for the very same object.
        return other != null && equals(other);
    }

    /**
     * Same tracks in the same play order.
     */
    boolean isSameContent(Playlist other)
    {
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < order.size(); i++)
        {
            // Walks both play orders side by side, so the same tracks in a different shuffle do
            // not count as the same content; items are compared with isSameAs.
            if (!getItem(order.get(i)).isSameAs(other.getItem(other.order.get(i))))
                return false;
        }
        return true;
    }

    /**
     * A new random play order; the current track stays current.
     */
    void shuffle()
    {
        // Only order is permuted, and currentTrack is an item index, which is why the current
        // track is unaffected; the new order steers previous and advance only in SHUFFLE mode.
        Collections.shuffle(order);
    }

    int size()
    {
        return items.size();
    }

    boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    int getCurrentIndex()
    {
        return currentTrack;
    }

    void setCurrentIndex(int index)
    {
        currentTrack = isValidIndex(index) ? index : -1;
    }

    AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem()
    {
        return getItem(currentTrack);
    }

    String getUrl(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /**
     * Returns the first match by isSameAs, so with duplicates the lower index wins; -1 when
     * nothing matches.
     */
    int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    /**
     * Compares by url only and skips items without a url, so a null argument matches nothing.
     */
    int indexOf(String url)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).url != null && items.get(i).url.equals(url))
                return i;
        }
        return -1;
    }

    /**
     * Only the current track can be paused, stopped or rewound.
     */
    boolean isAvailable(int index)
    {
        return isValidIndex(index) && index == currentTrack;
    }

    /**
     * The shuffled order in SHUFFLE mode, else the list's own: turning shuffle off does not undo
     * the shuffle.
     */
    private List<Integer> playOrder()
    {
        if (shuffleMode == ShuffleMode.SHUFFLE)
            return order;
        // A fresh list on each call, so the sequential order never touches the saved shuffle in
        // order.
        List<Integer> sequential = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            sequential.add(i);
        return sequential;
    }

    void previous()
    {
        List<Integer> playOrder = playOrder();
        if (playOrder.isEmpty())
            return;
        // Example with play order [2, 0, 1]: current 0 sits at position 1, so previous selects 2,
        // and current 2 at position 0 wraps to the last, 1. With no current track indexOf gives -1
        // and position -2, so the last track is chosen as well.
        int position = playOrder.indexOf(currentTrack) - 1;
        currentTrack = playOrder.get(position >= 0 ? position : playOrder.size() - 1);
    }

    void advance(AdvanceReason reason)
    {
        List<Integer> playOrder = playOrder();
        if (playOrder.isEmpty())
            return;
        // A finished track in ONE_TRACK mode keeps its index so that it plays again; with no
        // current track the check falls through and the list starts.
        if (reason == AdvanceReason.TRACK_FINISHED && repeatMode == RepeatMode.ONE_TRACK && currentTrack != -1)
            return;
        // With no current track indexOf gives -1, so position is 0 and the first track in play
        // order is chosen.
        int position = playOrder.indexOf(currentTrack) + 1;
        if (position < playOrder.size())
            currentTrack = playOrder.get(position);
        else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS)
            currentTrack = playOrder.get(0);
        else
            currentTrack = -1;
    }

    /**
     * Builds a playlist from the track arrays of a screen.
     */
    public static class Expander
    {
        /**
         * key becomes the built playlist's id, and the fields below are copied into it by build.
         */
        String key;
        PlaylistType playlistType;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerName;
        /**
         * Passed through setCurrentIndex in build, so a value outside the built list becomes -1.
         */
        int currentTrack = -1;
        int currentPosition;

        private String name;
        /**
         * Grows with each withResources or expand call and is never cleared, so a second call
         * appends to the tracks of the first.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * The worker in expand writes these and other threads read them through the getters, hence
         * volatile; started and inProgress are always set and cleared together.
         */
        private volatile boolean started;
        private volatile boolean inProgress;
        /**
         * Set by cancel from any thread; expand checks it before each entry and fetchList before
         * each line.
         */
        private volatile boolean cancelled;
        private Playlist playlist;

        /**
         * Leaves key and name null, so a playlist built from it has no id and an empty folder.
         */
        Expander(Context context)
        {
        }

        Expander(String id, String name)
        {
            key = id;
            this.name = name;
        }

        /**
         * Adds one track for each entry of the four parallel arrays, without network access.
         */
        Expander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
        {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            // files sets the count; titles, descriptions and trackTypes must have at least as many
            // entries, or the loop throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++)
            {
                // Entries of every type, remote lists included, become single items here; only
                // expand replaces a list by its tracks.
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.MediaType.fromType(trackTypes[i])));
            }
            return this;
        }

        Playlist build()
        {
            // The copy keeps later additions to this expander out of the built playlist.
            Playlist result = new Playlist(key, name, new ArrayList<>(items));
            result.playlistType = playlistType;
            result.ownerName = ownerName;
            result.shuffleMode = shuffleMode;
            result.repeatMode = repeatMode;
            result.setCurrentIndex(currentTrack);
            result.currentPosition = currentPosition;
            // Shuffling after the current index is set is harmless, because shuffle leaves
            // currentTrack alone.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                result.shuffle();
            return result;
        }

        /**
         * Like withResources, but a remote list is fetched and replaced by its tracks. It blocks,
         * so it runs on a worker thread; when a list cannot be fetched, no playlist is built.
         */
        Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            started = true;
            inProgress = true;
            // Tracks added before a cancel stay in items.
            for (int i = 0; i < files.length && !cancelled; i++)
            {
                AudioItem.MediaType type = AudioItem.MediaType.fromType(trackTypes[i]);
                if (type == AudioItem.MediaType.PLAYLIST)
                {
                    try
                    {
                        // The list's tracks take the place of the entry and keep its description;
                        // each of them is a REMOTE item.
                        items.addAll(fetchList(files[i], descriptions[i]));
                    }
                    catch (IOException e)
                    {
                        // One failed fetch ends the whole expansion: playlist is not set, so it
                        // stays null on a first run, and the tracks gathered so far remain in
                        // items.
                        started = inProgress = false;
                        return this;
                    }
                }
                else
                {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            started = inProgress = false;
            // A cancelled run builds nothing, so getPlaylist returns null or the result of an
            // earlier run.
            if (!cancelled)
                playlist = build();
            return this;
        }

        /**
         * Reads an M3U list: each address line is a track, titled by the #EXTINF line before it.
         */
        private List<AudioItem> fetchList(String listUrl, String description) throws IOException
        {
            List<AudioItem> tracks = new ArrayList<>();
            // Also serves as the base for relative entries; a malformed address throws
            // MalformedURLException, an IOException, so it is handled like a failed fetch.
            URL base = new URL(listUrl);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            // Allows 15 s for connecting and 15 s for each wait on data; a timeout surfaces as an
            // IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try
            {
                // Integer division keeps only the class: codes 200-299 give 2 and pass, while 301
                // gives 3 and 404 gives 4, and both fail.
                if (connection.getResponseCode() / 100 != 2)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + listUrl);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                String line;
                // A cancel stops reading and returns the tracks parsed so far; expand then builds
                // nothing.
                while ((line = reader.readLine()) != null && !cancelled)
                {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:"))
                    {
                        int comma = line.indexOf(',');
                        // Example: "#EXTINF:184,Morning Show" gives "Morning Show"; an #EXTINF
                        // line without a comma clears the title.
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    }
                    else if (line.length() > 0 && !line.startsWith("#"))
                    {
                        // Relative entries resolve against the list's own address, so a bare file
                        // name points into the list's directory.
                        String url = new URL(base, line).toString();
                        if (title == null || title.length() == 0)
                            title = url.substring(url.lastIndexOf('/') + 1);
                        tracks.add(new AudioItem(url, title, description, AudioItem.MediaType.REMOTE));
                        // Reset so that an #EXTINF title applies only to the address line right
                        // after it.
                        title = null;
                    }
                }
            }
            finally
            {
                // Runs on success and on failure, so the connection is released either way.
                connection.disconnect();
            }
            return tracks;
        }

        Playlist getPlaylist()
        {
            return playlist;
        }

        boolean isStarted()
        {
            return started;
        }

        boolean isInProgress()
        {
            return inProgress;
        }

        boolean isCancelled()
        {
            return cancelled;
        }

        void cancel()
        {
            cancelled = true;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files.
     */
    public static class Loader
    {
        public enum LoadState
        {
            IDLE, STARTED, IN_PROGRESS, DONE, FAILED, CANCELLED
        }

        /**
         * Set by load and save, while another thread may set CANCELLED, which load checks as it
         * reads; volatile so those writes are seen across threads.
         */
        volatile LoadState state = LoadState.IDLE;
        /**
         * When the file was saved, in epoch milliseconds.
         */
        long fileTimestamp;

        /**
         * The playlist that save writes; the no-argument constructor leaves it null, for a loader
         * that only loads.
         */
        private final Playlist playlist;
        /**
         * Set by load once the JSON is parsed.
         */
        private Playlist loaded;

        Loader()
        {
            this(null);
        }

        Loader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException when it cannot be read.
         * Content that does not parse leaves the loader failed.
         */
        void load(Context context, String filename) throws IOException
        {
            state = LoadState.STARTED;
            // Opened before the try, so a missing file throws out of load without reaching the
            // finally.
            FileInputStream in = context.openFileInput(filename);
            try
            {
                state = LoadState.IN_PROGRESS;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    // A cancel from another thread ends the read early; finally still closes the
                    // file and nothing is parsed.
                    if (state == LoadState.CANCELLED)
                        return;
                    bytes.write(buffer, 0, count);
                }
                // The whole file is buffered and then decoded as UTF-8, matching what save writes.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // getLong throws JSONException when the key is missing, which ends in FAILED.
                fileTimestamp = json.getLong("timestamp");
                loaded = read(json);
                // A list that is not expanded yet dates the file back, so a load with an age
                // limit finds it stale and the list is expanded again.
                for (AudioItem item : loaded.items)
                {
                    if (item.mediaType == AudioItem.MediaType.PLAYLIST)
                        fileTimestamp = 0;
                }
                // A cancel that arrives after parsing keeps CANCELLED, though createPlaylist still
                // returns the parsed playlist.
                if (state != LoadState.CANCELLED)
                    state = LoadState.DONE;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                if (state != LoadState.CANCELLED)
                    state = LoadState.FAILED;
            }
            finally
            {
                in.close();
            }
        }

        /**
         * The playlist that load read, or null when nothing was read.
         */
        Playlist createPlaylist(Context context)
        {
            return loaded;
        }

        private static Playlist read(JSONObject json) throws JSONException
        {
            List<AudioItem> items = new ArrayList<>();
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject record = array.getJSONObject(i);
                // mediaType is required and must be an exact MediaType name; the text fields fall
                // back to null when absent.
                AudioItem item = new AudioItem(record.optString("url", null), record.optString("title", null),
                        record.optString("description", null), AudioItem.MediaType.valueOf(record.getString("mediaType")));
                item.artist = record.optString("artist", null);
                item.album = record.optString("album", null);
                item.genre = record.optString("genre", null);
                items.add(item);
            }
            Playlist result = new Playlist(json.optString("id", null), json.optString("name", null), items);
            // A stored folder wins over the one the constructor derived from the id.
            result.folder = json.optString("folder", result.folder);
            result.ownerName = json.optString("ownerName", null);
            result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            result.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
            // An index outside the loaded items becomes -1.
            result.setCurrentIndex(json.getInt("currentTrack"));
            result.currentPosition = json.getInt("currentPosition");
            JSONArray order = json.getJSONArray("order");
            // The saved order is used only when its length matches the items, or else the
            // constructor's 0..n-1 stays; for example, 3 items with order [2, 0, 1] restore that
            // shuffle, while an order of 2 entries is ignored.
            if (order.length() == items.size())
            {
                result.order.clear();
                for (int i = 0; i < order.length(); i++)
                    result.order.add(order.getInt(i));
            }
            return result;
        }

        void save(Context context, String filename) throws IOException
        {
            try
            {
                JSONObject json = new JSONObject();
                // The save time, which load later puts into fileTimestamp.
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("ownerName", playlist.ownerName);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("playerState", playlist.playerState.name());
                json.put("currentTrack", playlist.currentTrack);
                json.put("currentPosition", playlist.currentPosition);
                // Saved even in SEQUENTIAL mode, so a later switch to SHUFFLE finds the old
                // shuffle again.
                json.put("order", new JSONArray(playlist.order));
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    items.put(new JSONObject()
                            .put("url", item.url)
                            .put("title", item.title)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("genre", item.genre)
                            .put("description", item.description)
                            .put("mediaType", item.mediaType.name()));
                }
                json.put("items", items);
                // MODE_PRIVATE replaces any earlier file with this name.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try
                {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally
                {
                    out.close();
                }
                // Reached only after the file is written and closed; an IOException from the write
                // leaves state unchanged and propagates.
                state = LoadState.DONE;
            }
            catch (JSONException e)
            {
                // JSON errors are rethrown as IOException, so callers handle one exception type.
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        boolean isStarted()
        {
            return state == LoadState.STARTED;
        }

        boolean isInProgress()
        {
            return state == LoadState.IN_PROGRESS;
        }

        boolean isFailed()
        {
            return state == LoadState.FAILED;
        }

        boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }
    }
}
