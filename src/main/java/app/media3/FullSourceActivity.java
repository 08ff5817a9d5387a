/*
 * Music full-source screen: it adds an upload menu only for writable sources, keeps the layout
 * menu item hidden and creates a MediaSourceFragment as its controller. uploadMenuResId is the
 * hook that SelectiveUploadActivity overrides to inflate a different menu.
 */
package app.media3;

import android.view.Menu;
import android.view.MenuInflater;

import com.gallavio.android.activities.AbstractFullSourceView;
import com.gallavio.android.activities.MediaSourceFragment;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.zefiro.R;

public class FullSourceActivity extends AbstractFullSourceView {

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (!getSource().isReadOnly()) {
            inflater.inflate(uploadMenuResId(), menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs after the base class has prepared the menu, so the hidden state is applied last.
        setLayoutItemVisible();
    }

    @Override
    protected void setLayoutItemVisible() {
        layoutItem.setVisible(false);
    }

    @Override
    protected FullSourceViewController createController() {
        return new MediaSourceFragment(this, controller);
    }

    /**
     * 512 matches the value MusicSource passes to its base constructor.
     */
    @Override
    protected int getPlaceholderIndex() {
        return 512;
    }

    protected int uploadMenuResId() {
        return R.menu.fullsource_upload;
    }
}
