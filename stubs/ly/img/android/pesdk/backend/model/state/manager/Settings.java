// Stand-in for the IMG.LY SDK's Settings base class (outside code): a state that is kept in a
// SettingsList, can be parcelled, and is locked when its feature may not be edited. Its SaveState makes
// and unwraps the undo dumps of setting values.
package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import ly.img.android.Feature;
import ly.img.android.pesdk.backend.model.constant.RevertStrategy;

public abstract class Settings<E extends Enum<?>> extends StateObservable<E> implements Parcelable {

    public Settings() {
        super();
    }

    @SuppressWarnings("rawtypes")
    protected Settings(Class<? extends Enum> events) {
        super();
    }

    protected Settings(Parcel in) {
        super(in);
    }

    /**
     * @return true if a value differs from the one set at start
     */
    public boolean hasPendingChanges() {
        return false;
    }

    /**
     * Called once the settings are attached; from here on changes are checked against the lock.
     */
    protected void postAttach() {
        updateLockState();
    }

    /**
     * @return true if changes of these settings go into the undo history
     */
    public boolean isHistoryEnabled() {
        return true;
    }

    protected void updateLockState() {
    }

    /**
     * @return true if the licence holds the feature of these settings. Settings that hold no edit of
     * the picture (the source, the export, the UI's configuration) are open without a licence; the
     * settings of an edit answer their feature (the layers' base, LayerListSettings.LayerSettings,
     * for layers that name none).
     */
    public boolean isFeatureEnabled() {
        return true;
    }

    @Override
    protected void onAttached() {
        super.onAttached();
        StateHandler stateHandler = getStateHandler();
        if (stateHandler != null) {
            onStateHandlerAttached(stateHandler);
        }
    }

    /**
     * Called once these settings are attached to the handler of an editor session.
     */
    protected void onStateHandlerAttached(StateHandler stateHandler) {
    }

    /**
     * Sets up what the settings compute from the other states of the session.
     */
    protected void initState() {
    }

    protected boolean hasFeature(Feature feature) {
        StateProvider provider = getStateProvider();
        return provider != null && provider.hasFeature(feature);
    }

    public <StateClass extends StateObservable<?>> StateClass getSettingsModel(Class<StateClass> stateClass) {
        return getStateModel(stateClass);
    }

    /**
     * @return the SettingsList these settings belong to
     */
    protected SettingsList getSettingsList() {
        StateProvider provider = getStateProvider();
        if (provider instanceof StateHandler) {
            return ((StateHandler) provider).getSettingsList();
        }
        return (SettingsList) provider;
    }

    /**
     * @return true if the settings of the named class have pending changes; false if that class is not present
     */
    @SuppressWarnings("unchecked")
    protected boolean hasChangesIn(String className) {
        try {
            return hasChangesOf((Class<? extends Settings<?>>) Class.forName(className));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    protected boolean hasChangesOf(Class<? extends Settings<?>> settingsClass) {
        return getStateModel(settingsClass).hasPendingChanges();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Puts back the values of a save state of the undo history. The history that makes save
     * states is not part of the first commit, so nothing is restored here.
     */
    protected void revertState(SaveState saveState) {
    }

    /**
     * Makes and unwraps the undo dump of a setting value according to its RevertStrategy.
     */
    public static final class SaveState {

        private SaveState() {
        }

        public static Object createDumpByStrategy(Object value, RevertStrategy strategy) {
            switch (strategy) {
                case NONE:
                    return null;
                case CLONE_REVERT:
                    return cloneValue(value);
                case REVERTIBLE_INTERFACE:
                    return value instanceof RevertibleValue ? ((RevertibleValue) value).createSavePoint() : null;
                case SETTINGS_LIST_REVERT: {
                    List<LayerSettingsItem> items = new ArrayList<>();
                    if (value instanceof List) {
                        for (Object layer : (List<?>) value) {
                            items.add(new LayerSettingsItem(layer));
                        }
                    }
                    return items;
                }
                default:
                    return value;
            }
        }

        @SuppressWarnings("unchecked")
        public static <T> T unwrapDumpByStrategy(Object dump, RevertStrategy strategy) {
            if (strategy == RevertStrategy.CLONE_REVERT) {
                // The dump stays untouched, so it can be reverted to again.
                return (T) cloneValue(dump);
            }
            return (T) dump;
        }

        private static Object cloneValue(Object value) {
            if (value == null) {
                return null;
            }
            try {
                Method clone = value.getClass().getMethod("clone");
                return clone.invoke(value);
            } catch (Exception e) {
                return value;
            }
        }

        /**
         * One layer of a layer list, with the dump of its own values.
         */
        public static final class LayerSettingsItem {
            private final Object layerSettings;
            private final Object[] values;

            LayerSettingsItem(Object layerSettings) {
                this.layerSettings = layerSettings;
                this.values = layerSettings instanceof ImglySettings ? ((ImglySettings) layerSettings).dumpValues() : null;
            }

            public Object getLayerSettings() {
                return layerSettings;
            }

            public void updateLayerSettings() {
                if (values != null) {
                    ((ImglySettings) layerSettings).restoreValues(values);
                }
            }
        }
    }
}
