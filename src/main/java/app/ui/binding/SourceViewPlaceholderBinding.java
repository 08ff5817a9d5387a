/*
 * Binds a placeholder view whose root is a NestedScrollView and which requires six children: a
 * progress bar, a container, an image and three labels. bind looks them up in a fixed order and
 * either builds the binding or throws naming the first one missing; the binding keeps the root,
 * the image and two of the labels.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBindings;

import com.gallavio.zefiro.R;

public final class SourceViewPlaceholderBinding {

    private final NestedScrollView root;

    public final ImageView placeholderImage;

    public final TextView placeholderLabel;

    public final TextView placeholderExtraLabel;

    /**
     * Receives all six children but stores only the root, the image and the main and extra labels.
     */
    private SourceViewPlaceholderBinding(NestedScrollView root, ProgressBar loadingProgressBar, LinearLayout sourceviewplaceholderContainer, ImageView sourceviewplaceholderImgPlaceholder, TextView sourceviewplaceholderLblPlaceholder, TextView sourceviewplaceholderLblPlaceholderExtra, TextView sourceviewplaceholderLblTitle) {
        this.root = root;
        this.placeholderImage = sourceviewplaceholderImgPlaceholder;
        this.placeholderLabel = sourceviewplaceholderLblPlaceholder;
        this.placeholderExtraLabel = sourceviewplaceholderLblPlaceholderExtra;
    }

    /**
     * Each nested lookup runs only when the previous one succeeded, and id is set just before each
     * lookup, so after any failure it holds the ID that was not found. For example, if the
     * container is missing, id is sourceviewplaceholder_container and the message names it.
     */
    public static SourceViewPlaceholderBinding bind(View view) {
        final ProgressBar progressBar;
        final LinearLayout container;
        final ImageView placeholderImage;
        final TextView placeholderLabel;
        final TextView placeholderExtraLabel;
        final TextView placeholderTitle;
        int id = R.id.sourceview_loading_progressbar;
        progressBar = (ProgressBar) ViewBindings.findChildViewById(view, R.id.sourceview_loading_progressbar);
        if (progressBar != null) {
            id = R.id.sourceviewplaceholder_container;
            container = (LinearLayout) ViewBindings.findChildViewById(view, R.id.sourceviewplaceholder_container);
            if (container != null) {
                id = R.id.sourceviewplaceholder_imgPlaceholder;
                placeholderImage = (ImageView) ViewBindings.findChildViewById(view, R.id.sourceviewplaceholder_imgPlaceholder);
                if (placeholderImage != null) {
                    id = R.id.sourceviewplaceholder_lblPlaceholder;
                    placeholderLabel = (TextView) ViewBindings.findChildViewById(view, R.id.sourceviewplaceholder_lblPlaceholder);
                    if (placeholderLabel != null) {
                        id = R.id.sourceviewplaceholder_lblPlaceholderExtra;
                        placeholderExtraLabel = (TextView) ViewBindings.findChildViewById(view, R.id.sourceviewplaceholder_lblPlaceholderExtra);
                        if (placeholderExtraLabel != null) {
                            id = R.id.sourceviewplaceholder_lblTitle;
                            placeholderTitle = (TextView) ViewBindings.findChildViewById(view, R.id.sourceviewplaceholder_lblTitle);
                            if (placeholderTitle != null) {
                                return new SourceViewPlaceholderBinding((NestedScrollView) view, progressBar, container, placeholderImage, placeholderLabel, placeholderExtraLabel, placeholderTitle);
                            }
                        }
                    }
                }
            }
        }

        // Reached only when some lookup returned null; getResourceName turns the numeric ID into
        // its resource name for the message.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public NestedScrollView getRoot() {
        return this.root;
    }

}
