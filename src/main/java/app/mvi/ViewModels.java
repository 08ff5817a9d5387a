package app.mvi;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.b0_2;
import androidx.lifecycle.z_2;

import functional.Supplier;

public class ViewModels {

    public static <T extends z_2> T createFragmentViewModel(Fragment fragment, Class<T> model, Supplier<T> factory) {
        return b0_2.a(fragment, viewModelFactory(factory)).a(model);
    }

    public static <T extends z_2> T createActivityViewModel( FragmentActivity fragment,  Class<T> model, Supplier<T> factory) {
        return b0_2.b(fragment, viewModelFactory(factory)).a(model);
    }

    /**
     * The requested class is ignored and the supplier's result is cast unchecked. A supplier
     * returning another type is not caught here.
     */
    public static <T extends z_2> ViewModelProvider.Factory viewModelFactory(Supplier<T> factory) {
        return new ViewModelProvider.Factory() {
            @Override
            public <M extends z_2> M a( Class<M> modelClass) {
                return (M) factory.get();
            }
        };
    }

}
