package app.family;

import android.database.Cursor;

import com.gallavio.android.controller.FamilyGalleryQueryResultProvider;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ListRequestBuilder;
import com.gallavio.client.ui.ThumbnailsGridView;

import storage.SqlCursor;

/**
 * This class controls the filtered grid view on the family wall gallery
 */
public class FamilyGalleryGridController extends MultiselectGridController {

  /**
   * Creates the controller
   * @param view the view associated with the controller
   */
  public FamilyGalleryGridController(ThumbnailsGridView view) {
    // Always binds to the Controller singleton.
    super(view, Controller.getInstance());
  }

  @Override
  protected ListRequestBuilder createItemQuery() {
    return new FamilyGalleryQueryResultProvider();
  }

  @Override
  protected Cursor queryCursor() {
    // Only _id and media_type are projected. The cast requires the gallery query to return a
    // SqlCursor.
    return ((SqlCursor) dataSource.createNotFileView().query(
        new String[] {"_id", "media_type"}, getSearchFilter())).getCursor();
  }
}
