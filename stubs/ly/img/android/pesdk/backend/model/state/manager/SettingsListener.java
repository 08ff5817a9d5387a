// Stand-in for the IMG.LY SDK's SettingsListener (outside code).
package ly.img.android.pesdk.backend.model.state.manager;

public interface SettingsListener {
    void onSettingsChanged(String event);
}
