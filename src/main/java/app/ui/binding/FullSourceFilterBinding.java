/*
 * Binds a view whose root is a LinearLayout and which must contain a child with ID
 * fullsource_filter_results.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBindings;

import com.gallavio.zefiro.R;

public final class FullSourceFilterBinding {

    private final LinearLayout root;

    private FullSourceFilterBinding(LinearLayout root, LinearLayout results) {
        this.root = root;
    }

    /**
     * Throws NullPointerException naming the resource when the results child is absent; the child
     * is checked, but only the root is stored, and the cast fails if the root is not a
     * LinearLayout.
     */
    public static FullSourceFilterBinding bind(View view) {
        final LinearLayout layout = (LinearLayout) ViewBindings.findChildViewById(view, R.id.fullsource_filter_results);
        if (layout == null) {
            String missingId = view.getResources().getResourceName(R.id.fullsource_filter_results);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        return new FullSourceFilterBinding((LinearLayout) view, layout);
    }

    public LinearLayout getRoot() {
        return this.root;
    }
}
