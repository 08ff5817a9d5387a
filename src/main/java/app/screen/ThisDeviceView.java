package app.screen;

/**
 * Every item update is addressed by list position.
 */
public interface ThisDeviceView extends ScreenView {
    void setItemUnsecured(int itemId, boolean unsecured);

    void setItemState(int position, boolean isSelected, boolean isChecked);

    void setItemCount(int position, int count);

    void setItemScanning(int itemId, boolean scanning);

    void setItemText(int position, String text);

    void trackUploadEvent(String sourceName);
}
