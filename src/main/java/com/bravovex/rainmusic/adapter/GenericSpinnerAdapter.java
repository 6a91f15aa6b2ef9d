/*
 * Backs a Spinner with a list of items of any type, showing each one as text in a TextView and
 * hiding one hint position from the drop-down list. getView and getDropDownView both bind text
 * through createViewFromResource, using one layout for the closed Spinner and another for
 * drop-down rows. setItems replaces the list and tells the Spinner to redraw.
 */
package com.bravovex.rainmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class GenericSpinnerAdapter<T> extends BaseAdapter {

    /**
     * Position of the hint entry; it still appears in the closed Spinner but not in the drop-down.
     */
    private final int hintPosition;
    private List<T> items = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;
    private final int layoutResource;
    private final int textViewId;
    private final int dropDownResource;

    public GenericSpinnerAdapter(Context context, int layoutResource, int dropDownResource, int textViewId, int hintPosition) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.layoutResource = layoutResource;
        this.textViewId = textViewId;
        this.dropDownResource = dropDownResource;
        this.hintPosition = hintPosition;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        // The hint entry is hidden from the drop-down list.
        if (position == hintPosition || position == -1) {
            // A new, zero-height, GONE TextView is built here and the recycled view is not reused,
            // so the hidden row takes up no space.
            TextView textView = new TextView(context);
            textView.setVisibility(View.GONE);
            view = textView;
            textView.setHeight(0);
        } else {
            view = createViewFromResource(position, view, parent, dropDownResource);
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (hintPosition == position) {
            return 0;
        }
        return 1;
    }


    private View createViewFromResource(int position, View convertView, ViewGroup parent,
                                        int resource) {
        View view;
        TextView text;

        try {
            // A recycled view is reused only if it contains the target TextView; otherwise the
            // layout is inflated fresh.
            if (convertView == null || convertView.findViewById(textViewId) == null) {
                view = inflater.inflate(resource, parent, false);
            } else {
                view = convertView;
            }

            // An id of 0 means the layout's root view is itself the TextView.
            if (textViewId == 0) {
                text = (TextView) view;
            } else {
                text = (TextView) view.findViewById(textViewId);
            }
        } catch (ClassCastException e) {
            throw new IllegalStateException("BaseSpinnerAdapter requires the resource ID to be a TextView", e);

        }

        T item = getItem(position);
        // CharSequence items are set as they are, so any styled spans are kept; other items are
        // shown through toString().
        if (item instanceof CharSequence) {
            text.setText((CharSequence)item);
        } else {
            text.setText(item.toString());
        }

        return view;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        return createViewFromResource(position, view, parent, layoutResource);
    }


    public void setItems(List<T> items) {
        // The caller's list is kept, not copied, and a null list becomes an empty one, so getCount
        // returns 0.
        this.items = items;
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        notifyDataSetChanged();
    }
}
