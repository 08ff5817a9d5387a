/*
 * Access shim, not a stand-in: AppCompat's ActionMenuPresenter is package-private, and the card
 * menus (LabelsMenuProvider, ActionMenuBuilder) build one for an ActionMenuView themselves. This
 * public subclass in the same package lets them name it; all behaviour is AppCompat's own.
 */
package androidx.appcompat.widget;

import android.content.Context;

public class CardActionMenuPresenter extends ActionMenuPresenter {

    public CardActionMenuPresenter(Context context) {
        super(context);
    }
}
