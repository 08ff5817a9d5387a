package app.family;

import android.database.Cursor;

import com.gallavio.android.controller.FamilyDocsQueryResultProvider;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ListRequestBuilder;
import com.gallavio.client.ui.ThumbnailsGridView;

import storage.SqlCursor;

/**
 * This class controls the filtered grid view on the family wall with all the documents
 */
public class FamilyDocsGridController extends MultiselectGridController {

  /**
   * Creates the controller
   * @param view the view associated with the controller
   * @param controller main application controller
   */
  public FamilyDocsGridController(ThumbnailsGridView view, Controller controller) {
    super(view, controller);
  }

  @Override
  protected ListRequestBuilder createItemQuery() {
    return new FamilyDocsQueryResultProvider();
  }

  @Override
  protected Cursor queryCursor() {
    // Only _id and media_type are projected, so the cursor exposes just those two columns. The
    // cast requires the family docs query to return an SqlCursor.
    return ((SqlCursor) dataSource.createFileView().query(
        new String[] {"_id", "media_type"}, getSearchFilter())).getCursor();
  }
}
