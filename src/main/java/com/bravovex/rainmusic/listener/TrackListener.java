/*
 * Receives track events: add requests, click, selection, removal, enabled toggling, and dismissal
 * with the item's list position.
 */
package com.bravovex.rainmusic.listener;

import com.bravovex.rainmusic.model.Track;

public interface TrackListener {

    void onAddTrack();

    void onAddOwnTrack();

    void onTrackClick(Track track);

    void onTrackSelected(Track track);

    void onTrackRemoved(Track track);

    void onTrackToggled(Track track, boolean checked);

    void onTrackDismissed(Track track, int position);
}
