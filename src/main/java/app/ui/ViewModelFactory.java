/*
 * Creates the app's view models from a fixed class-to-supplier table, wiring each with
 * collaborators from AppFactory; Android's ViewModelProvider calls create when it holds no
 * instance for the class. getInstance hands out one shared factory.
 */
package app.ui;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.gallavio.domain.ralvirex.RalviRexViewModel;

import functional.Supplier;
import app.purchase.PurchaseViewModel;
import app.wiring.AppFactory;

import java.util.HashMap;
import java.util.Map;

public class ViewModelFactory implements ViewModelProvider.Factory {
    private static ViewModelFactory instance;
    /**
     * Keys are exact view model classes; lookup uses equals, so a subclass or interface won't
     * match.
     */
    private static final Map<Class, Supplier<? extends ViewModel>> providers = createProviders();

    private static Map<Class, Supplier<? extends ViewModel>> createProviders() {
        Map<Class, Supplier<? extends ViewModel>> suppliers =
                new HashMap<>();

        // Each supplier builds a new view model per call; reuse is left to the ViewModelProvider.
        suppliers.put(RalviRexViewModel.class, ViewModelFactory::createRalviRexViewModel);
        suppliers.put(PurchaseViewModel.class, ViewModelFactory::createPurchaseViewModel);

        return suppliers;
    }

    public static ViewModelProvider.Factory getInstance() {
        if (instance == null) {
            instance = new ViewModelFactory();
        }
        return instance;
    }

    private static ViewModel createRalviRexViewModel() {
        return new RalviRexViewModel(
                AppFactory.createLegalUrls(),
                AppFactory.createTokenValidator(),
                AppFactory.getConfiguration());
    }

    private static ViewModel createPurchaseViewModel() {
        return new PurchaseViewModel(
                AppFactory.createPlanFetcher(),
                AppFactory.createPlanSubscriptionFactory(),
                AppFactory.createPlanNameMapper());
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        Supplier<? extends ViewModel> provider = providers.get(modelClass);
        // Unchecked cast: relies on each supplier being registered under the class it returns.
        T viewModel = provider != null ? (T) provider.get() : null;
        // An unlisted class, or a supplier returning null, ends in IllegalArgumentException.
        if (viewModel == null) {
            throw new IllegalArgumentException("unknown model class " + modelClass);
        }
        return viewModel;
    }
}
