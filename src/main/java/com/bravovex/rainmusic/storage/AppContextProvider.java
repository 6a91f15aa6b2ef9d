package com.bravovex.rainmusic.storage;

import android.content.Context;

import java.io.File;

/**
 * Where the app keeps its files.
 */
public class AppContextProvider {

    private AppContextProvider() {
    }

    /**
     * @return the app's own folder of playlist files (it may not exist yet)
     */
    public static File getPlaylistFolder(Context context) {
        return new File(context.getFilesDir(), "playlists");
    }
}
