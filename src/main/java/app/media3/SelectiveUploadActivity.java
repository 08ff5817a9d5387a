/*
 * Lets the user pick music to upload. On a fresh creation it scans the source for media on an I/O
 * thread, and while the scan runs the empty placeholder shows a progress layout. The scanning
 * field is set when the scan subscription starts and cleared when it ends. fillEmptyView and both
 * menu callbacks read that field, and resetMultiselect then informs the presenter and refreshes
 * the layout. The presenter is created lazily in gridController, and the scan subscription is
 * disposed in onDestroy.
 */
package app.media3;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.util.RxUtils;
import com.gallavio.zefiro.R;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import schedulers.MainThreadScheduler;
import scanning.SourceScanner;
import ui.ProfileScreen;
import io.reactivex.schedulers.Schedulers;

/**
 * Music screen for choosing items to upload; runs a media scan when first created.
 */
public class SelectiveUploadActivity extends FullSourceActivity implements ProfileScreen {
    /**
     * Written only by markScanStarted and markScanFinished; a screen restored from saved state
     * never scans, so there it stays false.
     */
    private boolean scanning = false;
    /**
     * Holds the scan subscription so that onDestroy can cancel it.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    public SelectiveUploadActivity() {
        setHasOptionsMenu(true);
    }

    /**
     * The signatures match RxJava's Consumer and Action, so these can be called from the lambdas
     * in onCreate.
     */
    private void markScanStarted(Disposable ignored) throws Exception {
        scanning = true;
    }

    private void markScanFinished() throws Exception {
        scanning = false;
    }

    /**
     * Runs on the main thread after the scan ends. It clears the presenter's scanning flag and
     * refreshes the content.
     */
    private void resetMultiselect() throws Exception {
        MusicSelectiveUploadViewController presenter = getPresenter();
        if (presenter != null) {
            presenter.setScanning(false);
            updateLayout(true);
        }
    }

    /**
     * While scanning, the placeholder only gets a progress layout. Otherwise the base placeholder
     * is filled, and its title and text views, when present, get the music upload strings.
     */
    @Override
    protected void fillEmptyView(ViewGroup placeholder) {
        if (scanning) {
            View.inflate(getContext(), R.layout.vwprogress, placeholder);
        } else {
            super.fillEmptyView(placeholder);

            TextView title = (TextView) placeholder.findViewById(R.id.sourceviewplaceholder_lblTitle);
            if (title != null) {
                title.setText(messageLookup.getLanguage("source_placeholder_selective_upload_music_title"));
            }
            TextView text = (TextView) placeholder.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
            if (text != null) {
                text.setText(messageLookup.getLanguage("source_placeholder_selective_upload_music_text"));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked after super.onCreate, because the scan below needs the plugin's scanner.
        if (getRefreshPlugin() == null) {
            throw new IllegalStateException("refreshablePlugin is null");
        }

        // Only on a fresh creation; a screen restored from saved state does not scan again.
        if (savedInstanceState == null) {
            SourceScanner scanner = getRefreshPlugin().getFilter();

            MediaScannerOptions scannerOptions = new MediaScannerOptions();
            scannerOptions.excludeAllNewItems = true;
            scannerOptions.checkExcludedMetadataIntegrity = true;

            // markScanFinished is handed to doOnTerminate on the main thread. The subscription is
            // held in disposables and disposed in onDestroy. Errors are logged, and
            // resetMultiselect runs on success and on error.
            disposables.add(scanner.scan(scannerOptions)
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(disposable -> markScanStarted(disposable))
                    .observeOn(MainThreadScheduler.get())
                    .doOnTerminate(() -> markScanFinished())
                    .subscribe(() -> resetMultiselect(),
                            throwable -> {
                                // Because doOnTerminate sits upstream of subscribe, scanning is
                                // already false when this handler or the success handler runs, so
                                // the refresh reads the finished state.
                                RxUtils.LOG_ERROR.accept(throwable);
                                resetMultiselect();
                            }));
        }
    }

    /**
     * Runs after the base menu, including the upload menu, is built. The presenter is given the
     * current scanning flag each time the menu is created.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Never display the multiselect button
        MenuItem item = menu.findItem(R.id.menuid_enter_multiselect);
        if (item != null) {
            menu.removeItem(item.getItemId());
        }
        MusicSelectiveUploadViewController controller = getPresenter();
        if (controller != null) {
            controller.setScanning(scanning);
            updateLayout(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing cancels the scan subscription, so resetMultiselect is not called for a
        // destroyed screen.
        RxUtils.disposeAndNull(disposables);
    }

    /**
     * Select-all shows when there are items or a scan is still running; select-none is hidden in
     * both branches. Nothing changes when either menu item is missing or no presenter exists yet.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem selectAllItem = menu.findItem(R.id.menuid_multiselect_selectall);
        MenuItem selectNoneItem = menu.findItem(R.id.menuid_multiselect_selectnone);
        if (selectAllItem != null && selectNoneItem != null) {
            if (gridController != null) {
                if ((getPresenter().getItemCount() > 0) || scanning) {
                    selectAllItem.setVisible(true);
                    selectNoneItem.setVisible(false);
                } else {
                    selectAllItem.setVisible(false);
                    selectNoneItem.setVisible(false);
                }
            }
        }
    }

    @Override
    protected FullSourceViewController createController() {
        return new MusicSelectiveUploadViewController(this, controller);
    }

    /**
     * Creates the controller on first use and keeps it in gridController, which other methods
     * null-check. The cast holds because this class's createController builds a
     * MusicSelectiveUploadViewController.
     */
    @Override
    public MusicSelectiveUploadViewController getPresenter() {
        if (gridController == null) {
            gridController = createController();
        }
        return (MusicSelectiveUploadViewController) gridController;
    }

    @Override
    public void flush() {
    }

    /**
     * FullSourceActivity inflates this menu instead of its own when the source is writable.
     */
    @Override
    protected int uploadMenuResId() {
        return R.menu.menu_selectiveupload_source;
    }
}
