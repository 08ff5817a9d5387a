/*
 * Builds the quick-filter suggestions offered for a source, each a PendingAction pairing a label
 * and icon with a navigation callback. getSuggestions assembles the list. Every callback opens the
 * same filtered source screen with an input map holding the source id plus one filter key.
 * Subclasses supply only the icon per Type.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.AbstractSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class TypeSelectionViewController {


    /**
     * Each constant's string is passed as the fallback argument when the "search_suggestion_type"
     * message is looked up for the suggestion label.
     */
    public enum Type {
        VIDEO("video"),
        FAVORITE("favorite"),
        SHARED("shared");

        final String string;

        Type(final String string) {
            this.string = string;
        }
    }

    /**
     * The label and icon are fixed when the suggestion is created; the source is captured and used
     * only when the action runs.
     */
    private PendingAction createFavoriteSuggestion(final AbstractSource source) {
        final PendingAction favorite = new PendingAction(Controller.getInstance().getSourceManager().getMessageWithFallback("search_suggestion_type", Type.FAVORITE.string), getIconForType(Type.FAVORITE));
        favorite.setAction(() -> openFavorites(source));
        return favorite;
    }

    /**
     * Produces one suggestion per extensions filter, in the order the source returns them, using
     * the filter's own name and icon; if there are no filters the result is empty.
     */
    private Collection<PendingAction> createFilterSuggestions(final AbstractSource source) {
        final List<PendingAction> availableActions = new ArrayList<>();
        for (final ExtensionsFilter filter : source.getExtensionsFilters()) {
            final PendingAction requestersAction = new PendingAction(filter.getVisibleName(), filter.getIconId());
            requestersAction.setAction(() -> openExtension(source, filter));
            availableActions.add(requestersAction);
        }
        return availableActions;
    }

    private PendingAction createSharedSuggestion(final AbstractSource source) {
        final PendingAction shared = new PendingAction(Controller.getInstance().getSourceManager().getMessageWithFallback("search_suggestion_type", Type.SHARED.string), getIconForType(Type.SHARED));
        shared.setAction(() -> openShared(source));
        return shared;
    }

    private PendingAction createVideoSuggestion(final AbstractSource source) {
        final PendingAction video = new PendingAction(Controller.getInstance().getSourceManager().getMessageWithFallback("search_suggestion_type", Type.VIDEO.string), getIconForType(Type.VIDEO));
        video.setAction(() -> openVideos(source));
        return video;
    }

    protected abstract int getIconForType(final Type type);

    /**
     * Puts "_sourceId" and "_favorite" into the map; the sibling open methods differ only in the
     * second key ("_extensions", "_shared" or "_mediaType").
     */
    private static void openFavorites(final AbstractSource source) {
        final Map<String, Object> inputdata = new HashMap<>();

        inputdata.put("_sourceId", source.getId());
        inputdata.put("_favorite", true);

        Controller.getInstance().getSyncManager().showScreenWithData(Controller.ScreenID.SOURCE_FILTERED_VIEW_SCREEN_ID, inputdata);
    }

    private static void openExtension(final AbstractSource source, final ExtensionsFilter filter) {
        final Map<String, Object> inputdata = new HashMap<>();

        inputdata.put("_sourceId", source.getId());
        inputdata.put("_extensions", filter);

        Controller.getInstance().getSyncManager().showScreenWithData(Controller.ScreenID.SOURCE_FILTERED_VIEW_SCREEN_ID, inputdata);
    }

    private static void openShared(final AbstractSource source) {
        final Map<String, Object> inputdata = new HashMap<>();

        inputdata.put("_sourceId", source.getId());
        inputdata.put("_shared", true);

        Controller.getInstance().getSyncManager().showScreenWithData(Controller.ScreenID.SOURCE_FILTERED_VIEW_SCREEN_ID, inputdata);
    }

    private static void openVideos(final AbstractSource source) {
        final Map<String, Object> inputdata = new HashMap<>();

        inputdata.put("_sourceId", source.getId());
        inputdata.put("_mediaType", "video");

        Controller.getInstance().getSyncManager().showScreenWithData(Controller.ScreenID.SOURCE_FILTERED_VIEW_SCREEN_ID, inputdata);
    }

    /**
     * A null source returns an empty list. Otherwise favorites come first, shared is omitted for
     * id 512, video is added only for id 2048, and filter suggestions go last. For example, id
     * 2048 gives favorite, shared, video, then filters, while id 512 gives favorite, then filters.
     */
    public List<PendingAction> getSuggestions(final AbstractSource source) {
        final List<PendingAction> suggestions = new ArrayList<>();

        if (source == null) {
            return suggestions;
        }

        suggestions.add(createFavoriteSuggestion(source));

        if (source.getId() != 512) {
            suggestions.add(createSharedSuggestion(source));
        }

        if (source.getId() == 2048) {
            suggestions.add(createVideoSuggestion(source));
        }

        suggestions.addAll(createFilterSuggestions(source));
        return suggestions;
    }
}
