/*
 * Loads label groups from a subclass and flattens them into one list of distinct label entries,
 * leaving out excluded ids. It sorts that list by name, ignoring case, and caches it for getItems.
 * loadAsync does this work on a background scheduler once subscribed.
 */
package com.gallavio.client.source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import io.reactivex.Completable;
import io.reactivex.Maybe;

import labelmodel.LabelEntry;
import labelmodel.LabelGroup;

import common.Optional;

import schedulers.AppSchedulers;

public abstract class SortedItemsLoader {

    private Optional<List<LabelEntry>> cachedLabels = Optional.empty();
    private Optional<Vector<LabelGroup>> cachedItems = Optional.empty();
    private final WatchFolderHandler excludedIds;

    public SortedItemsLoader(WatchFolderHandler excludedIds) {
        this.excludedIds = excludedIds;
    }

    private void refreshItems() {
        // A null result from fetchSources leaves cachedItems empty, and refreshCache then keeps
        // the previous label list.
        cachedItems = Optional.ofNullable(fetchSources());
    }

    private void reload() throws Exception {
        refreshItems();
        refreshCache();
    }

    private List loadItems() throws Exception {
        return cachedLabels.map(list -> {
            return identity(list);
        }).orElse(null);
    }

    private static int compareByName(LabelEntry o1, LabelEntry o2) {
        // Ignores case by lower-casing both names before comparing.
        return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
    }

    protected abstract Vector<LabelGroup> fetchSources();

    public List<LabelEntry> getItems() {
        if (cachedLabels.isPresent())
            return cachedLabels.get();
        else
            return new ArrayList<>();
    }

    public Maybe<List<LabelEntry>> loadAsync() {
        return Completable.fromAction(() -> {
            this.reload();
        }).andThen(Maybe.<List<LabelEntry>>fromCallable(() -> {
            return this.loadItems();
        })).subscribeOn(AppSchedulers.background());
    }

    void refreshCache() {
        if (!this.cachedItems.isPresent())
            return;
        List<LabelEntry> cache = new ArrayList<>();
        List<Integer> excludedIds = this.excludedIds.getWatchedBucketIds();
        for (LabelGroup group : this.cachedItems.get()) {
            for (LabelEntry entry : group.getLabels()) {
                // Duplicates are found with contains, which relies on entry equality, and ids
                // returned by getWatchedBucketIds are left out.
                if (!cache.contains(entry) && !excludedIds.contains(entry.getId())) {
                    cache.add(entry);
                }
            }
        }
        Collections.sort(cache, (o1, o2) -> compareByName(o1, o2));
        this.cachedLabels = Optional.of(cache);
    }

    private static List identity(List list) {
        return list;
    }
}
