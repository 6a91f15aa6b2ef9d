/*
 * Receives the user's actions on a playlist item, and a request to add a new item.
 */
package com.bravovex.rainmusic.listener;

import com.bravovex.rainmusic.model.Playlist;

public interface ItemListener {

    void onItemClick(Playlist playlist);

    void onItemPlay(Playlist playlist);

    void onItemEdit(Playlist playlist);

    void onItemDelete(Playlist playlist);

    void onAddItem();
}
