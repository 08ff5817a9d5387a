/*
 * Presents several child adapters as one RecyclerView list, placing the items of the enabled
 * children end to end in registration order. A flat position is mapped to a child and a local
 * position by walking the enabled entries and subtracting each one's item count. View holders are
 * created by the enabled child that declares the requested view type, and are bound by the child
 * that owns the position. Children join through registerAdapter or addAdapter, which also
 * subscribe to their full data changes. Enabling or disabling a child drops the cached list of
 * active children and refreshes the whole list.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Combines several child adapters, each of which can be enabled or disabled,
 * into a single list. Sections are provided by the child adapters.
 */
public class CompositeAdapter extends RecyclerView.Adapter implements SectionProvider {

    /**
     * Holds the registration order, the enabled flags and the view-type lookup that every
     * position, creation and binding method below relies on.
     */
    private final AdapterRegistry registry = new AdapterRegistry();


    public CompositeAdapter() {
        // Ids come from the children's getItemId, so with stable ids the ids of all enabled
        // children together should each name a single item.
        setHasStableIds(true);
    }

    /**
     * Propagates the data changes of a child adapter.
     */
    private class AdapterObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            // A child's full change becomes a full change of the combined list, since a child's
            // item count moves every later flat position.
            CompositeAdapter.this.notifyDataSetChanged();
        }
    }


    /**
     * Wrap the adapter with the enable information.
     */
    private static class AdapterEntry {

        private final CompositeAdapter.ChildAdapter adapter;
        /**
         * Mutable so setEnabled can flip it in place; every change must also drop the registry's
         * cached list of enabled adapters.
         */
        private boolean enabled;


        AdapterEntry(CompositeAdapter.ChildAdapter adapter, boolean enabled) {
            this.adapter = adapter;
            this.enabled = enabled;
        }
    }

    private String describeKeys(ViewTypeSet viewTypeSet) {
        // Lists the names of the view types, not their integer values.
        return viewTypeSet.viewTypes.keySet().toString();
    }

    private List<ChildAdapter> getActiveAdapters(){
        return registry.getEnabledAdapters();
    }

    // Reports a view type that no enabled adapter can create.
    private void logUnknownViewType(int viewType){
        final String message1 = "Looking for viewType: " + viewType;
        String message2 = "Active View Types: ";
        String message3 = "Supported View Types: ";
        // Every registered set goes into the supported list, and only sets of enabled entries go
        // into the active list, so the report shows whether the type is missing entirely or
        // belongs to a disabled child.
        for(Map.Entry<ViewTypeSet, AdapterEntry> entry : registry.getTypeMap().entrySet()){
            message3 += describeKeys(entry.getKey()) + ",";
            if(entry.getValue().enabled){
                message2 += describeKeys(entry.getKey()) + ",";
            }
        }
        // Recorded as a non-fatal exception; the caller still returns a placeholder holder, so the
        // list keeps working.
        FirebaseCrashlytics.getInstance().recordException(new RuntimeException(message1 + " " + message3 + " " + message2));
    }

    public void setColumnCount(int columns) {
        // Disabled entries are updated too, so a mosaic child already has the current count when
        // it is enabled again.
        for (AdapterEntry adapterEntry : registry.getEntries()) {
            if(adapterEntry.adapter instanceof MosaicMetadataAdapter) {
                MosaicMetadataAdapter adapter = (MosaicMetadataAdapter) adapterEntry.adapter;
                adapter.setColumnCount(columns);
            }
        }
    }


    @Override
    public SectionProvider.Section2 sectionAt(int position) {

        for (ChildAdapter adapter : getActiveAdapters()) {
            int itemCount = adapter.getItemCount();
            // Example: children with 3 and 5 items and position 4. The first child has only 3, so
            // position becomes 1 and the second child's section at 1 is returned. A negative
            // position never matches and ends with null.
            if (position >= 0 && itemCount > 0) {
                if (position < itemCount) {
                    if (adapter instanceof SectionProvider) {
                        return ((SectionProvider)adapter).sectionAt(position);
                    } else {
                        // A position inside a child that provides no sections yields null rather
                        // than moving on to a later child.
                        return null;
                    }
                } else {
                    position -= itemCount;
                }
            }
        }

        return null;
    }


    /**
     * Base class of the adapters combined by this adapter.
     */
    public static abstract class ChildAdapter<VH extends RecyclerView.ViewHolder> extends SelectableAdapter<VH> {

        public int cachedPosition = -1;

        public abstract ViewTypeSet getViewTypes();

    }



    public static class ViewTypeSet {

        private final Map<String, Integer> viewTypes;

        public ViewTypeSet(Map<String, Integer> viewTypes) {
            this.viewTypes = viewTypes;
        }

        public boolean hasViewType(int viewType){
            for(Map.Entry<String, Integer> entry : viewTypes.entrySet()) {
                // The stored Integer is unboxed, so the values compare numerically; the scan is
                // linear in the number of names.
                if(entry.getValue() == viewType) {
                    return true;
                }
            }

            return false;
        }
    }


    /**
     * Keeps the adapter entries and the map from view types to entries.
     */
    private static class AdapterRegistry {

        /**
         * Null means stale; getEnabledAdapters rebuilds it on its next call from entries, in
         * registration order.
         */
        private ArrayList<ChildAdapter> cachedAdapters; // Cached adapters for faster retrieval.
        private final ArrayList<AdapterEntry> entries;
        private final Map<CompositeAdapter.ViewTypeSet, AdapterEntry> typeMap;

        private AdapterRegistry() {
            this.entries = new ArrayList<>();
            this.typeMap = new HashMap<>();
        }

        private void addEntry(ChildAdapter adapter) {
            // New entries always start enabled; addAdapter may switch them off right afterwards.
            final AdapterEntry entry = new AdapterEntry(adapter, true);
            // Keyed by the ViewTypeSet object the child returns; a later child with the same key
            // replaces the earlier mapping, though both stay in entries.
            typeMap.put(adapter.getViewTypes(), entry);
            entries.add(entry);
            cachedAdapters = null; // invalidate the cached list.
        }

        private List<ChildAdapter> getEnabledAdapters() {

            if (cachedAdapters == null) {
                cachedAdapters = new ArrayList<>();
                for (AdapterEntry entry : entries) {
                    if(entry.enabled) {
                        cachedAdapters.add(entry.adapter);
                    }
                }
            }

            // Returns the cached list itself, so callers should only read it.
            return cachedAdapters;
        }

        private List<AdapterEntry> getEntries() {
            return entries;
        }

        public Map<CompositeAdapter.ViewTypeSet, AdapterEntry> getTypeMap() {
            return typeMap;
        }

        private boolean isEnabled(RecyclerView.Adapter adapter) {

            for (AdapterEntry adapterEntry : entries) {
                if(adapterEntry.adapter.equals(adapter)) {
                    return adapterEntry.enabled;
                }
            }

            // Adapters that were never registered count as disabled.
            return false;
        }

        private void setEnabled(RecyclerView.Adapter adapter, boolean isEnabled) {

            for (AdapterEntry adapterEntry : entries) {
                if(adapterEntry.adapter.equals(adapter)) {
                    adapterEntry.enabled = isEnabled;
                    cachedAdapters = null; // invalidate the cached list.
                    // Stops at the first match; an unregistered adapter changes nothing and leaves
                    // the cache intact.
                    break;
                }
            }
        }
    }

    public void registerAdapter(ChildAdapter adapter) {
        registry.addEntry(adapter);
        adapter.registerAdapterDataObserver(new AdapterObserver());
    }

    public void addAdapter(ChildAdapter adapter, boolean enabled) {
        registerAdapter(adapter);
        // The enabled flag is applied after registration, and no refresh is sent here.
        registry.setEnabled(adapter, enabled);
    }

    /** True when the child adapter has items and every one of them is selected. */
    public boolean isAllSelected(ChildAdapter adapter) {
        // An empty child is never reported as all-selected, so 0 of 0 gives false.
        return adapter.getItemCount() > 0 && adapter.getSelectedCount() == adapter.getItemCount();
    }

    /** Selects every item of the child adapter, or clears its selection. */
    public void setAllSelected(ChildAdapter adapter, boolean selected) {
        if (!selected) {
            adapter.clearSelection();
        } else {
            // Only unselected ids are toggled, so items that are already selected stay selected.
            for (int i = 0; i < adapter.getItemCount(); i++) {
                long id = adapter.getItemId(i);
                if (!adapter.isSelected(id)) {
                    adapter.toggleSelection(id);
                }
            }
        }
        // Refreshes the whole combined list, not only the child's range.
        notifyDataSetChanged();
    }

    public boolean containsAdapter(ChildAdapter adapter) {
        // True only for a registered child that is currently enabled.
        return registry.isEnabled(adapter);
    }

    @Override
    public int getItemCount() {
        int count = 0;

        for (ChildAdapter adapter : getActiveAdapters()) {
            count += adapter.getItemCount();
        }
        return count;
    }


    @Override
    public long getItemId(int position) {
        for (ChildAdapter adapter : getActiveAdapters()) {
            int itemCount = adapter.getItemCount();
            // Same walk as sectionAt; a negative position or one past the end gives -1.
            if (position >= 0 && itemCount > 0) {
                if (position < itemCount) {
                    return adapter.getItemId(position);
                }
                position -= itemCount;
            }
        }

        return -1;
    }


    @Override
    public final int getItemViewType(int position) {
        // Unlike getItemId there is no end check here: a position past the last item falls through
        // to view type 0.
        for (AdapterEntry adapterEntry : registry.getEntries()) {
            if(adapterEntry.enabled) {
                int itemCount = adapterEntry.adapter.getItemCount();
                if (position < itemCount) {
                    return adapterEntry.adapter.getItemViewType(position);
                }

                position -= itemCount;
            }
        }

        return 0;
    }

    public void setAdapterEnabled(ChildAdapter adapter, boolean enabled) {
        registry.setEnabled(adapter, enabled);
        notifyDataSetChanged();
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Every child is told, including disabled ones, so each is attached by the time it is
        // enabled.
        for (AdapterEntry entry : registry.getEntries()) {
            entry.adapter.onAttachedToRecyclerView(recyclerView);
        }
    }


    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // Placeholder holders made by onCreateViewHolder belong to no child and are left unbound.
        if(viewHolder instanceof EmptyViewHolder) {
            return;
        }

        for (AdapterEntry entry : registry.getEntries()) {

            if(!entry.enabled) {
                continue;
            }

            int count = entry.adapter.getItemCount();
            if (position < count) {

                // A holder whose view type the owning child does not declare is left unbound, and
                // the search stops in either case.
                if(entry.adapter.getViewTypes().hasViewType(viewHolder.getItemViewType())) {
                    entry.adapter.onBindViewHolder(viewHolder, position);
                    break;
                }

                break;
            } else {
                position -= count;
            }
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // The map is a HashMap, so when several enabled children declare the same view type, which
        // of them creates the holder is not fixed.
        for (Map.Entry<ViewTypeSet, AdapterEntry> entry : registry.getTypeMap().entrySet()) {
            if (entry.getKey().hasViewType(viewType)) {
                AdapterEntry adapterEntry = entry.getValue();
                if(adapterEntry.enabled){
                    return adapterEntry.adapter.onCreateViewHolder(viewGroup, viewType);
                }
            }
        }

        // No enabled child declares this type: the type is reported and a blank view is returned,
        // so RecyclerView still gets a holder.
        logUnknownViewType(viewType);
        return new EmptyViewHolder(viewGroup.getContext());
    }


    private static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(Context context) {
            super(new View(context));
        }
    }


    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Mirrors onAttachedToRecyclerView and reaches every child, enabled or not.
        for (AdapterEntry entry : registry.getEntries()) {
            entry.adapter.onDetachedFromRecyclerView(recyclerView);
        }
    }



}
