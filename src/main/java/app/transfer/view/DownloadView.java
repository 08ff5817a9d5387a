/*
 * Download variant of the transfer card. Its presenter is built on this view's own intent stream,
 * so taps flow back into the presenter, and getSubscription binds the presenter's states to
 * rendering.
 */
package app.transfer.view;

import android.content.Context;

import app.screen.ScreenView;

import app.transferview.TransferControlController;

import io.reactivex.disposables.Disposable;

public class DownloadView extends TransferView {

    private final TransferControlController presenter;

    public DownloadView(Context context, ScreenView model) {
        super(context, model);
        this.presenter = TransferFactory.createDownloadPresenter(context, intentStream());
    }

    @Override
    public Disposable getSubscription() {
        return bindIntents(presenter);
    }
}
