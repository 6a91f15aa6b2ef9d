/*
 * Static helpers: bitmap decoding scaled to a width, dp conversion, color lookup, snackbar and
 * keyboard control, locale number parsing, and the playlist files. Playlists are stored one per
 * file as UTF-8 JSON. createPlaylistFile picks the file, savePlaylist writes to the file its media
 * URI names, and loadPlaylists reads a folder back, setting each media URI from its file so a
 * later save returns to the same place. Streams are closed through close, which logs close errors
 * instead of throwing them.
 */
package com.bravovex.rainmusic.support;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.bravovex.rainmusic.model.Playlist;
import com.bravovex.rainmusic.model.Track;
import com.bravovex.rainmusic.type.TrackType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers: bitmaps, units, views and the playlist files.
 */
public class AppUtils {

    private static final String TAG = "AppUtils";
    /**
     * Used for both writing and reading playlist files, so text round-trips in one encoding.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private AppUtils() {
    }

    /**
     * Decode a drawable resource scaled to the width, keeping its aspect (no scaling when width <= 0).
     */
    public static Bitmap decodeScaledBitmap(Resources res, int resId, int width, boolean filter) {
        // The first pass reads only the size, allocating no pixels, to choose the sample size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        int sampleSize = 1;
        if (width > 0 && options.outWidth > 0) {
            // Doubles the sample size while the halved image still covers the width, so the decode
            // never comes out narrower than asked; example: outWidth 1000 and width 300 give 2,
            // since 1000/2=500 covers 300 and 1000/4=250 does not, so the image decodes at 500 px.
            while (options.outWidth / (sampleSize * 2) >= width) {
                sampleSize *= 2;
            }
        }
        // Fresh options so inJustDecodeBounds is off for the real decode.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);
        // No resize when decoding failed, when no width was asked for, or when the width already
        // matches.
        if (bitmap == null || width <= 0 || bitmap.getWidth() <= 0 || bitmap.getWidth() == width) {
            return bitmap;
        }
        // Keeps the aspect ratio, with at least 1 px; example: 500x400 scaled to width 300 gives
        // height 240.
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, filter);
        // The source is recycled only when a new bitmap was made, so the one returned is never
        // recycled.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel; example: 10 dp at density 1.5 gives 15 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getColorCompat(int colorRes, Context context) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static void showSnackbar(View view, String text, String action, View.OnClickListener listener) {
        // Nothing is shown without a view to anchor to.
        if (view != null) {
            Snackbar.make(view, text, Snackbar.LENGTH_LONG).setAction(action, listener).show();
        }
    }

    public static void setKeyboardVisible(Context context, View view, boolean visible) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        if (visible) {
            // Focus comes first, since the soft input is requested for this view.
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // Hiding needs only the view's window token, not its focus.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Parse a number written in the default locale.
     */
    public static double parseLocaleNumber(String text) throws ParseException {
        if (text == null) {
            // A null text fails with the same ParseException as unparsable text, so callers handle
            // one exception type.
            throw new ParseException("No number", 0);
        }
        // NumberFormat.parse reads from the start and ignores trailing text; example: in a German
        // locale "2,5" gives 2.5.
        return NumberFormat.getInstance(Locale.getDefault()).parse(text.trim()).doubleValue();
    }

    public static boolean isWithinRange(double value, double target, double epsilon) {
        // Inclusive: a difference exactly equal to epsilon counts as within range.
        return Math.abs(value - target) <= epsilon;
    }

    /**
     * The file of a playlist in the folder; it is not written here.
     *
     * @param name the playlist's name, null for a free default name "Playlist N"
     * @return null when the folder cannot be made, or when the file exists and overwrite is off
     */
    public static File createPlaylistFile(Context context, File folder, String name, String ext,
                                          boolean overwrite) {
        // An existing folder is used as is; otherwise it is created with its parents, and failure
        // gives null.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Logger.debug(TAG, "Cannot create folder " + folder);
            return null;
        }
        String suffix = ext == null ? "" : ext;
        if (TextUtils.isEmpty(name)) {
            // Counts up from 1 until a name is free, so with "Playlist 1" and "Playlist 2" taken
            // it returns "Playlist 3"; overwrite plays no part here.
            for (int n = 1; ; n++) {
                File file = new File(folder, "Playlist " + n + suffix);
                if (!file.exists()) {
                    return file;
                }
            }
        }
        // Characters barred from file names on common file systems become underscores; example:
        // "Rain/Night?" becomes "Rain_Night_".
        File file = new File(folder, name.replaceAll("[\\\\/:*?\"<>|]", "_") + suffix);
        return file.exists() && !overwrite ? null : file;
    }

    /**
     * Write the playlist as JSON to the file of its media URI.
     */
    public static boolean savePlaylist(Playlist playlist) {
        OutputStream out = null;
        try {
            JSONObject json = new JSONObject();
            json.put("name", playlist.getName());
            json.put("tracksTransition", playlist.getTracksTransition());
            json.put("loopAll", playlist.isLoopAll());
            json.put("showTimers", playlist.isShowTimers());
            JSONArray tracks = new JSONArray();
            for (Track track : playlist.getTracks()) {
                JSONObject item = new JSONObject();
                item.put("name", track.getName());
                item.put("type", track.getTrackType());
                item.put("image", track.getImageName());
                item.put("sound", track.getSoundName());
                item.put("mediaUri", track.getMediaUri());
                item.put("duration", track.getDuration());
                item.put("enabled", track.isEnabled());
                tracks.put(item);
            }
            json.put("tracks", tracks);
            // The media URI must be an absolute file URI, like the one readPlaylist sets; a null
            // or other URI throws a runtime exception, which is logged and gives false.
            out = new FileOutputStream(new File(URI.create(playlist.getMediaUri())));
            // The JSON is fully built before the file is opened, so a JSON error leaves the file
            // untouched.
            out.write(json.toString().getBytes(UTF8));
            return true;
        } catch (JSONException | IOException | RuntimeException e) {
            Logger.error(TAG, "Cannot save playlist " + playlist.getMediaUri(), e);
            return false;
        } finally {
            // Runs on success and on failure; a stream never opened stays null and is skipped.
            close(out);
        }
    }

    /**
     * @return the readable playlists of the folder, sorted by file name
     */
    public static List<Playlist> loadPlaylists(File folder) {
        List<Playlist> playlists = new ArrayList<>();
        // A missing folder or a failed listing gives null, handled as an empty result.
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) {
            return playlists;
        }
        // Files sort by path, so the list follows file names.
        Arrays.sort(files);
        for (File file : files) {
            // Subfolders are skipped.
            if (!file.isFile()) {
                continue;
            }
            try {
                playlists.add(readPlaylist(file));
            } catch (JSONException | IOException e) {
                // A JSON or IO failure in one file is logged and skips only that file.
                Logger.error(TAG, "Skipping unreadable playlist " + file, e);
            }
        }
        return playlists;
    }

    private static Playlist readPlaylist(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject(readText(file));
        Playlist playlist = new Playlist();
        // The name is required: getString throws JSONException when it is missing, and the file is
        // skipped; all other fields fall back to defaults.
        playlist.setName(json.getString("name"));
        // The media URI comes from the file's location, not the JSON, so savePlaylist writes back
        // to this same file.
        playlist.setMediaUri(Uri.fromFile(file).toString());
        playlist.setTracksTransition(json.optInt("tracksTransition"));
        playlist.setLoopAll(json.optBoolean("loopAll"));
        playlist.setShowTimers(json.optBoolean("showTimers"));
        JSONArray items = json.optJSONArray("tracks");
        // A missing tracks array leaves the list empty.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            Track track = new Track();
            track.setName(item.optString("name", null));
            // A missing type defaults to a raw sound and a missing enabled flag to true, matching
            // Track's own defaults.
            track.setTrackType(item.optInt("type", TrackType.AUDIO_RES.getCode()));
            track.setImageName(item.optString("image", null));
            track.setSoundName(item.optString("sound", null));
            track.setMediaUri(item.optString("mediaUri", null));
            track.setDuration(item.optLong("duration"));
            track.setEnabled(item.optBoolean("enabled", true));
            playlist.getTracks().add(track);
        }
        return playlist;
    }

    private static String readText(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // Reads in 4 KB chunks to end of stream, holding the whole file in memory.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoded as UTF-8, the encoding savePlaylist writes.
            return new String(out.toByteArray(), UTF8);
        } finally {
            close(in);
        }
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Logger.error(TAG, "Cannot close stream", e);
            }
        }
    }

    /**
     * @return the number of files in the folder, 0 when it is missing
     */
    public static int countFiles(File folder) {
        // Only plain files count; subfolders and a missing folder add nothing.
        File[] files = folder == null ? null : folder.listFiles();
        int count = 0;
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Delete the file, trying again a few times while it still exists.
     */
    public static boolean deleteWithRetry(File file) throws InterruptedException {
        // Up to 5 attempts, each failure followed by a 100 ms sleep, so about 500 ms at most
        // before false.
        for (int attempt = 0; attempt < 5; attempt++) {
            // A file that is already gone counts as deleted, so a missing file returns true at
            // once.
            if (file.delete() || !file.exists()) {
                return true;
            }
            // Blocks the calling thread; an interrupt ends the wait with InterruptedException.
            Thread.sleep(100);
        }
        return false;
    }
}
