/*
 * Settings screen for the document source: a full-source view that picks its layout from the
 * filter key in its arguments, adds the upload menu when the source is writable, keeps layoutItem
 * hidden, and delegates list behaviour to a BaseListFragment controller.
 */
package app.files;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.gallavio.android.activities.AbstractFullSourceView;
import com.gallavio.android.activities.BaseListFragment;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.zefiro.R;

public class FileListFragment extends AbstractFullSourceView {
    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        // Keys are checked in order and the first match wins: with both EXTRA_FILTER_BY_LABEL and
        // EXTRA_FILTER_BY_MAGIC_FOLDER present the result is List. Only the magic-folder key gives
        // Grid; null arguments or no known key give List.
        final Bundle arguments = getArguments();
        if(arguments != null){
            if ( arguments.containsKey( "EXTRA_FILTER_BY_LABEL" ) ) {
                return ThumbnailsGridView.LayoutType.List;
            }
            if ( arguments.containsKey( "EXTRA_FILTER_BY_MAGIC_FOLDER" ) ) {
                return ThumbnailsGridView.LayoutType.Grid;
            }
            if ( arguments.containsKey( "EXTRA_FILTER_BY_SERVICE" ) ) {
                return ThumbnailsGridView.LayoutType.List;
            }
            if ( arguments.containsKey( "EXTRA_FILTER_BY_MEDIA_TYPE" ) ) {
                return ThumbnailsGridView.LayoutType.List;
            }
        }
        return ThumbnailsGridView.LayoutType.List;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
            MenuInflater inflater) {
        super.onCreateOptionsMenu( menu, inflater );
        if ( !getSource().isReadOnly() ) {
            inflater.inflate( R.menu.fullsource_upload, menu );
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu( menu );
        // Called after the superclass has prepared the menu, so hiding layoutItem is applied last.
        setLayoutItemVisible();
    }

    @Override
    protected void setLayoutItemVisible() {
        layoutItem.setVisible( false );
    }

    @Override
    protected FullSourceViewController createController() {
        return new BaseListFragment( this, controller );
    }

    @Override
    protected int getPlaceholderIndex() {
        return 256;
    }

    public boolean showsFilter() {
        return true;
    }
}
