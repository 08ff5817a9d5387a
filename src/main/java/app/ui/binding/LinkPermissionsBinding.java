/*
 * Inflates or binds a ConstraintLayout screen with three option rows (expiration, MS Office and
 * password) plus a ProgressBar. Each row is made of a RelativeLayout, a subtitle TextView, a
 * Switch and an ImageView. bind checks nineteen child IDs in a fixed order and throws a
 * NullPointerException naming the first one absent. The row views and progress bar become public
 * fields, while the six inner LinearLayouts are only verified. getRoot returns the root.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.gallavio.zefiro.R;

import views.ViewFinder;

public final class LinkPermissionsBinding {
  /**
   * The same object reaches the constructor a second time as holderView.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RelativeLayout expirationLayout;

  @NonNull
  public final TextView expirationSubtitle;

  /**
   * This is android.widget.Switch, so a layout that uses a switch class outside that hierarchy
   * fails the cast in bind.
   */
  @NonNull
  public final Switch expirationSwitch;

  /**
   * Bound from R.id.folder_links_progress.
   */
  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RelativeLayout msOfficeLayout;

  @NonNull
  public final TextView msOfficeSubtitle;

  @NonNull
  public final Switch msOfficeSwitch;

  @NonNull
  public final RelativeLayout passwordLayout;

  @NonNull
  public final TextView passwordSubtitle;

  @NonNull
  public final Switch passwordSwitch;

  /**
   * The three pro hook images are looked up after all the switches. So a missing hook is reported
   * only when every row's layout, subtitle and switch exist.
   */
  @NonNull
  public final ImageView proHookExpiration;

  @NonNull
  public final ImageView proHookMsOffice;

  @NonNull
  public final ImageView proHookPassword;

  /**
   * Takes twenty-one views but keeps fourteen. holderView duplicates rootView, and the switch and
   * text LinearLayouts are required by bind but dropped here.
   */
  private LinkPermissionsBinding(@NonNull ConstraintLayout rootView,
      @NonNull RelativeLayout expirationLayout, @NonNull TextView expirationSubtitle,
      @NonNull Switch expirationSwitch, @NonNull ProgressBar progressBar,
      @NonNull ConstraintLayout holderView, @NonNull RelativeLayout msOfficeLayout,
      @NonNull TextView msOfficeSubtitle, @NonNull Switch msOfficeSwitch,
      @NonNull RelativeLayout passwordLayout, @NonNull TextView passwordSubtitle,
      @NonNull Switch passwordSwitch, @NonNull ImageView proHookExpiration,
      @NonNull ImageView proHookMsOffice, @NonNull ImageView proHookPassword,
      @NonNull LinearLayout switchLayout1, @NonNull LinearLayout switchLayout2,
      @NonNull LinearLayout switchLayout3, @NonNull LinearLayout textLayout1,
      @NonNull LinearLayout textLayout2, @NonNull LinearLayout textLayout3) {
    this.rootView = rootView;
    this.expirationLayout = expirationLayout;
    this.expirationSubtitle = expirationSubtitle;
    this.expirationSwitch = expirationSwitch;
    this.progressBar = progressBar;
    this.msOfficeLayout = msOfficeLayout;
    this.msOfficeSubtitle = msOfficeSubtitle;
    this.msOfficeSwitch = msOfficeSwitch;
    this.passwordLayout = passwordLayout;
    this.passwordSubtitle = passwordSubtitle;
    this.passwordSwitch = passwordSwitch;
    this.proHookExpiration = proHookExpiration;
    this.proHookMsOffice = proHookMsOffice;
    this.proHookPassword = proHookPassword;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LinkPermissionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so the parent only supplies layout params, then adds the view when
    // asked, which keeps bind working on the inflated root. If attachToParent is true, parent must
    // be non-null.
    View root = inflater.inflate(R.layout.link_permissions_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LinkPermissionsBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any failed lookup jump straight to the throw with id still set, and
    // the first null wins. Example: if expirationswitch and passwordswitch are both missing, the
    // message names expirationswitch, since it is checked third.
    missingId: {
      id = R.id.expirationlayout;
      RelativeLayout expirationLayout = (RelativeLayout) ViewFinder.findViewById(rootView,
          R.id.expirationlayout);
      if (expirationLayout == null) {
        break missingId;
      }

      id = R.id.expirationsubtitle;
      TextView expirationSubtitle = (TextView) ViewFinder.findViewById(rootView,
          R.id.expirationsubtitle);
      if (expirationSubtitle == null) {
        break missingId;
      }

      id = R.id.expirationswitch;
      Switch expirationSwitch = (Switch) ViewFinder.findViewById(rootView,
          R.id.expirationswitch);
      if (expirationSwitch == null) {
        break missingId;
      }

      id = R.id.folder_links_progress;
      ProgressBar progressBar = (ProgressBar) ViewFinder.findViewById(rootView,
          R.id.folder_links_progress);
      if (progressBar == null) {
        break missingId;
      }

      // The root is cast here, after four lookups. A root that is not a ConstraintLayout throws
      // ClassCastException only once the expiration row and progress bar have been found.
      ConstraintLayout holderView = (ConstraintLayout) rootView;

      id = R.id.msofficelayout;
      RelativeLayout msOfficeLayout = (RelativeLayout) ViewFinder.findViewById(rootView,
          R.id.msofficelayout);
      if (msOfficeLayout == null) {
        break missingId;
      }

      id = R.id.msofficesubtitle;
      TextView msOfficeSubtitle = (TextView) ViewFinder.findViewById(rootView,
          R.id.msofficesubtitle);
      if (msOfficeSubtitle == null) {
        break missingId;
      }

      id = R.id.msofficeswitch;
      Switch msOfficeSwitch = (Switch) ViewFinder.findViewById(rootView, R.id.msofficeswitch);
      if (msOfficeSwitch == null) {
        break missingId;
      }

      id = R.id.passwordlayout;
      RelativeLayout passwordLayout = (RelativeLayout) ViewFinder.findViewById(rootView,
          R.id.passwordlayout);
      if (passwordLayout == null) {
        break missingId;
      }

      id = R.id.passwordsubtitle;
      TextView passwordSubtitle = (TextView) ViewFinder.findViewById(rootView,
          R.id.passwordsubtitle);
      if (passwordSubtitle == null) {
        break missingId;
      }

      id = R.id.passwordswitch;
      Switch passwordSwitch = (Switch) ViewFinder.findViewById(rootView, R.id.passwordswitch);
      if (passwordSwitch == null) {
        break missingId;
      }

      id = R.id.pro_hook_expiration;
      ImageView proHookExpiration = (ImageView) ViewFinder.findViewById(rootView,
          R.id.pro_hook_expiration);
      if (proHookExpiration == null) {
        break missingId;
      }

      id = R.id.pro_hook_msoffice;
      ImageView proHookMsOffice = (ImageView) ViewFinder.findViewById(rootView,
          R.id.pro_hook_msoffice);
      if (proHookMsOffice == null) {
        break missingId;
      }

      id = R.id.pro_hook_password;
      ImageView proHookPassword = (ImageView) ViewFinder.findViewById(rootView,
          R.id.pro_hook_password);
      if (proHookPassword == null) {
        break missingId;
      }

      // switchLayout1 and switchLayout2 come from switchlayout and switchlayout2, while
      // switchLayout3 comes from switchlayout_msoffice. The text layouts below follow the same
      // pattern, so the field numbers do not match the ID suffixes one to one.
      id = R.id.switchlayout;
      LinearLayout switchLayout1 = (LinearLayout) ViewFinder.findViewById(rootView,
          R.id.switchlayout);
      if (switchLayout1 == null) {
        break missingId;
      }

      id = R.id.switchlayout2;
      LinearLayout switchLayout2 = (LinearLayout) ViewFinder.findViewById(rootView,
          R.id.switchlayout2);
      if (switchLayout2 == null) {
        break missingId;
      }

      id = R.id.switchlayout_msoffice;
      LinearLayout switchLayout3 = (LinearLayout) ViewFinder.findViewById(rootView,
          R.id.switchlayout_msoffice);
      if (switchLayout3 == null) {
        break missingId;
      }

      id = R.id.textlayout1;
      LinearLayout textLayout1 = (LinearLayout) ViewFinder.findViewById(rootView,
          R.id.textlayout1);
      if (textLayout1 == null) {
        break missingId;
      }

      id = R.id.textlayout2;
      LinearLayout textLayout2 = (LinearLayout) ViewFinder.findViewById(rootView,
          R.id.textlayout2);
      if (textLayout2 == null) {
        break missingId;
      }

      id = R.id.textlayout_msoffice;
      LinearLayout textLayout3 = (LinearLayout) ViewFinder.findViewById(rootView,
          R.id.textlayout_msoffice);
      if (textLayout3 == null) {
        break missingId;
      }

      // The root is cast again for the first argument; holderView is that same object.
      return new LinkPermissionsBinding((ConstraintLayout) rootView, expirationLayout,
          expirationSubtitle, expirationSwitch, progressBar, holderView, msOfficeLayout,
          msOfficeSubtitle, msOfficeSwitch, passwordLayout, passwordSubtitle, passwordSwitch,
          proHookExpiration, proHookMsOffice, proHookPassword, switchLayout1, switchLayout2,
          switchLayout3, textLayout1, textLayout2, textLayout3);
    }
    // Reached only through a break; the message carries the resource name of the one ID that came
    // back null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
