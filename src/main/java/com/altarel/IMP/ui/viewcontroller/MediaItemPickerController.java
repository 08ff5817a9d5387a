/*
 * Shows a modal list of library media items with a check marker on each row, and reports which
 * items the user left checked. presentWithItems seeds the initial and checked sets from the
 * caller's list, starts a background query and shows the modal. When the query returns,
 * populateItems inflates one row per item into itemContainer and tags each row with its MediaItem.
 * Marker taps flip membership in checkedItems. Done builds a title-sorted list and the unchanged
 * flag before clearState nulls the sets and the modal is dismissed with 1, while Close dismisses
 * with 0 without computing them; callers read getSortedChecked and isUnchanged afterwards.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringResIds;

import com.altarel.IMP.medialibrary.EntityKey;
import com.altarel.IMP.medialibrary.GroupQuery;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaSortOrder;
import com.altarel.IMP.ui.view.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaItemPickerController extends ViewController implements View.OnClickListener {
    private List<MediaItem> items = new ArrayList<MediaItem>();
    /**
     * Items checked when the picker opened; compared against checkedItems on Done and used to pick
     * each row's starting marker.
     */
    private Set<MediaItem> initialSelection = new HashSet<MediaItem>();
    /**
     * Current checked set, edited by toggleItem; it becomes null after clearState, so it is only
     * valid while the modal is open.
     */
    private Set<MediaItem> checkedItems = new HashSet<MediaItem>();
    private List<MediaItem> sortedChecked = new ArrayList<MediaItem>();
    /**
     * True when no item outside the initial selection ended up checked; set only by
     * updateSortedSelection.
     */
    private boolean unchanged = false;

    private ImageButton closeButton;
    private Button doneButton;
    private ViewGroup itemContainer;

    public MediaItemPickerController() {
        setModalWidth(0.65f, 1);
        setModalHeight(0.50f, 2);
    }

    private void populateItems() {
        for (MediaItem item : items) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View itemView = inflater.inflate(LayoutIds.mediaPickerItem, null);
            itemView.setTag(item);

            ImageView artwork = (ImageView)itemView.findViewById(ResourceIds.artwork);
            artwork.setContentMode(2);
            if (item.getArtworkURL() != null) {
                artwork.setImageURL(item.getArtworkURL());
            }
            artwork.setPlaceholderImage(PlaceholderFactory.getPlaceholderImage());
            artwork.setPlaceholderBackgroundColor(PlaceholderFactory.getPlaceholderColor(System.currentTimeMillis()));

            TextView titleText = (TextView)itemView.findViewById(ResourceIds.title);
            titleText.setText(item.getTitle());

            TextView artistText = (TextView)itemView.findViewById(ResourceIds.artist);
            artistText.setText(item.getArtist());

            TextView unselectMarker = (TextView)itemView.findViewById(ResourceIds.uncheckedMarker);
            unselectMarker.setOnClickListener(this);

            TextView selectMarker = (TextView)itemView.findViewById(ResourceIds.checkedMarker);
            selectMarker.setOnClickListener(this);

            // Rows start with the marker matching the caller's initial selection, and checkedItems
            // was seeded with the same items, so the first tap on such a row unchecks it.
            if (initialSelection.contains(item)) {
                showCheckState(true, unselectMarker, selectMarker);
            }
            else {
                showCheckState(false, unselectMarker, selectMarker);
            }

            itemView.setTag(item);
            itemContainer.addView(itemView);
        }
    }

    /**
     * The query runs off the UI thread. onPostExecute replaces items and builds the rows on the UI
     * thread, unless Close or Done has already cleared the state.
     */
    private AsyncTask<Void, Void, List<MediaItem>> createLoadTask() {
        return new AsyncTask<Void, Void, List<MediaItem>>() {
            @Override
            protected List<MediaItem> doInBackground(Void... params) {
                // Keeps only items matching both filters, ordered on the title property.
                GroupQuery query = new GroupQuery(0);

                query.addFilter(new EntityKey(1,
                        MediaItem.mediaType,
                        8));

                query.addFilter(new EntityKey(247,
                        MediaItem.localFileLocation,
                        8));

                query.setSortOrder(new MediaSortOrder(MediaEntity.PROPERTY_TITLE, true));

                return MediaLibrary.getInstance().queryItems(query);
            }

            @Override
            protected void onPostExecute(List<MediaItem> result) {
                // clearState sets items to null on Close or Done, so a query that finishes after
                // dismissal builds no rows.
                if (items == null) {
                    return;
                }
                items.clear();
                items.addAll(result);
                populateItems();
            }
        };
    }

    private void updateSortedSelection() {
        // When the checked set equals the initial one, this returns without touching sortedChecked
        // or unchanged, leaving them at their earlier values.
        if (checkedItems.equals(initialSelection))
            return;

        Set<MediaItem> keptItems = new HashSet<MediaItem>(initialSelection);
        keptItems.retainAll(checkedItems);
        // keptItems is the intersection, so this is true exactly when every checked item was
        // already in the initial set. Example: initial {A, B} with checked {A} gives true; checked
        // {A, C} keeps {A} and gives false.
        unchanged = keptItems.equals(checkedItems);

        sortedChecked = new ArrayList<MediaItem>(checkedItems);
        // Orders by lower-cased title, so capitalisation does not affect placement; every checked
        // item needs a non-null title.
        Collections.sort(sortedChecked, new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem left, MediaItem right) {
                String leftName = left.getTitle().toLowerCase();
                String rightName = right.getTitle().toLowerCase();
                return leftName.compareTo(rightName);
            }
        });
    }

    private void clearState() {
        if (items != null) {
            items.clear();
            items = null;
        }

        if (initialSelection != null) {
            initialSelection.clear();
            initialSelection = null;
        }

        if (checkedItems != null) {
            checkedItems.clear();
            checkedItems = null;
        }
    }

    /**
     * Called with the tapped marker; relies on the marker's direct parent being the row root,
     * which holds the MediaItem tag and both markers.
     */
    private void toggleItem(View itemView) {
        ViewGroup container = (ViewGroup)itemView.getParent();

        TextView unselectMarker = (TextView)container.findViewById(ResourceIds.uncheckedMarker);
        TextView selectMarker = (TextView)container.findViewById(ResourceIds.checkedMarker);

        MediaItem item = (MediaItem)container.getTag();

        // Decides from the set rather than from the visible marker, so checkedItems stays the
        // source of truth for each row.
        boolean newState = !checkedItems.contains(item);
        if (newState)
            checkedItems.add(item);
        else
            checkedItems.remove(item);

        showCheckState(newState, unselectMarker, selectMarker);
    }

    private void showCheckState(boolean checked, View unselectMarker, View selectMarker) {
        if (checked) {
            selectMarker.setVisibility(View.VISIBLE);
            unselectMarker.setVisibility(View.GONE);
        }
        else {
            selectMarker.setVisibility(View.GONE);
            unselectMarker.setVisibility(View.VISIBLE);
        }
    }

    public List<MediaItem> getSortedChecked() {
        return sortedChecked;
    }

    public boolean isUnchanged() {
        return unchanged;
    }

    @Override
    public void onClick(View v) {
        // Close discards the selection: sortedChecked and unchanged keep whatever values they
        // already had.
        if (closeButton == v) {
            clearState();
            dismiss(0);
        }
        else if (doneButton == v) {
            // Results must be computed before clearState, which nulls the initial and checked
            // sets.
            updateSortedSelection();
            clearState();
            dismiss(1);
        }
        else {
            toggleItem(v);
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.mediaPicker, container, false);

        closeButton = (ImageButton)view.findViewById(ResourceIds.closeButton);
        closeButton.setOnClickListener(this);

        TextView titleText = (TextView)view.findViewById(ResourceIds.title);
        titleText.setText(StringResIds.pickerTitle);

        doneButton = (Button)view.findViewById(ResourceIds.doneButton);
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setText(StringResIds.pickerDone);
        doneButton.setOnClickListener(this);

        itemContainer = (ViewGroup)view.findViewById(ResourceIds.itemContainer);

        return view;
    }

    public void presentWithItems(List<MediaItem> selectedItems,
            PresentationCompletionHandler completion) {
        // A null list is treated as an empty initial selection, and checkedItems stays empty.
        if (selectedItems != null) {
            initialSelection = new HashSet<MediaItem>(selectedItems);
            checkedItems.addAll(initialSelection);
        }
        else {
            initialSelection = new HashSet<MediaItem>();
        }

        // The query starts before the modal is shown; rows appear only when onPostExecute runs.
        AsyncTask<Void, Void, List<MediaItem>> task = createLoadTask();
        task.execute();

        showModal(completion);
    }
}
