package app.screen;

/**
 * Every item update is addressed by the source id (the item id).
 */
public interface ThisDeviceView extends ScreenView {
    void setItemUnsecured(int itemId, boolean unsecured);

    void setItemState(int itemId, boolean isSelected, boolean isChecked);

    void setItemCount(int itemId, int count);

    void setItemScanning(int itemId, boolean scanning);

    void setItemText(int itemId, String text);

    void trackUploadEvent(String sourceName);
}
