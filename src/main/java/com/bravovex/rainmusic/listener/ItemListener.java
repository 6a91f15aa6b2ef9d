package com.bravovex.rainmusic.listener;

import com.bravovex.rainmusic.model.Playlist;

public interface ItemListener {

    void onItemStart(Playlist playlist);

    void onItemStop(Playlist playlist);

    void onItemResume(Playlist playlist);

    void onItemPause(Playlist playlist);

    void onFinish();
}
