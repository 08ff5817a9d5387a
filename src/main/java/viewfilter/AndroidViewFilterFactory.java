/*
 * Builds view filters from a filter id and a raw value. createFilter returns null for a null
 * value; otherwise createFilter2 picks the subclass for the id and casts the value, and the result
 * is wired with the navigator, account plugin, controller and customization given to the
 * constructor. Ids without a dedicated subclass fall back to a plain IconViewFilter holding the
 * value as is.
 */
package viewfilter;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.DateRange;
import com.gallavio.client.source.FolderInfo;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.filters.ViewFilter;

import app.sync.refresh.RefreshablePlugin;

import services.ExternalService;

public class AndroidViewFilterFactory implements com.gallavio.client.source.filters.ViewFilterFactory {
    private FullSourceViewController sourceManager;
    private RefreshablePlugin account;
    private Customization customization;
    private Controller controller;

    public AndroidViewFilterFactory(FullSourceViewController sourceViewController, RefreshablePlugin plugin, Customization pCustomization, Controller pController) {
        sourceManager = sourceViewController;
        account = plugin;
        customization = pCustomization;
        controller = pController;
    }

    /**
     * The value's runtime type must match the id; for example, FOLDER expects a FolderInfo, and
     * any other type fails with ClassCastException at the cast. ALREADY_UPLOADED and LOCAL_ONLY
     * unbox their Boolean, so a Boolean is required there, while FAVORITE and SHARED keep the
     * object.
     */
    private ViewFilter createFilter2(ViewFilter.ID id, Object obj) {
        switch (id) {
            case MEDIA_TYPE:
                return new MediaTypeFilter((String) obj);
            case FILE_EXTENSION:
                return new FileExtensionFilter((ExtensionsFilter) obj);
            case LABEL:
                return new LabelFilter((Label) obj);
            case FOLDER:
                return new FolderFilter((FolderInfo) obj);
            case SERVICE:
                return new ServiceFilter((ExternalService) obj);
            case ARTISTS:
                return new ArtistsFilter((String) obj);
            case FAVORITE:
                return new FavoriteFilter((Boolean) obj);
            case ALREADY_UPLOADED:
                return new AlreadyUploadedFilter(((Boolean) obj).booleanValue());
            case SHARED:
                return new SharedFilter((Boolean) obj);
            case LOCAL_ONLY:
                return new LocalOnlyFilter(((Boolean) obj).booleanValue());
            case DATE_RANGE:
                return new DateRangeFilter((DateRange) obj);
            case FOLDER_TREE:
                return new FolderTreeFilter((FullSourceViewController.FolderAncestors) obj);
            default:
                return new IconViewFilter<>(obj);
        }
    }

    @Override // com.gallavio.client.source.filters.ViewFilterFactory
    public ViewFilter createFilter(ViewFilter.ID id, Object obj) {
        // Callers must handle a null filter, which is returned before any cast or wiring takes
        // place.
        if (obj == null) {
            return null;
        }
        // The wiring runs on every created filter, including the fallback; the account plugin goes
        // in through withFilterFactory.
        return createFilter2(id, obj).withNavigator(sourceManager).withFilterFactory(account).withController(controller).withCustomization(customization);
    }
}
