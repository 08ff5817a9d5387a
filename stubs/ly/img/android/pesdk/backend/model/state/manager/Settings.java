// Stand-in for the IMG.LY SDK's Settings base class (outside code): a state that is kept in a
// SettingsList, can be parcelled, and is locked when its feature may not be edited.
package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.Feature;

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
     * @return true if the licence holds the feature of these settings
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

    protected <StateClass extends StateObservable<?>> StateClass getSettingsModel(Class<StateClass> stateClass) {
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
}
