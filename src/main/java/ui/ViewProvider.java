package ui;

import android.content.Context;
import android.view.View;

/**
 * The context and the root view of the screen an action runs on (the saved-item snackbar is
 * anchored to the view).
 */
public interface ViewProvider {
    Context getContext();

    View getView();
}
