package app.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.share.intent.impl.ChooserSharer;
import com.gallavio.client.share.intent.impl.IntentProvider;
import com.gallavio.client.share.intent.impl.ItemsIntentProvider;
import com.gallavio.client.share.intent.impl.ShareItemCollector;

import app.platform.ServiceLocator;
import app.sync.refresh.RefreshablePlugin;

import common.Optional;
import java.util.List;
import io.reactivex.Single;
import share.ShareIntent;

/**
 * The share dialog for content of the app. withUri shares one local file, such as the saved
 * picture of the day, through the system chooser; withItems shares items of a source, downloading
 * those without a local file first.
 */
public class AlbumDialog {
    private final Context context;
    private final Controller controller;
    private Uri uri;
    private IntentProvider items;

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
        this.items = ItemsIntentProvider.create(
                new ShareItemCollector(itemIds, account, context, ServiceLocator.getUtils()).loadItemsAsync());
        return this;
    }

    /** Shares a link to the given items: a media set the server saves for their guids. */
    public AlbumDialog forLinks(List<Long> itemIds, RefreshablePlugin account) {
        this.items = com.gallavio.client.share.intent.impl.LinkIntentProvider.create(
                link.LinkProvider.provide(mediametadata.ItemLookup.getGuidsByIds(itemIds, account.getActiveTable())), context);
        return this;
    }

    /** Shares the link of the label's media set, created on the server by the manager. */
    public AlbumDialog forLabel(com.gallavio.client.source.Label label, app.http2.MediaSetManager manager) {
        this.items = com.gallavio.client.share.intent.impl.LinkIntentProvider.create(
                () -> Single.fromCallable(() -> {
                    mediaset.MediaSetLink link = manager.saveForLabel(label);
                    return link != null ? Optional.of(link.getUrl()) : Optional.<String>empty();
                }), context);
        return this;
    }

    public void show() {
        if (items != null) {
            share(items);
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
