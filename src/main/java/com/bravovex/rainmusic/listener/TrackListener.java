package com.bravovex.rainmusic.listener;

import com.bravovex.rainmusic.model.Track;

public interface TrackListener {

    void onRefresh();

    void onClear();

    void onTrackAdded(Track track);

    void onTrackSelected(Track track);

    void onTrackRemoved(Track track);

    void onTrackToggled(Track track, boolean checked);

    void onTrackMoved(Track track, int position);
}
