/*
 * Runs an automatic MediaStore import for a content URI as an RxJava Single that emits the Boolean
 * returned by the chosen handler's call(). On subscription the controller is fetched from the app
 * initializer and its configuration is checked. While a credential check is pending, the import is
 * skipped and the Single emits false. The image and video URIs both run the image handler and then
 * the video handler in sequence. Any other URI is mapped to one handler by createHandler.
 */
package teltador;

import android.content.Context;
import android.net.Uri;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.LogUtils;

import io.reactivex.Single;
import io.reactivex.SingleSource;

public class AutoImportHandler {
    private final Context context;

    public AutoImportHandler(Context context) {
        this.context = context;
    }

    public Single<Boolean> autoImport(final Uri contentReference) {
        // fromCallable defers the controller lookup until subscription, so an exception from
        // getController arrives as an onError signal instead of being thrown from this method.
        return Single.fromCallable(() -> getController()).flatMap(
                controller -> importItems(contentReference, controller));
    }

    private Controller getController() throws Exception {
        AppInitializer init = AppInitializer.getInstanceCompat(this.context);
        return init.getController();
    }

    private SingleSource importItems(Uri contentReference, Controller controller) throws Exception {
        Configuration config = controller.getConfiguration();
        if (canAutoImport(config)) {
            return importFor(controller, contentReference);
        } else {
            return Single.just(false);
        }
    }

    private Boolean canAutoImport(Configuration config) {
        if (config.isCredCheckPending()) {
            LogUtils.info("AutoImportHandler",
                    AutoImportHandler::notLoggedInMessage);
            return false;
        } else {
            return true;
        }
    }

    private static String notLoggedInMessage() {
        return "Cannot import the item because user is not logged in";
    }

    private Single<Boolean> importFor(Controller controller, Uri contentReference) {
        // Passing either the image or the video URI runs both handlers, image first. concat
        // subscribes to them one after the other, and lastOrError keeps only the final emission,
        // so the subscriber sees the video handler's result.
        if (ImageImportHandler.contentUri.equals(contentReference) ||
                VideoImportHandler.contentUri.equals(contentReference)) {
            return Single.concat(
                    Single.fromCallable(createHandler(controller, ImageImportHandler.contentUri)),
                    Single.fromCallable(createHandler(controller, VideoImportHandler.contentUri))
            ).toObservable().lastOrError();
        } else {
            return Single.fromCallable(createHandler(controller, contentReference));
        }
    }

    /**
     * Picks the handler whose static content URI equals the argument; a URI that matches none of
     * the three yields null.
     */
    private TeltaDorHandler createHandler(Controller controller, Uri contentReference) {
        TeltaDorHandler result;
        if (ImageImportHandler.contentUri.equals(contentReference)) {
            result = new ImageImportHandler(this.context, controller);
        } else if (VideoImportHandler.contentUri.equals(contentReference)) {
            result = new VideoImportHandler(this.context, controller);
        } else if (FileImportHandler.contentUri.equals(contentReference)) {
            result = new FileImportHandler(this.context, controller);
        } else {
            result = null;
        }
        return result;
    }
}
