/*
 * Records which notification trigger types have been discarded, holding them in a map from type to
 * flag and persisting the whole map as one JSON string under a store key. Each change (discard,
 * restore, reset) writes the full map back at once, while construction and getDiscardedFeatures
 * reload it from the store. Subclasses can point the same logic at another key by overriding
 * getStoreKey.
 */
package com.gallavio.dal;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationTriggerFactory;
import com.gallavio.json.JsonParserImpl;

import app.store.Store;

import java.util.HashMap;

public class DiscardedFeatureRepository {
    private static final String STORE_KEY = "DiscardedFeatureRepositorySTORE_KEY";


    private static DiscardedFeatureRepository instance;

    private HashMap<NotificationTriggerFactory.Type, Boolean> discardedFeatures;

    private Store store;

    protected DiscardedFeatureRepository() {
        this(Controller.getInstance().getNotifier());
    }

    /**
     * Loading runs inside this constructor, so a new instance starts from the last saved map, and
     * an override of getStoreKey is called before a subclass's own fields are set.
     */
    protected DiscardedFeatureRepository(Store store) {
        this.store = store;
        this.discardedFeatures = new HashMap<NotificationTriggerFactory.Type, Boolean>();
        loadDiscardedFeatures();
    }

    public static DiscardedFeatureRepository getInstance() {
        if(instance == null) {
            instance = new DiscardedFeatureRepository();
        }
        return instance;
    }

    public void reset() {
        discardedFeatures = new HashMap<NotificationTriggerFactory.Type, Boolean>();
        saveDiscardedFeatures();
    }

    public void discardFeature(NotificationTriggerFactory.Type featureType) {
        discardedFeatures.put(featureType, true);
        saveDiscardedFeatures();
    }

    public HashMap<NotificationTriggerFactory.Type, Boolean> getDiscardedFeatures() {
        loadDiscardedFeatures();
        return this.discardedFeatures;
    }

    /**
     * Answers from the in-memory map without reloading; a type that was never discarded, or was
     * restored, yields false.
     */
    public boolean isDiscarded(NotificationTriggerFactory.Type featureType) {
       if(!discardedFeatures.containsKey(featureType)) {
           return false;
       }
       return discardedFeatures.get(featureType);
    }

    protected String getStoreKey() {
        return STORE_KEY;
    }

    protected final void loadDiscardedFeatures() {
        // A missing key falls back to the default string; the current map is replaced only when
        // parsing yields a non-null map, otherwise it is kept as is.
        String discardedFeaturesSerialized = store.getOrDefault(getStoreKey(), String.class,  "");
        MyMap discardedFeaturesFromJson = JsonParserImpl.createDefault().fromJson(discardedFeaturesSerialized, MyMap.class);
        if(discardedFeaturesFromJson != null) {
            this.discardedFeatures = discardedFeaturesFromJson;
        }
    }

    public void restoreFeature(NotificationTriggerFactory.Type featureType) {
        // Types never discarded stay out of the map rather than being stored as false, so
        // restoring them writes nothing.
        if(!discardedFeatures.containsKey(featureType)) {
            return;
        }
        discardedFeatures.put(featureType, false);
        saveDiscardedFeatures();
    }

    protected final void saveDiscardedFeatures() {
        store.put(getStoreKey(), JsonParserImpl.createDefault().toJson(discardedFeatures));
    }

    /**
     * A named subclass keeps the key and value types in its superclass signature, which the JSON
     * parser needs and a plain HashMap.class would not carry.
     */
    private static class MyMap extends HashMap<NotificationTriggerFactory.Type, Boolean> {

    }
}
