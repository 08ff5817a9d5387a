/*
 * Holds the sources a client builds through SourceFactory, in a list and in a map keyed by id,
 * alongside the local family source and the folders source. setController must be called before
 * initLocalSource, initFileSource or addSource, since each passes the controller to the new
 * source. The query methods filter the registered sources by enabled flag and sync source and
 * return them through SortedEnumeration, which yields them in ascending source type order.
 */
package app.sync.refresh;

import app.family.storage.FamilyPlugin;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.android.source.media.AbstractMediaSource;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.SourceFactory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Keeps the sources registered by the client, indexed by id.
 *
 */
public class SourceRegistry {

    /**
     * Holds every source added through addSource plus the local source under id 1024; the folders
     * source is never put here.
     */
    protected final Hashtable<Integer, RefreshablePlugin> sourcesById;

    /**
     * Only sources from addSource are listed here, so the local and folders sources are missing
     * from the registered and active enumerations.
     */
    protected final Vector<AbstractSource> sources;

    private final SourceFactory sourceFactory;

    private FoldersPlugin fileSource;
    protected FamilyPlugin localSource;

    private Controller controller;

    public SourceRegistry(SourceFactory sourceFactory) {
        this.sourcesById = new Hashtable<Integer, RefreshablePlugin>();
        this.sources = new Vector<AbstractSource>();
        this.sourceFactory = sourceFactory;
    }

    protected FamilyPlugin createLocalSource() {
        return new FamilyPlugin(controller);
    }

    protected FoldersPlugin createFileSource() {
        return new FoldersPlugin(controller);
    }

    public Enumeration<AbstractSource> getEnabledSources() {
        Vector<AbstractSource> enabledSources = new Vector<AbstractSource>();
        for (AbstractSource source : sources) {
            // Requires both an enabled config and a sync source; disabled sources are kept in the
            // registry but skipped here.
            if (source.getConfig().isEnabled() && source.hasSyncSource()) {
                enabledSources.add(source);
            }
        }
        return new SortedEnumeration<AbstractSource>(enabledSources);
    }

    public FamilyPlugin getLocalSource() {
        return localSource;
    }

    public FoldersPlugin getFileSource() {
        return fileSource;
    }

    public ArrayList<Integer> getEnabledSourceIds() {
        Enumeration<RefreshablePlugin> sources = getAllSources();
        ArrayList<Integer> sourceIds = new ArrayList<Integer>();

        while(sources.hasMoreElements()) {
            RefreshablePlugin s = sources.nextElement();
            // getAllSources has already filtered on enabled and sync source, so the extra
            // isSyncable check further narrows the result.
            if (s.getConfig().isEnabled() && s.isSyncable()) {
                sourceIds.add(Integer.valueOf(s.getId()));
            }
        }
        return sourceIds;
    }

    public List<RefreshablePlugin> getEnabledSourceList() {
        Enumeration<RefreshablePlugin> sources = getAllSources();
        List<RefreshablePlugin> enabledSourceList = new ArrayList<RefreshablePlugin>();
        RefreshablePlugin s;

        while(sources.hasMoreElements()) {
            s = (RefreshablePlugin) sources.nextElement();
            if (s.getConfig().isEnabled() && s.isSyncable()) {
                enabledSourceList.add(s);
            }
        }
        return enabledSourceList;
    }

    public List<RefreshablePlugin> getMediaRefreshablePlugins() {
        List<RefreshablePlugin> plugins = new ArrayList<RefreshablePlugin>();
        for (Enumeration<RefreshablePlugin> e = getAllSources(); e.hasMoreElements(); ) {
            RefreshablePlugin plugin = e.nextElement();
            // Only sources that getAllSources returned are tested, so disabled media sources are
            // not included.
            if (plugin instanceof AbstractMediaSource) {
                plugins.add(plugin);
            }
        }
        return plugins;
    }

    public RefreshablePlugin getSourceById(int sourceId) {
        // Returns null for an id that was never registered.
        return sourcesById.get(sourceId);
    }

    /** The main media source (id 2048) that items are fetched through. */
    public RefreshablePlugin getTransport() {
        return getSourceById(2048);
    }

    public Enumeration<RefreshablePlugin> getAllSources() {

        // Same filter as getEnabledSources, with the local source added whenever the family helper
        // reports a family.
        Vector v = new Vector<RefreshablePlugin>();
        Enumeration<AbstractSource> e = getRegisteredSources();
        AbstractSource source = null;
        while (e.hasMoreElements()) {
            source = e.nextElement();
            if (source.getConfig().isEnabled() && source.hasSyncSource()) {
                v.add(source);
            }
        }

        if(FamilyHelper.getInstance().hasFamily()){
            v.add(localSource);
        }

        return new SortedEnumeration<RefreshablePlugin>(v);
    }

    public Enumeration<AbstractSource> getRegisteredSources() {

        // The copy means that a source added later does not change an enumeration already handed
        // out; disabled sources are included.
        Vector<AbstractSource> s = new Vector<AbstractSource>(sources);
        return s.elements();
    }

    public AbstractSource getSyncSource(int sourceId){

        AbstractSource source = null;

        RefreshablePlugin temp = sourcesById.get(sourceId);
        // Yields null both for unknown ids and for registered entries that are not an
        // AbstractSource.
        if(temp instanceof AbstractSource){
            source = (AbstractSource)temp;
        }

        return source;
    }

    public Enumeration<AbstractSource> getActiveSources() {
        Vector<AbstractSource> activeSources = new Vector<AbstractSource>();
        for (AbstractSource source : sources) {
            // Unlike getEnabledSources, the enabled flag is not checked here.
            if (source.hasSyncSource()) {
                activeSources.add(source);
            }
        }
        return new SortedEnumeration<AbstractSource>(activeSources);
    }

    /**
     * Sorts a snapshot of the given items once at construction, then hands them out from the end
     * of the sorted list. The sort puts higher source types first, so reading backwards gives
     * ascending type: types 2048, 256, 1024 sort to 2048, 1024, 256 and come out as 256, 1024,
     * 2048.
     */
    private class SortedEnumeration<E> implements Enumeration<E> {

        private final Vector<E> items;
        private int index;
        private final Vector<E> sorted;

        public SortedEnumeration(Vector<E> items) {
            this.items = items;
            // Starts at the last sorted element; with an empty input it is -1, so hasMoreElements
            // is false at once.
            this.index = items.size() - 1;
            sorted = new Vector<E>();
            sort();
        }

        private void sort() {
            int n = items.size();
            sorted.addAll(items);

            // Bubble sort that swaps only when the left type is lower, so equal types keep their
            // input order and are then returned in reverse by the backward walk.
            for (int i = 1; i < n; ++i) {
                for(int k = 0; k < n-i; k++){
                    // Every element must be a RefreshablePlugin, otherwise this cast throws
                    // ClassCastException.
                    RefreshablePlugin a = (RefreshablePlugin)sorted.get(k);
                    RefreshablePlugin b = (RefreshablePlugin)sorted.get(k+1);
                    if(a.getSourceType() < b.getSourceType()){
                        Object temp = sorted.elementAt(k);
                        sorted.setElementAt(sorted.elementAt(k+1), k);
                        sorted.setElementAt((E) temp, k+1);
                    }
                }
            }
        }

        @Override
        public boolean hasMoreElements() {
            return index >= 0;
        }

        @Override
        public E nextElement() {
            // Calling this after hasMoreElements returns false asks for index -1, and
            // Vector.elementAt throws ArrayIndexOutOfBoundsException.
            E item = sorted.elementAt(index);
            --index;
            return item;
        }
    };

    /**
     * Resets the sync state of all sources.
     */
    public void reset() {
        if (getFileSource() != null) {
            getFileSource().resetSource();
        }

        if(getLocalSource() != null) {
            getLocalSource().resetAll();
        }

        Enumeration<AbstractSource> sources = getRegisteredSources();
        AbstractSource source;

        while (sources.hasMoreElements()) {
            source = sources.nextElement();
            if (source != null) {
                source.resetSyncState();

                if (source.getConfig() != null) {
                    // The setter marks each config dirty, so the reset end time is persisted only
                    // by a later storeConfig call.
                    source.getConfig().setLastSyncEndTime(-1);
                }
            }
        }
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    public FamilyPlugin initLocalSource() {
        localSource = createLocalSource();
        localSource.initialize();
        // Registered only in the id map, so it is found by id and through getAllSources, but not
        // through getRegisteredSources.
        sourcesById.put(1024, localSource);
        return localSource;
    }

    public FoldersPlugin initFileSource() {
        // Not put in either collection, so it is reachable only through getFileSource.
        fileSource = createFileSource();
        return fileSource;
    }

    public void addSource(int sourceId) {
        AbstractSource source = sourceFactory.createSource(sourceId);
        source.initialize(controller);
        sources.add(source);
        // Adding an id twice replaces the map entry while the list keeps both sources.
        sourcesById.put(sourceId, source);
    }

    public static String typeName(int sourceType) {
        switch (sourceType) {
            case 1024:
                return "family";
            case 2048:
                return "gallery";
            case 256:
                return "files";
            case 512:
                return "music";
            // Any type without a case, including 0, maps to "Unknown".
            default:
                return "Unknown";
        }
    }
}
