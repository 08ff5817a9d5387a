// Stand-in for the IMG.LY SDK's SaveState (outside code): makes and unwraps the undo dump of a
// setting value according to its RevertStrategy.
package ly.img.android.pesdk.backend.model.state.manager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import ly.img.android.pesdk.backend.model.constant.RevertStrategy;

public final class SaveState {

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
