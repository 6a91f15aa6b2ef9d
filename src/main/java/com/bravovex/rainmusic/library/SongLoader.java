/*
 * Loads the device's music in the background: reload is called on the main thread before the work,
 * the MediaStore is queried for music sorted by title, one Track is built per row, and the list
 * goes with the playlist to loadTracks on the main thread. A failure gives an empty list, not an
 * error.
 */
package com.bravovex.rainmusic.library;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.bravovex.rainmusic.listener.TrackListLoader;
import com.bravovex.rainmusic.model.Playlist;
import com.bravovex.rainmusic.model.Track;
import com.bravovex.rainmusic.support.Logger;
import com.bravovex.rainmusic.type.TrackType;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the device's music from the MediaStore off the main thread and hands it to a {@link TrackListLoader}
 * ({@code reload()} before, {@code loadTracks(tracks, playlist)} after).
 */
public class SongLoader extends AsyncTask<Void, Void, List<Track>> {

    private static final String TAG = SongLoader.class.getSimpleName();

    private final Context context;
    private final TrackListLoader loader;
    private final Playlist playlist;

    public SongLoader(Context context, TrackListLoader loader, Playlist playlist) {
        this.context = context;
        this.loader = loader;
        this.playlist = playlist;
    }

    @Override
    protected void onPreExecute() {
        loader.reload();
    }

    @Override
    protected List<Track> doInBackground(Void... params) {
        List<Track> tracks = new ArrayList<>();
        Cursor cursor = null;

        try {
            // Only the id and title columns are read; the selection drops audio not flagged as
            // music, and rows come sorted by title.
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE},
                    MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);

            // A null cursor (no provider answer) gives an empty list, not an exception.
            if (cursor == null) {
                Logger.debug(TAG, "no media store cursor");
                return tracks;
            }

            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            int titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);

            while (cursor.moveToNext()) {
                Track track = new Track();
                track.setName(cursor.getString(titleColumn));
                track.setMediaUri(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        cursor.getLong(idColumn)).toString());
                track.setTrackType(TrackType.OWN_AUDIO.getCode());
                track.setEnabled(true);
                tracks.add(track);
            }
        } catch (Exception e) {
            Logger.error(TAG, "could not read the device's music", e);
            // Rows read before the failure are discarded, so the loader gets all the tracks or
            // none.
            tracks.clear();
        } finally {
            // The finally block closes the cursor on every path, including the early return and
            // the exception.
            if (cursor != null)
                cursor.close();
        }

        return tracks;
    }

    @Override
    protected void onPostExecute(List<Track> tracks) {
        // Called even with an empty list, so the loader always gets an answer after reload.
        loader.loadTracks(tracks, playlist);
    }
}
