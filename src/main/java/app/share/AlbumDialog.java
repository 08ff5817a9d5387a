package app.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.share.intent.impl.ChooserSharer;
import com.gallavio.client.share.intent.impl.IntentProvider;
import com.gallavio.client.share.intent.impl.ItemsIntentProvider;
import com.gallavio.client.share.intent.impl.ShareItemCollector;

import java.util.List;

import app.platform.ServiceLocator;
import app.sync.refresh.RefreshablePlugin;

import common.Optional;
import io.reactivex.Single;
import share.ShareIntent;

/**
 * The share dialog for content of the app, through the system chooser: withUri shares one local
 * file, such as the saved picture of the day; withItems shares items of a source, their local
 * files or, for pictures and videos, downloaded copies.
 */
public class AlbumDialog {
    private final Context context;
    private final Controller controller;
    private Uri uri;
    private List<Long> itemIds;
    private RefreshablePlugin account;

    private AlbumDialog(Context context, Controller controller) {
        this.context = context;
        this.controller = controller;
    }

    public static AlbumDialog create(Context context, Controller controller) {
        return new AlbumDialog(context, controller);
    }

    public AlbumDialog withUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    public AlbumDialog withItems(List<Long> itemIds, RefreshablePlugin account) {
        this.itemIds = itemIds;
        this.account = account;
        return this;
    }

    public void show() {
        if (itemIds != null) {
            ShareItemCollector collector = new ShareItemCollector(itemIds, account, context, ServiceLocator.getUtils());
            share(ItemsIntentProvider.create(collector.loadItemsAsync()));
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(context.getContentResolver().getType(uri));
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share(() -> Single.just(Optional.of(new ShareIntent(send))));
    }

    private void share(IntentProvider intentProvider) {
        ChooserSharer.create(
                intentProvider,
                context,
                controller.getSyncManager(),
                controller.getSourceManager(),
                controller).share();
    }
}
