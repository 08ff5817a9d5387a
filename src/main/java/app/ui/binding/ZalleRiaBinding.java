/*
 * Binds the vw_email_invitation layout: a CardView root with ten required children covering a
 * title, icon, main text, progress bar and the save, change and verify controls. inflate creates
 * the layout and delegates to bind, which looks up each child in a fixed order and exposes them as
 * public fields; a missing child ends binding with an exception naming it.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBindings;

import com.gallavio.zefiro.R;

public final class ZalleRiaBinding {

    public final TextView changeButton;

    public final ImageView icon;

    public final LinearLayout layout;

    public final TextView mainText;

    public final ContentLoadingProgressBar progress;

    public final TextView saveButton;

    public final LinearLayout saveEmailLayout;

    public final TextView title;

    public final TextView verifyButton;

    public final LinearLayout verifyEmailLayout;

    /**
     * root and card both receive the same CardView from bind, and neither is stored; only the ten
     * children become fields.
     */
    private ZalleRiaBinding(CardView root, CardView card, TextView changeButton, ImageView icon,
            LinearLayout layout, TextView mainText, ContentLoadingProgressBar progress, TextView saveButton,
            LinearLayout saveEmailLayout, TextView title, TextView verifyButton,
            LinearLayout verifyEmailLayout) {
        this.changeButton = changeButton;
        this.icon = icon;
        this.layout = layout;
        this.mainText = mainText;
        this.progress = progress;
        this.saveButton = saveButton;
        this.saveEmailLayout = saveEmailLayout;
        this.title = title;
        this.verifyButton = verifyButton;
        this.verifyEmailLayout = verifyEmailLayout;
    }

    /**
     * The cast to CardView happens before any lookup, so a root of another type fails with
     * ClassCastException rather than the missing-view message.
     */
    public static ZalleRiaBinding bind(View view) {
        final CardView root = (CardView) view;
        TextView changeButton;
        ImageView icon;
        LinearLayout layout;
        TextView mainText;
        ContentLoadingProgressBar progress;
        TextView saveButton;
        LinearLayout saveEmailLayout;
        TextView title;
        TextView verifyButton;
        LinearLayout verifyEmailLayout;

        int id;
        // Labeled block used as an early exit: id is set before each lookup, and break missingId
        // jumps past the return to the throw below with id still naming the view that was not
        // found, e.g. if title is null the message names email_invitation_title. The return at the
        // end of the block is reached only when all ten children are present.
        missingId: {
            id = R.id.email_invitation_change_button;
            changeButton = ViewBindings.findChildViewById(view, R.id.email_invitation_change_button);
            if (changeButton == null) {
                break missingId;
            }

            id = R.id.email_invitation_icon;
            icon = ViewBindings.findChildViewById(view, R.id.email_invitation_icon);
            if (icon == null) {
                break missingId;
            }

            id = R.id.email_invitation_layout;
            layout = ViewBindings.findChildViewById(view, R.id.email_invitation_layout);
            if (layout == null) {
                break missingId;
            }

            id = R.id.email_invitation_main_text;
            mainText = ViewBindings.findChildViewById(view, R.id.email_invitation_main_text);
            if (mainText == null) {
                break missingId;
            }

            id = R.id.email_invitation_progress;
            progress = ViewBindings.findChildViewById(view, R.id.email_invitation_progress);
            if (progress == null) {
                break missingId;
            }

            id = R.id.email_invitation_save_button;
            saveButton = ViewBindings.findChildViewById(view, R.id.email_invitation_save_button);
            if (saveButton == null) {
                break missingId;
            }

            id = R.id.email_invitation_save_email_layout;
            saveEmailLayout = ViewBindings.findChildViewById(view, R.id.email_invitation_save_email_layout);
            if (saveEmailLayout == null) {
                break missingId;
            }

            id = R.id.email_invitation_title;
            title = ViewBindings.findChildViewById(view, R.id.email_invitation_title);
            if (title == null) {
                break missingId;
            }

            id = R.id.email_invitation_verify_button;
            verifyButton = ViewBindings.findChildViewById(view, R.id.email_invitation_verify_button);
            if (verifyButton == null) {
                break missingId;
            }

            id = R.id.email_invitation_verify_email_layout;
            verifyEmailLayout = ViewBindings.findChildViewById(view, R.id.email_invitation_verify_email_layout);
            if (verifyEmailLayout == null) {
                break missingId;
            }

            return new ZalleRiaBinding(
                    root,
                    root,
                    changeButton,
                    icon,
                    layout,
                    mainText,
                    progress,
                    saveButton,
                    saveEmailLayout,
                    title,
                    verifyButton,
                    verifyEmailLayout);
        }

        // Reached only through a break; the numeric ID is turned into its resource name for the
        // message.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * parent must be non-null when attachToParent is true, since addView is called on it.
     */
    public static ZalleRiaBinding inflate(
            LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated with attach set to false so the inflater returns the layout's own root, which
        // bind expects to be the CardView; when attaching is requested the root is added to parent
        // afterwards.
        View root = inflater.inflate(R.layout.vw_email_invitation, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
