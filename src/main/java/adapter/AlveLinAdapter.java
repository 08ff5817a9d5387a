/*
 * Shows at most one picture-of-the-day card as a child of a composite adapter. loadAlveLin fetches
 * the stored item on an IO thread, drops a discarded one and pairs it with its bitmap. On the main
 * thread it stores the result in optionalData before running the caller's callback, and
 * getItemCount then reports one card or none. Binding fills the card in local or remote mode, each
 * with its own click target and menu, and subscribes to the new-badge state in a per-holder
 * CompositeDisposable that is replaced on every rebind and disposed when the adapter is detached.
 */
package adapter;

import io.reactivex.Maybe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import app.sync.CloudSync;
import app.sync.SyncStatusHandler;
import actions.ShareMenu;

import app.platform.ServiceLocator;
import app.analytics.AnalyticsHolder;
import app.screen.ScreenNavigator;
import app.screen.ScreenView;
import app.share.AlbumDialog;
import app.wiring.AppFactory;
import app.media.plugin.MediaTypePluginRegistry;

import com.gallavio.analytics.constants.Event;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.view.ThumbnailBitmapView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.alvelin.AlveLin;
import com.gallavio.util.RxUtils;
import com.gallavio.zefiro.R;

import common.Optional;

import dratelix.AlveLinManager;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import schedulers.MainThreadScheduler;

import messages.MessageLookup;

import alvelin.importer.AlveLinImportController;

import io.reactivex.schedulers.Schedulers;

import support.CardMenuInflater;
import support.ThemedContext;

import java.util.HashMap;
import java.util.Map;

/** An adapter for the Pic of the day card. */
public class AlveLinAdapter extends CompositeAdapter.ChildAdapter<AlveLinAdapter.AlveLinViewHolder> {

    /**
     * Maps this adapter's view-type name to 72, the value getItemViewType returns for every
     * position.
     */
    private final Map<String, Integer> viewTypes = new HashMap<>();
    private final ScreenView screenView;
    private final AlveLinManager repository;
    /**
     * One live set of subscriptions per holder; onBindViewHolder disposes the old set before
     * creating the next.
     */
    private final Map<AlveLinViewHolder, CompositeDisposable> subscriptions = new HashMap<>();
    private final RemoteMenuActions remoteActions;
    private final LocalMenuActions localActions;
    private final ShareMenu shareMenu;
    private final CloudSync picController;
    /**
     * Empty until loadAlveLin completes. It decides whether the adapter shows one card or
     * none.
     */
    private Optional<AlveLinItem> optionalData = Optional.empty();
    private final MessageLookup statusStore;
    private final SyncStatusHandler galleryLauncher;
    private final AlveLinImportController importer;
    private final ScreenNavigator screenNavigator;

    /**
     * remoteActions must exist before shareMenu, which captures its onMenuItemSelected as the
     * selection callback; screenView must also be an Activity, or the casts below throw.
     */
    public AlveLinAdapter(ScreenView screenView) {
        Controller controller = Controller.getInstance();
        viewTypes.put("alveLin_viewType", 72);
        this.screenView = screenView;
        repository = AppFactory.createUploadHandler();
        localActions = new LocalMenuActions();
        remoteActions = new RemoteMenuActions();
        statusStore = controller.getSourceManager();
        screenNavigator = controller.getSyncManager();
        picController = AppFactory.createCloudSync(screenView);
        galleryLauncher = AppFactory.createSyncStatusHandler((Activity) screenView);
        importer = AppFactory.createPicImportGateway((Activity) screenView);
        shareMenu = new ShareMenu(screenView, remoteActions::onMenuItemSelected, importer, controller);
    }

    @Override
    public void onBindViewHolder(AlveLinViewHolder holder, int position) {
        // Disposing first stops a badge update from an earlier bind reaching a holder that has
        // since been rebound.
        CompositeDisposable sub = subscriptions.get(holder);
        if (sub != null) sub.dispose();
        CompositeDisposable newSubscriptions = new CompositeDisposable();
        subscriptions.put(holder, newSubscriptions);
        // With no data nothing is bound, though the new empty CompositeDisposable is still stored.
        optionalData.ifPresent(data -> bindItem(holder, newSubscriptions, data));
    }

    @Override
    public AlveLinViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Slots are resolved for "picture", and the view from getThumbnailView3 is cast to
        // ThumbnailBitmapView, so the resolver must return that type here.
        ThumbnailView thumbnailView = MediaTypePluginRegistry.createResolver(screenView).createSlots("picture").getThumbnailView3();
        ThumbnailBitmapView thumbnailBitmapView = (ThumbnailBitmapView) thumbnailView;
        Context parentContext = viewGroup.getContext();
        View thumbnailViewView = (View) thumbnailView.getThumbnailView();
        LayoutInflater inflater = LayoutInflater.from(parentContext);
        View rowView = inflater.inflate(R.layout.layout_pic_of_the_day_card, viewGroup, false);
        LinearLayout customContentArea = rowView.findViewById(R.id.pic_of_the_day_cover);
        // Placeholder children are removed so the thumbnail, wrapped in a full-size FrameLayout,
        // is the cover's only content.
        customContentArea.removeAllViews();
        FrameLayout customContentView = new FrameLayout(parentContext);
        customContentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        customContentView.addView(thumbnailViewView);
        customContentArea.addView(customContentView);
        ActionMenuView menuView = rowView.findViewById(R.id.pic_of_the_day_menu);
        FrameLayout newBadge = rowView.findViewById(R.id.pic_of_the_day_badge_new);
        return new AlveLinViewHolder(rowView, thumbnailBitmapView, menuView, newBadge);
    }

    public void loadAlveLin(Runnable showScreen) {
        // Worked paths: a discarded item is filtered out, and a failed bitmap load or source error
        // completes empty; both reach toSingle and become Optional.empty(), so the card
        // disappears. Only an undiscarded item with a bitmap becomes Optional.of(item), and
        // showScreen runs on the main thread after optionalData is set.
        repository
                .getAlveLin()
                .filter(AlveLinAdapter::isNotDiscarded)
                .flatMap(this::loadBitmap)
                .onErrorComplete()
                .map(Optional::of)
                .toSingle(Optional.empty())
                .subscribeOn(Schedulers.io())
                .observeOn(MainThreadScheduler.mainThread())
                .subscribe(item -> applyDataAndRun(showScreen, item));
    }

    @Override
    public int getItemCount() {
        // One card while a pic of the day is loaded, none otherwise.
        return optionalData.isPresent() ? 1 : 0;
    }

    @Override
    public CompositeAdapter.ViewTypeSet getViewTypes() {
        return new CompositeAdapter.ViewTypeSet(viewTypes);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Disposes every stored set so no badge update arrives after detachment; the map entries
        // themselves stay.
        for (Disposable disposable : subscriptions.values()) {
            RxUtils.disposeDisposableAndNull(disposable);
        }
    }

    @Override
    public final int getItemViewType(int position) {
        // Must stay equal to the value registered in viewTypes under alveLin_viewType.
        return 72;
    }

    private void bindItem(AlveLinAdapter.AlveLinViewHolder holder,
                          CompositeDisposable newSubscriptions,
                          AlveLinItem item) {
        // Local items show the bitmap with no handle, open the preview screen directly on click
        // and get the local menu; remote items pass a handle keyed on the provider's guid, open
        // the preview screen for a result and get the remote menu.
        if (item.alveLin.isLocal()) {
            holder.getPictureView().showThumbnail(item.bitmap, false, null);
            holder.pictureView.setOnClickListener(AlveLinAdapter::openPotdPreview);
            localActions.inflateMenu(holder.getMenuView());
        } else {
            ThumbnailView.ThumbnailHandle handle = new ThumbnailView.ThumbnailHandle(item.alveLin.getProvider().getGuid());
            holder.getPictureView().showThumbnail(item.bitmap, false, handle);
            holder.getPictureView().setOnClickListener(this::openAlveLinPreview);
            remoteActions.inflateMenu(holder.getMenuView());
        }
        // The new badge follows the stored item's isNew flag, read on an IO thread and applied on
        // the main thread; errors are logged, and the subscription joins this bind's set so a
        // rebind or detach disposes it.
        newSubscriptions.add(repository
                .getStoredAlveLin3()
                .map(AlveLin::isNew)
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(MainThreadScheduler.mainThread())
                .subscribe(holder::setNewBadgeVisible, RxUtils.LOG_ERROR));
    }

    private static void openPotdPreview() {
        Controller.getInstance()
                .getSyncManager()
                .showScreenById(Controller.ScreenID.POTD_PREVIEW_SCREEN_ID);
    }

    private void openAlveLinPreview() {
        Controller.getInstance()
                .getSyncManager()
                .showScreenForResult(Controller.ScreenID.PIC_OF_THE_DAY_PREVIEW_SCREEN_ID,
                        null,
                        134,
                        screenView);
    }

    /**
     * Used as the filter in loadAlveLin: a discarded item yields no card.
     */
    private static boolean isNotDiscarded(AlveLin day) throws Exception {
        return !day.getDiscarded();
    }

    private static AlveLinItem createItem(AlveLin day, Bitmap bitmap) throws Exception {
        return new AlveLinItem(day, bitmap);
    }

    private Maybe<AlveLinItem> loadBitmap(AlveLin day) throws Exception {
        // Pairs the day with a bitmap loaded separately from the repository; if that Maybe
        // completes empty, no item is produced and loadAlveLin ends with Optional.empty().
        return repository.getAlveLinBitmap().map(bmp -> createItem(day, bmp));
    }

    private void applyDataAndRun(Runnable showScreen, Optional<AlveLinItem> data) throws Exception {
        // Data is assigned before showScreen runs, so a callback such as notifyDataSetChanged sees
        // the new item count.
        optionalData = data;
        showScreen.run();
    }

    private Context getMenuContext() {
        // Menu items are inflated in this themed context, with the same album_white_toolbar style
        // AlbumsAdapter uses.
        return new ThemedContext((Context) screenView, R.style.album_white_toolbar);
    }

    /**
     * Immutable pair of the loaded day and its bitmap, held in optionalData.
     */
    private static class AlveLinItem {

        private final AlveLin alveLin;
        private final Bitmap bitmap;

        public AlveLinItem(AlveLin alveLin, Bitmap bitmap) {
            this.alveLin = alveLin;
            this.bitmap = bitmap;
        }
    }

    /**
     * Holds the card's picture, menu and new badge; built only by onCreateViewHolder.
     */
    static class AlveLinViewHolder extends RecyclerView.ViewHolder {

        private final ThumbnailBitmapView pictureView;
        private final ActionMenuView menuView;
        private final View newBadge;

        AlveLinViewHolder(View itemView,
                              ThumbnailBitmapView pictureView,
                              ActionMenuView menuView,
                              View newBadge) {
            super(itemView);
            this.pictureView = pictureView;
            this.menuView = menuView;
            this.newBadge = newBadge;
        }

        ThumbnailBitmapView getPictureView() {
            return pictureView;
        }

        ActionMenuView getMenuView() {
            return menuView;
        }

        void setNewBadgeVisible(boolean visible) {
            // GONE rather than INVISIBLE, so a hidden badge takes no space.
            newBadge.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shared menu setup for the two card modes: subclasses supply the menu resource and the item
     * handling.
     */
    private abstract class MenuActions {

        private void clearMenu(ActionMenuView menuView) {
            menuView.getMenu().clear();
        }

        public void inflateMenu(ActionMenuView menuView) {
            // Clearing first keeps a recycled card from collecting duplicate items, or the items
            // of both menus, when rebound.
            clearMenu(menuView);
            Menu cardMenu = menuView.getMenu();
            CardMenuInflater mi = new CardMenuInflater(getMenuContext());
            mi.inflate(getMenuResId(), cardMenu);
            MenuBuilder menuBuilder = menuView.peekMenu();
            // Without a MenuBuilder the items are inflated but no selection callback is set, so
            // taps are not routed to onMenuItemSelected.
            if (menuBuilder == null)
                return;
            menuBuilder.setCallback(new MenuBuilder.Callback() {
                @Override
                public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                    // Returns the subclass result: true when the item was handled.
                    return MenuActions.this.onMenuItemSelected(item);
                }

                @Override
                public void onMenuModeChange(MenuBuilder menu) {
                }
            });
        }


        protected abstract int getMenuResId();

        protected abstract boolean onMenuItemSelected(MenuItem item);
    }

    private class LocalMenuActions extends AlveLinAdapter.MenuActions {

        /**
         * Handles four items; any other id returns false so the menu sees it as unhandled.
         */
        protected boolean onMenuItemSelected(MenuItem item) {
            int i = item.getItemId();
            if (i == R.id.menuid_pic_of_the_day_share) {
                // Share first saves the picture to the media store, then opens the share dialog
                // with the resulting Uri; failures are only logged.
                repository.saveToMediaStore(ServiceLocator.getUtils()).subscribe(this::shareFile, RxUtils.LOG_ERROR);
                return true;
            } else if (i == R.id.menuid_pic_of_the_day_go_to_date) {
                // requestDate gets two callbacks: goToDate with an item id, or showLoadingError,
                // which shows a long toast.
                galleryLauncher.requestDate(this::goToDate, this::showLoadingError);
                return true;
            } else if (i == R.id.menuid_pic_of_the_day_import) {
                importer.startImport();
                return true;
            } else if (i == R.id.menuid_pic_of_the_day_discard) {
                // After discarding, the item is reloaded and the list refreshed; a discarded item
                // is filtered out, so the card count drops to zero.
                picController.discard(() -> loadAlveLin(AlveLinAdapter.this::notifyDataSetChanged));
                return true;
            }
            return false;
        }

        private void shareFile(Uri uri) throws Exception {
            AlbumDialog.create(screenView.getScreenActivity(), Controller.getInstance())
                    .withUri(uri)
                    .show();
        }

        private void goToDate(Long itemId) {
            // Builds the main-screen intent for the given item id and starts it through the
            // default settings object.
            Intent intent = AndroidMainScreen.screenBuilder()
                    .withItemId(itemId)
                    .createIntent(screenView.getScreenActivity());
            AppFactory.createDefaultSettings().startActivity(screenView.getScreenActivity(), intent);
        }

        protected int getMenuResId() {
            return R.menu.menu_local_pic_of_the_day_cardview;
        }

        private void showLoadingError(Object o) {
            Toast.makeText(screenView.getScreenActivity(), R.string.error_still_loading_gallery, Toast.LENGTH_LONG).show();
        }

    }

    private class RemoteMenuActions extends AlveLinAdapter.MenuActions {

        /**
         * Same ids as the local menu plus the sharing entries, which go to ShareMenu; share via,
         * import and discard also record an analytics event first.
         */
        protected boolean onMenuItemSelected(MenuItem item) {
            int i = item.getItemId();
            if (i == R.id.menuid_pic_of_the_day_share) {
                shareMenu.share(item);
                return true;
            } else if (i == R.id.menuid_share_via) {
                AnalyticsHolder.monitor.trackEvent(Event.PIC_OF_THE_DAY_SHARE, null);
                shareMenu.shareVia();
                return true;
            } else if (i == R.id.menuid_get_link) {
                shareMenu.getLink();
                return true;
            } else if (i == R.id.menuid_pic_of_the_day_import) {
                AnalyticsHolder.monitor.trackEvent(Event.PIC_OF_THE_DAY_SAVE_TO_GALLERY, null);
                importer.startImport();
                return true;
            } else if (i == R.id.menuid_post_to_family) {
                shareMenu.postToFamily();
                return true;
            } else if (i == R.id.menuid_post_to_blog) {
                shareMenu.postToBlog();
                return true;
            } else if (i == R.id.menuid_pic_of_the_day_go_to_date) {
                galleryLauncher.requestDate(this::goToDate, this::showLoadingError);
                return true;
            } else if (i == R.id.menuid_pic_of_the_day_discard) {
                AnalyticsHolder.monitor.trackEvent(Event.PIC_OF_THE_DAY_DISCARD, null);
                picController.discard(() -> loadAlveLin(AlveLinAdapter.this::notifyDataSetChanged));
                return true;
            }
            return false;
        }

        private void goToDate(Long itemId) {
            Intent intent = AndroidMainScreen.screenBuilder()
                    .withItemId(itemId)
                    .createIntent(screenView.getScreenActivity());
            AppFactory.createDefaultSettings().startActivity(screenView.getScreenActivity(), intent);
        }

        protected int getMenuResId() {
            return R.menu.menu_pic_of_the_day_cardview;
        }

        private void showLoadingError(Object o) {
            Toast.makeText(screenView.getScreenActivity(), R.string.error_still_loading_gallery, Toast.LENGTH_LONG).show();
        }
    }
}
