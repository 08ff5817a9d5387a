/*
 * Plays an item by handing it to another app through an ACTION_VIEW intent instead of playing it
 * in-process. play gives an undefined position the value 0 and checks canPlayAll against the
 * playback state. It then resolves the current item and passes its URI, location string and
 * metadata to launchViewIntent. launchViewIntent turns the string into a Uri with resolveUri,
 * starts the activity, and runs onFail if that throws. load wraps play with a failure dialog whose
 * text depends on whether the item is remote or local.
 */
package app.family;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.URLUtil;

import androidx.core.content.FileProvider;

import app.platform.PlatformEnvironmentProvider;
import app.platform.ServiceLocator;
import app.screen.ScreenNavigator;
import app.screen.ScreenView;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FilterableItemPlayer;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;

import java.io.File;

import messages.MessageLookup;

/**
 * An item player capable of starting intents as a mean to launch
 * some external application.
 *
 */
public class IntentItemPlayer extends FilterableItemPlayer {
  protected MessageLookup strings;
  protected ScreenNavigator config;

  public IntentItemPlayer(Controller controller, RefreshablePlugin plugin, int playbackState) {
    super(plugin, playbackState, controller.getConfiguration());
    this.strings = controller.getSourceManager();
    this.config = controller.getSyncManager();
  }

  private static Uri buildItemUri(Context context, String itemUri) {
    Uri uri = Uri.parse(itemUri);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
        URLUtil.isFileUrl(itemUri)) {
      try {
        uri = FileProvider.getUriForFile(context,
            PlatformEnvironmentProvider.getFileProviderAuthority(),
            new File(uri.getPath()));
      }
      catch (Exception ex) {
        Log.errorLazy("AndroidItemPlayer", () -> uriErrorMessage(itemUri), ex);
      }
    }

    return uri;
  }

  private static String uriErrorMessage(String itemUri) {
    return "Failed to build item Uri from path: " + itemUri;
  }

  protected static Uri resolveUri(String itemUri, String itemLocalUri, Context context) {
    Uri uri;

    if (Log.isLoggable(1)) {
      Log.info("AndroidItemPlayer", "Playing " + itemLocalUri);
    }

    if (itemUri.matches("[a-z]+:.*")) {
      uri = buildItemUri(context, itemUri);
    } else {
      uri = Uri.fromFile(new File(itemUri));
    }
    return uri;
  }

  public ScreenNavigator getConfig() {
    return config;
  }

  public boolean play(Context context, final Runnable onFail) {

    // Playback with no position yet is set to position 0 before playing.
    if (playback.getPosition().isUndefined()) {
      Playback.ScriptPosition mediaPosition = playback.new ScriptPosition(0);
      playback.setPosition(mediaPosition);
    }

    // When the item cannot be played, onFail runs first. prepare then sets status -2, which
    // setStatus(0) overwrites, so the player ends at status 0 and returns false.
    if (!canPlayAll(getPlaybackState())) {
      Log.warn("AndroidItemPlayer",
          "This item cannot be played according to the current configuration");
      if (onFail != null) {
        onFail.run();
      }
      prepare();
      setStatus(0);
      return false;
    }

    ItemLocation playbackItem = playback.resolveItem();

    return launchViewIntent(playbackItem.getLocations().getUri(),
        playbackItem.getLocations().getLocation(), context, onFail, playbackItem.getLocations()
            .isSequence(), playbackItem.getMetadata());
  }

  protected boolean launchViewIntent(String itemUri,
      String itemLocalUri,
      Context context,
      Runnable onFail,
      boolean sequence,
      StorageRecord metadata) {
    Uri uri = resolveUri(itemUri, itemLocalUri, context);

    Intent intent = new Intent(Intent.ACTION_VIEW);

    // The location string is used as the intent's type when it is non-empty. Otherwise only the
    // data URI is set, and the receiving app infers the type.
    if (StringUtils.isNotEmpty(itemLocalUri)) {
      intent.setDataAndType(uri, itemLocalUri);
    } else {
      intent.setData(uri);
    }

    // The read grant lets the receiving app open content and FileProvider URIs. setFlags replaces
    // any flags set earlier.
    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    try {
      context.startActivity(intent);
      return true;
    }
    catch (Throwable e) {
      if (Log.isLoggable(0)) {
        Log.error("AndroidItemPlayer", "Not able to play item", e);
      }
      if (onFail != null) {
        onFail.run();
      }
    }
    return false;
  }

  @Override
  public boolean prepare() {
    // Always reports -2 and false, since there is nothing to prepare before an external app takes
    // over.
    setStatus(-2);
    return false;
  }

  @Override
  public void stop() {
    // do nothing
  }

  @Override
  public boolean load(final ScreenView screen) {
    // Without a screen, onFail is never reached, so no dialog is shown.
    if (screen == null) {
      Log.warn("AndroidItemPlayer", "No screen, no play");
      return false;
    }
    return play(screen.getScreenActivity(), new Runnable() {

      @Override
      public void run() {
        String errorMessage;
        String itemUri = playback.resolveItem().getLocations().getUri();
        // The "http" prefix also matches "https", so both count as remote. Every other scheme gets
        // the local no-player message.
        if (itemUri.startsWith("http")) {
          errorMessage = strings.getIndexedMessage("open_item_no_player_remote", plugin.getName(), 1);
        } else {
          errorMessage = strings.getIndexedMessage("open_item_no_player_local", plugin.getName(), 1);
        }
        ServiceLocator.getDialogManager().showMessage(screen, errorMessage);
      }
    });
  }
}
