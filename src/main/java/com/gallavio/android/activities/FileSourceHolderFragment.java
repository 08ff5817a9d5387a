/*
 * Shows a file item's info page: a content view placed in itemContainer, an info panel inflated
 * from a stub, and a name label with an icon chosen by the file extension. The content view may
 * arrive through setItemView before the fragment's view exists; it is then held as pending and
 * applied in onViewCreated. While the view lives, a DownloadTaskListener on the global bus
 * refreshes the panel details whenever a download task message names this fragment's item. The
 * listener is unsubscribed in onDestroyView. Tapping the content or the open button calls
 * playItem.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.mediametadata.MediaMetadataUtils;
import app.screen.ScreenKey;
import app.screen.ScreenView;
import app.screen.VersionInfo;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.mediatype.file.FileRowThumbnailView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.engine.ItemTaskMessage;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.StringUtils;
import com.gallavio.util.Log;
import com.gallavio.zefiro.R;

import eventbus.BusListener;
import eventbus.GlobalEventBus;

/**
 * File info/preview screen
 */
public class FileSourceHolderFragment
        extends BaseItemFragment {


    /**
     * Reads the "name" field of the storage record found by this item's id in the plugin's active
     * table.
     */
    private String getFileName(){
        StorageRecord record =
                MediaMetadataUtils.getItemByKey(getItemId2(), getRefreshablePlugin().getActiveTable());
        return record.getString(record.getFieldKey("name"));
    }

    /**
     * Set in onCreateView; setItemView reads a null value as meaning the view is not built yet.
     */
    private ViewGroup itemContainer;
    /**
     * View info received before itemContainer existed; onViewCreated applies and clears it.
     */
    private VersionInfo pendingItemView;
    private DownloadTaskListener downloadListener;

    /**
     * A listener that is notified when some download tasks are
     * scheduled/canceled
     */
    class DownloadTaskListener implements BusListener {
        @Override
        public void onMessage(BusMessage message) {

            ItemTaskMessage taskMessage =
                    (DownloadTaskMessage) message;

            // check if the item is the one which this fragment is
            // related to
            if (getItemId2() != (taskMessage.getLocalId())){
                return;
            }

            // Messages for other items were already dropped. The refresh is posted with
            // runOnUiThread, and nothing happens while the fragment has no activity.
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any exception from populateDetails is swallowed, and the panel stays as
                        // it was.
                        try {
                            if (infoPanel != null) {
                                populateDetails(infoPanel);
                            }
                        } catch (Exception ex) {
                            // cannot refresh with the new detail
                        }
                    }
                });
            }
        }

        public boolean isSynchronous() {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInitializer.getInstanceCompat(getActivity());
    }

    public void setItemView(VersionInfo itemView) {
        if (itemContainer != null) {
            // Pending is cleared first, so a view applied now is not applied a second time by
            // onViewCreated. The container's old children are replaced by the View held in the
            // VersionInfo's suggested ScreenKey.
            pendingItemView = null;
            itemContainer.removeAllViews();
            View view = ((View) ((ScreenKey)itemView.getSuggestedVersion()).getValue());
            itemContainer.addView(view);
        } else {
            pendingItemView = itemView;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        itemContainer = (ViewGroup)view.findViewById(R.id.itemContainer);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (downloadListener != null) {
            GlobalEventBus.unsubscribe(DownloadTaskMessage.class, downloadListener);
            downloadListener = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A view delivered before onCreateView is added now that the container exists.
        if ((pendingItemView != null) && (itemContainer != null)) {
            setItemView(pendingItemView);
        }

        itemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playItem();
            }
        });

        // The stub is inflated only once; a panel kept from an earlier view is reused.
        if (infoPanel == null) {
            ViewStub stub = (ViewStub)(getView().findViewById(R.id.stub_infopanel));
            infoPanel = stub.inflate();
        }

        populateDetails(infoPanel);
        // Here toggleInfoPanel only ever shows the panel; see its override below.
        toggleInfoPanel(infoPanel);

        View btnOpen = view.findViewById(R.id.fileprev_btnopen);
        btnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playItem();
            }
        });

        // inject the application icon

        ImageView icon = (ImageView)itemContainer.findViewById(R.id.fileThumb);

        // The thumbnail is styled only when the content view contains a fileThumb image.
        if (icon != null){
            FileRowThumbnailView.applyFileStyle( getFileName(), icon,getResources(),getActivity());
        }

        // The null check keeps one subscription per view. onDestroyView unsubscribes and clears
        // the field, so the next onViewCreated subscribes again.
        if (downloadListener == null) {
            downloadListener = new DownloadTaskListener();
            GlobalEventBus.subscribe(DownloadTaskMessage.class, downloadListener);
        }

        String filename = StringUtils.getFileExtension(getFileName());

        // The extension of the stored name selects an icon resource, which is drawn left of the
        // name label.
        int resource = (Integer) Controller.getInstance().getCustomization()
                .getIconForExtension(filename).getValue();
        Drawable drawable = ResourcesCompat
                .getDrawable(getResources(), resource, null);

        TextView nameText = findNameView(infoPanel);
        nameText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    @Override
    public void onSelect() {
        super.onSelect();
        if (infoPanel != null) {
            // Posting defers the detail refresh to a later turn of the UI thread's message queue.
            infoPanel.post(() -> showInfoPanelView());
        }
    }

    private void showInfoPanelView() {
        populateDetails(infoPanel);
    }

    @Override
    protected void toggleInfoPanel(View infoPanel) {
        // Never hides the panel. trackInfoPage(true) is called only on the change from hidden to
        // visible, so repeated calls are not tracked again.
        if (infoPanel.getVisibility() != View.VISIBLE) {
            trackInfoPage(true);
            infoPanel.setVisibility(View.VISIBLE);
            infoPanel.setClickable(true);
        }
    }

    @Override
    protected TextView findNameView(View infoPanel) {
        return ((TextView)getView().findViewById(R.id.openitem_lblname));
    }

    @Override
    protected void startPlayback(ItemPlayer itemPlayer, ItemLocation itemLocation) {

        if (Log.isLoggable(3)) {
            Log.debug("FileSourceHolderFragment", "Starting remote play");
        }

        // The item location is not used; the player is loaded with the host activity, which must
        // implement ScreenView.
        itemPlayer.load((ScreenView) getActivity());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_page_open_file;
    }
}
