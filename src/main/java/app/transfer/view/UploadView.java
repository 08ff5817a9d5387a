/*
 * Upload variant of the transfer card. Its presenter consumes this view's intent stream, and
 * getSubscription binds the presenter's states to rendering.
 */
package app.transfer.view;

import android.content.Context;

import app.screen.ScreenView;

import app.transferview.TransferViewController;

import io.reactivex.disposables.Disposable;

public class UploadView extends TransferView {

    private final TransferViewController presenter;

    public UploadView(Context context, ScreenView model) {
        super(context, model);
        this.presenter = TransferFactory.createUploadPresenter(context, intentStream());
    }

    @Override
    public Disposable getSubscription() {
        return bindIntents(presenter);
    }
}
