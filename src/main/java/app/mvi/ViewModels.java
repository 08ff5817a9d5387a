/*
 * Builds androidx ViewModels from a Supplier instead of a no-argument constructor, scoped either
 * to a fragment or to an activity.
 */
package app.mvi;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModel;

import functional.Supplier;

public class ViewModels {

    public static <T extends ViewModel> T createFragmentViewModel(Fragment fragment, Class<T> model, Supplier<T> factory) {
        // ViewModelProvider hands back the instance already stored for this owner and class, so
        // the supplier runs only when none exists yet.
        return new ViewModelProvider(fragment, viewModelFactory(factory)).get(model);
    }

    public static <T extends ViewModel> T createActivityViewModel( FragmentActivity fragment,  Class<T> model, Supplier<T> factory) {
        return new ViewModelProvider(fragment, viewModelFactory(factory)).get(model);
    }

    public static <T extends ViewModel> ViewModelProvider.Factory viewModelFactory(Supplier<T> factory) {
        return new ViewModelProvider.Factory() {
            @Override
            public <M extends ViewModel> M create( Class<M> modelClass) {
                // The requested class is not consulted: the supplier must produce an instance of
                // the class the caller passes to get.
                return (M) factory.get();
            }
        };
    }

}
