/*
 * Contract for anything that hands out Settings by class and reports its product and that
 * product's features.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import ly.img.android.Feature;
import ly.img.android.IMGLYProduct;

public interface StateProvider {
    boolean hasFeature(Feature feature);

    IMGLYProduct getProduct();

    <StateClass extends Settings<?>> StateClass getSettings(Class<StateClass> settingsClass);
}
