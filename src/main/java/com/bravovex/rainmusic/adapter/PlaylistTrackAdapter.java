/*
 * Shows a playlist's tracks in a RecyclerView in one of two modes fixed at construction. Editable
 * mode puts an add-track row at position 0 ahead of checkbox rows with edit and delete buttons;
 * read-only mode shows plain name rows with no offset. Binding stores each Track as a view tag and
 * points click and check listeners at this adapter, which reads the tag back and forwards to a
 * TrackListener. Through ReorderListener, moves and removals in editable mode change the held list
 * in place and notify the RecyclerView, converting between adapter positions and list indices by
 * the one-row offset.
 */
package com.bravovex.rainmusic.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.bravovex.rainmusic.R;
import com.bravovex.rainmusic.viewholders.AddTrackHolder;
import com.bravovex.rainmusic.viewholders.ReadOnlyTrackHolder;
import com.bravovex.rainmusic.viewholders.TrackItemHolder;
import com.bravovex.rainmusic.listener.TrackListener;
import com.bravovex.rainmusic.model.Track;

import java.util.ArrayList;
import java.util.List;

public class PlaylistTrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
                                  implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
                                             ReorderListener
                                  {

    /**
     * Decides both whether the add row exists and which row layout is used, so positions map to
     * list indices with an offset of one when true and none when false.
     */
    private final boolean editable;
    private List<Track> tracks;
    private final TrackListener listener;


    public PlaylistTrackAdapter(List<Track> tracks, boolean editable, TrackListener listener) {
        // A null list becomes empty, and in editable mode the add row still shows. The given list
        // is held by reference and is changed in place by moveItem, removeItem and insertItem.
        this.tracks = tracks == null ? new ArrayList<>(): tracks;
        this.listener = listener;
        this.editable = editable;
    }

    @Override
    public int getItemViewType(int position) {
        if (editable) {
            // Type 0 is the add row, 1 an editable track row, 2 a read-only track row; read-only
            // mode never yields 0, so every position there is a track.
            return position == 0 ? 0: 1;
        } else {
            return 2;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 0: // item add
                vh = new AddTrackHolder(
                        inflater.inflate(R.layout.view_playlist_track_item_add, parent, false)
                );
                break;
            case 2:
                vh = new ReadOnlyTrackHolder(
                        inflater.inflate(R.layout.view_track_item_read_only, parent, false)
                );
                break;
            default:
                vh = new TrackItemHolder(
                        inflater.inflate(R.layout.view_playlist_track_item, parent, false)
                );
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 0: // item add
                final AddTrackHolder addHolder = (AddTrackHolder) holder;
                addHolder.itemView.setOnClickListener(this);
                addHolder.addTrackButton.setOnClickListener(this);
                addHolder.addOwnTrackButton.setOnClickListener(this);
                break;
            case 2:
                // Read-only mode has no add row, so the adapter position is the list index
                // directly.
                Track readOnlyTrack = tracks.get(position);
                ReadOnlyTrackHolder readOnlyItemHolder = (ReadOnlyTrackHolder) holder;
                readOnlyItemHolder.trackNameLabel.setText(readOnlyTrack.getName());
                readOnlyItemHolder.itemView.setTag(R.id.tag_track_item, readOnlyTrack);
                readOnlyItemHolder.itemView.setOnClickListener(this);
                break;
            case 1:
                // Minus one skips the add row: adapter position 1 shows tracks.get(0).
                Track track = tracks.get(position - 1);
                TrackItemHolder itemHolder = (TrackItemHolder) holder;

                // A zero duration shows only the name; any other value is treated as milliseconds
                // and split into whole hours and leftover minutes, with seconds dropped.
                if (track.getDuration() == 0) {
                    itemHolder.trackCheckBox.setText(
                            itemHolder.trackCheckBox
                                    .getContext()
                                    .getString(R.string.label_playlist_track_name_plain, track.getName())
                    );
                } else {
                    // Example: 5,400,000 ms gives hours 1 and minutes 30, so the hours-and-minutes
                    // label is used; 3,600,000 ms gives 1 and 0, the singular hour label; 90,000
                    // ms gives 0 and 1, the singular minute label.
                    int hours = (int) (track.getDuration() / (60 * 60 * 1000));
                    int minutes = (int) ((track.getDuration() % (60 * 60 * 1000)) / (60 * 1000));
                    // Under an hour only minutes show; a non-zero duration below 60,000 ms gives 0
                    // minutes and falls to the plural minutes label.
                    if (hours == 0) {
                        if (minutes == 1) {
                            itemHolder.trackCheckBox.setText(
                                    itemHolder.trackCheckBox
                                            .getContext()
                                            .getString(R.string.label_playlist_track_name_min, track.getName(), minutes)
                            );
                        } else {
                            itemHolder.trackCheckBox.setText(
                                    itemHolder.trackCheckBox
                                            .getContext()
                                            .getString(R.string.label_playlist_track_name_mins, track.getName(), minutes)
                            );
                        }
                    } else {
                        // Whole hours with no leftover minutes show only the hour count, singular
                        // for exactly one hour.
                        if (minutes == 0) {
                            if (hours == 1) {
                                itemHolder.trackCheckBox.setText(
                                        itemHolder.trackCheckBox
                                                .getContext()
                                                .getString(R.string.label_playlist_track_name_hour, track.getName(), hours)
                                );
                            } else {
                                itemHolder.trackCheckBox.setText(
                                        itemHolder.trackCheckBox
                                                .getContext()
                                                .getString(R.string.label_playlist_track_name_hours, track.getName(), hours)
                                );
                            }
                        } else {
                            itemHolder.trackCheckBox.setText(
                                    itemHolder.trackCheckBox
                                            .getContext()
                                            .getString(R.string.label_playlist_track_name, track.getName(), hours, minutes)
                            );
                        }
                    }
                }
                // a recycled holder still has the listener of the track it showed before
                itemHolder.trackCheckBox.setOnCheckedChangeListener(null);
                itemHolder.trackCheckBox.setChecked(track.isEnabled());
                itemHolder.trackCheckBox.setTag(R.id.tag_track_item, track);
                itemHolder.trackCheckBox.setOnCheckedChangeListener(this);

                // Edit and delete carry the same track tag as the checkbox, so onClick can resolve
                // the row from whichever view was tapped.
                itemHolder.editButton.setTag(R.id.tag_track_item, track);
                itemHolder.deleteButton.setTag(R.id.tag_track_item, track);

                itemHolder.editButton.setOnClickListener(this);
                itemHolder.deleteButton.setOnClickListener(this);

                break;
        }
    }

    @Override
    public int getItemCount() {
        // Editable mode adds one row for the add-track entry; read-only mode counts tracks only.
        return tracks.size() + (editable ? 1: 0);
    }

    /**
     * Swaps in a new list, with null becoming empty, and redraws every row because no
     * finer-grained change is known.
     */
    public void setTracks(List<Track> tracks) {
        this.tracks = tracks == null ? new ArrayList<>(): tracks;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Clicks with no listener are dropped. Add actions need no tag; track actions read the
        // Track stored on the clicked view during binding.
        if (listener != null) {
            Track tag = null;
            switch (v.getId()) {
                case R.id.lAddTrack:
                case R.id.btnAddTrack:
                    listener.onAddTrack();
                    break;
                case R.id.btnAddTheirOwnTrack:
                    listener.onAddOwnTrack();
                    break;
                case R.id.lTrackName:
                    tag = (Track) v.getTag(R.id.tag_track_item);
                    listener.onTrackClick(tag);
                    break;
                default:
                    tag = (Track) v.getTag(R.id.tag_track_item);
                    // Only tagged views reach the edit and delete callbacks; an untagged view with
                    // another id does nothing.
                    if (tag != null) {
                        switch (v.getId()) {
                            case R.id.imgBtnEdit:
                                listener.onTrackSelected(tag);
                                break;
                            case R.id.imgBtnDelete:
                                listener.onTrackRemoved(tag);
                                break;
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Reports the user's toggle with the track tagged on the checkbox; binding sets that tag
        // before attaching this listener.
        Track tag = (Track) buttonView.getTag(R.id.tag_track_item);
        listener.onTrackToggled(tag, isChecked);
    }

    @Override
    public boolean moveItem(int fromPosition, int toPosition) {
        // Adapter position 0 is the add row, so any move from or to it returns false, as does
        // every move in read-only mode. Example: moving from 3 to 1 shifts list index 2 to index
        // 0, then notifies adapter positions 3 and 1.
        if (editable && fromPosition > 0 && toPosition > 0) {
            fromPosition -= 1;
            toPosition -= 1;
            Track track = tracks.get(fromPosition);
            // Removing first and then inserting at the target index leaves the track exactly at
            // toPosition in the new list, whichever direction it moves.
            tracks.remove(fromPosition);
            tracks.add(toPosition, track);
            notifyItemMoved(fromPosition + 1, toPosition + 1);
            return true;
        }
        return false;
    }

    @Override
    public void removeItem(int position) {
        if (editable && position > 0) {
            position -= 1;
            // The track is taken out before the listener hears of it, and the listener gets the
            // list index rather than the adapter position, the same form insertItem takes.
            Track track = tracks.remove(position);
            notifyItemRemoved(position + 1);
            listener.onTrackDismissed(track, position);
        }
    }

    /**
     * Inserts at a list index and notifies that index plus one, the adapter position below the add
     * row; position must lie between 0 and the list size or List.add throws
     * IndexOutOfBoundsException.
     */
    public void insertItem(Track track, int position) {
        tracks.add(position, track);
        notifyItemInserted(position + 1);
    }
}
